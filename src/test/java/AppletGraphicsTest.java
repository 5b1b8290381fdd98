/*
 * Exercises AppletGraphics against a real applet inside an AppletFrame whose code base is the
 * "web" folder. Each test builds the frame and engine through open or openWithServer, calls the
 * engine's public methods, and checks private state such as frameBuffer, gfxNames or logBuffer by
 * reflection through get. Server traffic goes to LineServer on a loopback port, which records each
 * line it receives and plays back scripted replies. close() releases the engine, the window and
 * the socket after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/**
 * The engine's own calls, for an applet hosted by AppletFrame.
 */
public class AppletGraphicsTest {

  /**
   * Set by the test applet's stop(), so a test can see when the engine has stopped the applet.
   */
  private boolean stopped;
  private Applet applet;
  private AppletFrame frame;
  private AppletGraphics engine;
  private LineServer server;

  /** A line server of the test's own: each connection sends one line and gets the next reply. */
  private static class LineServer extends Thread {

    /**
     * Port 0 takes any free port, which is read back through getLocalPort.
     */
    final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Synchronized, because the server thread adds to it while the test thread reads it.
     */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final LinkedList<String> replies;

    /** The last reply is repeated for every later connection. */
    LineServer(String... replies) throws IOException {
      this.replies = new LinkedList<>(Arrays.asList(replies));
      setDaemon(true);
      // Started inside the constructor, so the socket is already listening when openWithServer
      // passes on its port.
      start();
    }

    public void run() {
      while (true) {
        // Closing the socket in close() makes accept throw, which ends this loop; an IOException
        // on any single client ends it too.
        try (Socket client = socket.accept()) {
          received.add(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
          // With replies ("BUSY", "OK"), the first connection gets BUSY and every later one gets
          // OK.
          String reply = (replies.size() > 1) ? replies.removeFirst() : replies.getFirst();
          client.getOutputStream().write((reply + "\n").getBytes());
        } catch (IOException e) {
          return;
        }
      }
    }
  }

  private void open(String... parameters) throws Exception {
    applet = new Applet() {
      public void stop() {
        stopped = true;
      }
    };
    String[] args = new String[parameters.length + 1];
    args[0] = "web";
    System.arraycopy(parameters, 0, args, 1, parameters.length);
    frame = new AppletFrame(applet, args);
    engine = new AppletGraphics(applet, 160, 128, 32, "Test", true, 25L, Thread.currentThread());
  }

  private void openWithServer(String... replies) throws Exception {
    server = new LineServer(replies);
    // The upper-case names work because AppletFrame lower-cases parameter names; uid=42 is what
    // the polling test sees arriving.
    open("HOST=localhost", "PORT=" + server.socket.getLocalPort(), "uid=42");
  }

  @After
  public void close() throws IOException {
    engine.close();
    frame.dispose();
    if (server != null) {
      server.socket.close();
    }
  }

  private Object get(String name) throws ReflectiveOperationException {
    Field field = AppletGraphics.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(engine);
  }

  private static int pixel(Image image, int x, int y) throws InterruptedException {
    int[] pixel = new int[1];
    new PixelGrabber(image, x, y, 1, 1, pixel, 0, 1).grabPixels();
    return pixel[0];
  }

  private int screenPixel(int x, int y) throws Exception {
    return pixel((Image) get("frameBuffer"), x, y);
  }

  @Test
  public void sendRequestRetriesUntilTheReplyIsOk() throws Exception {
    openWithServer("BUSY", "OK");
    // flagExpectOk makes the engine send HELLO again after the BUSY reply, which is why the server
    // receives two identical lines.
    assertEquals("OK", engine.sendRequest("HELLO", engine.flagExpectOk));
    assertEquals(Arrays.asList("HELLO", "HELLO"), server.received);
  }

  @Test
  public void sendRequestGivesUpAfterTenSecondsWithTheErrorScreen() throws Exception {
    openWithServer("BUSY");
    long start = System.currentTimeMillis();
    // The server never answers OK, so after at least ten seconds the engine returns its last
    // reply, shows the error text and stops the applet.
    assertEquals("BUSY", engine.sendRequest("HELLO", engine.flagExpectOk | engine.flagShowError));
    assertTrue(System.currentTimeMillis() - start >= 10000);
    assertEquals("Server error. Please try later.", get("lastStatusText"));
    assertTrue(stopped);
  }

  @Test(timeout = 30000)
  public void sendRequestGivesUpOnAServerThatNeverReplies() throws Exception {
    // The connection is taken, but nothing ever accepts it and answers.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      open("HOST=localhost", "PORT=" + silent.getLocalPort());
      // The listen backlog completes the TCP connection without any accept(), so the engine's read
      // waits; the test timeout limits how long the engine may take before it gives up with null.
      assertNull(engine.sendRequest("HELLO", engine.flagRequireReply));
    }
  }

