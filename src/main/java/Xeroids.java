/*
 * Runs a fixed-screen shooter as an applet whose own thread, created in start(), drives everything
 * from run(): a loop over gameState that loads resources (state 0), types the help and high-score
 * pages (stateText), resets a game (stateSetup) and plays it (stateRunning). Each running frame
 * calls updateAliens, updateMothership, updateAlienBullets, updateBullets and updatePickup in that
 * order, then renders through the AppletGraphics engine, which holds sprites, images and sounds by
 * name. The methods share state only through fields: a 3x8 formation in parallel row/column
 * arrays, fixed bullet slot arrays, and per-barricade pixel copies that shots erode. AWT key and
 * mouse callbacks only set flags or pass positions to the engine, and the loop polls them.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class Xeroids extends Applet implements Runnable {

   /**
    * Thread that runs run(); start() creates one only while this is null, and stop() clears it so
    * a later start() makes a new one.
    */
   private Thread gameThread;

   private AppletGraphics engine;
   private String appTitle = "Xeroids";

   /**
    * State read by run(): 0 loads resources, then stateText, stateSetup and stateRunning hand over
    * to each other; stateIdle only keeps rendering while it stays set.
    */
   private int gameState;
   private int spare;
   private final int stateSetup = 1;
   private final int stateRunning = 2;
   private final int stateText = 3;
   private final int stateIdle = 999;

   /**
    * The play area is 36 by 24 text cells of cellSize, which is why showText centres lines on
    * column 18.
    */
   private final int screenWidth = 576;
   private final int screenHeight = 384;

   /**
    * Horizontal offset added to play-field x values; it is never assigned in this class, so it
    * stays 0, and the fields below that read it during construction see 0.
    */
   private int originX;
   private final int hitDelayMs = 3000;  //ms
   private final int alienGridCols = 12;
   private final int playerRowY = screenHeight - 24;  // 360
   private final int playerMaxShots = 3;
   private final int alienShotsMax = 4;
   private final int slotCount = 12;
   private final int speedStep = 2;
   private final int startLives = 2;
   private final int spriteWidth = 44;
   private final int playerHeight = 33;
   private final int playerBlowWidth = 54;
   private final int blockWidth = 40;
   private final int edgeMargin = 6;       //pixels
   private final int cellSize = 16;        // text cell size

   private final int shieldHits = 4;
   private final int holeCols = 12;       //size of the hole image
   private final int holeRows = 14;

   private final int lowTimer = 1000;

   private final int bulletSlots = 4;
   private final int spareLimit = 6;
   private final int alienCols = 8;

   private final int fireRateBase = 1000;
   private final int fireThresholdStep = 10;
   private final int alienRows = 3;
   private final int columnCount = 8;
   private final int alienSpriteW = 38;
   private final int alienSpriteH = 34;
   private final int mysteryHitPad = 6;
   private final int floatScoreFrames = 16;
   private final int mothershipW = 48;
   private final int gapWidth = 48;
   /**
    * With originX 0 this is x 120, the centre of column 0; column c sits at 120 + 48c, so column 7
    * is at 456.
    */
   private final int alienStartX = originX + 120;
   /**
    * 360 - 144 = 216, the y of row 0, which is the lowest row; each row above it is 48 px higher.
    */
   private final int alienStartY = playerRowY - 3 * gapWidth;

   /**
    * 216 + 48 = 264; resetWave caps formationY here however high the level climbs.
    */
   private final int alienMaxY = alienStartY + gapWidth;  //lowest formation start
   private final int mothershipY = 64;
   private final int cheatCount = 4;
   private final int floatScoreW = 48;
   private final int blowupH = 38;
   private final int pickupSize = 38;
   private final int pickupRange = 38;
   private final int spriteCols = 44;
   private final int spriteRows = 32;
   private final int barrierX = 100;
   private final int barrierY = 316;
   private final int barrierSpacing = 125;
   private final int barrierCount = 4;
   /**
    * 44 x 32 = 1408 pixels per barricade image; barricadePixels and each barrierGrid row are sized
    * to it.
    */
   private final int frameLen = spriteCols * spriteRows;
   /**
    * Half-sizes of the open collision boxes: a test passes only when a point is strictly inside
    * plus or minus this range of a centre, so an alien exactly 41 px to the side of the player
    * does not hit.
    */
   private final int hitHalfW = 41;
   private final int hitHalfH = 31;
   private final int pickupHitX = 41;
   private final int pickupHitY = 35;   //y offset
   private final int playerHitRangeX = 25;
   private final int playerHitRangeY = 24;
   private final int alienHitX = 22;
   private final int alienHitY = 25;
   private final int motherHitX = 27;
   private final int motherHitY = 27;
   private final int bulletHitX = 6;   //slop
   private final int bulletHitY = 16;   //slop

   /**
    * Letter positions here are also font frame numbers 0..25; keyDown uses it to turn a typed
    * letter of either case into its upper-case form.
    */
   private final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
   /**
    * Examples of the index used as the font.gif frame: 'A' is 0, '0' is 26, '.' is 41 and 'a'..'h'
    * are 42..49; drawText draws nothing for any other character.
    */
   private final String fontChars = alphabet + "0123456789<>-?*.abcdefgh"; //characters in font.gif order
   /**
    * Built and trimmed in keyDown during name entry; nothing resets it between games, so the last
    * entered name is the starting text next time.
    */
   private String playerName = "PLAYER";
   private String backgroundImage;
   /**
    * Fallback names, paired in loadHiScores with scores from 10000 down to 1000 when no table can
    * be read.
    */
   private String[] defaultNames = {"ACE", "BLAZE", "COMET", "DASH", "ECHO", "FLASH", "GLINT", "HAWK", "ORBIT", "CARTMAN"};

   /**
    * Sixteen lines, like every page given to showText, which counts lines by helpText.length;
    * run() may replace any line from the parameters text0..text15.
    */
   private String[] helpText = {
             "LEFT AND RIGHT ARROW TO MOVE",
             "SPACE BAR TO FIRE",
             " ",
             "*SCORE ADVANCE TABLE*",
             " ",
             "gh ? MYSTERY",
             " ",
             "ab 30 POINTS",
             " ",
             "cd 20 POINTS",
             " ",
             "ef 10 POINTS",
             " ", " ", " ", " "};

   /**
    * Rows 2..11 are rewritten by refreshHiScoreText with the ten table entries; row 0 is the
    * heading.
    */
   private String[] hiScoreTitle =
   {"HIGH SCORES", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};

   private String[] enterNameText =
   {"CONGRATULATIONS", " ", " ", "YOU HAVE GOT A HIGH SCORE", " ", "PLEASE ENTER YOUR NAME", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};

   private int score;
   private int hiScore;
   private int lives;
   private int playerX, playerY;   //position
   private int playerSpeed;
   private int bulletSpeed;        //pixels a player bullet moves per update

   private int shotLimit;        //player bullets allowed at once

   private int emptyPixel;
   private int alienFireChance;   //alien fire threshold out of 10 000

   private int motherX;   //mothership coordinate
   private int motherDir;

   /**
    * Next score that earns a life: 1000 at setup, raised by 1000 each time addScore reaches it.
    */
   private int nextExtraLifeScore;
   /**
    * Formation animation step 0..3, advanced once per formation step and added to the row's base
    * in alienFrames.
    */
   private int animFrame;

   private int alienStepTicks;   //number of frames per automatic step
   private int stepTimer;
   private int aliveAliens;
   private int waveNumber;
   private int alienStepDx;           //direction and size of formation step
   private int sweepRow;          //position (row,col) and direction of the sweep down after an edge is hit
   private int sweepCol;
   private int sweepDir;
   /**
    * Frames left in the current attract-mode move, counted down and re-chosen in updateBullets.
    */
   private int attractTimer;
   private int attractMove;
   private int spawnRow;    //alien entry row and column
   private int spawnCol;
   /**
    * Launch threshold compared with randomInt(0, 1000) in updateMothership; stateSetup sets it to
    * 997.
    */
   private int motherChance;
   private int level;
   private int soundPhase;

   private int pickupX;
   private int pickupY;
   private int pickupType;

   /**
    * Set by barrierPixelAt as a side effect and read by damageBarrier, so damage must follow the
    * barrierPixelAt call that found a solid pixel with no other test in between.
    */
   private int hitCol, hitRow;    //last tested position within a barricade

   private int formationY;    //depends on wave
   private int diveRow, diveCol;   //alien currently diving (-1 if none) row/col index
   private int diveThreshold;   //dive threshold out of 10 000
   private int dumSound;
   private long startTime;      //start of attract mode
   private long spawnStart;
   private long deathTime;

   private boolean leftHeld;
   private boolean rightHeld;
   private boolean fireHeld;
   private boolean canFire;
   private boolean playerDead;
   private boolean motherDying;
   private boolean sweeping;
   private boolean attractMode;
   private boolean started;
   private boolean spawning;
   private boolean formationReady;
   private boolean textDone;
   private boolean enteringName;
   private boolean diving;

   private int[] holePixels;     //hole shape cut into barricades
   private int[] playerBulletX;       //player bullet coordinates, x is -1 if unused
   private int[] playerBulletY;
   private int[] alienBulletX;     //alien bullet coordinates, y is -1 if unused
   private int[] alienBulletY;
   private int[] mysteryValues = {50, 100, 150, 300, 500};
   /**
    * Twelve frame ids filled in stateSetup, four per row: row r uses entries 4r..4r+3, cycled by
    * animFrame in updateAliens and picked directly by diveStep.
    */
   private int[] alienFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Indexed by alienType (0..2) for aliens and by a random 3..7 for the mothership, giving 50 up
    * to 500.
    */
   private int[] scoreValues = {10, 20, 30, 50, 100, 150, 300, 500};

   private int[] barricadePixels;      //pixels for whole barricade
   private int[] speedUpAt = {0, 1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};  //speed up formation when this many aliens remain
   private int[][] alienSprites = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};     //sprite ids, 0 if dead
   private int[][] alienX = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};         //sprite coordinates
   private int[][] alienY = {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
   /**
    * Row 0 is the lowest row and scores 10; row 2 is the highest and scores 30.
    */
   private int[][] alienType = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2, 2, 2}};     //score index per alien
   private int[][] barrierGrid;       //current pixels of each barricade

   /**
    * Filled by loadHiScores; the constructor's digit strings only hold the places until then.
    */
   private String[] hiNames;
   /**
    * The insertion in run() assumes descending order; index 9 holds the score a new entry has to
    * beat.
    */
   private int[] hiScores = {
             0, 0, 0, 0, 0, 0, 0,
             0, 0, 0
   };
   private final int slotSize = 8;

   /**
    * Index into swoopPaths of the diver's current path, set by pickSwoopPath.
    */
   private int pathIndex;
   private PointWalker[] swoopPaths;



   /**
    * Chooses the diving alien's frame from its horizontal step: row 1 maps a left step to frame 2
    * and a right step to frame 0, other rows the reverse, and no step gives frame 1. Row 0
    * stepping left gets alienFrames[0]; row 1 stepping left gets alienFrames[4 + 2] =
    * alienFrames[6].
    */
   private void diveStep(int dx) {

      //select correct frame depending on horizontal direction
      int frame = 1;
      if (diveRow == 1) {
         if (dx < 0) frame = 2;
         if (dx > 0) frame = 0;
      } else {
         if (dx < 0) frame = 0;
         if (dx > 0) frame = 2;
      }

      engine.setSpriteFrame(alienSprites[diveRow][diveCol], alienFrames[diveRow * 4 + frame]);

   }


   /**
    * Closes the engine first, then stops and drops the game thread so that a later start() creates
    * a new one.
    */
   public void stop() {
      engine.close();
      if (gameThread != null) {
         gameThread.stop();
         gameThread = null;
      }
   }


   /**
    * Passes the pointer to the engine's hit test; the null check covers events that arrive before
    * run() has built the engine.
    */
   public boolean mouseEnter(Event event, int x, int y) {
      if (engine != null) engine.hitTest(x, y);
      return true;
   }


   /**
    * Handles each alien bullet slot once per frame. A free slot (y -1) fires when a draw from
    * randomInt(0, 10000) beats alienFireChance and the player is alive; a live slot falls one
    * pixel at a time, up to 6 per frame, testing for hits after every pixel so it cannot skip over
    * a thin barricade edge or the player.
    */
   private void updateAlienBullets() {
      for (int p = 0; p < alienShotsMax; p++) {

         if (alienBulletY[p] < 0) {

            //slot is free, maybe fire a new bullet
            if (engine.randomInt(0, 10000) > alienFireChance) {

               if (!playerDead) {

                  //pick random column and bottom row with live alien
                  int col = engine.randomInt(0, columnCount - 1);
                  // Rows are tried from 0 upward and row 0 is the lowest, so the shot comes from
                  // the lowest live alien in the chosen column; an empty column fires nothing this
                  // frame.
                  int row = 0;
                  do {
                     if (alienSprites[row][col] != 0) {

                        //create bullet here
                        alienBulletX[p] = alienX[row][col];
                        // The bullet starts 25 px below the alien's centre and is tested at once,
                        // so a bullet born inside a barricade or the player is handled before it
                        // ever moves.
                        alienBulletY[p] = alienY[row][col] + 25;
                        int sprite = engine.createSprite("abul" + p, alienBulletX[p], alienBulletY[p], "alienbullet.gif", false);
                        engine.relinkSprite(sprite);
                        checkAlienBulletHit(p);
                        break;
                     }
                  } while (++row < 3);
               }
            }
         } else {

            //move the bullet down up to 6 pixels per update
            for (int q = 0; q < 6; q++) {

               //move bullet down
               alienBulletY[p]++;

               // The floor is playerRowY + cellSize = 376; a bullet past it bursts at 376 and
               // frees its slot.
               if (alienBulletY[p] > playerRowY + cellSize) {

                  explodeAlienBullet(p, alienBulletX[p], playerRowY + cellSize);
                  break;  //no more moves allowed this update
               } else {
                  if (checkAlienBulletHit(p)) break;
               }

               // Both breaks skip this, since the slot has just been freed and its sprite removed.
               engine.moveSpriteByName("abul" + p, alienBulletX[p], alienBulletY[p]);

            }

         }
      }
   }


   /**
    * Cuts the expwipe.gif hole shape into barricade index's pixel copy around hitCol/hitRow, then
    * uploads the copy to its base image. Only hole pixels that differ from emptyPixel cut, and
    * cuts outside the 44x32 frame are dropped. A hit at column 27, row 3 stamps columns 21..32 and
    * rows -4..9, so rows -4..-1 fall away.
    */
   private void damageBarrier(int index) {
      engine.playSound("shoot_barrier.au");

      //copy hole 12x14 centred on the hit location
      hitCol -= edgeMargin;
      // This moves the shared fields themselves; the next barrierPixelAt call recomputes them.
      hitRow -= holeRows / 2;

      for (int y = 0; y < holeRows; y++) {
         for (int x = 0; x < holeCols; x++) {
            if (holePixels[x + y * holeCols] != emptyPixel) {

               int px = hitCol + x;
               int py = hitRow + y;

               if ((px >= 0) && (px < spriteCols) && (py >= 0) && (py < spriteRows)) {
                  barrierGrid[index][px + py * spriteCols] = emptyPixel;
               }
            }
         }
      }

      //refresh barrier
      engine.setGfxPixels("base" + index, barrierGrid[index], spriteCols, spriteRows);
   }


   /**
    * Moves the formation once per frame in one of three phases: spawning, which places aliens and
    * returns; sweeping, which drops every alien a row after an edge is reached; and stepping,
    * which may start a dive, moves the diver along its swoop path and, every alienStepTicks
    * frames, shifts the other live aliens sideways. Nothing moves with no aliens left or the
    * player dead. Any collision with the player returns at once, since killPlayer and killAlien
    * have just changed the state being walked.
    */
   private void updateAliens() {
      if (spawning) {
         // Two seconds after resetWave, aliens appear five per frame, from column 7 down to 0 in
         // row 0, then rows 1 and 2; 24 aliens take five frames.
         if (engine.currentTime() > spawnStart + 2000L) {
            int spawnsLeft = 5;
            formationReady = false;
            while ((spawnsLeft > 0) && (spawnRow != alienRows)) {
               alienX[spawnRow][spawnCol] = alienStartX + spawnCol * gapWidth;
               alienY[spawnRow][spawnCol] = formationY - spawnRow * gapWidth;

               // Row 0 starts on aliens.gif6, row 1 on aliens.gif3 and row 2 on aliens.gif0, the
               // first frame of each row's group in alienFrames.
               alienSprites[spawnRow][spawnCol] = engine.createSprite("alien" + spawnRow + "_" + spawnCol,
                         alienX[spawnRow][spawnCol],
                         alienY[spawnRow][spawnCol],
                         "aliens.gif" + (6 - spawnRow * 3), false);

               aliveAliens++;
               spawnsLeft--;
               spawnCol--;
               if (spawnCol < 0) {
                  spawnCol = columnCount - 1;
                  spawnRow++;
               }
            }
            if (spawnRow == alienRows) spawning = false;
         }
         return;
      }

      if (aliveAliens != 0) {

         if (!playerDead) {

            //sweeping or stepping stage?
            if (sweeping) {

               // Up to five aliens drop 16 px per frame, so the sweep spreads from the edge that
               // was hit; dead and diving aliens are passed over without using the budget.
               int steps = 5;

               while (sweeping && (steps > 0) && (sweepRow != alienRows)) {
                  boolean newCol = false;
                  if (alienSprites[sweepRow][sweepCol] > 0) {   //alive?
                     if (!isDiving(sweepRow, sweepCol)) {

                        // An alien already at or below the player row is not moved further.
                        if (alienY[sweepRow][sweepCol] < playerRowY) alienY[sweepRow][sweepCol] += cellSize;

                        engine.moveSprite(alienSprites[sweepRow][sweepCol],
                                  alienX[sweepRow][sweepCol], alienY[sweepRow][sweepCol]);

                        //test hit
                        if (checkAlienHitPlayer(sweepRow, sweepCol)) return;

                        //test touchdown
                        if (alienY[sweepRow][sweepCol] >= playerRowY) {

                           // Touchdown costs every remaining life, so the game ends.
                           killPlayer(lives);
                           return;
                        }

                        steps--;
                     }
                  }

                  //update column position
                  if (sweepDir > 0) {
                     sweepCol++;
                     if (sweepCol == columnCount) {
                        newCol = true;
                        sweepCol = 0;
                     }
                  } else {
                     sweepCol--;
                     if (sweepCol == -1) {
                        newCol = true;
                        sweepCol = columnCount - 1;
                     }
                  }

                  //also update row if necessary
                  if (newCol) {
                     // Wrapping past either end of a row moves the sweep one row up; passing row 2
                     // ends the sweep even with budget left.
                     sweepRow++;
                     if (sweepRow == alienRows) {
                        sweeping = false;
                     }
                  }
               }
            } else {

               //normal behaviour
               if (!diving) {

                  //choose potential alien diver
                  if (engine.randomInt(0, 10000) > diveThreshold) {
                     // A dive starts only when a draw beats diveThreshold; random cells are drawn
                     // until one holds a live alien, which needs aliveAliens to be non-zero as
                     // checked above.
                     int testAlien = 0;
                     do {
                        diveRow = engine.randomInt(0, alienRows - 1);
                        diveCol = engine.randomInt(0, columnCount - 1);
                        testAlien = alienSprites[diveRow][diveCol];
                     } while (testAlien == 0);
                     diving = true;
                     pickSwoopPath();
                  }
               }

               //animate diving alien along its path
               if (diving) {

                  // Path points are steps added to the alien's position, not positions; a null
                  // step counts as the end of the path, and a new path is chosen from where the
                  // alien is now.
                  Point a = swoopPaths[pathIndex].nextPoint();
                  //path finished, choose another
                  if (a == null) {
                     pickSwoopPath();
                     a = swoopPaths[pathIndex].nextPoint();
                  }
                  alienX[diveRow][diveCol] += a.x;
                  alienY[diveRow][diveCol] += a.y;
                  engine.moveSprite(alienSprites[diveRow][diveCol], alienX[diveRow][diveCol], alienY[diveRow][diveCol]);
                  engine.relinkSprite(alienSprites[diveRow][diveCol]);
                  diveStep(a.x);

                  //test to see if alien dives into player
                  if (checkAlienHitPlayer(diveRow, diveCol)) {
                     resetDive();
                     return;
                  }
               }

               //update automatic movement
               stepTimer = (stepTimer + 1) % alienStepTicks;

               // With alienStepTicks 25 the formation steps on every 25th frame; resetWave and
               // killAlien change the divisor, and stepTimer carries on from its current value.
               if (stepTimer == 0) {

                  animFrame = (animFrame + 1) % 4;
                  for (int r = 0; r < alienRows; r++) {
                     for (int c = 0; c < columnCount; c++) {
                        if ((alienSprites[r][c] > 0) && (!isDiving(r, c))) {
                           // r * 12 / 3 is 4r, so row 1 cycles alienFrames[4..7] as animFrame runs
                           // 0..3.
                           engine.setSpriteFrame(alienSprites[r][c], alienFrames[r * alienFrames.length / alienRows + animFrame]);
                           alienX[r][c] += alienStepDx;
                           engine.moveSprite(alienSprites[r][c], alienX[r][c], alienY[r][c]);

                           //test collision with player
                           if (checkAlienHitPlayer(r, c)) return;
                        }
                     }
                  }

                  //if only one alien and diving - stop heartbeat
                  if ((aliveAliens == 1) && diving) {
                     // With the last alien diving, the heartbeat is silenced and the edge search
                     // below is skipped, as no alien is left in the formation to find.
                     stopHeartbeat();
                     return;
                  }

                  //update heartbeat frequency/sound
                  int dum = 5 - engine.clamp(alienStepTicks / 4, 0, 5);
                  // The heartbeat is dum_0..dum_5, chosen as 5 - clamp(alienStepTicks / 4, 0, 5):
                  // 25 ticks give 6, clamped to 5, so dum_0; 10 ticks give dum_3; 1 tick gives
                  // dum_5. It restarts only when the choice changes.
                  if (dumSound != dum) {
                     stopHeartbeat();
                     dumSound = dum;
                     engine.playSoundNamed("dum_" + dumSound + ".au", true);
                  }

                  //find leftmost and rightmost live aliens in the formation
                  soundPhase = (soundPhase + 1) % 4;
                  // leftCol starts past the last column and rightCol before the first, so any live
                  // formation alien replaces both; in a tie of columns the row scanned first, from
                  // row 0 up, is kept.
                  int leftRow = 0;
                  int leftCol = columnCount;
                  int rightRow = 0;
                  int rightCol = -1;
                  for (int r1 = 0; r1 < alienRows; r1++) {
                     for (int c1 = 0; c1 < columnCount; c1++) {
                        if ((alienSprites[r1][c1] > 0) && (!isDiving(r1, c1))) {
                           if (c1 > rightCol) {
                              rightCol = c1;
                              rightRow = r1;
                           }
                           if (c1 < leftCol) {
                              leftCol = c1;
                              leftRow = r1;
                           }
                        }
                     }
                  }

                  //check to see if reach the edge of the screen
                  boolean hitEdge = false;
                  // The edges lie 19 px in from each side: moving right, the rightmost alien
                  // triggers at x 557 or more; moving left, the leftmost at 19 or less.
                  if (alienStepDx > 0) {
                     if (alienX[rightRow][rightCol] >= originX + screenWidth - 19) hitEdge = true;
                  } else {
                     if (alienX[leftRow][leftCol] <= originX + 19) hitEdge = true;
                  }

                  //prepare new sweep and horizontal movement reverse
                  if (hitEdge) {
                     // The sweep begins at the column on the side that was hit and runs away from
                     // it, row 0 first, while the step direction flips for the frames after the
                     // sweep.
                     if (alienStepDx > 0) {
                        sweepCol = columnCount - 1;
                        sweepDir = -1;
                     } else {
                        sweepCol = 0;
                        sweepDir = 1;
                     }
                     sweepRow = 0;
                     alienStepDx *= -1;
                     sweeping = true;
                  }
               }
            }
         }
      }
   }


   /**
    * Removes a live alien: clears its slot, swaps its sprite for a one-shot explosion, scores it
    * by row type and updates the pace. Each kill lowers the fire and dive thresholds, so the rest
    * shoot and dive more often, each with a floor of 1000. The last kill stops the heartbeat and
    * drops a pickup, whose capture or loss starts the next wave in updatePickup.
    */
   private void killAlien(int row, int col) {

      // Zeroing the slot first marks the alien dead for every loop that tests alienSprites[r][c] >
      // 0.
      alienSprites[row][col] = 0;

      String remove = "alien" + row + "_" + col;
      engine.removeSprite(remove);

      int sprite = engine.createSprite("boom", alienX[row][col], alienY[row][col], "alienblownup.gif0", false);
      engine.defineSprite(sprite, "alienblownup.gif", "0,1,2,3,4,5,6,7", false, false);
      engine.markSpriteDoneAt(sprite);
      engine.relinkSprite(sprite);

      addScore(alienType[row][col], alienX[row][col], alienY[row][col]);

      engine.playSound("alien_die.au");

      aliveAliens--;
      // speedUpAt is indexed by the count left after this kill (0..23 for a 3x8 formation). A
      // non-zero entry makes the formation step one tick faster. With the table as given, that
      // happens when 1, 2, 4 or 5 aliens remain, or 8 or more.
      if (speedUpAt[aliveAliens] != 0) {
         if (alienStepTicks > 1) alienStepTicks--;
      }

      // Fire threshold falls 10 per kill and dive threshold 50: at level 0 a full wave of 24 kills
      // takes them from 9990 to 9750 and 8790.
      alienFireChance -= fireThresholdStep;
      if (alienFireChance < 1000) alienFireChance = 1000;
      diveThreshold -= 50;
      if (diveThreshold < 1000) diveThreshold = 1000;

      //wave cleared: drop a random pickup
      if (aliveAliens == 0) {
         stopHeartbeat();
         engine.playSound("wave_complete.au");

         boolean allowed = false;
         // Draws again until the type is still allowed; type 4 has no cap, so the loop ends. Types
         // match updatePickup: 0 speed while below 10, 1 shot limit below 4, 2 bullet speed below
         // 18, 3 lives below 99, 4 fresh barricades.
         while (!allowed) {
            pickupType = engine.randomInt(0, 4);
            if ((pickupType == 0 && playerSpeed < 10)
                      || (pickupType == 1 && shotLimit < 4)
                      || (pickupType == 2 && bulletSpeed < 18)
                      || (pickupType == 3 && lives < 99)
                      || (pickupType == 4)
               ) allowed = true;
         }
         // The pickup drops from just above the top at a random x, animating pickups.gif frames 2t
         // and 2t+1, so type 3 uses frames 6 and 7.
         pickupX = engine.randomInt(19, screenWidth - 19);
         pickupY = -19;
         engine.createSprite("pickup", pickupX, pickupY, "pickups.gif0", false);
         engine.defineSimpleSprite("pickup", "pickups.gif", (pickupType * 2) + "," + (pickupType * 2 + 1), true);
         engine.setSpriteSpeed("pickup", 0.25F);
         engine.refreshSprite("pickup");
      }
   }


   /**
    * Renders a number as a zero-padded strip in its own image and sprite named gfx, replacing the
    * old ones. The number is capped at 99999, prefixed with five zeros and cut to its last len
    * digits: 42 with len 5 gives 00042, and 3 lives with len 2 give 03. The sprite centre is x
    * cells plus half the strip across, half a cell down, so the score at cell 7 sits at 152, 24.
    */
   private void drawNumber(String gfx, int x, int y, int number, int len) {
      if (number > 99999) number = 99999;
      String scoreText = "00000" + number;
      engine.removeImagesByPrefix(gfx);
      engine.createGfx(gfx, len * cellSize, cellSize);
      drawText(gfx, scoreText.substring(scoreText.length() - len), 0, 0);
      engine.removeSprite(gfx);
      engine.createSprite(gfx, originX + x * cellSize + len * cellSize / 2, y * cellSize + cellSize / 2, gfx, false);
   }


   /**
    * Shows a one-shot burst at x, y and frees slot p; the burst sprite is named jugs, as alien
    * bullet bursts are.
    */
   private void explodePlayerBullet(int p, int x, int y) {

      int sprite = engine.createSprite("jugs", x, y, "playerbulletexplosion.gif0", false);
      engine.defineSprite(sprite, "playerbulletexplosion.gif", "0,1,2,3,", false, false);
      engine.markSpriteDoneAt(sprite);

      clearPlayerBullet(p);
      engine.relinkSprite(sprite);
   }

   /**
    * Overridden empty so AWT's default update does not clear the applet; the engine draws each
    * frame.
    */
   public void update(Graphics g) {
      //no default clearing, the engine draws everything
   }


   /**
    * A second call while the thread is held does nothing.
    */
   public void start() {
      if (gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }


   /**
    * Copies the top score to hiScore and rebuilds rows 2..11 of hiScoreTitle: each name dotted out
    * to 12 characters, five dots, then the score through the engine's padLeft with width 5 and
    * '.'. The padded name is written back into hiNames, so later calls find it 12 long and add
    * nothing.
    */
   private void refreshHiScoreText() {
      String extraText = "...............";
      hiScore = hiScores[0];
      for (int h = 0; h < 10; h++) {

         //pad names with dots
         int len = hiNames[h].length();
         if (len < 12) hiNames[h] += extraText.substring(0, 12 - len);
         hiScoreTitle[h + 2] = hiNames[h] + "....." + engine.padLeft(hiScores[h], 5, ".");
      }
   }


   /**
    * Fixed info text, joined with CR LF, that includes appTitle.
    */
   public String getAppletInfo() {
      return "Applet : " + appTitle + "\r\n" +
                "Author: Sam Example (author@studio.example / www.studio.example)\r\n" +
                "Copyright (C) 1999 Sam Example, All Rights Reserved";
   }


   /**
    * The grabbed pixels replace the array allocated in state 0 and are the clean copy
    * drawBarricades restores from.
    */
   private void loadBarricade() {
      barricadePixels = engine.grabImagePixels("barricade.gif");
   }


   /**
    * dumSound -1 marks no heartbeat as playing; the next formation step then starts a sound again
    * for whatever pace it has.
    */
   private void stopHeartbeat() {
      if (dumSound >= 0) {
         engine.stopSound("dum_" + dumSound + ".au");
      }
      dumSound = -1;
   }


   /**
    * Moves live player bullets, then, unless the player is dead, moves the player by keys or the
    * attract-mode script and may fire into the first free slot. Firing needs canFire, which a shot
    * clears and only keyUp sets again, so holding space fires once; attract mode fires on draws
    * above 800 instead.
    */
   private void updateBullets() {

      // Only the first shotLimit slots are used. Pickups raise shotLimit only while it is
      // below 4, so it never exceeds the 4 slots allocated.
      for (int p = 0; p < shotLimit; p++) {
         if (playerBulletX[p] != -1) {
            // As with alien bullets, the player bullet advances one pixel per test, up to
            // bulletSpeed pixels per update.
            for (int r = 0; r < bulletSpeed; r++) {

               playerBulletY[p]--;

               // The ceiling is y 8; a bullet reaching it bursts at y 7.
               if (playerBulletY[p] < cellSize / 2) {  //y is ceiling

                  //activate new explosion
                  explodePlayerBullet(p, playerBulletX[p], cellSize / 2 - 1);

                  break; //no more moves this update
               } else {
                  if (checkPlayerBulletHit(p)) break;
               }

               engine.moveSpriteByName("pbullet" + p, playerBulletX[p], playerBulletY[p]);


            }
         }
      }


      if (playerDead) return; //allow bullet lifecycle to continue


      //update player

      //randomly for attract mode
      boolean leftAttract = false;
      boolean rightAttract = false;

      if (attractMode) {
         // In attract mode attractMove and attractTimer drive the player: 0 moves right, 1 moves
         // left, 2 stands still.
         attractTimer--;
         if (attractTimer <= 0) {

            // Draws above 960 stand still for 25 plus up to 50 frames; above 495 walk left;
            // otherwise walk right. A walk lasts up to the frames needed to reach that side: at x
            // 300 and speed 4, left allows at most (300 - 22) / 4 = 69.
            int selector = engine.randomInt(0, 1000);
            if (selector > 960) {
               attractMove = 2;
               attractTimer = engine.randomInt(0, 50) + 25;
            } else if (selector > 495) {
               attractMove = 1;
               attractTimer = engine.randomInt(0, (playerX - originX - spriteWidth / 2) / playerSpeed);
            } else {
               attractMove = 0;
               attractTimer = engine.randomInt(0, (originX + screenWidth - spriteWidth / 2 - playerX) / playerSpeed);
            }
         }

         switch (attractMove) {
            case 0:
               leftAttract = false;
               rightAttract = true;

               break;

            case 1:
               leftAttract = true;
               rightAttract = false;
               break;

            case 2:
               leftAttract = false;
               rightAttract = false;
               break;
         }
      }

      if (leftHeld || leftAttract) playerX -= playerSpeed;
      if (rightHeld || rightAttract) playerX += playerSpeed;

      // Keeps the player's centre half a sprite, 22 px, in from each side: x from 22 to 554.
      playerX = engine.clamp(playerX, originX + spriteWidth / 2, originX + screenWidth - spriteWidth / 2);

      //update bullet
      if ((fireHeld && canFire) || (attractMode && (engine.randomInt(0, 1000) > 800))) {
         // One bullet per frame, in the lowest free slot below shotLimit; with every slot busy
         // canFire stays set, so the press is not used up.
         for (int s = 0; s < shotLimit; s++) {
            if (playerBulletX[s] == -1) {
               playerBulletX[s] = playerX;
               // The bullet starts 24 px above the player's centre, y 336 on the player row, and
               // is tested at once like alien bullets.
               playerBulletY[s] = playerY - 24;
               engine.createSprite("pbullet" + s, playerBulletX[s], playerBulletY[s], "playerbullet.gif", false);
               engine.refreshSprite("pbullet" + s);
               engine.defineSimpleSprite("player", "player.gif", "1,2,0", false);
               engine.playSound("fire.au");

               //test for hit on alien formation
               checkPlayerBulletHit(s);
               canFire = false;
               break;
            }
         }
      }

      engine.moveSpriteByName("player", playerX, playerY);

   }


   /**
    * The digit names only hold the places until loadHiScores replaces them.
    */
   public Xeroids() {
      super();
      hiNames = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
   }


   /**
    * While enteringName is set every key goes to the name: letters of either case add their
    * upper-case form up to 12 characters, 8 or 127 delete the last one, and 10 ends entry only
    * when the name is not empty; run() waits on that flag. Otherwise arrows and space only set the
    * held flags read by updateBullets.
    */
   public boolean keyDown(Event event, int k) {

      if (enteringName) {

         int letterPos = -1;

         int len = playerName.length();

         int indexA = alphabet.indexOf(k);
         if (indexA == -1) {
            indexA = alphabet.toLowerCase().indexOf(k);
         }

         if (indexA != -1) {
            if (len < 12) playerName += (char) ('A' + indexA);
         } else {
            switch (k) {
               case 8:   //backspace deletes last letter
               case 127:
                  if (len > 0) playerName = playerName.substring(0, len - 1);
                  break;
               case 10:   //enter accepts name and terminates nameMode
                  if (len > 0) enteringName = false;
                  break;
            }
         }

         return true;
      }

      switch (event.key) {
         case Event.LEFT:
            leftHeld = true;
            break;
         case Event.RIGHT:
            rightHeld = true;
            break;
         case ' ':
            fireHeld = true;
            break;
      }
      return true;
   }


   /**
    * Prepares a wave for updateAliens: clears the whole grid, schedules spawning two seconds from
    * now at row 0, column 7, and derives pace from level. Level 10 gives formationY 216 + 2*16 =
    * 248, dive threshold 9790, fire threshold 9890 and 15 ticks per step; the ticks bottom out at
    * 10 from level 15, though killAlien can lower them further during a wave.
    */
   private void resetWave() {
      for (int r = 0; r < alienRows; r++) {
         for (int c = 0; c < columnCount; c++) {

            alienSprites[r][c] = 0;    //clear FULL 3x8 placeholder
         }
      }

      spawning = true;
      spawnRow = 0;
      spawnCol = columnCount - 1;
      spawnStart = engine.currentTime();
      soundPhase = 0;
      formationY = alienStartY + (level / 5) * cellSize;  //starts 1 row down every 5 levels
      dumSound = -1;

      if (formationY > alienMaxY) formationY = alienMaxY;  //cap

      diveThreshold = 9990 - level * 20;  //dive threshold
      alienFireChance = 9990 - level * 10;   //fire threshold
      alienStepTicks = (25 - level);   //alien speed

      if (diveThreshold < 1000) diveThreshold = 1000;
      if (alienFireChance < 1000) alienFireChance = 1000;
      if (alienStepTicks < 10) alienStepTicks = 10;
   }


   /**
    * A second call while the player is dead returns at once, so several hits in one frame cost one
    * life. Starts the death animation and the time run() waits on before respawning, removes
    * livesLost lives, and shows game over when none are left or in attract mode.
    */
   private void killPlayer(int livesLost) {
      if (playerDead) return;

      deathTime = engine.currentTime();
      playerDead = true;

      engine.defineSimpleSprite("player", "playerblownup.gif", "0,1,2,3,4,5,6,7,8", false);
      engine.playSound("player_die.au");

      stopHeartbeat();

      lives -= livesLost;

      if ((lives == 0) || attractMode) {
         engine.createSprite("gameover", screenWidth / 2, screenHeight / 2, "gameover.gif", false);
         engine.refreshSprite("gameover");
      }
   }


   /**
    * Rebuilds all four barricades from the clean barricadePixels, with a new image, sprite and
    * barrierGrid copy each, so earlier damage is gone. Centres are x 100, 225, 350 and 475 at y
    * 316.
    */
   private void drawBarricades() {
      String baseName;
      for (int b = 0; b < barrierCount; b++) {
         baseName = "base" + b;
         engine.removeSprite(baseName);
         engine.removeImagesByPrefix(baseName);

         engine.createGfx(baseName, spriteCols, spriteRows);
         engine.setGfxPixels(baseName, barricadePixels, spriteCols, spriteRows);
         System.arraycopy(barricadePixels, 0, barrierGrid[b], 0, frameLen);
         engine.createSprite(baseName, barrierX + b * barrierSpacing, barrierY, baseName, false);
      }
   }


   /**
    * Same pattern as explodePlayerBullet, freeing alien slot p.
    */
   private void explodeAlienBullet(int p, int x, int y) {

      int sprite = engine.createSprite("jugs", x, y, "alienbulletexplosion.gif0", false);
      engine.defineSprite(sprite, "alienbulletexplosion.gif", "0,1,2,3", false, false);
      engine.markSpriteDoneAt(sprite);

      clearAlienBullet(p);
      engine.relinkSprite(sprite);

   }


   /**
    * Runs once the cleared wave's pickup is gone; backgrounds cycle by level, so level 4 uses
    * bg1.jpg.
    */
   private void nextWave() {

      level++;

      resetWave();
      drawBackground(false);
   }

   /**
    * pickupX -1 is the no-pickup marker updatePickup tests.
    */
   private void clearPickup() {
      engine.removeSprite("pickup");
      pickupX = -1;
   }


   /**
    * Runs the mothership through idle, flying and dying. While idle, a draw above motherChance
    * launches it from a random side 24 px off screen at 4 px per frame, except while the only
    * alien left is diving; it is removed on leaving the far side. While dying it waits for the
    * explosion sprite to finish before going idle.
    */
   private void updateMothership() {

      if (motherDying) {
         if (engine.isSpriteDone("mother")) {
            motherDir = 0;
            motherDying = false;
            engine.removeSprite("mother");
         }
         return;
      }

      if (motherDir == 0) {

         //choose to activate mothership randomly at a low chance
         if ((aliveAliens != 1) || (!diving)) {
            int select = engine.randomInt(0, 1000);
            if (select > motherChance) {

               // An odd draw enters from the right at x 600 heading left, an even one from the
               // left at -24 heading right.
               if ((select & 1) == 1) {
                  motherX = screenWidth + originX + mothershipW / 2;
                  motherDir = -4;
               } else {
                  motherX = originX - mothershipW / 2;
                  motherDir = 4;
               }

               engine.createSprite("mother", motherX, mothershipY, "mothership.gif", false);

               //refresh the edge masks
               engine.refreshSprite("lmask");
               engine.refreshSprite("rmask");
               engine.playSoundNamed("mother_wobble.au", true);
            }
         }
      } else {
         motherX += motherDir;
         if ((motherX < originX - mothershipW / 2) || (motherX > screenWidth + originX + mothershipW / 2)) {
            motherDir = 0;
            engine.removeSprite("mother");
            engine.stopSound("mother_wobble.au");
            return;
         }
         engine.moveSpriteByName("mother", motherX, mothershipY);
      }
   }


   /**
    * Clears the engine's hover state when the pointer leaves the applet.
    */
   public boolean mouseExit(Event event, int x, int y) {
      if (engine != null) engine.clearHover();
      return true;
   }


   /**
    * Left empty; frames come from the engine's render calls in run().
    */
   public void paint(Graphics g) {
      //no default painting, the engine draws everything
   }


   /**
    * False whenever no dive is active, even if diveRow and diveCol still name a cell.
    */
   private boolean isDiving(int row, int col) {
      if (diving && (diveRow == row && diveCol == col)) return true;
      return false;
   }


   public boolean mouseUp(Event event, int x, int y) {


      // Only the release position goes to the engine; mouseDown does nothing.
      if (engine != null) engine.setMouse(x, y);
      return true;
   }


   public void destroy() {
   }


   /**
    * Sends one request line carrying the name and score to the host and path given by the
    * pearlhost and pearlpath parameters on port 80; any exception is dropped, leaving the score
    * only in memory.
    */
   private void postScore(String scoreName, String scoreValue) {
      // The connection is closed however the post ends.
      try (Socket socket = new Socket(getParameter("pearlhost"), 80)) {
         DataOutputStream outStream = new DataOutputStream(socket.getOutputStream());
         outStream.writeBytes("GET " + getParameter("pearlpath") + "?" + scoreName + "=" + scoreValue + "\n");
         outStream.close();

      } catch (Exception error) {
      }
   }


   /**
    * Reads the table as one line of hiscore.log, beside the code base or on the logpath host, with
    * up to five attempts; fromcd equal to 1 skips reading. The line must hold ten entries split by
    * b, each a name and score split by a, as in ACEa10000bBLAZEa9000b and so on. Any exception,
    * wrong count or bad number fails the attempt, and if none succeed the defaults are used. Names
    * typed in keyDown are upper case, so they never contain the separators.
    */
   private void loadHiScores() {
      boolean ok = false;
      int attempts = 5;
      while ((attempts > 0) && !engine.paramEquals("fromcd", "1")) {

         engine.resetWithStatus("Loading HiScores ...");
         InputStream s = null;

         try {
            URL u;

            if (getParameter("logpath") == null) {
               u = new URL(getCodeBase(), "hiscore.log");
            } else {
               u = new URL("http", getParameter("logpath"), "hiscore.log");
            }
            // A server that takes the connection but sends nothing fails the attempt after 5 s.
            URLConnection connection = u.openConnection();
            connection.setReadTimeout(5000);
            s = connection.getInputStream();
            DataInputStream ds = new DataInputStream(s);
            String line = ds.readLine();
            ds.close();
            s.close();

            //entries are separated by 'b', name and score by 'a'
            StringTokenizer tokens = new StringTokenizer(line, "b");
            if (tokens.countTokens() != 10) throw new RuntimeException();

            int e = 0;
            do {
               String chunk = tokens.nextToken();
               StringTokenizer tok = new StringTokenizer(chunk, "a");
               if (tok.countTokens() != 2) throw new RuntimeException();
               hiNames[e] = tok.nextToken();
               hiScores[e] = Integer.parseInt(tok.nextToken());
               e++;
            } while (e < 10);

            // Zero here becomes -1 after the decrement below, ending the loop.
            attempts = 0;
            ok = true;

         } catch (Exception error) {
            // A failed read still closes its stream before the next attempt.
            try {
               if (s != null) s.close();
            } catch (Exception closeError) {
            }
         }
         attempts--;
      }

      // Entries written by a failed attempt before it broke off are overwritten here too.
      if (!ok) {
         for (int f = 0; f < 10; f++) {
            hiNames[f] = defaultNames[f];
            hiScores[f] = 10000 - f * 1000;
         }
      }

      //update high score text
      refreshHiScoreText();
   }


   /**
    * Drops the pickup 6 px a frame (cellSize * 3 / 8). Past y 403 it is lost; within 35 px
    * vertically and 41 px horizontally of a live player it is caught and applied. Either way
    * clearPickup sets pickupX to -1, which starts the next wave in the same frame, so a wave
    * begins only after its pickup is resolved.
    */
   private void updatePickup() {
      if (pickupX != -1) {
         pickupY += cellSize * 3 / 8;
         if (pickupY > screenHeight + 19) {
            clearPickup();
            engine.playSound("pickup_miss.au");
         } else {

            engine.moveSpriteByName("pickup", pickupX, pickupY);

            //if player is in vicinity, pick
            if (!playerDead && (pickupY > playerY - pickupHitY) && (pickupY < playerY + pickupHitY)) {
               if ((pickupX > playerX - pickupHitX) && (pickupX < playerX + pickupHitX)) {

                  engine.playSound("pickup_got.au");

                  clearPickup();
                  switch (pickupType) {
                     case 0:
                        // killAlien offers each upgrade only below its cap, so speed tops out at
                        // 10 and bullet speed at 18; lives are still checked here.
                        playerSpeed += speedStep;
                        break;
                     case 1:
                        shotLimit++;
                        break;
                     case 2:
                        bulletSpeed += 2;
                        break;
                     case 3:
                        if (lives < 99) {
                           lives++;
                           drawScores();
                        }
                        break;
                     case 4:
                        drawBarricades();
                        break;
                  }
               }
            }
         }
         if (pickupX == -1) nextWave();
      }
   }


   /**
    * Tests bullet p against, in order, the mothership, every alien bullet, live aliens column by
    * column, and the barricades, handling only the first hit: the slot is freed and true tells the
    * caller to stop moving it. A dying mothership is skipped so its explosion cannot be hit again.
    */
   private boolean checkPlayerBulletHit(int p) {

      int x = playerBulletX[p];
      int y = playerBulletY[p];

      if (!motherDying) {
         if ((motherDir != 0) && (x > motherX - motherHitX)
                   && (x < motherX + motherHitX) && (y > mothershipY - motherHitY) && (y < mothershipY + motherHitY)) {

            // randomInt(3, 7) picks the scoreValues index, from 50 at 3 up to 500 at 7, and the
            // matching fscores.gif frame.
            int selector = engine.randomInt(3, 7);

            engine.defineSimpleSprite("mother", "mothershipblownup.gif", "0,1,2,3,4,5,6,7", false);
            engine.markSpriteDone("mother");
            engine.stopSound("mother_wobble.au");
            engine.playSound("mother_die.au");

            // Pulls the explosion fully on screen by clamping its centre to 24..552.
            motherX = engine.clamp(motherX, originX + mothershipW / 2, originX + screenWidth - mothershipW / 2);
            engine.moveSpriteByName("mother", motherX, mothershipY);
            motherDying = true;
            clearPlayerBullet(p);
            addScore(selector, motherX, mothershipY);
            return true;
         }
      }

      for (int i = 0; i < alienShotsMax; i++) {
         if (alienBulletY[i] >= 0) {
            if (x > alienBulletX[i] - bulletHitX && x < alienBulletX[i] + bulletHitX
                      && y > alienBulletY[i] - bulletHitY && y < alienBulletY[i] + bulletHitY) {
               // Both bullets burst, 4 px up-left and down-right of the player bullet.
               explodeAlienBullet(i, x - 4, y - 4);
               explodePlayerBullet(p, x + 4, y + 4);
               return true;
            }
         }
      }

      for (int c = 0; c < columnCount; c++) {
         for (int r = 0; r < alienRows; r++) {
            if (alienSprites[r][c] > 0) {
               if ((x > alienX[r][c] - alienHitX) && (x < alienX[r][c] + alienHitX)
                         && (y > alienY[r][c] - alienHitY) && (y < alienY[r][c] + alienHitY)) {

                  // Hitting the diver ends the dive first, so the formation code stops treating
                  // that cell as diving.
                  if ((diveCol == c) && (diveRow == r)) {
                     resetDive();
                  }

                  explodePlayerBullet(p, x, y);
                  killAlien(r, c);
                  return true;
               }
            }
         }
      }

      // Barricades are tested at the bullet tip, 8 px above its centre, and only once the tip is
      // at y 300 or more, the top of the barricade band.
      y -= cellSize / 2;   //bullet tip
      if (y >= barrierY - spriteRows / 2) {
         for (int b = 0; b < barrierCount; b++) {
            if (barrierPixelAt(b, x, y) != emptyPixel) {

               explodePlayerBullet(p, x, y);
               damageBarrier(b);
               return true;
            }
         }
      }

      return false;
   }


   /**
    * Tests alien bullet p at its tip, 8 px below its centre, against each barricade while the tip
    * lies in the band y 300..331, then its centre against a box of 25 px across and 24 px up or
    * down round a live player. A player hit costs one life, frees the slot and redraws the lives
    * count.
    */
   private boolean checkAlienBulletHit(int p) {

      int x = alienBulletX[p];
      int y = alienBulletY[p];

      //check for barrier collision at the bullet tip
      int tipY = y + cellSize / 2;
      if (tipY >= barrierY - spriteRows / 2 && tipY < barrierY + spriteRows / 2) {

         for (int b = 0; b < barrierCount; b++) {
            if (barrierPixelAt(b, x, tipY) != emptyPixel) {

               explodeAlienBullet(p, x, tipY);
               damageBarrier(b);
               return true;
            }
         }
      }

      //check for direct player collision
      if (!playerDead && (y > playerY - playerHitRangeY) && (y < playerY + playerHitRangeY)
                && (x > playerX - playerHitRangeX) && (x < playerX + playerHitRangeX)) {

         clearAlienBullet(p);
         killPlayer(1);
         drawScores();

         return true;
      }
      return false;
   }


   /**
    * Maps a screen point to barricade b's pixel copy and returns that pixel, or emptyPixel outside
    * the 44x32 frame. Barricade b's centre is x 100 + 125b, y 316, so x 230 on barricade 1 gives
    * column 230 - 225 + 22 = 27. hitCol and hitRow stay set even when out of range.
    */
   private int barrierPixelAt(int b, int x, int y) {

      //calculate column and row within the barricade image
      hitCol = x - (barrierX + b * barrierSpacing) + spriteWidth / 2;
      hitRow = y - barrierY + spriteRows / 2;

      if ((hitCol >= 0) && (hitCol < spriteCols) && (hitRow >= 0) && (hitRow < spriteRows)) {
         return barrierGrid[b][hitCol + hitRow * spriteCols];
      }
      return emptyPixel;
   }


   /**
    * Releasing space sets canFire so the next press may fire; releasing an arrow stops movement
    * that way.
    */
   public boolean keyUp(Event event, int k) {
      switch (event.key) {
         case Event.LEFT:
            leftHeld = false;
            break;
         case Event.RIGHT:
            rightHeld = false;
            break;

         case ' ':
            fireHeld = false;
            canFire = true;
            break;
      }
      return true;
   }


   /**
    * Adds scoreValues[index] outside attract mode, capped at 99999, and floats the value up from
    * x, y. Reaching nextExtraLifeScore moves it up 1000 and adds a life while lives is 1..98, at
    * most once per call. The float is 16 positions 2 px apart, so from y 64 it rises to 34;
    * positions above y 0 are cut off, and a negative y gives no sprite.
    */
   private void addScore(int index, int x, int y) {

      //no scoring in attract mode
      if (!attractMode) {

         score += scoreValues[index];
         if (score > 99999) score = 99999;

         if (score >= nextExtraLifeScore) {
            nextExtraLifeScore += 1000;
            if ((lives > 0) && (lives < 99)) lives++;
         }
         if (score > hiScore) hiScore = score;

         drawScores(); //update score and high score and lives
      }

      //path of the floating score, rising 2 pixels a frame
      String sequence = "";
      int pace = 0;
      do {
         if (y - pace < 0) break;
         sequence += "null," + x + "," + (y - pace) + ",";
         pace += 2;
      } while (pace < floatScoreFrames * 2);

      //only do it if worth it
      if (sequence.length() > 0) {
         int sprite = engine.createSprite("fscore", x, y, "fscores.gif" + index, false);
         engine.defineSpriteAt(sprite, "fscores.gif" + index, sequence, false);
         engine.markSpriteDoneAt(sprite);
         engine.relinkSprite(sprite);
      }
   }


   /**
    * Row and column -1 match no grid cell, so isDiving and checkPlayerBulletHit's diver test see
    * no diver.
    */
   private void resetDive() {
      diving = false;
      diveRow = -1;
      diveCol = -1;
   }


   /**
    * Base values: 4 px per frame movement, 12 px per frame bullets, one bullet at a time. Setup
    * and every respawn call this, so pickup upgrades are lost when the player dies.
    */
   private void resetShots() {
      playerSpeed = cellSize / 4;
      bulletSpeed = 12;

      shotLimit = 1;
   }


   public boolean mouseDown(Event event, int x, int y) {


      return true;
   }


   /**
    * Repaints the canvas: main.jpg for full pages or the level's bg image, the labels on text row
    * 1, then their numbers.
    */
   private void drawBackground(boolean fullMode) {

      if (fullMode) {
         backgroundImage = "main.jpg";

      } else {
         backgroundImage = "bg" + level % 3 + ".jpg";
      }

      engine.drawToGfx("canvas", backgroundImage, 0, 0);
      drawText("canvas", "SCORE", 1, 1);
      drawText("canvas", "HISCORE", 1 + 12, 1);
      drawText("canvas", "LIVES", 27, 1);
      drawScores();
   }


   /**
    * Each number sits one cell after its label: SCORE fills columns 1..5, so the score starts at
    * 7; HISCORE fills 13..19, number at 21; LIVES fills 27..31, number at 33.
    */
   private void drawScores() {
      drawNumber("score", 7, 1, score, 5);
      drawNumber("hiscore", 21, 1, hiScore, 5);
      drawNumber("lives", 33, 1, lives, 2);
   }


   /**
    * Body of the game thread. It builds the engine, applies parameter text to helpText, then loops
    * forever on gameState; each case does its work and sets the next state, while stateRunning and
    * stateIdle hold the thread in inner loops.
    */
   public void run() {
      engine = new AppletGraphics(this, 160, 128, 32, appTitle, true, 25L, gameThread);

      //state 0 loads all resources
      gameState = 0;

      //help text lines may be replaced by applet parameters
      int line = 0;
      // Parameters text0..text15 replace the matching help lines; absent ones keep the built-in
      // line.
      do {
         String custom = "text" + line;
         String replacement = getParameter(custom);
         if (replacement != null) helpText[line] = replacement;
         line++;
      } while (line < helpText.length);

      while (true) {

         switch (gameState) {
            case 0:

               //load game and prepare high score
               engine.queueImage("bg0.jpg");
               engine.queueImage("bg1.jpg");
               engine.queueImage("bg2.jpg");
               engine.queueImage("barricade.gif");
               engine.queueImage("mothership.gif");
               engine.queueImage("gameover.gif");
               engine.queueImage("expwipe.gif");
               engine.queueImage("playerbullet.gif");
               engine.queueImage("alienbullet.gif");
               engine.queueImage("main.jpg");

               engine.queueLoad("aliens.gif", alienSpriteW, alienSpriteH);
               engine.queueLoad("font.gif", cellSize, cellSize);
               engine.queueLoad("pickups.gif", pickupSize, pickupSize);
               engine.queueLoad("alienblownup.gif", alienSpriteW, blowupH);

               engine.queueLoad("mothershipblownup.gif", mothershipW, blowupH);
               engine.queueLoad("alienbulletexplosion.gif", cellSize, cellSize);
               engine.queueLoad("playerbulletexplosion.gif", cellSize, cellSize);

               engine.queueLoad("player.gif", spriteWidth, playerHeight);
               engine.queueLoad("playerblownup.gif", playerBlowWidth, spriteRows + cellSize / 2);

               engine.queueLoad("fscores.gif", floatScoreW, cellSize);

               engine.queueSound("mother_die.au");
               engine.queueSound("alien_die.au");
               engine.queueSound("player_die.au");
               engine.queueSound("fire.au");
               engine.queueSound("mother_wobble.au");
               engine.queueSound("swoop.au");
               engine.queueSound("text_type.au");

               engine.queueSound("pickup_miss.au");
               engine.queueSound("pickup_got.au");
               engine.queueSound("wave_complete.au");
               engine.queueSound("shoot_barrier.au");

               // Heartbeat sounds dum_0..dum_5, one per pace chosen in updateAliens.
               int a = 0;
               do {
                  engine.queueSound("dum_" + a + ".au");
               } while (++a < 6);

               engine.loadAll();

               loadHiScores();

               engine.clearDetailText();
               // Allocated before stateSetup and stateRunning use them; loadBarricade below
               // replaces barricadePixels.
               barrierGrid = new int[barrierCount][frameLen];
               barricadePixels = new int[frameLen];
               gameState = stateText;
               score = 0;
               lives = 0;

               //swoop paths as x,y steps
               swoopPaths = new PointWalker[8];
               // Eight swoop paths, each a list of x,y step pairs; pickSwoopPath chooses among
               // them.
               swoopPaths[0] = new PointWalker(engine,
                         "2,4,2,3,2,2,3,3,2,2,3,1,3,1,2,1,3,0,3,0,2,0,3,-1,2,-1,3,-1,2,-2,2,-1,2,-2,1,-3,2,-2,1,-3,1,-2,1,-3,1,-3,0,-4,0,-3,0,-3,0,-4,0,-3,-1,-4,0,-3,-1,-4,-1,-4,-2,-3,-1,-4,-2,-3,-2,-4,-1,-3,-3,-4,-2,-3,-2,-4,-3,-3,-2,-4,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-4,-3,-3,-3");


               swoopPaths[1] = new PointWalker(engine,
                         "2,2,3,2,2,2,3,1,2,2,2,1,3,1,2,0,2,1,3,0,2,0,2,-1,3,0,2,-1,2,-1,2,-1,2,-1,2,-2,2,-2,2,-2,2,-2,2,-2,2,-2,2,-3,2,-2,2,-3,1,-3,2,-3,2,-3,1,-3,2,-3,2,-3,1,-3,2,-3,2,-3,1,-3,2,-3,2,-3,2,-3,2,-3,2,-3,2,-2,2,-3,2,-2,3,-2,2,-2,3,-2,3,-1,3,-1,3,-1");


               swoopPaths[2] = new PointWalker(engine,
                         "5,-3,5,-2,5,0,4,0,4,1,4,2,3,3,3,3,4,3,3,3,3,3,3,4,3,3,3,3,3,3,3,3,3,2,3,2,3,2,3,1,3,1,3,1,3,0,3,0,3,-1,4,0,3,-2,3,-1,3,-2,2,-2,3,-3,3,-3,3,-3,3,-3,2,-3,3,-4,2,-3,3,-4,2,-3,3,-3,2,-3,2,-3,2,-2,2,-2,3,-1,2,0,2,1,2,1,2,3,2,5");


               swoopPaths[3] = new PointWalker(engine,
                         "-3,0,-2,1,-2,0,-2,1,-2,1,-1,1,-1,1,-1,2,0,1,-1,1,0,1,0,2,1,1,0,1,1,0,1,1,2,0,1,1,2,0,1,0,2,0,3,-1,2,0,2,-1,3,0,3,-1,2,-1,3,-1,3,-1,3,0,3,-1,3,-1,4,0,3,0,3,0,3,0,3,1,3,1,3,2,4,2,2,2,3,3,3,3,3,4,3,5,2,5,3,5,2,6,3,7,2,7");

               swoopPaths[4] = new PointWalker(engine,
                         "1,-3,2,-2,1,-2,2,-1,2,-2,2,-1,3,0,2,0,2,0,2,0,3,0,2,1,2,1,1,1,2,2,1,1,1,2,1,1,0,2,0,2,0,2,-1,2,-1,2,-1,2,-1,2,-2,3,-3,2,-2,2,-3,2,-3,2,-3,3,-4,2,-3,2,-3,3,-4,2,-3,3,-3,2,-3,3,-2,2,-2,3,-2,3,-1,3,0,3,0,4,2,3,2,4,3,4,3,4,4,5,5,4");


               swoopPaths[5] = new PointWalker(engine,
                         "-4,-2,-4,-1,-4,-2,-3,-1,-3,-2,-2,-1,-3,-1,-2,-1,-1,-1,-2,0,-1,-1,-1,0,-1,0,-1,1,-1,0,-1,1,-1,1,-1,1,-1,2,-1,1,-1,2,-1,2,-2,2,-1,2,-2,2,-1,2,-2,3,-2,2,-2,2,-3,2,-2,3,-3,2,-2,2,-3,3,-3,2,-2,2,-3,2,-3,2,-2,3,-3,2,-2,2,-2,3,-1,2,-2,3,0,3,0,3,0,3,1,4,2,4,3,5");


               swoopPaths[6] = new PointWalker(engine,
                         "-3,-6,-3,-5,-3,-6,-3,-4,-3,-4,-3,-4,-3,-4,-3,-3,-2,-2,-3,-3,-3,-1,-2,-2,-2,-1,-3,-1,-2,0,-2,0,-1,1,-2,0,-2,1,-1,2,-1,1,-1,2,-1,3,-1,2,-1,3,-1,3,-1,3,-1,3,0,3,-1,4,-1,4,-2,3,-1,4,-2,3,-1,4,-2,3,-3,4,-3,3,-3,2,-4,2,-4,2,-4,1,-5,1,-6,-1,-6,-1,-7,-2,-7,-4,-8,-5,-8,-6,-9,-8");


               swoopPaths[7] = new PointWalker(engine,
                         "-1,2,-1,2,0,2,0,3,0,2,0,2,1,1,0,2,1,2,1,1,1,2,0,1,1,1,1,1,0,0,0,0,1,1,0,-1,-1,0,0,-1,-1,0,0,-2,-1,-1,-2,-2,-1,-2,-1,-2,-2,-3,-1,-3,-2,-3,-2,-4,-2,-4,-2,-4,-1,-4,-2,-5,-2,-5,-2,-5,-2,-5,-2,-6,-2,-6,-3,-6,-2,-6,-3,-6,-4,-6,-4,-5,-5,-6,-6,-6,-7,-5,-9,-5,-10,-4,-13,-4");

               engine.resetWithStatus("Preparing Graphics ...");
               loadBarricade();
               engine.clearDetailText();

               break;
            // Resets every per-game field and queues the first wave; lives start at startLives + 1
            // = 3.
            case stateSetup:
               if (!attractMode) score = 0;
               lives = startLives + 1;
               playerX = originX + alienGridCols + 1;
               playerY = playerRowY;

               leftHeld = false;
               rightHeld = false;
               // Four slots each; shotLimit decides how many player slots are in use, and
               // alienShotsMax is also 4.
               playerBulletX = new int[bulletSlots];
               playerBulletY = new int[bulletSlots];
               alienBulletX = new int[bulletSlots];
               alienBulletY = new int[bulletSlots];

               playerDead = false;
               canFire = true;
               nextExtraLifeScore = 1000;
               motherDir = 0;
               motherDying = false;
               animFrame = 0;
               stepTimer = 0;
               aliveAliens = 0;
               waveNumber = 0;
               sweeping = false;

               started = true;
               startTime = engine.currentTime();
               attractTimer = 50;
               attractMove = 0;

               formationReady = true;
               motherChance = 997;
               // The formation's first steps go 8 px to the right.
               alienStepDx = cellSize / 2;
               level = 0;

               resetDive();
               resetShots();

               //calculate animation values
               alienFrames[0] = engine.findGfx("aliens.gif6");
               alienFrames[1] = engine.findGfx("aliens.gif7");
               alienFrames[2] = engine.findGfx("aliens.gif8");
               alienFrames[3] = engine.findGfx("aliens.gif7");
               alienFrames[4] = engine.findGfx("aliens.gif3");
               alienFrames[5] = engine.findGfx("aliens.gif4");
               alienFrames[6] = engine.findGfx("aliens.gif5");
               alienFrames[7] = engine.findGfx("aliens.gif4");
               alienFrames[8] = engine.findGfx("aliens.gif0");
               alienFrames[9] = engine.findGfx("aliens.gif1");
               alienFrames[10] = engine.findGfx("aliens.gif2");
               alienFrames[11] = engine.findGfx("aliens.gif1");

               gameState = stateRunning;

               int i = 0;
               do {
                  alienBulletY[i] = -1;
               } while (++i < bulletSlots);

               int q = 0;
               do {
                  playerBulletX[q] = -1;
               } while (++q < bulletSlots);

               clearPickup();
               resetWave();

               break;
            // Shows help; a click or fire during it starts a game at once. If help runs out, the
            // high scores follow, and if they also run out attract mode is set; either way setup
            // runs next.
            case stateText:
               resetScreen(true, false);
               engine.resetMouse();

               //show help info
               attractMode = false;
               showText(helpText, false);

               //help over, check for completion..
               if (textDone) {

                  //ready! proceed with game

                  gameState = stateSetup;
               } else {

                  //show high scores, then start attract mode unless interrupted
                  resetScreen(true, false);
                  showText(hiScoreTitle, false);

                  if (!textDone) {
                     attractMode = true;
                  }
                  gameState = stateSetup;
               }

               break;

            case stateRunning:
               resetScreen(false, true);
               // The top-left pixel of barricade.gif is taken as the empty value, and expwipe.gif
               // pixels equal to it do not cut holes.
               emptyPixel = engine.getPixel("barricade.gif", 0, 0);
               holePixels = engine.grabImagePixels("expwipe.gif");

               engine.createSprite("player", playerX, playerY, "player.gif0", false);

               engine.startFrameTimer(true);
               engine.resetMouse();

               // Per frame: formation, mothership, alien bullets, player bullets and player,
               // pickup, then the end checks and one render.
               while (gameState == stateRunning) {

                  updateAliens();
                  updateMothership();
                  updateAlienBullets();
                  updateBullets();
                  updatePickup();

                  if (attractMode && (engine.currentTime() > startTime + 30000
                            || fireHeld || engine.hasClick)) {

                     //attract cycle over
                     gameState = stateText;
                     // Attract play ends after 30 s or on fire or a click; the frame timer and
                     // looping sounds stop before the help pages return.
                     engine.startFrameTimer(false);
                     engine.stopSound("mother_wobble.au");
                     stopHeartbeat();
                     break;
                  } else if (playerDead && engine.isSpriteDone("player") && engine.currentTime() > deathTime + hitDelayMs) {

                     // Reached once the death animation is done and 3 s have passed. Any life left
                     // brings the player back with base upgrades; with none, or in attract mode,
                     // the game ends.
                     if ((lives != 0) && !attractMode) {
                        engine.setSpriteImage("player", "player.gif0");
                        resetShots();
                        playerDead = false;
                     } else {

                        //game over, show name entry box on a high score
                        lives = 0;

                        gameState = stateText;
                        engine.startFrameTimer(false);
                        engine.stopSound("mother_wobble.au");
                        stopHeartbeat();

                        // Only a score above the tenth entry gets name entry; the loop below
                        // renders until keyDown clears enteringName.
                        if (!attractMode && score > hiScores[9]) {

                           engine.startFrameTimer(false);
                           resetScreen(true, false);
                           showText(enterNameText, true);
                           engine.createGfx("playername", cellSize * 12, cellSize);
                           engine.createSprite("playername", screenWidth / 2, 248, "playername", false);

                           enteringName = true;
                           while (enteringName) {

                              String paddedName = playerName + "............";
                              engine.fillGfxRect("playername", Color.black, 0, 0, cellSize * 12, cellSize);
                              drawText("playername", paddedName.substring(0, 12), 0, 0);
                              engine.render();
                           }

                           //find correct position in high score table
                           int place = 10;
                           while ((place > 0) && (score > hiScores[place - 1])) place--;

                           //shift old entries down to make space
                           int shift = 9;
                           // place is the first index whose score is not below the new one: with
                           // 10000 down to 1000, a score of 5500 stops at index 5, behind 6000.
                           // Entries 5..8 move down to 6..9 and the old tenth is dropped.
                           while (shift > place) {
                              hiNames[shift] = hiNames[shift - 1];
                              hiScores[shift] = hiScores[shift - 1];
                              shift--;
                           }

                           hiNames[place] = playerName;
                           hiScores[place] = score;
                           refreshHiScoreText();

                           // Like the log read, the post is skipped when the fromcd parameter is
                           // 1.
                           if (!engine.paramEquals("fromcd", "1")) postScore(playerName, "" + score);
                        }

                     }
                  }
                  engine.render();
               }

               break;

            case stateIdle:
               while (gameState == stateIdle) {
                  engine.render();
               }
               break;
         }

      }


   }


   public void init() {
   }


   /**
    * Frees player slot s; x -1 is the free marker updateBullets tests.
    */
   private void clearPlayerBullet(int s) {
      engine.removeSprite("pbullet" + s);
      playerBulletX[s] = -1;
   }


   /**
    * Frees alien slot i; for alien bullets the free marker is y -1.
    */
   private void clearAlienBullet(int i) {
      engine.removeSprite("abul" + i);
      alienBulletY[i] = -1;
   }


   public boolean mouseDrag(Event event, int x, int y) {
      if (engine != null) engine.hitTest(x, y);
      return true;
   }


   /**
    * Draws text into image gfx, one font.gif frame per character, from cell x, y in 16 px cells.
    * Characters missing from fontChars, such as spaces, draw nothing but still take a cell.
    */
   private void drawText(String gfx, String text, int x, int y) {

      x = x * cellSize;
      y = y * cellSize;

      int pos;
      for (int f = 0; f < text.length(); f++) {

         //lookup index in font table
         pos = fontChars.indexOf(text.substring(f, f + 1));
         if (pos != -1) {

            engine.drawToGfx(gfx, "font.gif" + pos, x, y);
         }
         x += cellSize;
      }
   }


   /**
    * Clears every sprite and rebuilds the canvas at the engine's size as the background, then
    * draws the backdrop and, for play, the four barricades.
    */
   private void resetScreen(boolean fullPic, boolean showBarrier) {
      //clear text AND sprites
      engine.clearAllSprites();


      engine.removeImagesByPrefix("canvas");
      engine.createGfx("canvas", engine.getWidth(), engine.getHeight());
      engine.setBackground("canvas");

      drawBackground(fullPic);

      if (showBarrier) drawBarricades();
   }


   /**
    * Types page t onto the canvas one character per 100 ms frame with a looping typing sound,
    * centring each line at column 18 minus half its length from text row 8. Every page is taken to
    * have helpText.length (16) lines. A finished page returns after 3 s, or at once if
    * canOverride. Without canOverride a click or fire sets textDone and ends early, which run()
    * reads to skip the rest of the intro.
    */
   private void showText(String[] t, boolean canOverride) {

      long pageDoneTime = 0;

      int lineNo = 0, ch = 0;

      engine.playSoundNamed("text_type.au", true);
      textDone = false;

      while (!textDone) {

         //output text from left to right, one character per frame

         long clock = engine.currentTime();

         if (lineNo < helpText.length) {
            if (ch >= t[lineNo].length()) {
               lineNo++;
               ch = 0;

               if (lineNo >= helpText.length) {
                  pageDoneTime = engine.currentTime();
               }
            }
            if (lineNo < helpText.length) {
               // The growing prefix is redrawn in place each frame: SPACE BAR TO FIRE, 17 long,
               // starts at column 18 - 8 = 10 on row 9.
               drawText("canvas", t[lineNo].substring(0, ch + 1), (18 - t[lineNo].length() / 2), (lineNo + 8));
               ch++;
            }
         } else {
            engine.stopSound("text_type.au");
            if (engine.currentTime() > pageDoneTime + hitDelayMs) break;
            if (canOverride) break;
         }

         engine.render();

         // Sleeps the rest of a 100 ms frame measured from the loop start.
         engine.sleep((clock + 100L) - engine.currentTime());
         if ((engine.hasClick || fireHeld) && !canOverride) textDone = true;
      }

      engine.stopSound("text_type.au");
   }


   /**
    * An alien centre within 41 px across and 31 px up or down of the player centre costs a life
    * and kills the alien, which also scores it.
    */
   private boolean checkAlienHitPlayer(int row, int col) {
      //companion method of checkPlayerBulletHit
      int x = alienX[row][col];
      int y = alienY[row][col];

      if ((x > playerX - hitHalfW) && (x < playerX + hitHalfW)
                && (y > playerY - hitHalfH) && (y < playerY + hitHalfH)) {

         //hit!
         killPlayer(1);
         killAlien(row, col);
         return true;
      }
      return false;
   }


   /**
    * Draws path indices 0..7 until that path's chooseDirection accepts the diver's current
    * position, then plays the swoop sound; the caller then reads steps from swoopPaths[pathIndex].
    */
   private void pickSwoopPath() {

      boolean ok = false;
      int x = alienX[diveRow][diveCol];
      int y = alienY[diveRow][diveCol];

      while (!ok) {
         pathIndex = engine.randomInt(0, 7);
         if (swoopPaths[pathIndex].chooseDirection(x, y)) ok = true;
      }
      engine.playSound("swoop.au");

   }


   /**
    * Same forwarding as mouseEnter and mouseDrag, on every move.
    */
   public boolean mouseMove(Event event, int x, int y) {

      if (engine != null) engine.hitTest(x, y);


      return true;
   }

}
