import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameWorld extends Canvas implements Runnable {
	static Sprite textFont;
	public static Sprite[] sprites;
	public static Graphics graphics;
	public static boolean running;
	static int tickCounter;

	public static final int[] teamColors = { -16711936, -16733696, -16261377, -16759862 };

	public static int[] barOffsets = { 73, 120, 120, 73, 167, 120, 120, 167,
			73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120,
			120, 75, 165, 120, 120, 165, 75, 120 };

	public static int[] bodyCoords = { 64, 120, 120, 64, 176, 120, 120, 176 };

	public static boolean active = true;

	public static boolean debugMode = false;
	public static int scrollOffset = -41;
	public static int counter;
	public static int cardSpeed = 60;
	public static int cooldownA = 60;
	public static int screenState;
	public static int previousState;
	public static int animTick;
	public static long elapsedTime;
	public static long elapsed;
	public static boolean censored;
	public static boolean paused;
	static int animStep;
	static int centerX;
	static int centerY;
	public static int stepCount;
	public static int cameraX;
	public static int cameraY;
	public static int cameraMode;
	public static int auxCounter;
	public static int counterS;
	public static boolean dirtyFlag;
	public static Actor currentScene;
	public static Actor nextStage;
	static int[] buffer;
	static int bufferHead;
	static int bufferTail;
	static int bufferSize;
	public static int levelIndex;
	public static int maxLevel;
	private static boolean dialogDrawn;
	public static int phase;
	public static Actor player;
	public static short[] activeSpawnList;
	public static boolean gameStarted;
	static byte[] saveBuffer;

	// input
	static int cursorIndexA;
	/**
	 * A is the press set latched for this frame and B collects presses until the next latch; C and
	 * D are held masks, changed at once by the key callbacks.
	 */
	static int cursorIndexB;
	static int cursorIndexC;
	static int cursorIndexD;
	/**
	 * E counts latches the held set has stayed unchanged, -1 when it just changed or is empty.
	 */
	static int cursorIndexE;
	/**
	 * F is the release set latched for this frame and G collects releases until the next latch.
	 */
	static int cursorIndexF;
	static int cursorIndexG;
	static int cursorIndexH;

	static int menuIndex2;
	static boolean cheatAllowed;
	static final int[] konamiSequence;

	static short[] shortValues;
	static byte[] byteValues;
	static short[] shortValues2;
	static byte[] byteValues2;
	static byte[] byteValues3;
	static boolean hasSave;
	static int saveSlot;
	static boolean cheatOn;
	static boolean debugOn;
	static int cheatLevel;
	static boolean fastMode;

	static final int[] flashImages;

	public static final int[] hpTable;

	public static int arcSweepA;
	public static int arcSweepB;
	public static int arcAngleA;
	public static int angleMax;

	public static int[] arcColors;

	public static int animA;
	public static int countD;
	public static int animC;
	private static int bonusCount;
	private static boolean allLevelsUnlocked;
	public static int worldIndex;
	public static final int[] levelThresholds;
	public static int countE;
	public static final byte[] cursorPath;
	public static final byte[][] levelPaths;
	private static final byte[][] levelRoutes;

	private static int musicTrack;
	private static int sfxTrack;
	private static int moveState;
	private static boolean autoStart;
	private static int pauseIndex;
	private static Player midiPlayer;
	public static boolean firstRun;
	private static int currentTrack;
	private static int loopCounter;
	private static int maxCountdown;
	private static byte[] midiData;

	// Advances through the cheat key sequence; any other key resets it.
	private static boolean checkSequence() {
		if (isPressed(konamiSequence[menuIndex2])) {
			menuIndex2++;
			if (menuIndex2 == konamiSequence.length) {
				menuIndex2 = 0;
				playTrackOnce(-1);
				clearInput();
				cheatAllowed = true;
				return true;
			}
		} else if (anyPressed()) {
			menuIndex2 = 0;
		}
		return false;
	}

	// Latches the key events collected since the last frame.
	public static final void updateInput() {
		if (cursorIndexA != 0) {
			cursorIndexH = 0;
		}
		if (cursorIndexF != 0) {
			cursorIndexE = -1;
		}
		cursorIndexH++;
		// Before the held count resets, a hold of at most three latches (count 0 to 2) while the
		// player is in state 2 or 3 sets Actor.shortPress; a longer hold clears it.
		if (cursorIndexD != cursorIndexC || cursorIndexD == 0) {
			if (player != null && (player.state == 2 || player.state == 3) && cursorIndexE >= 0) {
				if (cursorIndexE <= 2) {
					Actor.shortPress = true;
				} else {
					Actor.shortPress = false;
				}
			}
			cursorIndexE = -1;
		}
		if (cursorIndexD != 0) {
			cursorIndexE++;
		}
		// Copied only after the comparison above, so that comparison sees the held set from the
		// previous latch.
		cursorIndexD = cursorIndexC;
		cursorIndexA = cursorIndexB;
		cursorIndexF = cursorIndexG;
		cursorIndexB = 0;
		cursorIndexG = 0;
	}

	protected final void keyPressed(int keyCode) {
		cursorIndexB |= keyToMask(keyCode);
		int mask = keyToMask(keyCode);
		cursorIndexB |= mask;
		// a new direction cancels the other pending directions
		if ((mask & 0x1010) != 0) {
			cursorIndexB &= ~0x2040;
			cursorIndexB &= ~0x4004;
			cursorIndexB &= ~0x8100;
		}
		if ((mask & 0x2040) != 0) {
			cursorIndexB &= ~0x1010;
			cursorIndexB &= ~0x4004;
			cursorIndexB &= ~0x8100;
		}
		if ((mask & 0x4004) != 0) {
			cursorIndexB &= ~0x1010;
			cursorIndexB &= ~0x2040;
			cursorIndexB &= ~0x8100;
		}
		if ((mask & 0x8100) != 0) {
			cursorIndexB &= ~0x1010;
			cursorIndexB &= ~0x2040;
			cursorIndexB &= ~0x4004;
		}
		if ((mask & 0x10020) != 0) {
			cursorIndexB &= ~0x1010;
			cursorIndexB &= ~0x2040;
			cursorIndexB &= ~0x8100;
			cursorIndexB &= ~0x4004;
		}
		// Held masks change immediately, so isHeld sees a key before the next latch, while
		// isPressed waits for updateInput.
		cursorIndexD |= cursorIndexB;
		cursorIndexC |= cursorIndexB;
	}

	protected final void keyReleased(int keyCode) {
		cursorIndexG |= keyToMask(keyCode);
		cursorIndexC &= ~cursorIndexG;
		cursorIndexD &= ~cursorIndexG;
	}

	public static final boolean isHeld(int mask) {
		if ((cursorIndexD & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isPressed(int mask) {
		if ((cursorIndexA & mask) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean anyPressed() {
		if (cursorIndexA != 0) {
			return true;
		}
		return false;
	}

	public static final void clearInput() {
		cursorIndexC = 0;
		cursorIndexD = 0;
		cursorIndexA = 0;
		cursorIndexF = 0;
		cursorIndexB = 0;
		cursorIndexG = 0;
	}

	// Falling particles and occasional screen flashes.
	public static final void drawWeather() {
		if (isInGame() && phase != 1) {
			if (!cheatOn) {
				return;
			}
			if (!hasSave) {
				// The first drawn frame seeds 30 streaks; saveSlot, the count drawn, must stay
				// within that.
				for (int i = 0; i < 30; i++) {
					shortValues[i] = (short) (i * 8);
					shortValues2[i] = (short) (randomRange(0, 100) * 320 / 100);
					byteValues2[i] = (byte) (10 + randomRange(0, 8));
					byteValues3[i] = (byte) (7 + randomRange(0, 6));
					byteValues[i] = (byte) randomRange(0, 3);
				}
				hasSave = true;
			}
			setColor(-1428431909);
			for (int i = 0; i < saveSlot; i++) {
				// Streaks freeze in states 14 and 31 but are still drawn; positions wrap to 0..240
				// across and 0..320 down.
				if (screenState != 14 && screenState != 31) {
					shortValues2[i] += byteValues2[i];
					shortValues[i] -= byteValues3[i];
					while (shortValues2[i] < 0) {
						shortValues2[i] += 320;
					}
					while (shortValues2[i] > 320) {
						shortValues2[i] -= 320;
					}
					while (shortValues[i] > 240) {
						shortValues[i] -= 240;
					}
					while (shortValues[i] < 0) {
						shortValues[i] += 240;
					}
				}
				setColor(hpTable[byteValues[i]]);
				drawLine(shortValues[i], shortValues2[i], shortValues[i] - 7, shortValues2[i] + 13);
			}
			int chance = randomRange(0, 500);
			if (chance == 40 && !debugOn) {
				debugOn = true;
				cheatLevel = 0;
				fastMode = randomRange(0, 3) == 0;
			}
			if (debugOn && screenState != 14) {
				// A fast flash fills one frame with flashImages[0]; otherwise steps 0 and 1 each
				// fill a frame and the third call ends it.
				int step = cheatLevel++;
				if (fastMode) {
					setColor(flashImages[0]);
					fillRect(0, 0, 240, 320);
					debugOn = false;
					return;
				}
				if (step <= 1) {
					setColor(flashImages[step]);
					fillRect(0, 0, 240, 320);
					return;
				}
				debugOn = false;
			}
			return;
		}
	}

	// Draws the pulsing arcs around the player; mode 0 horizontal, 1 vertical.
	public static final void drawArcWaves(boolean reversed, int mode) {
		setColor(872414976);
		if (mode == 0) {
			for (int i = 0; i < 3; i++) {
				// phaseAngle runs 0 to 179 and the sweep rises to 89 then falls, so each arc
				// widens and narrows; arcAngleA 100 with i 1 gives phase 115 and sweep 65.
				int phaseAngle = (arcAngleA + i * 15) % 180;
				int startAngle;
				if (reversed) {
					if (phaseAngle < 90) {
						arcSweepA = phaseAngle * 90 / 90;
						startAngle = 270;
					} else {
						arcSweepA = (180 - phaseAngle) * 90 / 90;
						startAngle = 90;
					}
				} else if (phaseAngle < 90) {
					arcSweepA = phaseAngle * 90 / 90;
					startAngle = 90;
				} else {
					arcSweepA = (180 - phaseAngle) * 90 / 90;
					startAngle = 270;
				}
				setColor(arcColors[i]);
				// Each arc is drawn twice one pixel apart for a thicker line.
				drawArc(player.posX - arcSweepA / 2 - cameraX, player.posY - 30 - 45 - cameraY, arcSweepA, 90, startAngle, 180);
				drawArc(player.posX - arcSweepA / 2 + 1 - cameraX, player.posY - 30 - 45 - cameraY, arcSweepA, 90, startAngle, 180);
			}
			arcAngleA = (arcAngleA + 3) % 180;
			return;
		}
		if (mode == 1) {
			for (int i = 0; i < 3; i++) {
				int phaseAngle = (angleMax + i * 15) % 180;
				int startAngle;
				if (reversed) {
					if (phaseAngle < 90) {
						arcSweepB = phaseAngle * 90 / 90;
						startAngle = 180;
					} else {
						arcSweepB = (180 - phaseAngle) * 90 / 90;
						startAngle = 0;
					}
				} else if (phaseAngle < 90) {
					arcSweepB = phaseAngle * 90 / 90;
					startAngle = 0;
				} else {
					arcSweepB = (180 - phaseAngle) * 90 / 90;
					startAngle = 180;
				}
				setColor(arcColors[i]);
				drawArc(player.posX - 45 - cameraX, player.posY - 30 - arcSweepB / 2 - cameraY, 90, arcSweepB, startAngle, 180);
				drawArc(player.posX - 45 - cameraX, player.posY - 30 - arcSweepB / 2 + 1 - cameraY, 90, arcSweepB, startAngle, 180);
			}
			angleMax = (angleMax + 4) % 180;
			return;
		}
		if (mode == 888) {
			// Skips the frame when sinDeg is zero so the divisions below never divide by zero.
			if (angleMax == 0 || angleMax == 180 || sinDeg(angleMax) == 0) {
				angleMax = (angleMax + 1) % 45;
				return;
			}
			// 11520 is 45 * 256, matching the >> 8 on the offset.
			int radius = 11520 / sinDeg(angleMax);
			int offset = 45 * cosDeg(angleMax) * sinDeg(45) / sinDeg(angleMax) >> 8;
			System.out.println(new StringBuffer().append("r2  ").append(radius).toString());
			System.out.println(new StringBuffer().append("r3  ").append(offset).toString());
			if (reversed) {
				drawArc(player.posX + offset - radius - cameraX, player.posY - 30 + offset - radius - cameraY, radius * 2, radius * 2, 135 - angleMax, angleMax * 2);
			} else {
				drawArc(player.posX - offset - radius - cameraX, player.posY - 30 - offset - radius - cameraY, radius * 2, radius * 2, 315 - angleMax, angleMax * 2);
			}
			// Here angleMax wraps at 45, not at 180 as in mode 1, which shares it.
			angleMax = (angleMax + 1) % 45;
		}
	}

	public static final boolean isInGame() {
		if (levelIndex != 2 && levelIndex != 3) {
			return false;
		}
		return true;
	}

	private static void loadStageSafely(int stageIndex) {
		try {
			loadStageResources(stageIndex, false);
		} catch (Exception e) {
		}
	}

	private static void processRow(int row) {
		for (int col = 0; col < 9; col++) {
			processCell(row, col);
		}
	}

	/**
	 * Rows 11, 12 and 13 read rows 9, 11 and 9; a failing cell is ignored so the row continues.
	 */
	private static void processCell(int row, int col) {
		try {
			if (row == 11) {
				loadResource(col, row - 2);
			} else if (row == 12) {
				loadResource(col, row - 1);
			} else if (row == 13) {
				loadResource(col, row - 4);
			} else {
				loadResource(col, row);
			}
		} catch (Exception e) {
		}
	}

	private static void drawStripes(int max, int stripeWidth, int y0) {
		// Capped at 10 since 10 * 24 = 240 spans the screen; even rows grow from the left, odd
		// rows from the right.
		if (stripeWidth > 10) {
			stripeWidth = 10;
		}
		for (int i = 0; i < max; i++) {
			if ((i % 2) == 0) {
				drawLine(0, i + y0, stripeWidth * 24, i + y0);
			} else {
				drawLine(240 - stripeWidth * 24, i + y0, 240, i + y0);
			}
		}
	}

	private static void drawBox(int x, int y, int width, int height,
			boolean z, int col1, int col2) {
		if (z) {
			setColor(col2);
			fillRect(x, y, width + 1, height + 2);
		}
		setColor(col1);
		drawLine(x, y, x + width, y);
		drawLine(x - 1, y + 1, x - 1, y + 1 + height);
		drawLine(x, y + height + 2, x + width, y + height + 2);
		drawLine(x + width + 1, y + 1, x + width + 1, y + 1 + height);
	}

	/**
	 * countD drives the transition: 0 idle, 1 stripes grow, 2 loading wheel shown, 3 stripes
	 * shrink.
	 */
	private static void drawLevelSelect(boolean blendPause) {
		if (countD != 2) {
			updateViewport(animA, 0, true);
			setClip(0, 0, 240, 320);
			// Toggling on saves the real maxLevel in bonusCount and sets 9, unlocking and wrapping
			// every level; toggling off restores it.
			if (isPressed(2048) && blendPause && cheatAllowed) {
				allLevelsUnlocked = !allLevelsUnlocked;
				if (allLevelsUnlocked) {
					bonusCount = maxLevel;
					maxLevel = 9;
				} else {
					maxLevel = bonusCount;
				}
			}
		}
		setColor(0);
		fillRect(0, 0, 240, 20);
		fillRect(0, 200, 240, 140);
		if (blendPause) {
			textFont.style = 0;
			textFont.drawString(graphics, new StringBuffer().append(getString(0, 41)).append(" ")
					.append(countE + 1).toString(), 120, 215, 3);
		}
		textFont.style = 1;
		textFont.drawString(graphics, getString(0, 42 + countE), 120, 230, 3);
		if (countD == 1) {
			drawStripes(blendPause ? 186 : 191, stepCount, 16);
			stepCount++;
			if (stepCount >= 11) {
				stepCount = 12;
				countD = 2;
				animC = 0;
			}
		} else if (countD == 3) {
			stepCount--;
			drawStripes(blendPause ? 186 : 191, stepCount, 16);
			if (stepCount <= 0) {
				countD = 0;
			}
		} else if (countD == 2 || (countD == 1 && stepCount >= 9)) {
			fillRect(0, 16, 240, 186 + (blendPause ? 0 : 50));
			Actor.drawWheel(120, blendPause ? 120 : 145, 120,
					blendPause ? 120 : 145, 40, 35, 3 * animTick, true);
			textFont.style = 0;
			textFont.drawString(graphics, getString(0, 26), 120, 180, 17);
		}
		if (blendPause) {
			byte pathLimit = -1;
			int world = worldIndex - 9;
			byte[] path = levelPaths[world];
			byte[] route = levelRoutes[world];
			// pathLimit applies only when maxLevel is not past this world's last level; dots then
			// stop at the path node of the highest unlocked level.
			if (levelThresholds[world + 1] - 1 >= maxLevel) {
				pathLimit = path[maxLevel - levelThresholds[world]];
			}
			int i = 0;
			// In world 0 the first two route points show only when all levels are unlocked.
			if (maxLevel != 9 && world == 0) {
				i = 2;
			}
			for (; i < route.length >> 1 && (pathLimit <= 0 || i < pathLimit); i++) {
				int drawX = 120 + route[i << 1];
				int drawY = 265 + route[(i << 1) + 1];
				if (moveState != 2 && musicTrack == i) {
					drawBox(drawX - 2, drawY - 2, 3, 3, true, 0, 16777215);
				} else {
					drawBox(drawX - 1, drawY - 1, 1, 1, true, 0, 16777215);
				}
			}
			for (int j = 0; j < path.length - 1; j++) {
				sprites[35].drawFrame(graphics, 7, 120 + route[path[j] << 1],
						265 + route[(path[j] << 1) + 1], 0, 0, 0);
			}
			if (moveState == 2) {
				sprites[35].drawAnimFrame(graphics, 0, animA % 8, 120 + cursorPath[countE << 1],
						269 + cursorPath[(countE << 1) + 1] - 4, 0, 0, 0);
			}
		}
		if (countD == 0) {
			animA++;
		}
		setColor(15244571);
		// With maxLevel 9 both arrows always show because the cursor wraps.
		if (countE > 0 || maxLevel == 9) {
			fillTriangle(8, 223, 18, 218, 18, 228);
		}
		if (countE < maxLevel || maxLevel == 9) {
			fillTriangle(232, 223, 222, 218, 222, 228);
		}
	}

	private static void computePath() {
		int f = 0;
		// f is the world's first level index from fixed counts 2, 3, 1, 2, 1; worldIndex 11 gives
		// f = 5, so countE 6 is entry 1 of levelPaths[2].
		int rowOffset = worldIndex - 9;
		for (int i = 0; i < rowOffset; i++) {
			if (i != 0 && i != 3) {
				if (i != 2 && i != 4) {
					f += 3;
				} else {
					f++;
				}
			} else {
				f += 2;
			}
		}
		int d2 = countE - f;
		// musicTrack is the node the marker is on, sfxTrack the node it walks to: the previous
		// path node going back (node 0 from the first level), else the next.
		musicTrack = levelPaths[rowOffset][d2];
		if (d2 == 0 && autoStart) {
			sfxTrack = 0;
			return;
		}
		if (autoStart) {
			sfxTrack = levelPaths[rowOffset][d2 - 1];
			return;
		}
		sfxTrack = levelPaths[rowOffset][d2 + 1];
	}

	private static void moveCursor(boolean delta) {
		// true moves back. Crossing a threshold changes world within 9..13 and starts the
		// transition; leaving either end wraps only when maxLevel is 9, else clamps and cancels
		// the transition.
		if (delta) {
			countE--;
			if (countE < levelThresholds[worldIndex - 9]) {
				worldIndex--;
				if (worldIndex < 9) {
					worldIndex = 13;
				}
				countD = 1;
				if (countE < 0) {
					if (maxLevel == 9) {
						countE = 8;
						return;
					}
					worldIndex = 9;
					countE = 0;
					countD = 0;
					return;
				}
			}
		} else {
			countE++;
			if (countE >= levelThresholds[worldIndex - 9 + 1]) {
				worldIndex++;
				if (worldIndex > 13) {
					worldIndex = 9;
				}
				countD = 1;
				if (countE >= 9) {
					if (maxLevel == 9) {
						countE = 0;
						return;
					}
					worldIndex = 13;
					countE = 8;
					countD = 0;
				}
			}
		}
	}

	private static void updateLevelSelect() {
		drawLevelSelect(true);
		if (countD != 2) {
			drawDialog(getString(0, 18), getString(0, 17));
		} else {
			setClip(0, 298, 240, 22);
			setColor(0);
			fillRect(0, 298, 240, 22);
		}
		// While moveState is 0 the marker steps one node per frame; on arrival moveCursor runs,
		// and if the world changed the walk continues on the new world's path before moveState
		// reaches 2.
		if (moveState != 2) {
			if (autoStart) {
				musicTrack--;
			} else {
				musicTrack++;
			}
			if (musicTrack == sfxTrack) {
				moveState++;
				if (moveState == 1) {
					if (autoStart) {
						moveCursor(true);
					} else {
						moveCursor(false);
					}
					if (countD == 1) {
						if (autoStart) {
							int levelPathLength = levelPaths[worldIndex - 9].length;
							sfxTrack = levelPaths[worldIndex - 9][levelPathLength - 2];
							musicTrack = levelPaths[worldIndex - 9][levelPathLength - 1];
						} else {
							musicTrack = 0;
							sfxTrack = levelPaths[worldIndex - 9][0];
						}
					} else {
						moveState = 2;
					}
				}
			}
		}
		if (moveState != 0) {
			if (countD == 0) {
				if (isPressed(8256)) {
					// Forward is refused at the highest unlocked level, back at level 0 unless all
					// are unlocked.
					if (maxLevel <= countE) {
						return;
					}
					moveState = 0;
					autoStart = false;
					computePath();
				} else if (isPressed(4112)) {
					if (countE == 0 && maxLevel != 9) {
						return;
					}
					autoStart = true;
					moveState = 0;
					computePath();
				}
				if (isPressed(327712)) {
					levelIndex = countE;
					setState(9);
					if (dialogDrawn) {
						resumeOrRestart();
					}
					Actor.debugDraw = false;
					writeByte(saveBuffer, 644, (byte) (Actor.debugDraw ? 1 : 0));
				} else if (isPressed(131072)) {
					setState(2);
					dialogDrawn = false;
				}
			}
			updateStageStep();
		}
	}

	// Loads the selected world in steps while the transition is shown.
	private static void updateStageStep() {
		// The world loads over frames behind the wheel: row at animC 2, stage at 5 with errors
		// ignored, again at 8; at 12 the stripes start shrinking.
		if (countD == 2) {
			try {
				if (animC == 2) {
					processRow(worldIndex);
				} else if (animC == 5) {
					loadStageSafely(worldIndex);
				} else if (animC == 8) {
					loadStageResources(worldIndex, false);
				} else if (animC == 8) {
					processCell(worldIndex, animC);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (animC == 12) {
				animA = 0;
				countD = 3;
				animC = 0;
				return;
			}
			animC++;
		}
	}

	private static void drawMenu() {
		setClip(0, 0, 240, 320);
		drawRegion(0, 0, 240, 320);
		setClip(0, 20, 240, 268);
		String text;
		if (screenState == 20) {
			text = getString(0, 40);
		} else {
			text = getString(0, 28);
		}
		textFont.style = screenState != 6 ? 0 : 0;
		// pauseIndex is the text's y, dropping one per frame; a negative result restarts it at
		// 268.
		if (textFont.drawWrapped(graphics, text, 120, pauseIndex, 17, 230, 0, -1) < 0) {
			pauseIndex = 268;
		} else {
			pauseIndex--;
		}
		if (previousState == 8) {
			drawDialog(getString(0, 20), "");
		} else {
			drawDialog(getString(0, 18), screenState == 6 ? "" : getString(0, 17));
		}
		if (isPressed(262144) && screenState == 20) {
			setState(19);
			gameStarted = true;
			worldIndex = 9;
		}
		// Holding either mask skips the return, scrolling four more pixels per frame.
		if (!isHeld(65568) && !isHeld(33024)) {
			if (isPressed(131072)) {
				if (previousState == 8 && Display.isReady()) {
					setState(27);
					return;
				}
				setState(2);
				worldIndex = 9;
			}
			return;
		}
		pauseIndex -= 4;
	}

	private static void loadAndStart() {
		try {
			openResource("/19");
			loadTrackData(-1);
			closeResource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadTrackData(int idx) {
		try {
			openResource("/19");
			byte[] d;
			// A null entry keeps the previous midiData.
			if ((d = readResourceBytes(mapTrackType(idx))) == null) {
				return;
			}
			midiData = null;
			midiData = d;
			closeResource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void playTrack(int track, int loops) {
		// Nothing plays for track -1 or before firstRun; the track already STARTED (400) is left
		// running.
		if (track != -1 && firstRun) {
			if (track == currentTrack && midiPlayer != null && midiPlayer.getState() == 400) {
				return;
			}
			if (currentTrack != track && track <= -1) {
				stopTrack();
			}
			switch (track) {
				case -1:
				case 0:
				case 1:
				case 2:
				case 3:
					currentTrack = track;
					break;
				default:
					break;
			}
			stopTrack();
			try {
				InputStream stream;
				(stream = new ByteArrayInputStream(midiData)).reset();
				if (track < maxCountdown) {
					midiPlayer = Manager.createPlayer(stream, "audio/midi");
				}
				midiPlayer.realize();
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			currentTrack = track;
			try {
				midiPlayer.setLoopCount(loops);
				midiPlayer.start();
				loopCounter = -1;
			} catch (Exception ex) {
				ErrorLog.log(ex, "play");
				ex.printStackTrace();
			}
		}
	}

	public static final void playTrackOnce(int track) {
		playTrack(track, 1);
	}

	/**
	 * Stops if STARTED (400), deallocates if PREFETCHED (300), then closes and drops the Player;
	 * errors are swallowed.
	 */
	public static final void stopTrack() {
		try {
			if (midiPlayer == null) {
				return;
			}
			if (midiPlayer.getState() == 400) {
				midiPlayer.stop();
			}
			if (midiPlayer.getState() == 300) {
				midiPlayer.deallocate();
			}
			midiPlayer.close();
			midiPlayer = null;
		} catch (Exception ex) {
		}
	}

	public static final int mapTrackType(int trackType) {
		switch (trackType) {
		case -1:
			return 0;
		case 0:
		case 1:
		case 5:
			return 1;
		case 2:
		case 3:
		case 4:
			return 2;
		case 6:
		case 7:
			return 3;
		case 8:
			return 4;
		default:
			return -1;
		}
	}

	public static final void restartTrack() {
		if (mapTrackType(levelIndex) == currentTrack && midiPlayer != null && midiPlayer.getState() == 400) {
			return;
		}
		playTrack(mapTrackType(levelIndex), -1);
	}

	public static final String replaceAll(String s, String replace,
			String replaceWith) {
		StringBuffer sb = new StringBuffer(s);
		int replaceLen = replace.length();
		int[] matches = new int[15];
		// Each match is deleted before searching again, so positions refer to the shrinking
		// buffer; the array needs a -1 terminator, allowing at most 14 matches.
		for (int i = 0; (matches[i] = sb.toString().indexOf(replace)) != -1; i++) {
			for (int j = 0; j < replaceLen; j++) {
				sb.deleteCharAt(matches[i]);
			}
		}
		int j = 0;
		// Each later position moves right by the replacement length times the inserts already
		// made; "a%b%c" with "%" to "XY" records 1 and 2, giving "aXYbc", then an insert at 2 +
		// 2*1 = 4, "aXYbXYc".
		while (matches[j] != -1) {
			sb.insert(matches[j++], replaceWith).toString();
			if (matches[j] != -1) {
				matches[j] += replaceWith.length() * j;
			}
		}
		// With no match the input string itself is returned.
		if (matches[0] != -1) {
			return sb.toString();
		}
		return s;
	}
}
