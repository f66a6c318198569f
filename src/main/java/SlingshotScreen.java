/*
 * Runs the slingshot minigame as a state machine held in state: -1 is the start menu, 0 is aiming
 * while the arm sways, 1 is charging and release, 2 resolves the shot, 3 shows ripples at the
 * landing point, and 4 shows the results. update banks frame time and, once more than 50 ms has
 * built up, runs one step of the current state plus the target countdowns; keyPressed moves
 * between states. spawnTarget, targets, shoot and paint all read and write the targets array.
 * setup must run first, then handleStage(1) to reset and load images, then handleStage(2) to build
 * the background that paint draws.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Timed minigame. A swinging arm is charged and released to land a shot near
 * one of five targets popping up on the board. Hits add score until the
 * one-minute timer runs out.
 */
public class SlingshotScreen {
   /**
    * Column edges of the target sprite sheet, so slot k is XMIN[k+1] - XMIN[k] pixels wide (10, 12
    * and 22).
    */
   private static final int[] XMIN = {0, 10, 22, 44};
   /**
    * Half of each slot width (5, 6 and 11); shoot adds it to a target's x to aim at its horizontal
    * centre.
    */
   private static final int[] XGAP = {(XMIN[1] - XMIN[0]) / 2, (XMIN[2] - XMIN[1]) / 2, (XMIN[3] - XMIN[2]) / 2};

   /**
    * Static, so it is loaded once by handleStage and cleared only by unload.
    */
   private static Image tileImage;
   private static Image targetImage;

   private SurvivorCanvas game;
   private TiledBackground background;
   private Image[] slingerImages;
   private int frame;
   private int mode;
   private int state;
   private int t;            // time banked since the last step
   private int time;         // elapsed play time
   /**
    * For example, at time 15000 paint shows (60000 - 15000) / 1000 = 45.
    */
   private int rate = 1000;  // timer divisor
   private int count = 0;    // number of players in mode 0
   private int selected = 0; // slinger in use
   private int swing = 0;    // arm swing angle
   private int swingStep;    // swing speed, reversed at the limits
   private int dy = 10;      // arm speed: 10 at rest, 20 while charging, -80 after release
   private int neutral = 80;     // arm rest angle
   private int tilt = 20;        // angle added or removed when the swing leans
   private int sy = neutral;     // current arm angle
   private int tGoal = neutral;  // arm rest angle for the current lean
   private int reserved = 0;
   private int amp;              // charge used for the release
   private int sz;               // lowest angle the arm returns to after release
   private int swingLimit = 80;
   private int maxAmp = 34;      // swing needed to lean the arm
   private int grabRadius = 200; // charge beyond the rest angle that releases by itself
   private int armTipY, armTipX;           // arm tip offset
   private int aimNearX, aimNearY, aimFarX, aimFarY;     // aim line ends
   private int reachX, reachY, baseY, baseX;    // release offsets
   private int[] rippleRadii = {0, -3, -6}; // ripple radii
   /**
    * One row per target: [0] countdown, [1] x, [2] y, [3] 0 when shown and 1 when hidden, [4]
    * slot, which sets width and score, [5] sprite row.
    */
   private int[][] targets;
   private int hitTarget = -1;
   private int lastScore = 0;
   private int targetBaseScore = 2000;
   private int targetScoreSpan = 1000;
   private int distancePenalty = 50;
   private int[] scores;
   /**
    * True from release until the arm falls back to its return angle in pull.
    */
   private boolean swinging = false;
   private boolean stopped;

   /**
    * In mode 0 every entry is a player taking turns; otherwise the last index holding 1 becomes
    * the only slinger, with five score slots.
    */
   public void setup(int gameMode, int[] slingers, SurvivorCanvas canvas, GameMIDlet m) {
      game = canvas;
      mode = gameMode;
      scores = new int[slingers.length];
      if (mode != 0) {
         for (int i = 0; i < slingers.length; ++i) {
            if (slingers[i] == 1) {
               selected = i;
               scores = new int[5];
               slingerImages = new Image[5];
            }
         }
      } else {
         count = slingers.length;
         selected = 0;
         scores = new int[count];
         slingerImages = new Image[count];
      }
   }

