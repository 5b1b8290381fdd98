import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Applet graphics and control framework with image loading, sprites, sounds, overlays and networking.
 */
public class AppletGraphics {

  // Constants.
  private final int batchSize = 12;
  private final int timeoutMillis = 5000;

  // Application state.
  private Applet applet;
  private String statusText;
  private String detailText;
  private String lastStatusText;
  private String filler = ".........";
  private String loadingName;
  private int width;
  private int height;
  private int progress;

  // Frame timing.
  private long frameRate;
  private long frameStart;
  private long frameCount;
  private long frameDelay;

  // Input state.
  public boolean hasClick;
  public boolean mouseHandled;
  public boolean frameTimed;
  public boolean useUrlImages;
  public int mouseX;
  public int mouseY;
  public int pressX;
  public int pressY;

  // Utilities.
  private Random random;
  private Thread loaderThread;

  // Graphics buffers.
  private final String hexDigits = "0123456789ABCDEF";
  private final int blackIndex = -1;
  private final int noneIndex = -2;

  private Vector loadQueue;
  private int maxGfx;
  private Image[] gfxImages;
  private Image frameBuffer;
  private String[] gfxNames;
  private int[] gfxWidths;
  private int[] gfxHeights;
  private int[] sheetCellWidth;
  private int[] sheetCellHeight;
  private int backgroundIndex;
  private int pendingCount;
  private int trackerId;
  private boolean[] gfxNeedsSplit;
  private boolean loadingDone;
  private MediaTracker tracker;
  private Graphics appletGraphics;

  // Animation storage.
  private final int codeDigits = 3;
  private final String zeroPad = "000";
  private int maxSprites;
  private String[] spriteNames;
  private String[] spriteText;
  private String[] frameCodes;
  private int[] spriteX;
  private int[] spriteY;
  private int[] animFrames;
  private int[] spriteGfx;
  private int firstSprite;
  private int lastSprite;
  private int[] nextSprite;
  private int[] prevSprite;
  public int hoveredSprite;
  public int clickedSprite;
  private boolean[] spriteClickable;
  private boolean[] spriteAnimated;
  private boolean[] animFinished;
  private boolean[] animWide;
  private boolean[] animLoops;
  private boolean[] spriteRemoveFlag;
  private float[] animPosition;
  private float[] animSpeed;

  // Sound storage.
  private int maxSounds;
  private AudioClip[] soundClips;
  private String[] soundNames;
  private boolean soundEnabled;
  private Vector soundQueue;

  // Log rendering.
  private int logLines = 25;
  private int logHead;
  private String[] logBuffer;
  private String logFontFace = "Helvetica";
  private int logFontSize = 12;
  private int logFontStyle = 1;
  private Color logColor = Color.white;
  private Font logFont;
  private FontMetrics logMetrics;
  private boolean logEnabled = true;

  // Text rendering.
  private String textFace = "Helvetica";
  private int textSize = 25;
  private int textStyle = 1;
  private Color textColor = Color.white;
  private Font textFont;
  private FontMetrics textMetrics;

  // Overlay state.
  private int overlayWidth;
  private int overlayHeight;
  private int overlayStopX;
  private int overlayX;
  private int overlayTextY;
  private int overlayImageX;
  private int overlayImageY;
  private int overlaySpeed;
  private String overlayText;
  private String pendingOverlayText;
  private Image overlayImage;
  private Graphics overlayGraphics;
  private Font overlayFont;
  private FontMetrics overlayMetrics;
  private Color overlayTextColor;
  private Color overlayBackColor;
  private boolean overlayVisible;

  // Networking policy.
  private final int defaultTimeout = 5000;
  private final int longTimeout = 10000;
  /**
   * Request flags are bits. 1 shows an error and stops the applet on give-up, 2 requires an "OK"
   * reply, and 4 requires any reply. The named values below combine these bits; for example, 3 is
   * show-error plus OK.
   */
  public final int flagShowError = 1;
  public final int flagExpectOk = 2;
  public final int flagRequireReply = 4;
  public final int startFlag = 3;
  public final int stopFlag = 2;
  public final int pauseFlag = 4;
  public final int resumeFlag = 2;
  public final int errorFlag = 4;
  public final int doneFlag = 4;
  public final int loadFlag = 2;
  public final int saveFlag = 2;
  public final int skipFlag = 3;
  public final int retryFlag = 2;
  public final int waitFlag = 2;
  public final int hideFlag = 4;

  // Server polling.
  private final String netSpriteName = "net";
  private final String gifSuffix = ".gif";
  private String serverMessage;
  private String serverHost;
  private String userId;
  private String flopStatus;
  private int serverPort;
  private ServerPoller serverLink;

  // Timing helpers.
  public long currentTime() {
    return System.currentTimeMillis();
  }

  /**
   * Removes all sprites from the index onward.
   *
   * @param index The first sprite index to remove.
   */
  public void clearSpritesFrom(int index) {
    // An out-of-range index removes nothing.
    removeSpriteRange(index, (maxSprites - 1));
  }

  // Resource management.
  /**
   * Draws source onto a GFX target using x/y offsets.
   *
   * @param targetName The target image name.
   * @param sourceName The source image name or text.
   * @param x The x offset.
   * @param y The y offset.
   */
  public void drawToGfx(String targetName, String sourceName, int x, int y) {
    int targetIndex = findGfx(targetName);
    Graphics gfx = gfxImages[targetIndex].getGraphics();
    // A leading '@' marks the rest as text in the current font. Otherwise the string is a GFX
    // name. The string must not be empty.
    if (sourceName.charAt(0) == '@') {
      gfx.setColor(textColor);
      gfx.setFont(textFont);
      // y is the top of the text, so the ascent is added to reach the baseline.
      gfx.drawString(sourceName.substring(1), x, (y + textMetrics.getMaxAscent()));
      return;
    }
    gfx.drawImage(gfxImages[findGfx(sourceName)], x, y, null);
  }

  /**
   * Draws centered text on a GFX target.
   *
   * @param name The image name.
   * @param text The text to render.
   * @param y The vertical position.
   */
  public void drawCenteredText(String name, String text, int y) {
    int gfxIndex = findGfx(name);
    Graphics g = gfxImages[gfxIndex].getGraphics();
    // Only '@'-prefixed text is drawn, centred on the target width with y as the baseline. Any
    // other value does nothing.
    if (text.charAt(0) == '@') {
      g.setColor(textColor);
      g.setFont(textFont);
      g.drawString(
          text.substring(1), (gfxWidths[gfxIndex] / 2) - (textMetrics.stringWidth(text.substring(1)) / 2), y);
    }
  }

  /**
   * Allocates a new graphics buffer.
   *
   * @param name The GFX name.
   * @param w The width in pixels.
   * @param h The height in pixels.
   * @return The index of the created GFX buffer.
   */
  public int createGfx(String name, int w, int h) {
    // Takes the first free slot and fills the new buffer black. Returns -1 when all slots are
    // used.
    int index = 0;
    while (index < maxGfx) {
      if (gfxImages[index] == null) {
        gfxImages[index] = applet.createImage(w, h);
        gfxNames[index] = name;
        gfxWidths[index] = w;
        gfxHeights[index] = h;
        gfxNeedsSplit[index] = false;
        clearImage(gfxImages[index], Color.black);
        return index;
      }
      ++index;
    }
    logMessage("Can't create GFX : " + name);
    return -1;
  }

