/*
 * Runs the whole Xeroids game as the entry point would, in an AppletFrame on the shipped web
 * folder, and drives it with posted AWT 1.0 key and mouse events. The game runs on its own thread,
 * so every step uses waitFor on a condition read from the game's private fields by reflection. set
 * plants positions, scores or chances to reach a case quickly. startGame brings the game from the
 * help screen to a full formation, holdFire stops the aliens acting on their own, and
 * RecordingFrame swaps in sound clips that log their use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AudioClip;
import java.awt.Event;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * Plays Xeroids as the start class hosts it, in a window on the shipped code base.
 */
public class XeroidsTest {

   /**
    * Values of the game's gameState field for play and for the help screen, as compared through
    * num("gameState").
    */
   private static final int stateRunning = 2;
   private static final int stateText = 3;
   /**
    * The opaque ARGB colour of a font pixel on the canvas.
    */
   private static final int fontColour = 0xFFE0E0E0;

   /** What the game did with its sounds: "load NAME", "play NAME", "loop NAME", "stop NAME". */
   private static final List<String> sounds = Collections.synchronizedList(new ArrayList<>());

   private Xeroids game;
   private AppletFrame frame;
   private AppletGraphics engine;

   /** Hosts the game as AppletFrame does, but hands it clips that note what is done with them. */
   private static class RecordingFrame extends AppletFrame {

      RecordingFrame(Xeroids game, String[] args) throws MalformedURLException {
         super(game, args);
      }

      public AudioClip getAudioClip(URL url) {
         // Keeps what follows "/sounds/", skipping its 8 characters, so a clip at
         // .../web/sounds/fire.au is named fire.au.
         String name = url.getPath().substring(url.getPath().lastIndexOf("/sounds/") + 8);
         sounds.add("load " + name);
         return new AudioClip() {
            public void play() {
               sounds.add("play " + name);
            }

            public void loop() {
               sounds.add("loop " + name);
            }

            public void stop() {
               sounds.add("stop " + name);
            }
         };
      }
   }

   @After
   public void close() {
      // game is null when no game was started or when a test has already closed its own.
      if (game != null) {
         game.stop();
         frame.dispose();
      }
   }

   private void start(String... args) throws Exception {
      game = new Xeroids();
      frame = new AppletFrame(game, args);
      // init() and start() have already run, but the engine field may still be null when the
      // constructor returns, so it is polled.
      waitFor("the engine", () -> get(game, "engine") != null);
      engine = (AppletGraphics) get(game, "engine");
   }

   private void startRecording() throws Exception {
      // Cleared before the frame is built, because the frame's constructor starts the game, which
      // may ask for clips before it returns.
      sounds.clear();
      game = new Xeroids();
      frame = new RecordingFrame(game, new String[] {"web"});
      waitFor("the help typing", () -> sounds.contains("loop text_type.au"));
      engine = (AppletGraphics) get(game, "engine");
   }

   private void startGame(String... args) throws Exception {
      start(args);
      waitFor("the help screen", () -> num("gameState") == stateText);
      // A click before the help screen's mouse reset is lost, so it is repeated.
      waitFor("a game", () -> {
         click();
         return (num("gameState") == stateRunning) && !(Boolean) get(game, "attractMode");
      });
      // 24 living aliens with spawning over is the full formation: 3 rows of 8, as the wave test
      // shoots them.
      waitFor("the formation", () -> (num("aliveAliens") == 24) && !(Boolean) get(game, "spawning"));
   }