   /**
    * Mode 1 reports just the selected slinger's score.
    */
   public int[] getScores() {
      if (mode == 1) {
         return new int[]{scores[selected]};
      }
      return scores;
   }

   public void restart() {
      time = 0;
      rippleRadii = new int[]{0, -3, -6};
      targets = new int[5][6];
      // Half of the targets start hidden at random; [3] is set before spawnTarget because that
      // method branches on it.
      for (int i = 0; i < 5; ++i) {
         targets[i][3] = SurvivorCanvas.randomInt(2);
         spawnTarget(i);
      }
      frame = 1;
      state = -1;
      hitTarget = -1;
      swing = 0;
      swingStep = 10;
      // Only the current player's score is reset, so earlier players keep theirs in mode 0.
      scores[selected] = 0;
      game.menuPanel.clear();
      if (mode == 0) {
         String[] slingers = new String[3];
         // In mode 0 the menu shows the player number counting from 1.
         slingers[0] = selected + 1 + "";
         slingers[1] = GameMIDlet.getString(79);
         slingers[2] = GameMIDlet.getString(83);
         game.menuPanel.setText(GameMIDlet.getString(10), slingers, 0);
      } else {
         game.menuPanel.setText(GameMIDlet.getString(11), new String[]{GameMIDlet.getString(79), GameMIDlet.getString(83)}, 0);
      }
      armRest();
   }

   /**
    * Puts the arm at the rest angle for the current lean and gives it the slow at-rest speed.
    */
   private void armRest() {
      sy = tGoal;
      dy = 10;
      armTipY = scaledSin(sy, 26);
      armTipX = scaledCos(sy, 26);
   }

   /**
    * The shift by 10 divides by 1024, so a table value of 512 with radius 26 gives 13 pixels.
    */
   private int scaledSin(int angle, int radius) {
      return SurvivorCanvas.sine(angle) * radius >> 10;
   }

   private int scaledCos(int angle, int radius) {
      return SurvivorCanvas.cosine(angle) * radius >> 10;
   }

   /**
    * Picks the shown target nearest the landing point within an approximate distance below 16; on
    * a tie the lower index wins.
    */
   private void shoot(int x, int y) {
      int bestDistance = 16;
      hitTarget = -1;
      for (int i = 0; i < 5; ++i) {
         if (targets[i][3] == 0) {
            int dx = x - (targets[i][1] + XGAP[targets[i][4]]);
            // Adding 4 aims at the middle of the 9-pixel-tall sprite.
            int dy = y - (targets[i][2] + 4);
            int distance = approxDistance(dx, dy);
            if (distance < bestDistance) {
               bestDistance = distance;
               hitTarget = i;
            }
         }
      }
      if (hitTarget >= 0) {
         // For example, slot 1 at distance 4 with a draw of 500 scores 2000 + 2000 - 500 - 2 * 50
         // * 4 = 3100; because the distance stays below 16, a hit scores above zero as long as the
         // draw stays below 1000.
         lastScore = targetBaseScore + targets[hitTarget][4] * targetBaseScore
               - SurvivorCanvas.randomInt(targetScoreSpan)
               - (1 + targets[hitTarget][4]) * distancePenalty * bestDistance;
         scores[selected] += lastScore;
         SoundPlayer.playSound(8);
      } else {
         SoundPlayer.playSound(12);
      }
   }

   /**
    * A shown target is moved to a spot that keeps an approximate distance above 12 from every
    * other shown target and gets a new lifetime; a hidden one only gets a waiting time.
    */
   private void spawnTarget(int i) {
      if (targets[i][3] == 0) {
         boolean clear;
         do {
            clear = true;
            targets[i][1] = 42 + SurvivorCanvas.randomInt(60);
            targets[i][2] = 33 + SurvivorCanvas.randomInt(75);
            for (int j = 0; j < 5; ++j) {
               if (approxDistance(targets[i][1] - targets[j][1], targets[i][2] - targets[j][2]) <= 12 && i != j && targets[j][3] == 0) {
                  clear = false;
               }
            }
         } while (!clear);
         targets[i][0] = 350 + SurvivorCanvas.randomInt(500);
         int slot = 0;
         // Each of the two tests passes when x beats a random draw, so targets further right tend
         // to get higher, more valuable slots.
         if (targets[i][1] - SurvivorCanvas.randomInt(114) > 0) ++slot;
         if (targets[i][1] - SurvivorCanvas.randomInt(138) > 0) ++slot;
         targets[i][4] = slot;
         targets[i][5] = 0;
      } else {
         targets[i][0] = 100 + SurvivorCanvas.randomInt(500);
      }
   }

