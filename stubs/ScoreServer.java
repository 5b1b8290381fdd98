import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the score server, which can't be had: it keeps the high-score table in
 * FOLDER/hiscore.log, takes the game's "GET PATH?NAME=SCORE" lines and serves the table over HTTP.
 * Run it with: java stubs/ScoreServer.java FOLDER [PORT] (PORT 80 by default).
 */
public class ScoreServer {

  public static void main(String[] args) throws Exception {
    File table = new File(args[0], "hiscore.log");
    int port = (args.length > 1) ? Integer.parseInt(args[1]) : 80;
    try (ServerSocket server = new ServerSocket(port)) {
      while (true) {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
          String request = in.readLine();
          if (request == null) {
            continue;
          }
          String target = request.split(" ")[1];
          if (request.endsWith(" HTTP/1.0") || request.endsWith(" HTTP/1.1")) {
            // Reads the headers, so the client is not cut off while it still sends.
            for (String header = in.readLine(); (header != null) && !header.isEmpty(); header = in.readLine()) {
            }
          }
          if (target.contains("?") && target.contains("=")) {
            String entry = target.substring(target.indexOf('?') + 1);
            String name = entry.substring(0, entry.indexOf('='));
            int score = Integer.parseInt(entry.substring(entry.indexOf('=') + 1));
            Files.writeString(table.toPath(), insert(Files.readString(table.toPath()).trim(), name, score) + "\n");
            System.out.println("posted " + name + " " + score);
          } else if (target.endsWith("hiscore.log")) {
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + Files.readString(table.toPath()))
                .getBytes("ISO-8859-1"));
            out.flush();
          }
        }
      }
    }
  }

  /**
   * Puts an entry into the one-line table: entries separated by 'b', name and score by 'a',
   * highest first, ten kept. A new entry goes below the equal scores, as the game ranks it.
   */
  static String insert(String line, String name, int score) {
    List<String> entries = new ArrayList<>(List.of(line.split("b")));
    int rank = 0;
    while ((rank < entries.size()) && (Integer.parseInt(entries.get(rank).split("a")[1]) >= score)) {
      rank++;
    }
    entries.add(rank, name + "a" + score);
    return String.join("b", entries.subList(0, Math.min(10, entries.size())));
  }
}