  /**
   * Loads queued images, resolves sheets, and updates loading UI.
   */
  public void loadAll() {
    // The "net" sprite shown during slow network calls needs net.gif, so it is queued here unless
    // already present. Queuing it before total is computed keeps it in the progress count.
    boolean hasNetImage = false;
    for (int index = 0; index < maxGfx; ++index) {
      if ((gfxNames[index] != null) && (gfxNames[index].equals(netSpriteName + gifSuffix))) {
        hasNetImage = true;
      }
    }
    if (!hasNetImage) {
      queueImage(netSpriteName + gifSuffix);
    }
    // Load sounds.
    int total = loadQueue.indexOf("#") + soundQueue.indexOf("#") + pendingCount;
    int loadedTotal = 0;
    setFont("Helvetica", 25, 1, Color.white);
    progress = 0;
    startFrameTimer(false);
    render();
    // Entries are inserted at the front, so the most recently queued sound loads first. The loop
    // ends when only the sentinel remains at index 0.
    while (soundQueue.indexOf("#") > 0) {
      loadSound(soundQueue.elementAt(0).toString());
      ++loadedTotal;
      progress = (loadedTotal * 100) / total;
      render();
      soundQueue.removeElementAt(0);
    }
    // Load images in batches, retrying a failed batch a few times.
    tracker = new MediaTracker(applet);
    // The tracker is created just above, and loadGfx registers with it, so images can only be
    // loaded from inside this method. A batch is retried up to five times before the error screen
    // is shown and the applet stopped.
    while (loadQueue.indexOf("#") > 0) {
      int retries = 5;
      boolean[] loaded = new boolean[batchSize];
      int[] slots = new int[batchSize];
      loadingDone = false;
      while (!loadingDone && retries > 0) {
        int loadedCount = 0;
        // Tracker IDs restart at 0 for each batch, so the i-th image loadGfx queues in this batch
        // is tracked under ID i. This matches the statusID(i) polling below.
        trackerId = 0;
        int batch;
        // A batch is the first batchSize entries, or all remaining ones. loaded[] has batchSize
        // elements, so this bound keeps its indices in range.
        if (loadQueue.indexOf("#") > batchSize) {
          batch = batchSize;
        } else {
          batch = loadQueue.indexOf("#");
        }
        for (int i = 0; i < batch; ++i) {
          String entry = loadQueue.elementAt(i).toString();
          StringTokenizer tokenizer = new StringTokenizer(entry, "|");
          // Queue the image for loading.
          loaded[i] = false;
          // A plain name is a single image. A "name|w|h" entry from queueLoad is a sheet to be cut
          // into w x h cells.
          if (tokenizer.countTokens() == 1) {
            slots[i] = loadGfx(entry);
          } else {
            slots[i] = loadImageSized(tokenizer.nextToken(),
                Integer.parseInt(tokenizer.nextToken()),
                Integer.parseInt(tokenizer.nextToken()));
          }
        }
        boolean failed = false;
        while (loadedCount != batch) {
          for (int i = 0; i < batch; ++i) {
            // statusID ORs together the status of every image registered under that ID, including
            // images from earlier batches. An image therefore counts as loaded only when COMPLETE
            // is set and LOADING is clear, and only once, through loaded[i].
            int status = tracker.statusID(i, true);
            if (hasFlag(status, MediaTracker.ERRORED) || hasFlag(status, MediaTracker.ABORTED)) {
              failed = true;
              break;
            }
            if (hasFlag(status, MediaTracker.COMPLETE) && !hasFlag(status, MediaTracker.LOADING) && !loaded[i]) {
              loaded[i] = true;
              ++loadedCount;
              ++loadedTotal;
              progress = (loadedTotal * 100) / total;
            }
          }
          // The progress screen keeps rendering while nothing has failed. Any error ends this
          // wait, and the batch is retried.
          if ((!tracker.isErrorAny()) && (!failed)) {
            render();
            continue;
          }
          break;
        }
        // Only a fully loaded batch leaves the queue. Its entries are the first batch elements, so
        // removing index 0 batch times drops exactly them.
        if (loadedCount == batch) {
          for (int i = 0; i < batch; ++i) {
            loadQueue.removeElementAt(0);
          }
          loadingDone = true;
          continue;
        }
        // A failed batch gives up its images, so that the retry loads them afresh into the same
        // slots and tracker IDs.
        for (int i = 0; i < batch; ++i) {
          if (slots[i] != -1) {
            tracker.removeImage(gfxImages[slots[i]]);
            gfxImages[slots[i]].flush();
            gfxImages[slots[i]] = null;
          }
        }
        retries--;
      }
      if (!loadingDone) {
        progress = -1;
        setStatusText("GFX loading error !");
        render();
        sleep(5000L);
        applet.stop();
      }
    }
    // Keeps the progress screen up while sheets are split below.
    loadingDone = false;
    // Correct GFX sizes.
    for (int index = 0; index < maxGfx; ++index) {
      if (gfxImages[index] != null) {
        gfxWidths[index] = gfxImages[index].getWidth(null);
        gfxHeights[index] = gfxImages[index].getHeight(null);
      }
    }
    // Build sprite cells from the loaded animation sheets.
    for (int index = 0; index < maxGfx; ++index) {
      // Cells are cut left to right, then top to bottom, and named after the sheet plus a running
      // number. A 96 x 64 sheet with 32 x 32 cells gives six cells, hero.gif0 to hero.gif5.
      // Partial cells at the right or bottom edge are dropped.
      if ((gfxImages[index] != null) && (gfxNeedsSplit[index])) {
        boolean more = true;
        int cellX = 0;
        int cellY = 0;
        int cellNumber = 0;
        while (more) {
          int slot = -1;
          // The sheet's own slot is still occupied here, so its cells always go to other free
          // slots.
          for (int free = 0; free < maxGfx; ++free) {
            if (gfxImages[free] == null) {
              slot = free;
              break;
            }
          }
          if (slot == -1) {
            logMessage("Unable to create GFX sheet : " + gfxNames[index]);
            break;
          }
          gfxImages[slot] = cropImage(gfxImages[index], cellX, cellY, sheetCellWidth[index], sheetCellHeight[index]);
          gfxNames[slot] = gfxNames[index] + Integer.toString(cellNumber++);
          gfxWidths[slot] = sheetCellWidth[index];
          gfxHeights[slot] = sheetCellHeight[index];
          // Cells are never split again, even when the outer loop later reaches their slot.
          gfxNeedsSplit[slot] = false;
          cellX += sheetCellWidth[index];
          if ((cellX + sheetCellWidth[index]) > gfxWidths[index]) {
            cellX = 0;
            cellY += sheetCellHeight[index];
            if ((cellY + sheetCellHeight[index]) > gfxHeights[index]) {
              more = false;
            }
          }
        }
        // Frees the sheet slot once all its cells exist. Each sheet advances progress by one of
        // the pendingCount steps.
        gfxImages[index] = null;
        gfxNeedsSplit[index] = false;
        ++loadedTotal;
        progress = (loadedTotal * 100) / total;
        render();
      }
    }
    loadingDone = true;
    // The sheet steps are used up, so the count restarts for the next loadAll.
    pendingCount = 0;
  }

  /**
   * Creates a sprite entry showing an image or a text.
   *
   * @param name The sprite name.
   * @param x The x position.
   * @param y The y position.
   * @param source The GFX name, or the text prefixed with '@'.
   * @param clickable True to let the sprite be found by hit tests.
   * @return The new sprite index or -1 when full.
   */
  public int createSprite(String name, int x, int y, String source, boolean clickable) {
    int index = 0;
    while (index < maxSprites) {
      if (spriteNames[index] == null) {
        spriteNames[index] = name;
        spriteX[index] = x;
        spriteY[index] = y;
        // Only sprites with clickable true are considered by hitTest.
        spriteClickable[index] = clickable;
        // New sprites start without animation.
        spriteAnimated[index] = false;
        // A leading '@' makes a text sprite. Otherwise the GFX name is resolved now, so the image
        // must already be loaded.
        if (source.charAt(0) == '@') {
          spriteText[index] = source.substring(1);
        } else {
          spriteGfx[index] = findGfx(source);
        }
        linkSprite(index);
        return index;
      }
      ++index;
    }
    logMessage("Unable to create SPRITE : " + name);
    return -1;
  }

  // Server polling and connection handling.
  private void readParameters() {
    String s = applet.getParameter("PORT");
    // Absent parameters fall back to fixed defaults. A non-numeric PORT throws
    // NumberFormatException.
    if (s == null) {
      serverPort = 8000;
    } else {
      serverPort = Integer.parseInt(s);
    }
    serverHost = applet.getParameter("HOST");
    if (serverHost == null) {
      serverHost = "203.0.113.10";
    }
    userId = applet.getParameter("uid");
    if (userId == null) {
      userId = "999988887777666";
    }
    serverLink = new ServerPoller(this, serverHost, serverPort);
  }

  /**
   * Parses a token as an int or returns 0 when missing.
   *
   * @param text The input text.
   * @param delim The delimiter.
   * @param index The token index.
   * @return The parsed int or 0.
   */
  public int getIntToken(String text, String delim, int index) {
    String token = getToken(text, delim, index);
    // A missing token gives 0. A present non-numeric token throws NumberFormatException.
    if (token != null) {
      return Integer.parseInt(token);
    }
    return 0;
  }

  /**
   * Checks whether any bit of the flag is set in the value.
   *
   * @param value The value to test.
   * @param flag The flag bits.
   * @return True when a flag bit is set.
   */
  private boolean hasFlag(int value, int flag) {
    if ((value & flag) == 0) {
      return false;
    }
    return true;
  }

  /**
   * Finds a graphic by name.
   *
   * @param name The image name.
   * @return The index or 0 when missing.
   */
  public int findGfx(String name) {
    // Names match case-insensitively. An unknown name returns 0, so name-based drawing and pixel
    // calls then act on slot 0.
    int index = 0;
    while (index < maxGfx) {
      if ((gfxNames[index] != null) && (gfxNames[index].equalsIgnoreCase(name))) {
        return index;
      }
      ++index;
    }
    return 0;
  }

  /**
   * Removes a single sprite by name.
   *
   * @param name The sprite name.
   */
  public void removeSprite(String name) {
    int index = findSprite(name);
    if (index != -1) {
      removeSpriteRange(index, index);
    }
  }

  /**
   * Removes all sprites.
   */
  public void clearAllSprites() {
    removeSpriteRange(0, (maxSprites - 1));
  }

  /**
   * Sets the sprite image by GFX name.
   *
   * @param spriteName The sprite name.
   * @param gfxName The GFX name.
   */
  public void setSpriteImage(String spriteName, String gfxName) {
    int index = findSprite(spriteName);
    if (index != -1) {
      spriteGfx[index] = findGfx(gfxName);
      // Clearing the animation flag keeps advanceAnimations from overwriting the chosen image.
      spriteAnimated[index] = false;
    }
  }