   public void stop() {
      stopped = true;
   }

   public boolean isRunning() {
      return !stopped;
   }

   /**
    * Layers are drawn back to front, and the menu overlay is drawn last in states -1 and 4.
    */
   public void paint(Graphics g) {
      background.draw(g, 0, 12, 128, 116, 42, 80);
      for (int i = 0; i < 5; ++i) {
         if (targets[i][3] == 0) {
            // The clip shows one cell of the sheet: the column for the slot, and the row [5]
            // shifted 9 pixels down.
            g.setClip(targets[i][1], targets[i][2], XMIN[targets[i][4] + 1] - XMIN[targets[i][4]], 9);
            g.drawImage(targetImage, targets[i][1] - XMIN[targets[i][4]], targets[i][2] - targets[i][5] * 9, 20);
         }
      }
      g.setClip(0, 0, 128, 128);
      if (state == 3) {
         for (int j = 0; j < rippleRadii.length; ++j) {
            if (rippleRadii[j] > 0) {
               g.setColor(0, 0, 255);
               // Each ripple is centred on the landing point and drawn 6 pixels flatter than it is
               // wide; a radius of zero or less is not drawn, which staggers the rings.
               g.drawArc(16 + reachX + baseX - rippleRadii[j], 70 - reachY - baseY - rippleRadii[j] + 3, rippleRadii[j] * 2, rippleRadii[j] * 2 - 6, 0, 360);
            }
         }
      }
      if (state == 2 || state == 3) {
         g.setColor(255, 255, 255);
         g.setStrokeStyle(1);
         g.drawLine(15 + armTipX, 56 - armTipY, 16 + reachX + baseX, 70 - reachY - baseY);
      }
      // && binds tighter than ||, so the aim line shows in state 0, or in state 1 before release.
      if (state == 0 || state == 1 && !swinging) {
         g.setColor(255, 255, 255);
         g.setStrokeStyle(0);
         g.drawLine(16 + aimNearX, 70 - aimNearY, 16 + aimFarX, 70 - aimFarY);
      }
      g.setColor(140, 100, 20);
      g.setStrokeStyle(0);
      g.drawLine(15, 56, 15 + armTipX, 56 - armTipY);
      if (hitTarget >= 0) {
         SurvivorCanvas.drawString(g, lastScore + "", targets[hitTarget][1], targets[hitTarget][2] - 10);
      }
      if (state == 1 && !swinging) {
         g.setColor(0, 255, 0);
         // Angles use 512 units per turn: the rest angle 80 gives (80 << 10) / 512 * 360 >> 10 =
         // 56 degrees.
         int start = (tGoal << 10) / 512 * 360 >> 10;
         int arc = (sy - tGoal << 10) / 512 * 360 >> 10;
         if (arc > 3) {
            g.fillArc(-5, 36, 40, 40, start, arc);
         }
      }
      g.setClip(0, 0, 128, 128);
      g.setColor(219, 159, 85);
      g.fillArc(1, 68, 15, 5, 0, 360);
      g.fillArc(5, 66, 10, 5, 0, 360);
      g.setClip(6, 44, 10, 26);
      // The sprite strip holds 10-pixel frames, and frame picks the lean.
      g.drawImage(slingerImages[selected], 6 - frame * 10, 44, 20);
      SurvivorCanvas.drawHeader(g);
      SurvivorCanvas.drawString(g, (60000 - time) / rate + "", 58, 2);
      if (state == -1 || state == 4) {
         g.setClip(0, 0, 128, 128);
         SurvivorCanvas.drawBackdrop(g);
         game.drawMenuFrame(g);
         game.menuPanel.paint(g, true);
      }
   }