  @Test
  public void pollingHandsOnTheServersLinesInOrderOnceTurnedOn() throws Exception {
    openWithServer("A,1", "B,2", "C,3", "D,4", "E,5", "");
    // Waits long enough that a poller running from the start would already have connected.
    Thread.sleep(1200);
    assertTrue("no connection while polling is off", server.received.isEmpty());
    engine.setConnectionFlag(true);
    // The call returns C,3, so A,1 and B,2 are used up before it returns.
    assertEquals("C,3", engine.waitForReply("C"));
    List<String> lines = new ArrayList<>();
    // The empty reply that repeats afterwards yields no line, so this loop ends after D,4 and E,5.
    while (lines.size() < 2) {
      String line = engine.pollServer();
      if (line != null) {
        lines.add(line);
      }
      Thread.sleep(50);
    }
    assertEquals(Arrays.asList("D,4", "E,5"), lines);
    // Every poll sends the uid parameter. Only the first five are checked, because polling goes on
    // while the test runs.
    assertEquals(Collections.nCopies(5, "42"), server.received.subList(0, 5));
  }

  @Test
  public void floppedShowsTheFailTextAndStopsTheApplet() throws Exception {
    openWithServer("FLOPPED");
    engine.setFailText("Closed for today");
    engine.setConnectionFlag(true);
    // Polls until the engine hands over FLOPPED; by then the fail text is the status and the
    // applet has been stopped.
    while (!"FLOPPED".equals(engine.pollServer())) {
      Thread.sleep(50);
    }
    assertEquals("Closed for today", get("lastStatusText"));
    assertTrue(stopped);
  }

  @Test
  public void spritesDrawInOrderAnimateAndAreHit() throws Exception {
    open();
    engine.clearDetailText();
    engine.createGfx("red", 20, 20);
    engine.fillGfx("red", Color.red);
    engine.createGfx("blue", 20, 20);
    engine.fillGfx("blue", Color.blue);
    // The last argument true centres a sprite on its point. Red covers 40 to 60 and blue 45 to 65,
    // so both cover (52, 52), and blue is the one showing after the first render.
    int red = engine.createSprite("r", 50, 50, "red", true);
    int blue = engine.createSprite("b", 55, 55, "blue", true);
    engine.createSprite("n", 200, 200, "red", false);
    int text = engine.createSprite("t", 300, 100, "@HELLO", true);
    engine.render();
    assertEquals(Color.blue.getRGB(), screenPixel(52, 52));
    assertEquals(Color.red.getRGB(), screenPixel(200, 200));
    engine.refreshSprite("r");
    engine.render();
    assertEquals(Color.red.getRGB(), screenPixel(52, 52));
    engine.moveSpriteToFront("r");
    engine.render();
    assertEquals(Color.blue.getRGB(), screenPixel(52, 52));
    // Hit tests take centred sprites only, bounds inclusive, the highest index winning.
    assertEquals(blue, engine.setMouse(52, 52));
    // setMouse returned blue's index, and the click flag stays set until resetMouse.
    assertTrue(engine.hasClick);
    // (40, 40) is red's inclusive corner and (39, 40) lies just outside it. Sprite n is drawn at
    // (200, 200) but is not centred, so it is never hit.
    assertEquals(red, engine.hitTest(40, 40));
    assertEquals(-1, engine.hitTest(39, 40));
    assertEquals(-1, engine.hitTest(200, 200));
    assertEquals(text, engine.hitTest(300, 100));
    engine.resetMouse();
    assertFalse(engine.hasClick);
    // Frames with positions, removed after the last once marked done.
    engine.createGfx("cell0", 4, 4);
    engine.createGfx("cell1", 4, 4);
    engine.createSprite("w", 0, 0, "cell0", false);
    // Each triple is frame, x, y: cell0 at (10, 20), then cell1 at (30, 40). The first render
    // shows the first frame, and the next render removes the sprite.
    engine.defineAnimatedSprite("w", "cell", "0,10,20,1,30,40", false);
    engine.markSpriteDone("w");
    engine.render();
    assertEquals(new Point(10, 20), engine.getSpritePosition("w"));
    engine.render();
    assertEquals(-1, engine.findSprite("w"));
    // A looping sequence at half speed is done after one pass and stays.
    engine.createSprite("l", 0, 0, "cell0", false);
    engine.defineSimpleSprite("l", "cell", "0,1", true);
    // Two frames at half speed take four ticks per pass, so the sequence is not done after three
    // renders but is done after the fourth.
    engine.setSpriteSpeed("l", 0.5F);
    for (int tick = 0; tick < 3; ++tick) {
      engine.render();
    }
    assertFalse(engine.isSpriteDone("l"));
    engine.render();
    assertTrue(engine.isSpriteDone("l"));
    assertNotEquals(-1, engine.findSprite("l"));
  }