  /**
   * Enables or disables server polling.
   *
   * @param on True to enable polling.
   */
  public void setConnectionFlag(boolean on) {
    serverLink.setFetchEnabled(on);
  }

  private void releaseSprites() {
    return;
  }

  // Sprite list handling.
  private void unlinkSprite(int index) {
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    // Only named sprites are in the list, so unlinking a free slot does nothing.
    if (spriteNames[index] == null) {
      return;
    }
    // There are four cases: the only sprite, the tail, the head, and a middle sprite. The removed
    // sprite's own links stay as they were, so it has to be relinked with linkSprite before it is
    // unlinked again.
    if (nextSprite[index] == -1) {
      if (prevSprite[index] == -1) {
        // lastSprite is left stale here. linkSprite checks firstSprite first, so lastSprite is
        // never read while the list is empty.
        firstSprite = -1;
        return;
      }
      nextSprite[prevSprite[index]] = -1;
      lastSprite = prevSprite[index];
    } else if (prevSprite[index] == -1) {
      firstSprite = nextSprite[index];
      prevSprite[firstSprite] = -1;
    } else {
      prevSprite[nextSprite[index]] = prevSprite[index];
      nextSprite[prevSprite[index]] = nextSprite[index];
    }
  }

  private void stopAllSounds() {
    int index = 0;
    while (index < maxSounds) {
      if (soundClips[index] != null) {
        soundClips[index].stop();
      }
      ++index;
    }
  }

  private void clearFonts() {
    textFont = null;
    textMetrics = null;
  }

  /**
   * Sets the status text and renders it.
   *
   * @param text The status text.
   */
  public void setStatusText(String text) {
    statusText = text;
    lastStatusText = text;
    // Every status change also resets the text font to Helvetica 25 bold white.
    setFont("Helvetica", 25, 1, Color.white);
  }

  /**
   * Displays the standard loading message.
   */
  public void showLoading() {
    setStatusText("Loading " + loadingName);
  }

  /**
   * Sets sprite speed by name.
   *
   * @param name The sprite name.
   * @param speed The animation speed.
   */
  public void setSpriteSpeed(String name, float speed) {
    setSpriteSpeedAt(findSprite(name), speed);
  }

  /**
   * Clears the hover sprite index.
   */
  public void clearHover() {
    hoveredSprite = -1;
  }

  /**
   * Returns the applet height.
   *
   * @return The height in pixels.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Moves a sprite to the front of the draw order.
   *
   * @param name The sprite name.
   */
  public void moveSpriteToFront(String name) {
    int index = findSprite(name);
    if (index == -1) {
      return;
    }
    unlinkSprite(index);
    // If this was the only sprite, the list is now empty, and linkSprite makes it both head and
    // tail.
    if (firstSprite == -1) {
      linkSprite(index);
      return;
    }
    // Inserts at the head, so this sprite is drawn first and every other sprite is painted over
    // it.
    prevSprite[firstSprite] = index;
    nextSprite[index] = firstSprite;
    prevSprite[index] = -1;
    firstSprite = index;
  }

  /**
   * Returns the pixel grid for a GFX image.
   *
   * @param name The GFX name.
   * @return The pixel array or null.
   */
  public int[] grabImagePixels(String name) {
    int index = findGfx(name);
    // Uses the stored size, which loadAll sets from the loaded image. Returns null if grabbing
    // fails or is interrupted.
    int[] pixels = new int[(gfxWidths[index] * gfxHeights[index])];
    PixelGrabber grabber = new PixelGrabber(
        gfxImages[index], 0, 0, gfxWidths[index], gfxHeights[index], pixels, 0, gfxWidths[index]);
    try {
      if (grabber.grabPixels()) {
        return pixels;
      }
    } catch (InterruptedException e) {
      // Ignore interruptions.
    }
    return null;
  }

  /**
   * Converts a float to a string.
   *
   * @param value The float value.
   * @return The string representation.
   */
  public String floatToString(float value) {
    return Float.toString(value);
  }

  /**
   * Renders frames until the duration elapses.
   *
   * @param duration The duration in milliseconds.
   */
  public void waitWhileLoading(long duration) {
    long target = currentTime();
    // Renders continuously until the duration passes. Without a loader thread render never sleeps,
    // so this loop spins.
    while (currentTime() < (target + duration)) {
      render();
    }
  }

  /**
   * Gets the position of a sprite by name.
   *
   * @param name The sprite name.
   * @return The position or null.
   */
  public Point getSpritePosition(String name) {
    int index = findSprite(name);
    if (index != -1) {
      return new Point(spriteX[index], spriteY[index]);
    }
    return null;
  }

  /**
   * Sets the next overlay message to display.
   *
   * @param text The overlay text.
   */
  public void setPendingMessage(String text) {
    pendingOverlayText = text;
  }

  /**
   * Polls the server for a response and handles status updates.
   *
   * @return The response string or null.
   */
  public String pollServer() {
    String result = serverLink.takePending();
    // A "FLOPPED" reply shows the text from setFailText on the loading screen and stops the applet
    // after five seconds.
    if ((result != null) && (result.equals("FLOPPED"))) {
      loadingDone = false;
      setStatusText(flopStatus);
      startFrameTimer(false);
      progress = -1;
      render();
      sleep(5000L);
      applet.stop();
    }
    return result;
  }

  /**
   * Plays a sound by name.
   *
   * @param name The sound name.
   */
  public void playSound(String name) {
    playSoundNamed(name, false);
  }

  /**
   * Extracts a subimage through PixelGrabber.
   *
   * @param source The source image.
   * @param x The top-left x.
   * @param y The top-left y.
   * @param w The width.
   * @param h The height.
   * @return The cropped image or null.
   */
  private Image cropImage(Image source, int x, int y, int w, int h) {
    int[] pixels = new int[(w * h)];
    PixelGrabber grabber = new PixelGrabber(source, x, y, w, h, pixels, 0, w);
    try {
      if (grabber.grabPixels()) {
        return applet.createImage(new MemoryImageSource(w, h, pixels, 0, w));
      }
    } catch (InterruptedException e) {
      // Ignore interruptions.
    }
    return null;
  }

  /**
   * Converts a long to a string.
   *
   * @param value The long value.
   * @return The string representation.
   */
  public String longToString(long value) {
    return Long.toString(value);
  }

  /**
   * Builds graphics, sprites, and sounds for the applet.
   *
   * @param applet The host applet.
   * @param gfxCount The max graphics count.
   * @param spriteCount The max sprite count.
   * @param soundCount The max sound count.
   * @param loadingName The name shown in the loading message.
   * @param unused Not used.
   * @param frameRate The frames per second.
   * @param thread The loader thread.
   */
  public AppletGraphics(
      Applet applet, int gfxCount, int spriteCount, int soundCount, String loadingName, boolean unused,
      long frameRate, Thread thread) {
    Rectangle windowSize = applet.bounds();
    maxGfx = gfxCount;
    maxSprites = spriteCount;
    maxSounds = soundCount;
    this.applet = applet;
    this.loadingName = loadingName;
    loaderThread = thread;
    width = windowSize.width;
    height = windowSize.height;
    hasClick = false;
    mouseX = 0;
    mouseY = 0;
    mouseHandled = false;
    pressX = 0;
    pressY = 0;
    this.frameRate = frameRate;
    random = new Random();
    progress = -1;
    applet.resize(width, height);
    // The log is set up first so later steps can call logMessage. allocateGfxArrays builds the
    // frame buffer from the width and height set above.
    initLogFont();
    allocateGfxArrays();
    allocateSpriteArrays();
    initSounds();
    initTextFont();
    readParameters();
    disableOverlay();
    showLoading();
  }

  private void allocateSpriteArrays() {
    spriteNames = new String[maxSprites];
    spriteText = new String[maxSprites];
    frameCodes = new String[maxSprites];
    spriteX = new int[maxSprites];
    spriteY = new int[maxSprites];
    spriteGfx = new int[maxSprites];
    spriteClickable = new boolean[maxSprites];
    animFrames = new int[maxSprites];
    animPosition = new float[maxSprites];
    animSpeed = new float[maxSprites];
    spriteAnimated = new boolean[maxSprites];
    animWide = new boolean[maxSprites];
    animLoops = new boolean[maxSprites];
    animFinished = new boolean[maxSprites];
    spriteRemoveFlag = new boolean[maxSprites];
    hoveredSprite = -1;
    clickedSprite = -1;
    firstSprite = -1;
    lastSprite = -1;
    nextSprite = new int[maxSprites];
    prevSprite = new int[maxSprites];
    clearAllSprites();
  }

  private void initSounds() {
    soundClips = new AudioClip[maxSounds];
    soundNames = new String[maxSounds];
    soundEnabled = true;
    soundQueue = new Vector(maxSounds);
    soundQueue.insertElementAt("#", 0);
    int index = 0;
    while (index < maxSounds) {
      soundClips[index] = null;
      ++index;
    }
  }

  /**
   * Removes the first image whose name starts with the given prefix.
   *
   * @param prefix The prefix to match.
   */
  public void removeImagesByPrefix(String prefix) {
    int index = 0;
    while (index < maxGfx) {
      // Only the first matching slot is cleared.
      if ((gfxImages[index] != null) && (gfxNames[index].startsWith(prefix))) {
        gfxImages[index] = null;
        gfxNames[index] = null;
        return;
      }
      ++index;
    }
  }