   private static Object get(Object owner, String name) {
      try {
         // getDeclaredField looks only in the owner's own runtime class, so fields inherited from
         // a superclass are not found.
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static void set(Object owner, String name, Object value) {
      try {
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         field.set(owner, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private int num(String name) {
      return (Integer) get(game, name);
   }

   private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
      // Each wait allows 60 seconds and checks every 10 ms; fail throws and ends the test.
      long end = System.currentTimeMillis() + 60000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         Thread.sleep(10);
      }
   }

   private void key(int id, int key) {
      // The 1.0 Event form is (target, when, id, x, y, key, modifiers), handed to the game's
      // postEvent.
      game.postEvent(new Event(game, System.currentTimeMillis(), id, 0, 0, key, 0));
   }

   private void type(int key) {
      key(Event.KEY_PRESS, key);
      key(Event.KEY_RELEASE, key);
   }

   private void click() {
      // Only a release is sent, and the game takes it as the click.
      game.postEvent(new Event(game, System.currentTimeMillis(), Event.MOUSE_UP, 10, 10, 0, 0));
   }

   /** Puts a player shot at (x, y), to be tested at the next update. */
   private void shoot(int x, int y) {
      ((int[]) get(game, "playerBulletY"))[0] = y;
      ((int[]) get(game, "playerBulletX"))[0] = x;
   }

   /** Puts an alien shot just above the ship, and waits until the ship has lost a life. */
   private void hitShip() throws InterruptedException {
      int lives = num("lives");
      ((int[]) get(game, "alienBulletX"))[0] = num("playerX");
      ((int[]) get(game, "alienBulletY"))[0] = num("playerY") - 10;
      // The wait counts on the planted shot striking the ship at the next updates.
      waitFor("the ship to die", () -> num("lives") == lives - 1);
   }

   /** Holds space long enough for the game to see it. */
   private void fire() throws InterruptedException {
      key(Event.KEY_PRESS, ' ');
      Thread.sleep(120);
      key(Event.KEY_RELEASE, ' ');
   }

   private static String[] shortHelp() {
      String[] args = new String[17];
      args[0] = "web";
      // Sixteen one-letter help lines keep the typed help short.
      for (int line = 0; line < 16; ++line) {
         args[line + 1] = "text" + line + "=X";
      }
      return args;
   }

   private void holdFire() {
      // No alien shoots or dives on its own, so nothing but the test touches the ship.
      set(game, "alienFireChance", 1000000);
      set(game, "diveThreshold", 1000000);
      set(game, "motherChance", 1000000);
   }

   private List<String> gfxNames() {
      return Arrays.asList((String[]) get(engine, "gfxNames"));
   }

   @Test
   public void startLoadsEveryImageAndSoundThenPreparesGraphics() throws Exception {
      start("web");
      waitFor("the help screen", () -> num("gameState") == stateText);
      assertEquals("Preparing Graphics ...", get(engine, "lastStatusText"));
      List<String> names = gfxNames();
      for (String cell : new String[] {"aliens.gif8", "font.gif49", "pickups.gif9", "alienblownup.gif7",
            "mothershipblownup.gif7", "alienbulletexplosion.gif3", "playerbulletexplosion.gif3", "player.gif2",
            "playerblownup.gif8", "fscores.gif7", "bg0.jpg", "bg1.jpg", "bg2.jpg", "main.jpg", "barricade.gif",
            "mothership.gif", "gameover.gif", "expwipe.gif", "playerbullet.gif", "alienbullet.gif", "net.gif"}) {
         assertTrue(cell, names.contains(cell));
      }
      assertFalse(names.contains("aliens.gif9"));
      // The barricade is 44 x 32 pixels, the same 44-wide rows that the barricade test indexes as
      // column + row * 44.
      assertEquals(44 * 32, ((int[]) get(game, "barricadePixels")).length);
   }

   @Test
   public void highScoreTableComesFromTheShippedFile() throws Exception {
      start("web");
      waitFor("the help screen", () -> num("gameState") == stateText);
      String[] table = (String[]) get(game, "hiScoreTitle");
      // Each table line is 22 characters, with the name padded by dots: NOVA, 14 dots, 2500.
      assertEquals("NOVA..............2500", table[2]);
      assertEquals("RIGEL..............100", table[11]);
      assertEquals(2500, num("hiScore"));
   }

   @Test
   public void malformedTableSilentServerOrFromCdFallsBackToTheFixedNames() throws Exception {
      // A code base with the real images and sounds, but a hiscore.log in the wrong form.
      Path base = Files.createTempDirectory("xeroids");
      Files.createSymbolicLink(base.resolve("images"), new File("web/images").getAbsoluteFile().toPath());
      Files.createSymbolicLink(base.resolve("sounds"), new File("web/sounds").getAbsoluteFile().toPath());
      Files.writeString(base.resolve("hiscore.log"), "NOVAa2500bPULSAR2000\n");
      // The logpath server takes each connection but never answers.
      try (ServerSocket silent = new ServerSocket(80)) {
         // Three starts: the malformed file, fromcd=1, and a log server that accepts but never
         // replies. Each must end on the fixed table, and each is closed before the next.
         for (String[] args : new String[][] {{base.toString()}, {"web", "fromcd=1"}, {"web", "logpath=localhost"}}) {
            start(args);
            waitFor("the help screen", () -> num("gameState") == stateText);
            String[] table = (String[]) get(game, "hiScoreTitle");
            assertEquals("ACE..............10000", table[2]);
            assertEquals("CARTMAN...........1000", table[11]);
            close();
         }
      }
      // Every game was already closed in the loop, so @After has nothing left to stop.
      game = null;
   }

   @Test
   public void helpIsTypedFromTheParametersThenTheTableAndAClickStarts() throws Exception {
      String[] args = shortHelp();
      args[1] = "text0=HELLO";
      start(args);
      // "HELLO" is centred on column 16 of row 8, "HIGH SCORES" on column 13.
      waitFor("the first help line", () -> engine.getPixel("canvas", 16 * 16, 8 * 16) == fontColour);
      // Help cells are 16 pixels square; the last help line, an X from shortHelp, shows at column
      // 18 of row 23.
      waitFor("the last help line", () -> engine.getPixel("canvas", 18 * 16, 23 * 16) == fontColour);
      // Column 13 of row 8 stays blank while the help shows, and lights only once the table takes
      // its place.
      assertNotEquals(fontColour, engine.getPixel("canvas", 13 * 16, 8 * 16));
      waitFor("the high-score table", () -> engine.getPixel("canvas", 13 * 16, 8 * 16) == fontColour);
      click();
      waitFor("a game", () -> num("gameState") == stateRunning);
      assertFalse((Boolean) get(game, "attractMode"));
   }

   @Test
   public void attractModePlaysWithoutScoringThenShowsTheHelpAgain() throws Exception {
      start(shortHelp());
      waitFor("the attract mode", () -> (num("gameState") == stateRunning) && (Boolean) get(game, "attractMode"));
      int score = num("score");
      int x = num("playerX");
      // In attract mode the ship moves and kills on its own, yet the score never changes.
      waitFor("the ship to move by itself", () -> num("playerX") != x);
      waitFor("a kill", () -> !(Boolean) get(game, "spawning") && (num("aliveAliens") < 24));
      assertEquals(score, num("score"));
      set(game, "startTime", System.currentTimeMillis() - 30001);
      // With startTime moved 30001 ms into the past, the attract run ends at once and the help
      // screen comes back without the full wait.
      waitFor("the help screen", () -> num("gameState") == stateText);
   }

   @Test
   public void arrowsMoveTheShipAndSpaceShootsAliensForScoreAndExtraLives() throws Exception {
      startGame("web");
      holdFire();
      int lives = num("lives");
      set(game, "score", 995);
      // With the score at 995, one kill worth at least 10 points passes 1000 and brings the extra
      // life checked at the end.
      key(Event.KEY_ACTION, Event.RIGHT);
      // Between the first two barricades, under the second column.
      waitFor("the ship to move right", () -> num("playerX") >= 156);
      key(Event.KEY_ACTION_RELEASE, Event.RIGHT);
      // Firing waits until the sprite has caught up with playerX, so the shot starts where the
      // ship stands.
      waitFor("the ship sprite", () -> engine.getSpritePosition("player").x == num("playerX"));
      long end = System.currentTimeMillis() + 20000;
      // Fires every 150 ms until the score changes, for up to 20 seconds.
      while ((num("score") == 995) && (System.currentTimeMillis() < end)) {
         fire();
         Thread.sleep(150);
      }
      assertTrue(num("aliveAliens") < 24);
      assertTrue(num("score") >= 1005);
      waitFor("the extra life", () -> num("lives") == lives + 1);
   }

   @Test
   public void formationReachingTheShipRowEndsTheGame() throws Exception {
      startGame("web");
      holdFire();
      int[][] y = (int[][]) get(game, "alienY");
      for (int[] row : y) {
         // A y of 352 puts every alien in the ship row.
         Arrays.fill(row, 352);
      }
      set(game, "sweepRow", 0);
      set(game, "sweepCol", 0);
      set(game, "sweepDir", 1);
      set(game, "sweeping", true);
      // The sweep planted from row 0, column 0, moving right, starts the formation moving while it
      // sits in the ship row.
      waitFor("the touchdown", () -> num("lives") == 0);
      waitFor("GAME OVER", () -> engine.findSprite("gameover") != -1);
      waitFor("the help screen", () -> num("gameState") == stateText);
   }

   @Test
   public void shotsPunchHolesInTheBarricadesFromBothSides() throws Exception {
      startGame("web");
      holdFire();
      int[][] grid = (int[][]) get(game, "barrierGrid");
      int empty = num("emptyPixel");
      key(Event.KEY_ACTION, Event.RIGHT);
      waitFor("the ship under the first barricade", () -> num("playerX") >= 100);
      key(Event.KEY_ACTION_RELEASE, Event.RIGHT);
      int x = num("playerX");
      fire();
      // The shot's tip meets the barricade's bottom row; the hole is the 12 x 14 of expwipe.gif
      // centred there, cut off at the barricade's edge.
      int column = x - 100 + 22;
      waitFor("the hole from below", () -> engine.getPixel("base0", column, 31) == empty);
      // Probes the hole's left edge in the bottom row and its right edge further up, then the
      // pixel just left of it and one above it, which both stay.
      assertEquals(empty, grid[0][column - 6 + 31 * 44]);
      assertEquals(empty, grid[0][column + 5 + 21 * 44]);
      assertNotEquals(empty, grid[0][column - 7 + 31 * 44]);
      assertNotEquals(empty, grid[0][column + 20 * 44]);
      // x -1 marks the shot as spent once it has hit.
      assertEquals(-1, ((int[]) get(game, "playerBulletX"))[0]);
      ((int[]) get(game, "alienBulletX"))[0] = 225;
      ((int[]) get(game, "alienBulletY"))[0] = 280;
      // The alien shot planted at x 225, the centre column 22 of the second barricade, falls from
      // y 280 and cuts that barricade's top row.
      waitFor("the alien shot to stop", () -> ((int[]) get(game, "alienBulletY"))[0] == -1);
      assertEquals(empty, grid[1][22]);
      assertNotEquals(empty, grid[1][22 + 20 * 44]);
   }

   @Test
   public void diversSwoopAndKillTheShipTheyMeet() throws Exception {
      startGame("web");
      holdFire();
      set(game, "diveThreshold", -1);
      // With diveThreshold at -1 a dive starts at the next chance; the threshold is raised again
      // at once, so only one alien dives.
      waitFor("a dive", () -> (Boolean) get(game, "diving"));
      set(game, "diveThreshold", 1000000);
      int row = num("diveRow");
      int col = num("diveCol");
      int[][] x = (int[][]) get(game, "alienX");
      int[][] y = (int[][]) get(game, "alienY");
      int startX = x[row][col];
      int startY = y[row][col];
      waitFor("the diver to leave its place", () -> Math.abs(y[row][col] - startY) > 20
            || Math.abs(x[row][col] - startX) > 60);
      // The sprite follows the diver's y to within 13 pixels.
      assertEquals(y[row][col], engine.getSpritePosition("alien" + row + "_" + col).y, 13);
      int lives = num("lives");
      // Putting the diver on the ship kills both, and a 0 in alienSprites marks the dead alien.
      y[row][col] = num("playerY") - 5;
      x[row][col] = num("playerX");
      waitFor("the ship to die", () -> num("lives") == lives - 1);
      waitFor("the diver to die", () -> ((int[][]) get(game, "alienSprites"))[row][col] == 0);
      waitFor("the dive to end", () -> !(Boolean) get(game, "diving"));
   }

   @Test
   public void mothershipHitGivesAMysteryScore() throws Exception {
      startGame("web");
      holdFire();
      set(game, "motherChance", -1);
      // With motherChance at -1 the mothership appears at the next chance, and motherDir turns
      // non-zero while it flies.
      waitFor("the mothership", () -> num("motherDir") != 0);
      set(game, "motherChance", 1000000);
      int score = num("score");
      // A shot at the mothership's x and y 70 hits it at the next update.
      shoot(num("motherX"), 70);
      waitFor("the floating score", () -> engine.findSprite("fscore") != -1);
      assertTrue((Boolean) get(game, "motherDying"));
      // The mystery score is one of five values.
      assertTrue(Arrays.asList(50, 100, 150, 300, 500).contains(num("score") - score));
      waitFor("the wreck to go", () -> (num("motherDir") == 0) && (engine.findSprite("mother") == -1));
   }

   @Test
   public void clearedWaveDropsAPickupThenTheNextWaveComesFaster() throws Exception {
      startGame("web");
      holdFire();
      int[][] sprites = (int[][]) get(game, "alienSprites");
      int[][] x = (int[][]) get(game, "alienX");
      int[][] y = (int[][]) get(game, "alienY");
      for (int row = 0; row < 3; ++row) {
         for (int col = 0; col < 8; ++col) {
            // Each alien is shot where it stands, one at a time, waiting until its sprite is
            // cleared.
            shoot(x[row][col], y[row][col]);
            int r = row;
            int c = col;
            waitFor("the kill", () -> sprites[r][c] == 0);
         }
      }
      waitFor("the pickup", () -> engine.findSprite("pickup") != -1);
      assertEquals(0, num("level"));
      // The extra shot, caught.
      set(game, "pickupType", 1);
      set(game, "playerX", num("pickupX"));
      // The level rises only once the next wave's background shows, and the new wave resets the
      // fire chance that holdFire raised.
      waitFor("the next wave", () -> "bg1.jpg".equals(get(game, "backgroundImage")));
      assertEquals(1, num("level"));
      assertEquals(2, num("shotLimit"));
      assertEquals(24, num("alienStepTicks"));
      assertEquals(9980, num("alienFireChance"));
      assertTrue((Boolean) get(game, "spawning"));
      // Between two barricades, so the first shot is still flying when the second is fired.
      set(game, "playerX", 160);
      fire();
      fire();
      // Two quick shots in flight together show the raised shotLimit at work.
      waitFor("the second shot", () -> engine.findSprite("pbullet1") != -1);
      assertNotEquals(-1, engine.findSprite("pbullet0"));
   }

   @Test
   public void shipComesBackWhileLivesRemainElseTheGameIsOver() throws Exception {
      startGame("web");
      holdFire();
      hitShip();
      assertEquals(-1, engine.findSprite("gameover"));
      waitFor("the ship to come back", () -> !(Boolean) get(game, "playerDead"));
      set(game, "lives", 1);
      // With lives set to 1, this hit ends the game.
      hitShip();
      waitFor("GAME OVER", () -> engine.findSprite("gameover") != -1);
      waitFor("the help screen", () -> num("gameState") == stateText);
   }

   @Test
   public void highScoreNameIsEnteredRankedAndPosted() throws Exception {
      List<String> posted = Collections.synchronizedList(new ArrayList<>());
      // Port 80 takes the score post, and the thread keeps only the first line of the request.
      try (ServerSocket server = new ServerSocket(80)) {
         Thread listener = new Thread(() -> {
            try (Socket socket = server.accept()) {
               posted.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            } catch (Exception e) {
               posted.add(e.toString());
            }
         });
         listener.start();
         startGame("web", "pearlhost=localhost", "pearlpath=/score");
         holdFire();
         set(game, "score", 1100);
         set(game, "lives", 1);
         // With 1100 points and one life, this hit ends the game and opens name entry.
         hitShip();
         waitFor("the name entry", () -> (Boolean) get(game, "enteringName"));
         for (int letter = 0; letter < 6; ++letter) {
            // Six backspaces clear the name field, and Enter (10) on an empty name is refused.
            type(8);
         }
         type(10);
         Thread.sleep(200);
         assertTrue("an empty name is refused", (Boolean) get(game, "enteringName"));
         // 127 removes the x before it and letters come out upper case, which gives ZED.
         for (int key : new int[] {'z', 'e', 'x', 127, 'D', 10}) {
            type(key);
         }
         waitFor("the post", () -> !posted.isEmpty());
         assertEquals("GET /score?ZED=1100", posted.get(0));
         String[] table = (String[]) get(game, "hiScoreTitle");
         // 1100 ranks between 1200 and 1000, so the lines below shift down and LYRA ends the
         // table.
         assertEquals("ALTAIR............1200", table[5]);
         assertEquals("ZED...............1100", table[6]);
         assertEquals("METEOR............1000", table[7]);
         assertEquals("LYRA...............200", table[11]);
      }
   }

   @Test
   public void soundsAreLoadedFromTheCodeBaseAndPlayedLoopedAndStopped() throws Exception {
      startRecording();
      List<String> loaded = new ArrayList<>();
      for (String file : new File("web/sounds").list()) {
         loaded.add("load " + file);
      }
      assertTrue(sounds.containsAll(loaded));
      // The shipped folder holds 17 sounds, and every one of them was asked for.
      assertEquals(17, loaded.size());
      waitFor("the help screen", () -> num("gameState") == stateText);
      waitFor("the typing to stop", () -> {
         click();
         // Clicks until the help's typing sound stops, since the first clicks may come too early.
         return sounds.contains("stop text_type.au");
      });
      // The heartbeat is one of dum_0.au to dum_5.au, looped.
      waitFor("the heartbeat", () -> sounds.stream().anyMatch(s -> s.matches("loop dum_[0-5]\\.au")));
      fire();
      waitFor("the shot", () -> sounds.contains("play fire.au"));
   }

   @Test
   public void stopClosesTheEngineAndEndsTheGame() throws Exception {
      startRecording();
      Thread thread = (Thread) get(game, "gameThread");
      game.stop();
      thread.join(5000);
      // game.stop() ends the game thread within 5 seconds, stops every clip and leaves the engine
      // without serverLink or frameBuffer.
      assertFalse(thread.isAlive());
      for (String file : new File("web/sounds").list()) {
         assertTrue(file, sounds.contains("stop " + file));
      }
      assertEquals(null, get(engine, "serverLink"));
      assertEquals(null, get(engine, "frameBuffer"));
      assertTrue(game.getAppletInfo().startsWith("Applet : Xeroids"));
      frame.dispose();
      // Already stopped and disposed, so @After skips it.
      game = null;
   }
}
