import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameWorld extends Canvas implements Runnable {
   static Sprite font;
   public static Sprite[] sprites;
   private static Image backgroundImage;
   private static Image buttonImage;
   public static Graphics graphics;
   // set once the requested frame has been painted
   public static boolean running;
   static int tickCounter;
   public static final int[] teamColors = new int[]{-16711936, -16733696, -16261377, -16759862};
   public static int[] barOffsets = new int[]{73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
   public static int[] bodyCoords = new int[]{64, 120, 120, 64, 176, 120, 120, 176};
   public static boolean transitionDrawn = true;
   public static int scrollOffset = -41;
   public static int screenState;
   public static int previousState;
   public static int animTick;
   public static long elapsedTime;
   public static long elapsed;
   public static boolean paused;
   static int animStep;
   static int centerX;
   static int centerY;
   public static int cameraMode;
   static final int[] hitBoxes;
   static final int[] levelOffsetsY;
   public static int introStep;
   public static int cameraX;
   public static int cameraY;
   public static int comboCount;
   public static int keyHeld;
   public static int cameraVelX;
   public static int cameraVelY;
   public static int bonusCount;
   public static int boundRight;
   public static int boundTop;
   public static int boundBottom;
   public static int cameraSpeed;
   public static int cameraMode2;
   public static int cameraPhase;
   public static int lastCameraPhase;
   public static boolean cameraLocked;
   public static int[] cameraBounds;
   public static boolean dirtyFlag;
   public static boolean atEdge;
   public static boolean atLeftEdge;
   public static boolean atRightEdge;
   public static boolean atTopEdge;
   public static boolean atBottomEdge;
   public static boolean cameraFollowing;
   public static boolean dragging;
   public static int frameSkip;
   public static boolean actorFound;
   public static int activeMenu;
   public static boolean adsEnabled;
   public static int anim;
   public static int cameraSide;
   public static int cameraReset;
   public static final int[] blockWidths;
   public static Actor currentScene;
   static int bufferTail;
   static int bufferSize;
   static final int[] dialogOffsets;
   public static int levelIndex;
   public static boolean repaintNeeded;
   private static int pendingTimer;
   public static int hitCount;
   public static int maxHits;
   public static boolean bossMode;
   public static String dialogText;
   public static String messageTitle;
   public static int menuSelection;
   public static int bannerTimer;
   public static int cursorX;
   public static int bestScore;
   public static int highlight;
   public static int textSpeed;
   public static int phase;
   public static Actor player;
   public static int mapHeight2;
   private static String[][] labels;
   private static int decodeCount;
   public static int cursorIndex;
   public static boolean cameraActive;
   static byte[] saveBuffer;
   public static int animA;
   public static int animB;
   public static int animC;
   public static int countD;
   public static int countE;
   private static int pauseIndex;
   private static int loopCounter;
   private static int resumeCountdown;

   public static final void setState(int state) {
      if (state == 9) {
         stopTrack();
         pendingTimer = levelIndex == 0 ? 0 : randomRange(0, 7);
         resumeCountdown = 0;
      } else if (state == 12) {
         stopTrack();
         playTrackOnce(-1);
      } else if (state == 15) {
         stopTrack();
         playTrackOnce(-1);
         maxHits = 1;
         hitCount = 160;
      } else if (state == 8 && screenState == 9) {
         resumeCountdown = 0;
         restartTrack();
      }

      if (state == 20) {
         countE = 0;
         animA = 0;
         pauseIndex = 280;
         countD = 10;
         cameraMode = 12;
      }

      if (state == 19 || state == 20) {
         decodeCount = 0;
         animB = 2;
         animC = 0;
         cameraMode = 12;
         createOffscreen();
      }

      if (state == 6) {
         pauseIndex = 268;
         String aboutText = getString(0, 28);
         playTrackOnce(-1);
         String version;
         // A missing MIDlet-Version attribute falls back to "0.0.0".
         if ((version = ((MIDlet)GloftSOFD.app).getAppProperty("MIDlet-Version")) == null) {
            version = "0.0.0";
         }

         // put the application version in place of the placeholder
         int placeholder;
         // The placeholder is five characters long, hence the +5. A space is put before the
         // version. Text without the placeholder is left unchanged.
         if ((placeholder = aboutText.indexOf("X.X.X")) != -1) {
            labels[0][28] = aboutText.substring(0, placeholder) + " " + version + aboutText.substring(placeholder + 5);
         }

         animB = 0;
      }

      if (state == 2) {
         cursorIndex = 0;
         // A nonzero short at offset 16 of the save buffer moves the cursor to the second entry.
         if (readShort(saveBuffer, 16) == 0) {
            decodeCount = 0;
         } else {
            decodeCount = 2;
            cursorIndex = 1;
         }

         // The track keeps playing when arriving from one of these states; from any other state it
         // is stopped before the track data is reloaded.
         switch (screenState) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 18:
            case 19:
            case 20:
            case 30:
               break;
            default:
               stopTrack();
               break;
         }

         loadTrackData(-1);
         playTrackOnce(0);
      }

      if (screenState == 2 && state != 2) {
         buttonImage = null;
      } else if (state == 2 && screenState != 2) {
         try {
            if (buttonImage == null) {
               buttonImage = Image.createImage("/new.png");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (state == 14) {
         decodeCount = 1;
      }

      if (state == 14 || state == 7) {
         stopTrack();
      }

      if (state == 9) {
         backgroundImage = null;
      }

      repaintNeeded = false;
      if (state == 13 || state == 12 || state == 14 || state == 31 || state == 15 || state == 32) {
         repaintNeeded = true;
      }

      if (state == 8 && (screenState == 14 || screenState == 12)) {
         restartTrack();
      }

      animTick = 0;
      // Every test above reads screenState as the state being left, so it must only be overwritten
      // here, after all of them.
      previousState = screenState;
      screenState = state;
      clearInput();
   }

   public final void run() {
      // The loop ends only when state 11 is set, and the application is then destroyed from this
      // thread. While paused, no repaint happens but the loop still sleeps each frame.
      while (screenState != 11) {
         elapsed = System.currentTimeMillis();
         if (!paused) {
            if ((screenState != 14 && screenState != 8 && screenState != 9 || screenState == 8 && bossMode)
                  && (screenState != 5 || previousState != 14) && resumeCountdown > 0) {
               // Decrements once per frame. When the counter reaches zero the track is played
               // once, and the second decrement leaves the counter at -1, so the outer "> 0" test
               // stops it from firing again.
               while (--resumeCountdown == 0) {
                  playTrack(loopCounter, -1);
               }
            }

            // Cleared before the repaint so that the wait below can only be ended by this frame's
            // paint. If painting never sets it to true again, this thread stays in the wait.
            running = false;
            repaint();
            // wait until the frame has been painted
            while (!running) {
               try {
                  Thread.sleep(10L);
               } catch (Exception e) {
               }
            }
         }

         // Clamps the start time so that a clock stepping backwards cannot make elapsedTime
         // negative.
         elapsed = Math.min(elapsed, System.currentTimeMillis());
         elapsedTime = System.currentTimeMillis() - elapsed;
         boolean scripted = hasRunnableScript();
         try {
            // The frame budget is 83 ms, about 12 frames a second; a 30 ms frame sleeps 53 ms. A
            // frame that overran still sleeps 1 ms. Both branches of the scripted test give the
            // same budget.
            Thread.sleep(Math.max(1L, (scripted ? 83 : 83) - elapsedTime));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      GloftSOFD.app.destroyApp(true);
   }

   public final void resume() {
      if (paused) {
         paused = false;
      }

   }

   public final void pause() {
      paused = true;
   }

   private static void setClipRegion(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   public static final void setClip(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   public static final void setColor(int color) {
      graphics.setColor(color);
   }

   public static final void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   public static final void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   public static final void drawLine(int x1, int y1, int x2, int y2) {
      graphics.drawLine(x1, y1, x2, y2);
   }

   public static final void drawImage(Image img, int x, int y, int anchor) {
      graphics.drawImage(img, x, y, anchor);
   }

   public static final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
      graphics.fillArc(x, y, w, h, startAngle, arcAngle);
   }

   public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public static final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
      graphics.drawArc(x, y, w, h, startAngle, arcAngle);
   }

   static final void updateMenu() {
      if (dialogText != null) {
         drawDialog(0);
         ++animStep;
         return;
      }

      clearScreen();
   }

   static final void updateCamera(int colorIndex, boolean closing, int hold) {
      transitionDrawn = true;
      int x = centerX - cameraX + 0;
      int y = centerY - cameraY + 0;
      // animStep only advances when closing or when not in boss mode, so in boss mode the opening
      // holds on its current frame.
      if (closing || !bossMode) {
         ++animStep;
      }

      if (animStep <= 5) {
         // bars grow down to the center
         int height = ((y << 8) / 5) * animStep >> 8;
         setColor(hitBoxes[colorIndex]);
         fillRect(x - 12, y - height, 24, height);
         setColor(levelOffsetsY[colorIndex]);
         fillRect(x - 12 - 10, y - height, 10, height);
         fillRect(x + 12, y - height, 10, height);
         return;
      }

      if (animStep <= 19 + hold) {
         // With hold 0 this folds the step into a triangle wave 0,1,2,3,3,2,1,0 that repeats every
         // 8 frames.
         int pulse = (animStep - 5 - hold - 1) % 8;
         if (pulse > 3) {
            pulse = 7 - pulse;
         }

         // Insets in pixels, about pulse*12/14 and pulse*5/14 rounded down; pulse 3 gives 2 and 1.
         int inner = 3072 * pulse / 14 >> 8;
         int outer = 1280 * pulse / 14 >> 8;
         setColor(hitBoxes[colorIndex]);
         fillRect(x - 12 + inner, 0, (12 - inner) * 2, y);
         setColor(levelOffsetsY[colorIndex]);
         fillRect(x - 12 - (5 - outer) * 2 + inner, 0, (5 - outer) * 2, y);
         fillRect(x + 12 - inner, 0, (5 - outer) * 2, y);
         return;
      }

      if (animStep <= 33 + hold * 2) {
         // With hold 0 this runs from 0 to 13. At 13, inner is 11 and outer is 4, leaving a 2 px
         // center column with 2 px sides.
         int shrink = animStep - 19 - 1 - hold * 2;
         int inner = 3072 * shrink / 14 >> 8;
         int outer = 1280 * shrink / 14 >> 8;
         setColor(hitBoxes[colorIndex]);
         fillRect(x - 12 + inner, 0, (12 - inner) * 2, y);
         setColor(levelOffsetsY[colorIndex]);
         fillRect(x - 12 - (5 - outer) * 2 + inner, 0, (5 - outer) * 2, y);
         fillRect(x + 12 - inner, 0, (5 - outer) * 2, y);
         return;
      }

      if (animStep <= 38 + hold * 2) {
         // Height grows by y/5 per step, so the remaining line shortens toward the top and is gone
         // at step 38 + 2*hold.
         int height = (animStep - 33 - hold * 2) * ((y << 8) / 5) >> 8;
         setColor(hitBoxes[colorIndex]);
         fillRect(x - 1, 0, 2, y - height);
         return;
      }

      // After the last phase, a closing animation either opens state 14 when a dialog is pending
      // or clears the screen. An opening animation only marks the camera inactive.
      if (closing) {
         if (dialogText != null) {
            bossMode = false;
            changeScreen(14);
            return;
         }

         clearScreen();
         return;
      }

      cameraActive = false;
   }

   public static final void drawPanel(int x, int y, int w, int h) {
      setColor(0);
      fillRect(x, y, w, h);
      setColor(15244571);
      // drawRect covers w+1 by h+1 pixels, hence the -1 that keeps each of the three nested 1 px
      // borders inside w by h.
      drawRect(x, y, w - 1, h - 1);
      setColor(0);
      drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
      setColor(10374921);
      drawRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1);
   }

   public static final void drawDialog(int start) {
      int step;
      if ((step = animStep - start) <= 8) {
         // panel opening animation
         drawPanel(120 - 15 * step, 160 - 20 * step, 15 * step * 2, 4 * step);
      } else {
         drawPanel(0, 0, 240, 75);
         font.textOffset = 0;
         font.drawText(graphics, dialogText, 15, 10, 20, 215, highlight, 3);
         // animTick % 6 >> 1 cycles frames 0, 1, 2, each shown for two ticks.
         sprites[35].draw(graphics, 4, animTick % 6 >> 1, 232, 55, 0, 0, 0);
         // A press first steps highlight forward in threes while textSpeed is above 3. Only after
         // that does a press close the dialog.
         if (isPressed(327712) || isPressed(33024)) {
            if (textSpeed > 3) {
               textSpeed -= 3;
               highlight += 3;
            } else {
               dialogText = null;
               clearInput();
            }
         }
      }

      drawSoftKeys("", getString(0, 17));
   }

   public static final void drawIntro2() {
      int step = introStep;
      setClipRegion(0, 0, 240, 320);
      if (step <= 4) {
         // panel moves from its origin to the top of the screen while growing
         int x = menuSelection + (120 - menuSelection) * step / 5;
         int y = bannerTimer + (37 - bannerTimer) * step / 5;
         int halfWidth = 24 * step;
         int halfHeight = 7 * step;
         drawPanel(x - halfWidth, y - halfHeight, halfWidth * 2, halfHeight * 2);
      } else {
         // Icon layout applies when cursorX is not -1 and at most 2. Text then starts at x 55 and
         // wraps at width 177.
         boolean withIcon = cursorX != -1 && cursorX <= 2;
         drawPanel(0, 0, 240, 75);
         if (bestScore == 0) {
            font.drawString(graphics, messageTitle, withIcon ? 55 : 5, 10, 20);
            font.textOffset = 0;
            font.drawText(graphics, dialogText, withIcon ? 55 : 5, 23, 20, withIcon ? 177 : 215, highlight, 3);
         } else {
            if (withIcon) {
               sprites[-1].drawFrame(graphics, cursorX, 190, 4, 1, 0, 0);
            }

            font.drawString(graphics, messageTitle, 5, 10, 20);
            font.textOffset = 0;
            font.drawText(graphics, dialogText, 5, 23, 20, withIcon ? 177 : 215, highlight, 3);
         }

         sprites[35].draw(graphics, 4, animTick % 6 >> 1, bestScore == 0 ? 228 : 190, 55, 0, 0, 0);
      }

      ++introStep;
      // Input is ignored in state 14.
      if (screenState != 14 && (isPressed(327712) || isPressed(33024))) {
         if (textSpeed > 3) {
            textSpeed -= 3;
            highlight += 3;
            return;
         }

         dialogText = null;
         clearScreen();
         clearInput();
      }

   }

   public static final void drawTransition(int type, int x, int y, int speed) {
      // A negative cameraMode means no transition is running. It is set to -1 at the end, so the
      // end effects below run only once.
      if (cameraMode < 0) {
         return;
      }

      // cameraMode counts up by speed before drawing, and radius = 240 - cameraMode. With speed 20
      // starting from 0, the radii are 220, 200 and so on. The end effects run on the first call
      // that finds it above 240.
      if (cameraMode <= 240) {
         cameraMode += speed;
         int radius = 240 - cameraMode;
         int color = 60928 - 54 * cameraMode << 16 & ~0xffffff;
         setColor(color);
         int left = x - radius;
         int top = y - radius;
         int width = 0 + 2 * radius;
         int height = 0 + 2 * radius;
         if (type >= 0 && type <= 2) {
            // The filled disc is drawn only for types 0 to 2.
            fillArc(left, top, width, height, 0, 360);
         }

         int rayLength = radius >> 2;
         if (type != 4 && type != 1) {
            setColor(16768066);
         } else {
            setColor(5882111);
         }

         setClip(0, 0, 240, 320);

         // rays of random length around the center
         for (int ray = 0; ray < 20; ++ray) {
            int length = rayLength + randomRange(0, rayLength >> 1);
            fillArc(x - length, y - length, length * 2, length * 2, 360 * ray / 20 + 9, 2);
         }

         setClip(0, 0, 240, 320);
         return;
      }

      if (type == 3) {
         if (Actor.overlapsAlly(Actor.attackRanges[Actor.bestDistances[Actor.checkpoint]])) {
            Actor.lastDir = 0;
            Actor.idleCountdown = 2;
            player.resetAnimation(16);
            Actor.inCutscene = Actor.hitboxSizes[Actor.bestDistances[0]];
            Actor.objectPool = new Actor[Actor.inCutscene];

            // One actor per inCutscene count, each tagged with its index in bounceCount.
            for (int index = 0; index < Actor.inCutscene; ++index) {
               Actor.objectPool[index] = player.spawnActor(39, 1, 16, 0, -22, 302, false);
               Actor.objectPool[index].flags |= 4096;
               Actor.objectPool[index].bounceCount = index;
               Actor.objectPool[index].timer = 600;
               Actor.objectPool[index].aimY = 0;
               Actor.objectPool[index].startX2 = Actor.bestDistances[Actor.checkpoint];
               Actor.objectPool[index].anchorValue = 0;
               Actor.objectPool[index].addBonusSpeed();
               Actor.objectPool[index].flags |= 16;
            }
         }

         if (phase != 14) {
            clearScreen();
         }
      } else if (type == 4) {
         Actor.lastDir = 1;
         Actor.idleCountdown = 2;
         if (Actor.overlapsAlly(Actor.attackRanges[Actor.bestDistances[Actor.checkpoint]])) {
            player.resetAnimation(22);
            if (Actor.alliedList == null) {
               Actor.alliedList = new Actor[2];
            }

            // Keeps only the two latest actors. The previous newest moves to slot 1 with timer
            // 1000, and the older slot 1 entry is dropped.
            if (Actor.alliedList[0] != null) {
               Actor.alliedList[1] = Actor.alliedList[0];
               if (Actor.alliedList[1].kind2 == 8 || Actor.alliedList[1].kind2 == 9 || Actor.alliedList[1].kind2 == 10) {
                  Actor.alliedList[1].setAnimation(10);
               }

               Actor.alliedList[1].timer = 1000;
            }

            Actor.alliedList[0] = player.spawnActor(39, 1, 7, player.facingLeft2 ? 10 : -10, -50, 302, false);
            Actor.alliedList[0].flags |= 16;
            Actor.alliedList[0].velX = Actor.alliedList[0].facingLeft2 ? -2048 : 2048;
            Actor.alliedList[0].addBonusSpeed();
         }

         clearScreen();
      }

      cameraMode = -1;
   }

   public static final void drawBurst(int type, int x, int y) {
      // The radius shrinks with actor count: 100 with none, 50 at 225, and negative above 450.
      int radius = 100 * (450 - Actor.actorCount) / 450;
      int color;
      if (type == 1) {
         color = 5882111;
      } else {
         color = 16768066;
      }

      graphics.setColor(color);

      for (int ray = 0; ray < 20; ++ray) {
         int length = radius + randomRange(0, radius >> 1);
         fillArc(x - length, y - length, length * 2, length * 2, 360 * ray / 20 + 9, 2);
      }

   }

   private static void resetCamera() {
      // In a menu on a level whose dialogOffsets entry is 2, the camera is left untouched.
      if (activeMenu != -1 && dialogOffsets[levelIndex] == 2) {
         return;
      }

      cameraY = 0;
      cameraX = 0;
      keyHeld = 0;
      comboCount = 0;
      cameraVelY = 0;
      cameraVelX = 0;
      cameraLocked = false;
      cameraSpeed = 0;
      // Flag 1 snaps the camera straight onto the player through updateViewport.
      updateViewport(1);
   }

   public static final void updateViewport(int flags) {
      boolean scripted = false;
      if (hasRunnableScript()) {
         scripted = true;
      }

      if (player == null) {
         return;
      }

      atEdge = false;
      atLeftEdge = false;
      atRightEdge = false;
      atBottomEdge = false;
      atTopEdge = false;
      if (activeMenu == -1 && !scripted && currentScene != null) {
         // Edge flags are set only with no menu, no script and a scene. The scene bounds are read
         // as left, top, right, bottom against the 240 by 320 view.
         if (cameraX + 240 > currentScene.bounds[2]) {
            atRightEdge = true;
            atEdge = true;
         }

         if (cameraX < currentScene.bounds[0]) {
            atLeftEdge = true;
            atEdge = true;
         }

         if (cameraY + 320 > currentScene.bounds[3]) {
            atBottomEdge = true;
            atEdge = true;
         }

         if (cameraY < currentScene.bounds[1]) {
            atTopEdge = true;
            atEdge = true;
         }
      }

      if (atEdge) {
         if (dragging) {
            keyHeld = player.posY - 220;
            if (!atTopEdge && !atBottomEdge) {
               if (player.velX < 0 || player.velX == 0 && player.facingLeft2) {
                  comboCount = boundRight - 240;
               } else {
                  comboCount = bonusCount;
               }
            } else if (atTopEdge) {
               keyHeld = boundTop;
            } else {
               keyHeld = boundBottom - 320;
            }

            cameraFollowing = true;
         } else if (bufferTail == 0) {
            keyHeld = player.posY - 220;
         }

         anim = keyHeld + 100;
         if (atLeftEdge || atRightEdge) {
            cameraX = comboCount;
         }

         if (atTopEdge || atBottomEdge) {
            cameraY = keyHeld;
         }

         if (bufferTail <= 0 && bufferSize <= 0) {
            followPlayer();
         }
      } else {
         cameraFollowing = false;
      }

      if (!cameraLocked && !scripted) {
         boolean holdX = false;
         boolean holdY = false;
         if (cameraFollowing) {
            holdX = true;
            holdY = true;
         }

         if (activeMenu != -1) {
            if (frameSkip == 0 || frameSkip == 3 || frameSkip >= 4 && adsEnabled) {
               holdX = true;
            }

            if (levelIndex != 3) {
               holdY = true;
            }
         }

         if (levelIndex == 9) {
            if (activeMenu != -1 && frameSkip >= 4 && adsEnabled) {
               holdX = true;
               holdY = false;
            }

            if (activeMenu != -1 && frameSkip >= 4 && (!adsEnabled || actorFound)) {
               holdX = true;
               holdY = true;
               actorFound = false;
            }
         }

         if (!holdX) {
            // Puts the player 160 px from the left edge when facing left and 80 px when facing
            // right, leaving more room ahead. For example, posX 500 facing right gives 420.
            comboCount = player.facingLeft2 ? player.posX - 160 : player.posX - 80;
            lastCameraPhase = cameraPhase;
            cameraPhase = 0;
            if (!player.collidable && Actor.focusActor == null) {
               // "<= 0" holds only when the camera is exactly on the target.
               if (Math.abs(comboCount - cameraX) <= 0) {
                  if (lastCameraPhase != 2) {
                     cameraPhase = 1;
                  } else {
                     cameraPhase = 2;
                  }
               } else {
                  cameraPhase = 2;
               }
            }
         }

         if (!holdY) {
            cameraSide = -1;
            player.updateBounds();
            // Vertical dead band from anim to anim + 120. Side 0 is chosen when the player's top
            // reaches anim, and side 1 when posY reaches anim + 120.
            if (player.bounds[1] <= anim) {
               cameraSide = 0;
            }

            if (player.posY >= anim + 120) {
               cameraSide = 1;
            }

            if ((player.velY < 0 || player.isAgainstWall(true) || Actor.focusActor != null || player.hasTarget)
                  && cameraSide == 0
               || (player.velY > 0 || player.isAgainstWall(false) || Actor.focusActor != null || player.hasTarget)
                  && cameraSide == 1) {
               if (cameraSide == 0) {
                  anim = player.bounds[1];
               } else {
                  anim = player.bounds[3] - 120;
               }

               // keyHeld stays 100 above anim, matching anim = keyHeld + 100 elsewhere.
               keyHeld = anim - 100;
            }
         }

         cameraSpeed = 20;
         // Flag 1 computes targets directly and snaps to them when cameraReset is 0.
         if ((flags & 1) != 0 && (activeMenu == -1 || dialogOffsets[levelIndex] != 2)) {
            comboCount = player.facingLeft2 ? player.posX - 160 : player.posX - 80;
            if (comboCount < 0) {
               comboCount = 0;
            }

            if (dialogOffsets[levelIndex] == 3 && levelIndex != 9) {
               keyHeld = 0;
            } else {
               keyHeld = player.posY - 220;
            }

            // Clamps to [0, mapHeight2 - 320]. The zero test comes last, so a map shorter than 320
            // ends at 0.
            if (keyHeld + 320 > mapHeight2) {
               keyHeld = mapHeight2 - 320;
            }

            if (keyHeld < 0) {
               keyHeld = 0;
            }

            if (cameraReset == 0) {
               cameraY = keyHeld;
               cameraX = comboCount;
               cameraVelX = 0;
               cameraVelY = 0;
            } else {
               cameraVelX = approach(cameraVelX, comboCount - cameraX, cameraSpeed, 2);
               cameraVelY = approach(cameraVelY, keyHeld - cameraY, 32, 2);
            }

            anim = keyHeld + 100;
         } else {
            if (Actor.paused2 && cameraMode2 != 1 && activeMenu == -1) {
               if (Actor.bonusCount == 1) {
                  int target;
                  if (Math.abs((target = player.facingLeft2 ? player.posX - 160 : player.posX - 80) - cameraX) < 40) {
                     if (comboCount != target) {
                        comboCount = target;
                        Actor.killCount = 0;
                     } else {
                        ++Actor.bonusCount;
                        Actor.paused2 = false;
                     }
                  } else if (Math.abs(cameraX - player.posX + 120) > 2) {
                     comboCount = player.posX - 120;
                     Actor.killCount = 1;
                  } else {
                     ++Actor.bonusCount;
                     Actor.paused2 = false;
                  }
               } else if (Actor.bonusCount == 3) {
                  int target = player.facingLeft2 ? player.posX - 160 : player.posX - 80;
                  if (Math.abs(cameraX - target) > 2) {
                     comboCount = target;
                     Actor.killCount = 2;
                  } else {
                     ++Actor.bonusCount;
                     Actor.bonusCount = 0;
                     Actor.paused2 = false;
                  }
               } else {
                  Actor.bonusCount = 0;
                  Actor.paused2 = false;
               }
            }

            // Flag 4 keeps horizontal velocity from being zeroed while the player stands still.
            if (player.velX == 0
                  && (flags & 4) == 0
                  && Actor.focusActor == null
                  && !player.hasTarget
                  && activeMenu == -1
                  && !dirtyFlag
                  && !Actor.paused2) {
               cameraVelX = 0;
            } else if (Actor.paused2 && activeMenu == -1) {
               // killCount must stay within 0 to 2, and blockWidths needs at least six entries;
               // the second triple supplies the last argument.
               cameraVelX = approach(
                  cameraVelX,
                  comboCount - cameraX,
                  blockWidths[Actor.killCount],
                  blockWidths[Actor.killCount + 3]
               );
            } else if (cameraPhase == 2) {
               cameraVelX = approach(cameraVelX, comboCount - cameraX, 12, 2);
            } else {
               cameraVelX = approach(cameraVelX, comboCount - cameraX, cameraSpeed, 2);
            }

            // Phase 1, and the frame right after it, freezes horizontal movement.
            if (cameraPhase == 1 || cameraPhase == 0 && lastCameraPhase == 1) {
               cameraVelX = 0;
            }

            cameraVelY = approach(cameraVelY, keyHeld - cameraY, 32, 2);
            if (activeMenu != -1 && frameSkip == 1) {
               cameraVelY = approach(cameraVelY, keyHeld - cameraY, 40, 15);
            }

            // Horizontal velocity is computed but not applied while following an edge or while a
            // cue is active.
            if (!cameraFollowing && !Actor.cueActive) {
               cameraX += cameraVelX;
            }

            cameraY += cameraVelY;
            // In a menu with frameSkip 4 or more, one axis is pinned straight to its target.
            if (activeMenu != -1 && frameSkip >= 4) {
               if (adsEnabled) {
                  cameraX = comboCount;
               } else {
                  cameraY = keyHeld;
               }
            }
         }
      }

      // Overrides everything to center the player: posX - 120, posY - 160.
      if (Actor.hudShown && Actor.cheatMode) {
         cameraX = player.posX - 120;
         cameraY = player.posY - 160;
      }

      // Scripted frames clamp and return before updateCameraBounds, so cameraBounds keeps the
      // previous frame's values.
      if (scripted) {
         clampCamera();
         return;
      }

      if ((flags & 1) != 0 && cameraReset != 1 && !dragging) {
         if (bufferSize <= 0 && bufferTail <= 0 && currentScene != null) {
            clampCamera2();
         }
      } else {
         followPlayer();
         cameraReset = 0;
      }

      updateCameraBounds();
   }

   public static final void updateCameraBounds() {
      // Left, top, right and bottom of the 240 by 320 view.
      cameraBounds[0] = cameraX;
      cameraBounds[1] = cameraY;
      cameraBounds[2] = cameraX + 240;
      cameraBounds[3] = cameraY + 320;
   }

   public static final void clampCamera2() {
      // A bound of 0 or less means no limit on that side. When the left limit applies, the right
      // one is not checked; the same holds for top over bottom.
      if (bonusCount > 0 && cameraX < bonusCount) {
         cameraX = bonusCount;
      } else if (boundRight > 0 && cameraX > boundRight - 240) {
         cameraX = boundRight - 240;
      }

      if (boundTop > 0 && cameraY < boundTop) {
         cameraY = boundTop;
      } else if (boundBottom > 0 && cameraY > boundBottom - 320) {
         cameraY = boundBottom - 320;
      }

   }
}