  @Test
  public void imagesAreCutIntoWholeCellsAndTheirPixelsWorkedOn() throws Exception {
    open();
    // Cuts aliens.gif into 40 x 34 cells named aliens.gif0 upwards; cell 7 is the last whole one.
    engine.queueLoad("aliens.gif", 40, 34);
    engine.loadAll();
    List<String> names = Arrays.asList((String[]) get("gfxNames"));
    assertTrue(names.contains("aliens.gif7"));
    assertFalse("a partial cell is dropped", names.contains("aliens.gif8"));
    assertEquals(new Point(40, 34), engine.getGfxSize("aliens.gif7"));
    engine.createGfx("pic", 8, 8);
    engine.fillGfxRect("pic", Color.red, 2, 2, 3, 3);
    assertEquals(0xFFFF0000, engine.getPixel("pic", 2, 2));
    // A new gfx starts opaque black. A read outside the 8 x 8 image, as at x 8, gives 0.
    assertEquals(0xFF000000, engine.getPixel("pic", 1, 1));
    assertEquals(0, engine.getPixel("pic", 8, 0));
    engine.createGfx("copy", 4, 4);
    // Copies the 2 x 2 block at (2, 2) of pic to (1, 1) of copy, so copy's (1, 1) turns red and
    // its (0, 0) stays black.
    engine.copyCroppedGfx("copy", 1, 1, "pic", 2, 2, 2, 2);
    assertEquals(0xFFFF0000, engine.getPixel("copy", 1, 1));
    assertEquals(0xFF000000, engine.getPixel("copy", 0, 0));
    // Each channel is clamped in its place, the alpha kept.
    engine.tintGfx("pic", 200, -100, 0x20);
    int[] pixels = engine.grabImagePixels("pic");
    // For the red pixel, 0xFF + 200 clamps to 0xFF, green 0 - 100 clamps to 0, and blue becomes 0
    // + 0x20. The black pixel at index 0 becomes 0xC8, 0, 0x20. Indices are row-major, x + y * 8.
    assertEquals(0xFFFF0020, pixels[2 + 2 * 8]);
    assertEquals(0xFFC80020, pixels[0]);
    engine.setGfxPixels("pic", new int[] {0xFF00FF00, 0xFF0000FF}, 2, 1);
    // The pixels form a 2 x 1 block from (0, 0), so the second one lands at (1, 0).
    assertEquals(0xFF0000FF, engine.getPixel("pic", 1, 0));
    engine.createGfx("label", 200, 40);
    engine.drawCenteredText("label", "no marker", 30);
    engine.drawCenteredText("label", "@MMMM", 30);
    int[] label = engine.grabImagePixels("label");
    // Finds the leftmost and rightmost columns that hold any non-black pixel. Margins equal within
    // 3 pixels show the text is centred: for example, lit columns 80 to 119 leave 80 on each side.
    int left = 200;
    int right = 0;
    for (int i = 0; i < label.length; ++i) {
      if (label[i] != 0xFF000000) {
        left = Math.min(left, i % 200);
        right = Math.max(right, i % 200);
      }
    }
    assertTrue(right > left);
    assertEquals(200 - 1 - right, left, 3);
  }