   public void update(int delta, int gameTime) {
      t += delta;
      // The clock stands still while a menu shows, but targets still age.
      if (state != -1 && state != 4) {
         time += delta;
      }
      // The state 4 check lets the results block run only once.
      if (time > 60000 && state != 4) {
         // Time's up: show the score and, in single mode, a verdict.
         game.menuPanel.clear();
         game.menuPanel.setText(GameMIDlet.getString(48), new String[]{game.formatScore(scores[selected])}, 0);
         game.menuPanel.setText(GameMIDlet.getString(20), new String[]{scores[selected] + ""}, 0);
         // Clamping the time makes the countdown show 0.
         time = 60000;
         hitTarget = -1;
         game.menuPanel.addLine("", 0);
         if (mode == 1) {
            if (scores[selected] >= 60000) {
               game.menuPanel.setText(GameMIDlet.getString(37), null, 0);
               SoundPlayer.playSound(3);
            } else if (scores[selected] >= 40000) {
               game.menuPanel.setText(GameMIDlet.getString(36), null, 0);
               SoundPlayer.playSound(6);
            } else {
               game.menuPanel.setText(GameMIDlet.getString(35), null, 0);
               SoundPlayer.playSound(5);
            }
         }
         state = 4;
      }
      // A step runs only after more than 50 ms has built up, and a stall counts as at most 125 ms.
      if (t > 50) {
         if (t > 125) {
            t = 125;
         }
         switch (state) {
            case 0: swing(t); break;
            case 1: pull(t); break;
            case 2: cycle(t); break;
            case 3: ripples(t); break;
            default: break;
         }
         targets(t);
         t = 0;
      }
   }

   /**
    * The swing moves by swingStep * elapsed / 140, so a step of 10 over 125 ms adds 8. A swing of
    * ±34 or more leans the arm by tilt, and ±80 bounces it back.
    */
   private void swing(int elapsed) {
      swing += swingStep * elapsed / 140;
      if (swing >= maxAmp) {
         frame = 0;
         tGoal = neutral + tilt;
      } else if (swing <= -maxAmp) {
         frame = 2;
         tGoal = neutral - tilt;
      } else {
         frame = 1;
         tGoal = neutral;
      }
      if (swing >= swingLimit || swing <= -swingLimit) {
         // swing / |swing| is ±1 here, because |swing| is at least 80.
         swing = swingLimit * (swing / Math.abs(swing));
         swingStep *= -1;
      }
      sy = tGoal;
      armTipY = scaledSin(sy, 26);
      armTipX = scaledCos(sy, 26);
      aimNearX = scaledCos(swing, 6);
      aimNearY = scaledSin(swing, 6);
      aimFarX = scaledCos(swing, 20);
      aimFarY = scaledSin(swing, 20);
   }

   /**
    * While charging, the arm climbs at 20 * elapsed / 140 per step. Past tGoal + 200 it releases
    * by itself, with amp set to half the charge; for example, sy 284 over tGoal 80 gives 102.
    * After release it falls at speed -80 until it drops below swing + sz, then moves to state 2.
    */
   private void pull(int elapsed) {
      sy += dy * elapsed / 140;
      if (sy > tGoal + grabRadius) {
         amp = Math.abs(sy - tGoal) >> 1;
         // The landing point lies 25 units plus amp along the aim direction, so a bigger charge
         // carries further.
         baseY = scaledSin(swing, 25);
         baseX = scaledCos(swing, 25);
         reachY = scaledSin(swing, amp);
         reachX = scaledCos(swing, amp);
         dy = -80;
         sz = 10;
         swinging = true;
      } else if (sy < swing + sz && swinging) {
         sy = swing + sz;
         ++state;
         swinging = false;
      }
      armTipY = scaledSin(sy, 26);
      armTipX = scaledCos(sy, 26);
   }

   private void cycle(int elapsed) {
      // Uses the same landing coordinates that paint draws.
      shoot(16 + baseX + reachX, 70 - baseY - reachY);
      ++state;
   }

   /**
    * Rings grow by 2 each step; at 12 a ring is set to -20, which stops its growth and keeps it
    * from being drawn.
    */
   private void ripples(int elapsed) {
      for (int i = 0; i < rippleRadii.length; ++i) {
         if (rippleRadii[i] != -20) {
            rippleRadii[i] += 2;
         }
         if (rippleRadii[i] >= 12) {
            rippleRadii[i] = -20;
         }
      }
   }