  private void initTextFont() {
    textFont = new Font(textFace, textStyle, textSize);
    textMetrics = applet.getFontMetrics(textFont);
  }

  /**
   * Fills a rectangle on a GFX target.
   *
   * @param name The GFX name.
   * @param color The fill color.
   * @param x The rect x.
   * @param y The rect y.
   * @param w The rect width.
   * @param h The rect height.
   */
  public void fillGfxRect(String name, Color color, int x, int y, int w, int h) {
    fillRect(gfxImages[findGfx(name)], color, x, y, w, h);
  }

  /**
   * Finds a sprite by name.
   *
   * @param name The sprite name.
   * @return The index or -1.
   */
  public int findSprite(String name) {
    int index = 0;
    while (index < maxSprites) {
      if ((spriteNames[index] != null) && (spriteNames[index].equalsIgnoreCase(name))) {
        return index;
      }
      ++index;
    }
    return -1;
  }

  /**
   * Stops a sound by name.
   *
   * @param name The sound name.
   */
  public void stopSound(String name) {
    int index = 0;
    while (index < maxSounds) {
      if ((soundClips[index] != null) && (soundNames[index].equalsIgnoreCase(name))) {
        soundClips[index].stop();
        return;
      }
      ++index;
    }
  }

  private void clearImages() {
    int index = 0;
    frameBuffer = null;
    for (index = 0; index < maxGfx; ++index) {
      gfxImages[index] = null;
    }
  }

  private void clearLogFont() {
    logFont = null;
  }

  /**
   * Sets the status text shown when the server reports a flop.
   *
   * @param text The failure text.
   */
  public void setFailText(String text) {
    flopStatus = text;
  }