  @Test(timeout = 30000)
  public void anImageThatFailsAtFirstIsLoadedAfreshOnTheRetry() throws Exception {
    // A fresh code base that holds images/net.gif and, at first, no late.gif.
    Path images = Files.createDirectories(Files.createTempDirectory("codebase").resolve("images"));
    Files.copy(Paths.get("web/images/net.gif"), images.resolve("net.gif"));
    // late.gif reaches the code base only when it is asked for the second time.
    applet = new Applet() {
      int requests;

      public Image getImage(URL base, String name) {
        try {
          // requests counts only the late.gif calls, because && skips the increment for other
          // names. The file is copied in just before the second such call goes through, so the
          // first load fails and the retry finds it.
          if (name.endsWith("late.gif") && (requests++ == 1)) {
            Files.copy(Paths.get("web/images/player.gif"), images.resolve("late.gif"));
          }
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        return super.getImage(base, name);
      }
    };
    frame = new AppletFrame(applet, new String[] {images.getParent().toString()});
    engine = new AppletGraphics(applet, 160, 128, 32, "Test", true, 25L, Thread.currentThread());
    engine.queueImage("late.gif");
    engine.loadAll();
    assertEquals(pixel(Toolkit.getDefaultToolkit().getImage("web/images/player.gif"), 0, 0),
        engine.getPixel("late.gif", 0, 0));
    // The retry replaces the failed entry and does not add a second late.gif.
    assertEquals(1, Collections.frequency(Arrays.asList((String[]) get("gfxNames")), "late.gif"));
  }

  @Test
  public void overlayScrollsTakesThePendingMessageAndHides() throws Exception {
    open();
    engine.clearDetailText();
    engine.setOverlay(applet, "AB", 100, 20, "Helvetica", 1, 12, Color.red, Color.white, 10, 10, 30, 15);
    engine.setPendingMessage("NEXT");
    engine.render();
    // A red text pixel at (108, 28) shows that the first render drew the overlay.
    assertEquals(Color.red.getRGB(), screenPixel(108, 28));
    // Renders for up to 20 ticks, until the overlay has moved on from AB to the pending NEXT.
    for (int tick = 0; (tick < 20) && "AB".equals(get("overlayText")); ++tick) {
      engine.render();
    }
    assertEquals("NEXT", get("overlayText"));
    assertNull(get("pendingOverlayText"));
    engine.hideOverlay();
    engine.render();
    assertEquals(Color.black.getRGB(), screenPixel(108, 28));
  }

  @Test
  public void logSplitsLongMessagesAndKeepsTheNewestLines() throws Exception {
    open();
    String message = "";
    // 150 letters, A to Z repeating: two full 64-character chunks, each marked with " _", and a
    // 22-character tail.
    for (int i = 0; i < 150; ++i) {
      message += (char) ('A' + i % 26);
    }
    engine.logMessage(message);
    String[] buffer = (String[]) get("logBuffer");
    assertEquals(message.substring(0, 64) + " _", buffer[0]);
    assertEquals(message.substring(64, 128) + " _", buffer[1]);
    assertEquals(message.substring(128), buffer[2]);
    for (int line = 0; line < 23; ++line) {
      engine.logMessage("line " + line);
    }
    assertEquals("line 22", buffer[0]);
    assertEquals(message.substring(64, 128) + " _", buffer[1]);
    engine.logAndRender("MMMMMMMM");
    // The newest line is drawn last, at the bottom of the 25.
    int bottom = 25 * ((FontMetrics) get("logMetrics")).getHeight() - 3;
    boolean lit = false;
    // Any non-black pixel in this row between x 16 and 59 counts as the drawn line.
    for (int x = 16; x < 60; ++x) {
      lit |= screenPixel(x, bottom) != 0xFF000000;
    }
    assertTrue(lit);
  }

  @Test
  public void textHelpersTokenizePadAndRunLengthCode() throws Exception {
    open();
    // Empty tokens are skipped, so "a,,b" has two tokens and index 2 is past the end; a missing
    // int token reads as 0.
    assertEquals("b", engine.getToken("a,,b", ",", 1));
    assertNull(engine.getToken("a,,b", ",", 2));
    assertEquals(7, engine.getIntToken("x;7", ";", 1));
    assertEquals(0, engine.getIntToken("x;7", ";", 2));
    assertEquals(2, engine.countTokens("a,,b", ","));
    assertEquals("00042", engine.padLeft(42, 5, "0"));
    // When the number is wider than the width, padLeft keeps its last digits.
    assertEquals("456", engine.padLeft(123456, 3, "0"));
    assertEquals("0205810708", engine.rleEncode(new int[] {5, 5, 5, 7, 8}, 5, 100, true));
    // rleDecode gives each pixel as two hex digits.
    assertEquals("0505050708", engine.rleDecode("0205810708"));
    // A run past 128, literals, and a single pixel at the end all come back as they went in.
    int[] pixels = new int[139];
    String hex = "";
    for (int i = 0; i < pixels.length; ++i) {
      // 130 nines, then 130 to 137, then another 137.
      pixels[i] = (i < 130) ? 9 : Math.min(i, 137);
      hex += String.format("%02X", pixels[i]);
    }
    assertEquals(hex, engine.rleDecode(engine.rleEncode(pixels, pixels.length, 1000, true)));
    // With a limit of 10 instead of 1000, the result is empty.
    assertEquals("", engine.rleEncode(pixels, pixels.length, 10, true));
    // With the last argument false, the pixels come out as plain two-digit hex.
    assertEquals("0102", engine.rleEncode(new int[] {1, 2}, 2, 10, false));
  }
}