   private void targets(int elapsed) {
      for (int i = 0; i < 5; ++i) {
         // The countdown drops by elapsed / 10 per step, for example 12 per 125 ms step.
         targets[i][0] -= elapsed / 10;
         boolean isNew = targets[i][5] == 0;
         boolean nearAge = targets[i][0] < 200;
         // Below 200 a target switches to sprite row 1.
         if (isNew & nearAge) {
            targets[i][5] = 1;
         }
         // On expiry, shown and hidden swap (+ binds before &), except for the target just hit,
         // which keyPressed retires.
         if (targets[i][0] < 0 && i != hitTarget) {
            targets[i][3] = targets[i][3] + 1 & 1;
            spawnTarget(i);
         }
      }
   }

   /**
    * Stage 1 resets the round and loads whichever images are still null. Stage 2 loads map 2 and
    * builds the background from tileImage, so it needs stage 1 first. An exception ends its try
    * block, leaving later loads undone.
    */
   public void handleStage(int stage) {
      switch (stage) {
         case 1:
            restart();
            try {
               if (tileImage == null) tileImage = game.loadImage(11, "r.bin");
               if (targetImage == null) targetImage = game.loadImage(6, "r.bin");
               if (mode == 0) {
                  for (int i = 0; i < count; ++i) {
                     if (slingerImages[i] == null) slingerImages[i] = SurvivorCanvas.loadSprite(i, 1);
                  }
               } else if (slingerImages[selected] == null) {
                  slingerImages[selected] = SurvivorCanvas.loadSprite(selected, 1);
               }
            } catch (Exception e) {
            }
            break;
         case 2:
            try {
               SurvivorCanvas.loadMap(2);
            } catch (IOException e) {
            }
            background = new TiledBackground();
            background.init(tileImage, 12, 12, 12, 11);
            try {
               background.setMap(SurvivorCanvas.mapData, SurvivorCanvas.mapWidth, SurvivorCanvas.mapHeight, 8);
            } catch (Exception e) {
            }
      }
   }

   /**
    * Takes the larger offset plus half the smaller one: (3, 4) gives 5 exactly, and (10, 10) gives
    * 15 against a true 14.1.
    */
   public static int approxDistance(int dx, int dy) {
      int ax = Math.abs(dx);
      int ay = Math.abs(dy);
      return Math.max(ax, ay) + (Math.min(ax, ay) >> 1);
   }

   public void keyPressed(int key, int gameAction) {
      if (key == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
         switch (state) {
            case 0:
               // Starts charging by doubling the arm speed.
               dy = 20;
               ++state;
               break;
            case 1:
               amp = Math.abs(sy - tGoal) >> 1;
               amp = 12 * amp / 12;
               // Minus binds before <<, so sz is (50 - amp) * 2: amp 20 gives 60, and amp 48 gives
               // 4, raised to 10. It is then capped so the arm never returns above tGoal.
               sz = 50 - amp << 1;
               if (sz < 10) sz = 10;
               if (swing + sz > tGoal) sz = tGoal - swing;
               baseY = scaledSin(swing, 25);
               baseX = scaledCos(swing, 25);
               reachY = scaledSin(swing, amp);
               reachX = scaledCos(swing, amp);
               dy = -80;
               swinging = true;
               break;
            case 3:
               state = 0;
               armRest();
               if (hitTarget != -1) {
                  // Hides the hit target (0 to 1) and gives it a new waiting time.
                  ++targets[hitTarget][3];
                  targets[hitTarget][0] = 100 + SurvivorCanvas.randomInt(500);
                  hitTarget = -1;
                  lastScore = 0;
               }
               rippleRadii = new int[]{0, -3, -6};
         }
      }
      if (state == -1 && game.menuKeyPressed(key, gameAction)) ++state;
      if (state == 4 && game.menuKeyPressed(key, gameAction)) {
         // In mode 0 the next player takes a turn from a fresh restart.
         if (selected < count - 1 && mode == 0) {
            ++selected;
            restart();
         } else {
            stopped = false;
         }
      }
   }

   /**
    * Clearing the static images makes the next stage 1 load them again; background must already
    * exist from stage 2.
    */
   public void unload() {
      tileImage = null;
      targetImage = null;
      slingerImages = null;
      background.release();
   }
}