  /**
   * Checks if an applet parameter matches the provided value.
   *
   * @param param The parameter name.
   * @param expected The expected value.
   * @return True when equal.
   */
  public boolean paramEquals(String param, String expected) {
    String value;
    if ((value = applet.getParameter(param)) != null) {
      if (value.equalsIgnoreCase(expected)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the applet width.
   *
   * @return The width in pixels.
   */
  public int getWidth() {
    return width;
  }

  // Rendering and overlay handling.
  public void render() {
    long now = 0L;
    long slot = 0L;
    if (frameTimed) {
      now = currentTime();
      // Counts the whole frame slots since startFrameTimer. With a 40 ms delay and 130 ms elapsed,
      // this is 3.
      slot = (now - frameStart) / frameDelay;
      if (slot < 0) {
        slot = 0;
      }
      // Ticks once per call while frameCount has not passed the elapsed slots.
      if (frameCount <= slot) {
        tick();
      }
      // If the count is still behind after ticking, this call skips drawing so later calls can
      // catch up one tick each. With slot 3, a frameCount of 2 ticks to 3 and draws. A
      // frameCount of 1 ticks to 2 and returns.
      if (frameCount < slot) {
        return;
      }
    } else {
      // Untimed mode ticks on every call. The loading screens use this mode.
      tick();
    }
    Graphics gfx = frameBuffer.getGraphics();
    if (loadingDone) {
      int index = firstSprite;
      // NONE leaves the previous frame in the buffer under the sprites. BLACK clears it. Any other
      // value is a GFX index.
      switch (backgroundIndex) {
        case noneIndex:
          break;
        case blackIndex:
          clearImage(frameBuffer, Color.black);
          break;
        default:
          gfx.drawImage(gfxImages[backgroundIndex], 0, 0, null);
          break;
      }
      // Sprites are drawn from firstSprite along nextSprite, so later entries in the list appear
      // on top.
      while (index != -1) {
        if (spriteText[index] != null) {
          gfx.setColor(textColor);
          gfx.setFont(textFont);
          // Text sprites are centred on their position in both directions, using the current text
          // font.
          gfx.drawString(spriteText[index],
              (spriteX[index] - (textMetrics.stringWidth(spriteText[index]) / 2)),
              (spriteY[index] - (textMetrics.getHeight() / 2) + textMetrics.getMaxAscent()));
        } else {
          int gfxIndex = spriteGfx[index];
          // A sprite's coordinates are its image centre. A 20 x 10 image at (100, 50) is drawn
          // from (90, 45).
          gfx.drawImage(gfxImages[gfxIndex],
              spriteX[index] - (gfxWidths[gfxIndex] / 2),
              spriteY[index] - (gfxHeights[gfxIndex] / 2),
              null);
        }
        index = nextSprite[index];
      }
      // The overlay is painted after the sprites, so it lies above them. It is never drawn on the
      // loading screen.
      drawOverlay(gfx);
    } else {
      clearImage(frameBuffer, Color.black);
      // The loading screen resets the shared text font to size 25 on every call, and the detail
      // lines below leave it at size 10. Face, style and colour are kept.
      setFontSize(25);
      gfx.setColor(textColor);
      gfx.setFont(textFont);
      // A negative progress shows only the status text. The error and retry messages use this
      // mode.
      if (progress >= 0) {
        String text = statusText + " : " + progress + "%";
        gfx.drawString(
            text, ((width - textMetrics.stringWidth(text)) / 2), ((height - (textMetrics.getHeight())) / 2));
        if (detailText != null) {
          StringTokenizer tokenizer = new StringTokenizer(detailText, "|");
          int tokens = tokenizer.countTokens();
          setFontSize(10);
          gfx.setFont(textFont);
          // detailText holds lines separated by '|'. They are drawn centred from y 250 at 11 px
          // spacing.
          for (int i = 0; i < tokens; ++i) {
            String line = tokenizer.nextToken();
            gfx.drawString(line,
                ((width - (textMetrics.stringWidth(line))) / 2),
                (250 + (i * 11)));
          }
        }
      } else {
        gfx.drawString(
            statusText, ((width - textMetrics.stringWidth(statusText)) / 2), ((height - (textMetrics.getHeight())) / 2));
      }
    }
    // The log is drawn last so it stays above both the scene and the loading screen.
    drawLogText(gfx);
    if (frameTimed) {
      // Sleeps until the next frame slot begins. With a 40 ms delay, slot 3 and 130 ms elapsed,
      // that is 160 - 130 = 30 ms.
      sleep((frameStart + ((slot + 1) * frameDelay)) - now);
    }
    appletGraphics.drawImage(frameBuffer, 0, 0, null);
    sleep(5L);
  }

  /**
   * Sets the default text color.
   *
   * @param color The new text color.
   */
  public void setTextColor(Color color) {
    setFont(textFace, textSize, textStyle, color);
  }

  /**
   * Clears the detail text and re-enables rendering.
   */
  public void clearDetailText() {
    // Switches rendering from the loading screen back to the scene.
    loadingDone = true;
    detailText = null;
  }

  /**
   * Copies a cropped GFX region into another image.
   *
   * @param destName The destination image name.
   * @param destX The destination x.
   * @param destY The destination y.
   * @param srcName The source image name.
   * @param srcX The source x.
   * @param srcY The source y.
   * @param w The crop width.
   * @param h The crop height.
   */
  public void copyCroppedGfx(String destName, int destX, int destY, String srcName, int srcX, int srcY, int w, int h) {
    Image cropped = cropImage(gfxImages[findGfx(srcName)], srcX, srcY, w, h);
    gfxImages[findGfx(destName)].getGraphics().drawImage(cropped, destX, destY, null);
  }

  private void clearOverlayImages() {
    overlayImage = null;
    overlayFont = null;
    overlayMetrics = null;
  }

  private void drawOverlay(Graphics gfx) {
    if (overlayVisible) {
      overlayGraphics.setColor(overlayBackColor);
      overlayGraphics.setPaintMode();
      overlayGraphics.fillRect(0, 0, overlayWidth, overlayHeight);
      overlayGraphics.setFont(overlayFont);
      overlayGraphics.setColor(overlayTextColor);
      overlayGraphics.drawString(overlayText, overlayX, overlayTextY);
      gfx.drawImage(overlayImage, overlayImageX, overlayImageY, null);
    }
  }

  /**
   * Waits for the server reply that matches the prefix.
   *
   * @param prefix The expected reply prefix.
   * @return The server reply.
   */
  public String waitForReply(String prefix) {
    String reply = null;
    long startTime = currentTime();
    // There is no time limit. Only a reply whose first comma-separated field equals prefix ends
    // the loop. Other replies are not returned.
    while (true) {
      reply = pollServer();
      if ((reply != null) && (getToken(reply, ",", 0).equals(prefix))) {
        break;
      }
      // After 5 s the "net" sprite is shown until the awaited reply arrives.
      if ((currentTime() > (startTime + timeoutMillis)) && (!isSpriteOnScreen(netSpriteName))) {
        createSprite(netSpriteName, 20, 20, netSpriteName + gifSuffix, false);
      }
      render();
    }
    removeSprite(netSpriteName);
    clearImage(frameBuffer, Color.black);
    return reply;
  }

  /**
   * Returns the current user ID.
   *
   * @return The user ID.
   */
  public String getUserId() {
    return userId;
  }

  /**
   * Returns a token by index from a delimited string.
   *
   * @param text The input text.
   * @param delim The delimiter.
   * @param index The token index.
   * @return The token value or null.
   */
  public String getToken(String text, String delim, int index) {
    String value = null;
    StringTokenizer tokenizer = new StringTokenizer(text, delim);
    // StringTokenizer skips empty fields, so in "a,,b" index 1 is "b". An index past the last
    // field, or a negative one, gives null.
    if (index < tokenizer.countTokens()) {
      for (int i = 0; i <= index; ++i) {
        value = tokenizer.nextToken();
      }
      return value;
    }
    return value;
  }

  /**
   * Sets the detail text shown during loading.
   *
   * @param text The detail text.
   */
  public void setDetailText(String text) {
    detailText = text;
  }

  /**
   * Resets to a loading state with a new status.
   *
   * @param text The new status text.
   */
  public void resetWithStatus(String text) {
    setStatusText(text);
    resetLoading();
    render();
  }

  /**
   * Resets the loading flags.
   */
  public void resetLoading() {
    // Returns to the loading screen with no percentage shown.
    loadingDone = false;
    progress = -1;
    detailText = null;
  }

  /**
   * Sets a sprite frame by GFX index.
   *
   * @param index The sprite index.
   * @param gfxIndex The GFX index.
   */
  public void setSpriteFrame(int index, int gfxIndex) {
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    spriteGfx[index] = gfxIndex;
    spriteAnimated[index] = false;
  }

  /**
   * Returns the size of a GFX image.
   *
   * @param name The GFX name.
   * @return The size or null.
   */
  public Point getGfxSize(String name) {
    int index = findGfx(name);
    if (index != -1) {
      return new Point(gfxWidths[index], gfxHeights[index]);
    }
    logMessage("Unknown GFX : " + name);
    return null;
  }

  /**
   * Sets the default text size.
   *
   * @param size The font size.
   */
  public void setFontSize(int size) {
    setFont(textFace, size, textStyle, textColor);
  }

  /**
   * Updates mouse state and hit-test based on click.
   *
   * @param x The mouse x.
   * @param y The mouse y.
   * @return The clicked sprite index or -1.
   */
  public int setMouse(int x, int y) {
    mouseX = x;
    mouseY = y;
    clickedSprite = hitTest(x, y);
    hasClick = true;
    return clickedSprite;
  }

  /**
   * Queues an image sheet to load and split into cells of the given size.
   *
   * @param name The image name.
   * @param width The cell width.
   * @param height The cell height.
   */
  public void queueLoad(String name, int width, int height) {
    // Each sheet adds one progress step for its split in loadAll. The entry is stored as
    // "name|width|height".
    ++pendingCount;
    loadQueue.insertElementAt(name + "|" + width + "|" + height, 0);
  }

  /**
   * Checks if a sprite has finished its animation.
   *
   * @param name The sprite name.
   * @return True when the animation is complete.
   */
  public boolean isSpriteDone(String name) {
    int index = findSprite(name);
    if (index == -1) {
      // A missing sprite counts as done, which covers sprites removed after markSpriteDone.
      return true;
    }
    return animFinished[index];
  }

  /**
   * Logs a message to the on-screen log buffer.
   *
   * @param message The message to log.
   */
  public void logMessage(String message) {
    if (logEnabled) {
      int start = 0;
      int chunk;
      // Long messages are split into 64-character lines, each but the last ending in " _". A
      // 150-character message fills three lines of 64, 64 and 22. An empty message adds none.
      for (int length = message.length(); length > 0; length -= chunk) {
        chunk = length > 64 ? 64 : length;
        logBuffer[logHead] = message.substring(start, (start + chunk)) + (length > 64 ? " _" : "");
        // logHead wraps around the 25 slots, so it always points at the oldest line, which is the
        // next one overwritten.
        logHead = (logHead + 1) % logLines;
        start += 64;
      }
    }
  }

  /**
   * Sends a request to the server using the configured retry policy.
   *
   * @param request The request payload.
   * @param flags The flags controlling retry behavior.
   * @return The server response or null.
   */
  public String sendRequest(String request, int flags) {
    boolean isWorking = true;
    String response = null;
    long startTime = currentTime();
    // loadingDone starts true so the scene keeps drawing during early retries. It turns false once
    // the retry message is shown, and that state also gates the final give-up.
    loadingDone = true;
    while (isWorking) {
      OutputStream os = null;
      DataOutputStream dos = null;
      InputStream is = null;
      DataInputStream dis = null;
      // Each attempt opens a new connection, closed however the attempt ends, and exchanges one
      // line each way. Any exception, or a reply that takes over 5 s, just leads to another
      // attempt.
      try (Socket socket = new Socket(serverHost, serverPort)) {
        socket.setSoTimeout(timeoutMillis);
        os = socket.getOutputStream();
        dos = new DataOutputStream(os);
        is = socket.getInputStream();
        dis = new DataInputStream(is);
        dos.writeBytes(request + "\n");
        dos.flush();
        response = dis.readLine();
        dos.close();
        dis.close();
        os.close();
        is.close();
        isWorking = false;
        // With flagExpectOk, attempts continue until the reply is exactly "OK".
        if (hasFlag(flags, flagExpectOk)) {
          if (response == null) {
            isWorking = true;
          } else if (!response.equals("OK")) {
            isWorking = true;
          }
        }
        // With flagRequireReply, attempts continue until any line arrives.
        if (hasFlag(flags, flagRequireReply)) {
          if (response == null) {
            isWorking = true;
          }
        }
      } catch (Exception e) {
        // Retry on errors.
      }
      // While attempts continue, the "net" sprite is shown at (20, 20). The on-screen check keeps
      // it from being created twice.
      if (isWorking && (!isSpriteOnScreen(netSpriteName))) {
        createSprite(netSpriteName, 20, 20, netSpriteName + gifSuffix, false);
      }
      // After 5 s of failed attempts, the loading screen shows a retry message.
      if ((isWorking) && (loadingDone) && (currentTime() > (startTime + timeoutMillis))) {
        setStatusText("Retrying communication with server ...");
        loadingDone = false;
        progress = -1;
      }
      // After 10 s the request is abandoned, and the last response is returned, which may be null.
      // With flagShowError, the applet is also stopped after a five-second message.
      if ((!loadingDone) && (currentTime() > (startTime + longTimeout))) {
        isWorking = false;
        if (hasFlag(flags, flagShowError)) {
          setStatusText("Server error. Please try later.");
          startFrameTimer(false);
          progress = -1;
          render();
          sleep(5000L);
          applet.stop();
        }
      }
      if (isWorking) {
        render();
        sleep(500L);
      }
    }
    loadingDone = true;
    removeSprite(netSpriteName);
    clearImage(frameBuffer, Color.black);
    return response;
  }

  /**
   * Logs a message and forces a frame render.
   *
   * @param message The message to log.
   */
  public void logAndRender(String message) {
    logMessage(message);
    render();
  }

  /**
   * Run-length encodes pixel data into hex output.
   *
   * @param pixels The pixel values.
   * @param count The number of input pixels.
   * @param maxOutput The maximum output value count.
   * @param compress True to run-length encode, false to copy pixels directly.
   * @return The hex-encoded pixel stream.
   */
  public String rleEncode(int[] pixels, int count, int maxOutput, boolean compress) {
    int inIndex = 0;
    int outIndex = 0;
    // The extra room past maxOutput absorbs the last token. The limit is checked only before each
    // token, and one token can write up to 129 values.
    int[] outPixels = new int[maxOutput + 256];
    if (compress) {
      // The output is a sequence of tokens. A header h below 128 means the next value repeats h +
      // 1 times. A header of 128 or more means (h - 128) + 1 literal values follow. Pixels
      // 5,5,5,7,8 encode as 2,5 then 129,7,8, which is "0205810708".
      while ((inIndex < count) && (outIndex < maxOutput)) {
        int start = inIndex;
        int pixel = pixels[inIndex++];
        if (inIndex < count) {
          if (pixels[inIndex] == pixel) {
            while (pixels[inIndex] == pixel) {
              if (++inIndex == count) {
                break;
              }
            }
            int runLen = inIndex - start;
            // Runs are capped at 128 so the header stays in 0..127. The rest of a longer run
            // starts a new token.
            if (runLen > 128) {
              runLen = 128;
            }
            inIndex = start + runLen;
            outPixels[outIndex++] = runLen - 1;
            outPixels[outIndex++] = pixel;
          } else {
            int lenIndex = outIndex++;
            int runLen = 1;
            outPixels[outIndex++] = pixel;
            // A literal stretch ends at 128 values, or when the next pixel repeats the last
            // literal one.
            while ((runLen < 128) && (inIndex < count) && (pixels[inIndex] != outPixels[outIndex - 1])) {
              outPixels[outIndex++] = pixels[inIndex++];
              ++runLen;
            }
            outPixels[lenIndex] = (runLen - 1) + 128;
          }
        } else {
          // A single trailing pixel is written as a one-value literal.
          outPixels[outIndex++] = 128;
          outPixels[outIndex++] = pixel;
        }
      }
    } else {
      // Copy mode writes the pixels unchanged. count must not exceed maxOutput + 256, and the
      // result is empty unless count is below maxOutput.
      outIndex = count;
      for (int i = 0; i < count; ++i) {
        outPixels[i] = pixels[i];
      }
    }
    String output = "";
    // An empty string means the encoded data reached maxOutput values.
    if (outIndex < maxOutput) {
      for (int i = 0; i < outIndex; ++i) {
        int value = outPixels[i];
        // Each value becomes two hex digits, so every pixel and header must lie in 0..255, as
        // palette indices do.
        int hiIndex = value / 16;
        int loIndex = value % 16;
        output = output + hexDigits.substring(hiIndex, hiIndex + 1);
        output = output + hexDigits.substring(loIndex, loIndex + 1);
      }
      return output;
    }
    return output;
  }

  /**
   * Queues a sound for loading.
   *
   * @param name The sound file name.
   */
  public void queueSound(String name) {
    soundQueue.insertElementAt(name, 0);
  }

  /**
   * Fills a GFX image with a solid color.
   *
   * @param name The GFX name.
   * @param color The fill color.
   */
  public void fillGfx(String name, Color color) {
    clearImage(gfxImages[findGfx(name)], color);
  }

  /**
   * Sets sprite speed by index.
   *
   * @param index The sprite index.
   * @param speed The animation speed.
   */
  public void setSpriteSpeedAt(int index, float speed) {
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    animSpeed[index] = speed;
  }

  /**
   * Re-links a sprite to refresh its draw order.
   *
   * @param name The sprite name.
   */
  public void refreshSprite(String name) {
    int index = findSprite(name);
    if (index != -1) {
      // Unlinking and then linking moves the sprite to the tail, on top of the others.
      unlinkSprite(index);
      linkSprite(index);
    }
  }

  /**
   * Defines the animation frames of a sprite.
   *
   * @param index The sprite index.
   * @param prefix The GFX prefix.
   * @param sequence The frame sequence.
   * @param loops True to loop.
   * @param wide True when each frame also carries an x and y position.
   */
  public void defineSprite(int index, String prefix, String sequence, boolean loops, boolean wide) {
    StringTokenizer tokenizer = new StringTokenizer(sequence, ",");
    int count = tokenizer.countTokens();
    String codes = "";
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    // Wide sequences are triples of frame name, x and y, so "0,10,20,1,30,20" holds two frames.
    if (wide) {
      count /= 3;
    }
    animWide[index] = wide;
    animLoops[index] = loops;
    // This flag marks the sprite as animated, so advanceAnimations replaces its image every tick,
    // and its position too when wide. The position and speed restart at frame 0 and speed 1, so
    // set the speed after defining.
    spriteAnimated[index] = true;
    animPosition[index] = 0F;
    animSpeed[index] = 1.0F;
    animFrames[index] = count;
    animFinished[index] = false;
    spriteRemoveFlag[index] = false;
    for (int i = 0; i < count; ++i) {
      String token = tokenizer.nextToken();
      // A frame name is the prefix plus the token. "null" selects the GFX named by the prefix
      // alone. Unknown names resolve to index 0.
      int gfxIndex = findGfx(
          prefix + (token.equals("null") ? "" : token));
      // Each value keeps only its last three digits, so GFX indices and wide x and y values must
      // lie in 0..999. Index 7 becomes "007". A wide frame with index 12 at (40, 5) becomes
      // "012040005".
      String padded = zeroPad + Integer.toString(gfxIndex);
      codes += padded.substring(padded.length() - codeDigits);
      if (wide) {
        padded = zeroPad + tokenizer.nextToken();
        codes += padded.substring(padded.length() - codeDigits);
        padded = zeroPad + tokenizer.nextToken();
        codes += padded.substring(padded.length() - codeDigits);
      }
    }
    frameCodes[index] = codes;
  }

  /**
   * Defines a wide animation for a sprite index.
   *
   * @param index The sprite index.
   * @param prefix The GFX prefix.
   * @param sequence The frame sequence.
   * @param loops True to loop.
   */
  public void defineSpriteAt(int index, String prefix, String sequence, boolean loops) {
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    defineSprite(index, prefix, sequence, loops, true);
  }

  /**
   * Stops a sound by index.
   *
   * @param index The sound index.
   */
  public void stopSoundAt(int index) {
    if ((index < 0) || (index >= maxSounds)) {
      return;
    }
    if (soundClips[index] != null) {
      soundClips[index].stop();
    }
  }

  /**
   * Hides the overlay panel.
   */
  public void hideOverlay() {
    overlayVisible = false;
  }

  private void updateOverlay() {
    if (overlayVisible) {
      // The overlay moves speed pixels left per tick, not per drawn frame.
      overlayX -= overlaySpeed;
      // Once the text has left the panel, a message from setPendingMessage replaces it and the
      // scroll restarts.
      if (overlayX <= overlayStopX) {
        if (pendingOverlayText != null) {
          overlayText = pendingOverlayText;
          pendingOverlayText = null;
        }
        resetOverlayPosition();
      }
    }
  }

  private void tick() {
    // One tick advances animations and the overlay by one step and counts a frame for the pacing
    // in render.
    advanceAnimations();
    updateOverlay();
    ++frameCount;
  }

  /**
   * Returns the server host used for networking.
   *
   * @return The host string.
   */
  public String getHost() {
    return serverHost;
  }

  private void resetOverlayPosition() {
    // Scrolling restarts at the right edge and ends once the text is 32 px past its full width off
    // the left. 200 px of text ends at x -232.
    overlayStopX = -(32 + overlayMetrics.stringWidth(overlayText));
    overlayX = (overlayWidth - 1);
  }

  /**
   * Moves a sprite by index.
   *
   * @param index The sprite index.
   * @param x The new x.
   * @param y The new y.
   */
  public void moveSprite(int index, int x, int y) {
    if ((index < 0) || (index >= maxSprites) || (spriteNames[index] == null)) {
      return;
    }
    spriteX[index] = x;
    spriteY[index] = y;
  }

  /**
   * Sleeps unless a loader thread is missing or the interval is non-positive.
   *
   * @param duration The sleep duration in milliseconds.
   */
  public void sleep(long duration) {
    if (duration <= 0) {
      return;
    }
    // Without a loader thread every pause is skipped, including frame pacing and the five-second
    // error pauses.
    if (loaderThread == null) {
      return;
    }
    try {
      Thread.sleep(duration);
    } catch (Exception e) {
      // Ignore interruptions.
    }
  }

  private void allocateGfxArrays() {
    loadQueue = new Vector(maxGfx);
    gfxImages = new Image[maxGfx];
    gfxNames = new String[maxGfx];
    gfxWidths = new int[maxGfx];
    gfxHeights = new int[maxGfx];
    gfxNeedsSplit = new boolean[maxGfx];
    sheetCellWidth = new int[maxGfx];
    sheetCellHeight = new int[maxGfx];
    frameBuffer = applet.createImage(width, height);
    backgroundIndex = blackIndex;
    pendingCount = 0;
    appletGraphics = applet.getGraphics();
    loadingDone = false;
    int index = 0;
    while (index < maxGfx) {
      gfxImages[index] = null;
      gfxNames[index] = null;
      gfxNeedsSplit[index] = false;
      ++index;
    }
    loadQueue.insertElementAt("#", 0);
  }

  /**
   * Queues an image for loading.
   *
   * @param name The image name.
   */
  public void queueImage(String name) {
    loadQueue.insertElementAt(name, 0);
  }

  private int loadSound(String name) {
    int index = 0;
    while (index < maxSounds) {
      if (soundClips[index] == null) {
        // Sounds are fetched from "sounds/" under the code base. Returns -1 when every slot is
        // used.
        soundClips[index] = applet.getAudioClip(applet.getCodeBase(), "sounds/" + name);
        soundNames[index] = name;
        return index;
      }
      ++index;
    }
    return -1;
  }

  /**
   * Disables sound playback.
   */
  public void disableSound() {
    soundEnabled = false;
  }

  // Logging helpers.
  private void initLogFont() {
    int index = 0;
    logBuffer = new String[logLines];
    logHead = 0;
    logEnabled = true;
    while (index < logLines) {
      logBuffer[index] = "";
      ++index;
    }
    logFont = new Font(logFontFace, logFontStyle, logFontSize);
    logMetrics = applet.getFontMetrics(logFont);
  }

  /**
   * Configures and shows the scrolling overlay box.
   *
   * @param applet The applet reference.
   * @param text The initial overlay text.
   * @param width The overlay width.
   * @param height The overlay height.
   * @param fontFace The font face name.
   * @param fontStyle The font style.
   * @param fontSize The font size.
   * @param backColor The background color.
   * @param textColor The text color.
   * @param imageX The overlay x position.
   * @param imageY The overlay y position.
   * @param speed The scroll speed.
   * @param textY The baseline y position.
   */
  public void setOverlay(
      Applet applet, String text, int width, int height, String fontFace, int fontStyle, int fontSize, Color backColor,
      Color textColor, int imageX, int imageY, int speed, int textY) {
    overlayText = text;
    pendingOverlayText = null;
    overlayWidth = width;
    overlayHeight = height;
    overlayImage = applet.createImage(overlayWidth, overlayHeight);
    overlayGraphics = overlayImage.getGraphics();
    overlayFont = new Font(fontFace, fontStyle, fontSize);
    overlayMetrics = applet.getFontMetrics(overlayFont);
    overlayTextY = textY;
    overlayBackColor = backColor;
    overlayTextColor = textColor;
    overlayImageX = imageX;
    overlayImageY = imageY;
    overlaySpeed = speed;
    overlayVisible = true;
    // This call needs overlayText and overlayMetrics, set above, to compute the scroll range.
    resetOverlayPosition();
    // Clipping keeps drawing on the overlay image inside its width and height.
    overlayGraphics.clipRect(0, 0, overlayWidth, overlayHeight);
  }

  /**
   * Removes a range of sprites by index.
   *
   * @param start The first index.
   * @param end The last index.
   */
  public void removeSpriteRange(int start, int end) {
    // Invalid ranges are ignored, and both ends are inclusive.
    if ((start < 0) || (end < start) || (end >= maxSprites)) {
      return;
    }
    for (int index = start; index <= end; ++index) {
      // The sprite is unlinked before its name is cleared, because unlinkSprite ignores unnamed
      // slots. The reverse order would leave it in the draw list. Clearing spriteText lets a
      // reused slot become an image sprite.
      unlinkSprite(index);
      spriteNames[index] = null;
      spriteText[index] = null;
    }
  }

  /**
   * Marks a sprite by name to be removed when its animation ends.
   *
   * @param name The sprite name.
   */
  public void markSpriteDone(String name) {
    markSpriteDoneAt(findSprite(name));
  }

  private void linkSprite(int index) {
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    if (spriteNames[index] == null) {
      return;
    }
    // New and relinked sprites go to the tail, so they are drawn last and appear on top of the
    // others.
    nextSprite[index] = -1;
    if (firstSprite == -1) {
      prevSprite[index] = -1;
      firstSprite = index;
      lastSprite = index;
      return;
    }
    prevSprite[index] = lastSprite;
    nextSprite[lastSprite] = index;
    lastSprite = index;
  }

  /**
   * Moves a sprite by name.
   *
   * @param name The sprite name.
   * @param x The new x.
   * @param y The new y.
   */
  public void moveSpriteByName(String name, int x, int y) {
    int index = findSprite(name);
    if (index != -1) {
      moveSprite(index, x, y);
    }
  }

  /**
   * Plays a sound by name.
   *
   * @param name The sound name.
   * @param loops True to loop.
   */
  public void playSoundNamed(String name, boolean loops) {
    int index = 0;
    while (index < maxSounds) {
      if ((soundClips[index] != null) && (soundNames[index].equalsIgnoreCase(name))) {
        playSoundAt(index, loops);
        return;
      }
      ++index;
    }
  }

  /**
   * Starts the frame timing loop.
   *
   * @param timed True to pace by time, false to force immediate ticking.
   */
  public void startFrameTimer(boolean timed) {
    // The delay is in whole milliseconds per frame: 25 fps gives 40 ms and 30 fps gives 33 ms.
    // frameRate must be positive. Above 1000 the delay is 0, which makes the division in render
    // fail while timed.
    frameDelay = 1000 / frameRate;
    frameStart = currentTime();
    frameCount = 0L;
    frameTimed = timed;
  }

  /**
   * Configures the default text font settings.
   *
   * @param fontFace The font face name.
   * @param fontSize The font size.
   * @param fontStyle The font style.
   * @param fontColor The font color.
   */
  public void setFont(String fontFace, int fontSize, int fontStyle, Color fontColor) {
    textFace = fontFace;
    textSize = fontSize;
    textStyle = fontStyle;
    textColor = fontColor;
    clearFonts();
    initTextFont();
  }

  private void disableOverlay() {
    overlayVisible = false;
  }

  /**
   * Replaces pixels for a GFX image.
   *
   * @param name The GFX name.
   * @param pixels The RGB pixels.
   * @param width The pixel width.
   * @param height The pixel height.
   */
  public void setGfxPixels(String name, int[] pixels, int width, int height) {
    int index = findGfx(name);
    gfxImages[index] = applet.createImage(new MemoryImageSource(width, height, pixels, 0, width));
    gfxWidths[index] = width;
    gfxHeights[index] = height;
  }

  /**
   * Returns a pixel from a GFX image.
   *
   * @param name The GFX name.
   * @param x The pixel x.
   * @param y The pixel y.
   * @return The pixel color.
   */
  public int getPixel(String name, int x, int y) {
    int[] buffer = new int[1];
    int index = findGfx(name);
    if ((x < 0) || (y < 0) ||
        (x >= gfxWidths[index]) || (y >= gfxHeights[index])) {
      // Outside the image, and whenever grabbing fails, 0 is returned, the same value as a fully
      // transparent black pixel.
      return 0;
    }
    PixelGrabber grabber = new PixelGrabber(gfxImages[index], x, y, 1, 1, buffer, 0, 1);
    try {
      if (!grabber.grabPixels()) {
        return 0;
      }
    } catch (Exception e) {
      return 0;
    }
    return buffer[0];
  }

  /**
   * Releases sounds, resources, and network connections.
   */
  public void close() {
    stopAllSounds();
    closeConnection();
    clearImages();
    releaseSprites();
    clearFonts();
    clearLogFont();
    clearOverlayImages();
  }

  private void fillRect(Image image, Color color, int x, int y, int w, int h) {
    try {
      Graphics gfx = image.getGraphics();
      gfx.setColor(color);
      gfx.setPaintMode();
      gfx.fillRect(x, y, w, h);
    } catch (Exception e) {
      // Ignore drawing errors.
    }
  }

  /**
   * Defines a sprite animation whose frames carry no position.
   *
   * @param name The sprite name.
   * @param prefix The GFX prefix.
   * @param sequence The frame sequence.
   * @param loops True to loop.
   */
  public void defineSimpleSprite(String name, String prefix, String sequence, boolean loops) {
    defineSprite(findSprite(name), prefix, sequence, loops, false);
  }

  /**
   * Defines a wide animation from a prefix and sequence.
   *
   * @param name The sprite name.
   * @param prefix The GFX prefix.
   * @param sequence The frame sequence.
   * @param loops True to loop.
   */
  public void defineAnimatedSprite(String name, String prefix, String sequence, boolean loops) {
    defineSprite(findSprite(name), prefix, sequence, loops, true);
  }

  private void closeConnection() {
    if (serverLink != null) {
      serverLink.stop();
      serverLink = null;
    }
  }

  /**
   * Sets the screen background by GFX name or mode.
   *
   * @param name The GFX name or BLACK/NONE.
   */
  public void setBackground(String name) {
    // BLACK and NONE are matched case-insensitively before GFX names, so images with those names
    // cannot be chosen here.
    if (name.equalsIgnoreCase("BLACK")) {
      backgroundIndex = blackIndex;
      return;
    }
    if (name.equalsIgnoreCase("NONE")) {
      backgroundIndex = noneIndex;
      return;
    }
    backgroundIndex = findGfx(name);
  }

  private int loadImageSized(String name, int frameWidth, int frameHeight) {
    int index = loadGfx(name);
    if (index != -1) {
      gfxNeedsSplit[index] = true;
      sheetCellWidth[index] = frameWidth;
      sheetCellHeight[index] = frameHeight;
    }
    return index;
  }

  /**
   * Checks if a sprite is currently on screen.
   *
   * @param name The sprite name.
   * @return True when the sprite is within bounds.
   */
  public boolean isSpriteOnScreen(String name) {
    int index = findSprite(name);
    // Only the centre point is checked, so a sprite whose centre is off-screen counts as
    // off-screen even when part of it shows.
    return ((index != -1) &&
        (spriteX[index] >= 0) &&
        (spriteX[index] < width) &&
        (spriteY[index] >= 0) &&
        (spriteY[index] < height));
  }

  /**
   * Counts tokens in a delimited string.
   *
   * @param text The input text.
   * @param delim The delimiter.
   * @return The token count.
   */
  public int countTokens(String text, String delim) {
    return new StringTokenizer(text, delim).countTokens();
  }

  private void clearImage(Image image, Color color) {
    if (image != null) {
      fillRect(image, color, 0, 0, image.getWidth(null), image.getHeight(null));
    }
  }

  /**
   * Tests sprite hits for a screen position.
   *
   * @param x The test x.
   * @param y The test y.
   * @return The sprite index or -1.
   */
  public int hitTest(int x, int y) {
    int index = -1;
    mouseX = x;
    mouseY = y;
    hoveredSprite = -1;
    // No sprite can be hit while the loading screen is shown.
    if (!loadingDone) {
      return hoveredSprite;
    }
    index = 0;
    while (index < maxSprites) {
      // Only sprites created with clickable true take part. Slots are scanned in index order, not
      // draw order, so among overlapping sprites the highest index wins.
      if ((spriteNames[index] != null) && (spriteClickable[index])) {
        int xOffset = 0;
        int yOffset = 0;
        if (spriteText[index] != null) {
          // Text hit boxes use the current text font, so changing the font changes them.
          xOffset = textMetrics.stringWidth(spriteText[index]) / 2;
          yOffset = textMetrics.getHeight() / 2;
        } else {
          int gfxIndex = spriteGfx[index];
          xOffset = gfxWidths[gfxIndex] / 2;
          yOffset = gfxHeights[gfxIndex] / 2;
        }
        // Bounds are inclusive. A 20 x 10 image at (100, 50) is hit for x 90..110 and y 45..55.
        if ((x >= (spriteX[index] - xOffset)) && (x <= (spriteX[index] + xOffset)) &&
            (y >= (spriteY[index] - yOffset)) && (y <= (spriteY[index] + yOffset))) {
          hoveredSprite = index;
        }
      }
      ++index;
    }
    return hoveredSprite;
  }

  /**
   * Resets mouse click flags.
   */
  public void resetMouse() {
    clickedSprite = -1;
    hasClick = false;
    mouseHandled = false;
  }

  /**
   * Left-pads a number with a filler string.
   *
   * @param value The numeric value.
   * @param length The destination length.
   * @param filler The filler string.
   * @return The padded string.
   */
  public String padLeft(long value, int length, String filler) {
    String fill = "";
    int index = 0;
    while (index < length) {
      fill += filler;
      ++index;
    }
    String padded = fill + value;
    // Keeps the last length characters. padLeft(42, 5, "0") gives "00042", and a longer value is
    // cut to its last digits, so padLeft(123456, 3, "0") gives "456".
    return padded.substring(padded.length() - length);
  }

  /**
   * Converts an int to a string.
   *
   * @param value The int value.
   * @return The string representation.
   */
  public String intToString(int value) {
    return Integer.toString(value);
  }

  /**
   * Decodes RLE-compressed hex pixels into raw hex.
   *
   * @param encoded The RLE hex stream.
   * @return The decoded hex stream.
   */
  public String rleDecode(String encoded) {
    int index = 0;
    String output = "";
    // Each token starts with a two-digit hex header h. From 128 up, (h - 128) + 1 literal hex pairs
    // are copied. Otherwise the following pair is repeated h + 1 times. "0205810708" decodes to
    // "0505050708". Text that is not whole hex pairs throws.
    while (index < encoded.length()) {
      int length = Integer.parseInt(encoded.substring(index, index + 2), 16);
      if (length >= 128) {
        length = ((length - 128) + 1);
        output += encoded.substring(index + 2, index + 2 + (length * 2));
        index += 2 + (length * 2);
      } else {
        int i = 0;
        while (i <= length) {
          output += encoded.substring(index + 2, index + 4);
          ++i;
        }
        index += 4;
      }
    }
    return output;
  }

  /**
   * Marks a sprite by index to be removed when its animation ends.
   *
   * @param index The sprite index.
   */
  public void markSpriteDoneAt(int index) {
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    spriteRemoveFlag[index] = true;
  }

  /**
   * Plays a sound by index.
   *
   * @param index The sound index.
   * @param loops True to loop.
   */
  public void playSoundAt(int index, boolean loops) {
    if (!soundEnabled) {
      return;
    }
    if ((index < 0) || (index >= maxSounds)) {
      return;
    }
    if (soundClips[index] != null) {
      if (loops) {
        soundClips[index].loop();
        return;
      }
      soundClips[index].play();
    }
  }

  /**
   * Returns the configured server port.
   *
   * @return The port number.
   */
  public int getPort() {
    return serverPort;
  }

  /**
   * Refreshes a sprite draw order by index.
   *
   * @param index The sprite index.
   */
  public void relinkSprite(int index) {
    if ((index < 0) || (index >= maxSprites)) {
      return;
    }
    unlinkSprite(index);
    linkSprite(index);
  }

  /**
   * Adds RGB values to a loaded image.
   *
   * @param name The GFX name.
   * @param red The red delta.
   * @param green The green delta.
   * @param blue The blue delta.
   */
  public void tintGfx(String name, int red, int green, int blue) {
    // Works on a fresh pixel array and then replaces the GFX image. Nothing changes when grabbing
    // fails.
    int[] pixels = grabImagePixels(name);
    int index = findGfx(name);
    if (pixels != null) {
      Point gfxSize = getGfxSize(name);
      int ptr = 0;
      int count = gfxSize.x * gfxSize.y;
      // The deltas are shifted into their channel positions so each channel can be added and
      // clamped in place.
      int r = red << 16;
      int g = green << 8;
      int b = blue;
      for (int i = 0; i < count; ++i) {
        int p = pixels[ptr];
        int rr = p & 0xFF0000;
        int gg = p & 0x00FF00;
        int bb = p & 0x0000FF;
        int r2 = rr + r;
        int g2 = gg + g;
        int b2 = bb + b;
        // Each channel is clamped to 0..255 in its own position. For pixel 0xFF804020 with red
        // +200 and green -100, red becomes 0xFF, green 0, and blue stays 0x20, giving 0xFFFF0020.
        if (r2 > 0xFF0000) {
          r2 = 0xFF0000;
        }
        if (g2 > 0x00FF00) {
          g2 = 0x00FF00;
        }
        if (b2 > 0x0000FF) {
          b2 = 0x0000FF;
        }
        if (r2 < 65536) {
          r2 = 0;
        }
        if (g2 < 256) {
          g2 = 0;
        }
        if (b2 < 1) {
          b2 = 0;
        }
        // The alpha byte is kept from the original pixel.
        pixels[ptr++] = (p & ~0xFFFFFF) + r2 + g2 + b2;
      }
      gfxImages[index] = applet.createImage(
          new MemoryImageSource(gfxSize.x, gfxSize.y, pixels, 0, gfxSize.x));
    }
  }

  /**
   * Returns a random int between min and max inclusive.
   *
   * @param min The minimum value.
   * @param max The maximum value.
   * @return The random value.
   */
  public int randomInt(int min, int max) {
    // The remainder of the draw over the span is added to min. For 1..6 the span is 6, so a draw
    // of 17 gives 17 % 6 + 1 = 6.
    return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
  }

  private int loadGfx(String name) {
    try {
      int index = 0;
      while (index < maxGfx) {
        if (gfxImages[index] == null) {
          // Images are fetched from "images/" under the code base.
          if (useUrlImages) {
            gfxImages[index] = Toolkit.getDefaultToolkit()
                .getImage(new URL(applet.getCodeBase(), "images/" + name));
          } else {
            gfxImages[index] = applet.getImage(applet.getCodeBase(), "images/" + name);
          }
          gfxNeedsSplit[index] = false;
          gfxNames[index] = name;
          loadingDone = false;
          // Relies on the tracker created in loadAll and on trackerId being reset for each batch
          // there.
          tracker.addImage(gfxImages[index], trackerId++);
          return index;
        }
        ++index;
      }
    } catch (Exception e) {
      logMessage(e.toString());
      render();
      return -1;
    }
    logMessage("Unable to load GFX : " + name);
    return -1;
  }

  /**
   * Clamps a value to the provided range.
   *
   * @param value The input value.
   * @param min The minimum value.
   * @param max The maximum value.
   * @return The clamped value.
   */
  public int clamp(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  private void advanceAnimations() {
    for (int index = 0; index < maxSprites; ++index) {
      if ((spriteNames[index] != null) && (spriteAnimated[index])) {
        float frame = animPosition[index];
        int frameIndex = (int) frame;
        if (animWide[index]) {
          // Wide frames are nine characters, three each for GFX index, x and y, so frame 2 starts
          // at offset 18.
          int base = (frameIndex * codeDigits) * codeDigits;
          spriteGfx[index] = Integer.parseInt(
              frameCodes[index].substring(base, base + codeDigits));
          spriteX[index] = Integer.parseInt(
              frameCodes[index].substring(base + 3, base + 6));
          spriteY[index] = Integer.parseInt(
              frameCodes[index].substring(base + 6, base + 9));
        } else {
          // Plain frames are three characters each.
          spriteGfx[index] = Integer.parseInt(
              frameCodes[index].substring((frameIndex * codeDigits), ((frameIndex + 1) * codeDigits)));
        }
        // The frame shown is chosen before advancing, so a speed of 0.5 shows each frame for two
        // ticks.
        frame += animSpeed[index];
        frameIndex = (int) frame;
        if (frameIndex >= animFrames[index]) {
          // A sprite marked by markSpriteDone is removed on the tick it passes its last frame,
          // instead of looping or holding.
          if (spriteRemoveFlag[index]) {
            removeSpriteRange(index, index);
          } else if (animLoops[index]) {
            // Looping keeps the fractional overshoot. With 3 frames, position 2.5 and speed 1, the
            // next position is 3.5 - 3 = 0.5.
            frame -= animFrames[index];
          } else {
            // Non-looping animations hold on the last frame.
            frame = (animFrames[index] - 1);
          }
          // The flag is also set on the first wrap, so a looping sprite reports done after one
          // full pass.
          animFinished[index] = true;
        }
        animPosition[index] = frame;
      }
    }
  }

  // Drawing helpers.
  private void drawLogText(Graphics gfx) {
    if (logEnabled) {
      // Starting at logHead draws the oldest line at the top and the newest at the bottom.
      int index = logHead;
      int line = 0;
      gfx.setColor(logColor);
      gfx.setFont(logFont);
      while (line < logLines) {
        gfx.drawString(
            logBuffer[index], 16, ((line + 1) * logMetrics.getHeight()));
        index = (index + 1) % logLines;
        ++line;
      }
    }
  }
}
