/*
 * Runs one background thread that, while fetching is on, opens a connection to the server every
 * half second, sends the engine's user ID and queues any non-empty reply line. The game side
 * drains that queue oldest first through takePending. setFetchEnabled starts the thread lazily and
 * stop() retires it. The flag and thread fields are volatile because the polling thread reads
 * them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Polls the game server in a thread of its own and queues the lines it sends.
 */
public class ServerPoller implements Runnable {

  private final long pollDelay = 500L;

  private AppletGraphics engine;
  private String host;
  private int port;
  private Vector pending;
  private volatile boolean fetchEnabled;
  private volatile Thread pollThread;

  /**
   * Prepares polling of a server. Nothing connects until setFetchEnabled(true).
   *
   * @param engine The engine whose user ID is sent.
   * @param host The server host.
   * @param port The server port.
   */
  public ServerPoller(AppletGraphics engine, String host, int port) {
    this.engine = engine;
    this.host = host;
    this.port = port;
    pending = new Vector();
  }

  /**
   * Turns polling on or off. The polling thread starts the first time it is turned on.
   *
   * @param on True to poll.
   */
  public void setFetchEnabled(boolean on) {
    fetchEnabled = on;
    if (on && (pollThread == null)) {
      pollThread = new Thread(this);
      // A daemon, so the program can exit while it polls.
      pollThread.setDaemon(true);
      pollThread.start();
    }
  }

  /**
   * Takes the oldest line the server sent.
   *
   * @return The line, or null when none is waiting.
   */
  public String takePending() {
    if (pending.isEmpty()) {
      return null;
    }
    String line = pending.elementAt(0).toString();
    pending.removeElementAt(0);
    return line;
  }

  /**
   * Ends the polling thread.
   */
  public void stop() {
    // run() checks this field on every pass, so the thread ends after its current connection and
    // sleep. A later setFetchEnabled(true) then sees null and starts a fresh thread.
    pollThread = null;
  }

  public void run() {
    // The comparison with the current thread also ends an older thread once the field points at
    // some other thread.
    while (pollThread == Thread.currentThread()) {
      if (fetchEnabled) {
        // One connection a poll, one line each way, as in sendRequest, closed however the poll
        // ends. A failed poll is tried again at the next one.
        try (Socket socket = new Socket(host, port)) {
          DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
          DataInputStream dis = new DataInputStream(socket.getInputStream());
          dos.writeBytes(engine.getUserId() + "\n");
          dos.flush();
          String line = dis.readLine();
          // A closed connection gives null and an empty line gives length 0; neither is queued.
          if ((line != null) && (line.length() > 0)) {
            pending.addElement(line);
          }
        } catch (Exception e) {
          // Retry at the next poll.
        }
      }
      // The sleep runs whether or not fetching is on, so a disabled poller wakes twice a second
      // and does not spin.
      try {
        Thread.sleep(pollDelay);
      } catch (InterruptedException e) {
        // Ignore interruptions.
      }
    }
  }
}
