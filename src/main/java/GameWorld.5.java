import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the world state as statics: the actor pools, the level script, the tile layers and the
 * save buffer. runStep loads a level one step per call.
 */
final class GameWorld extends Canvas implements Runnable {

	// constants & statics
	static Sprite textFont;
	private static Sprite cachedSpriteA;
	private static Sprite cachedSpriteB;
	public static Sprite[] sprites;
	public static boolean running;
	public static final int[] teamColors = { -16711936, -16733696, -16261377, -16759862 };
	public static int[] barOffsets = {
			73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120,
			120, 75, 165, 120, 120, 165, 75, 120
	};
	public static int[] bodyCoords = { 64, 120, 120, 64, 176, 120, 120, 176 };
	public static boolean active = true;
	public static boolean debugMode = false;
	public static int scrollOffset = -41;
	public static int counter;
	public static int gridStep = 5;
	public static int barTarget = 60;
	public static int cardSpeed = 60;
	public static int bonusCount2 = 0;
	public static int cooldownA = 60;
	public static int cooldownB = 60;
	public static int bonusTotal = 0;
	public static int bonusScore = 0;
	public static int screenState;
	static int animStep;
	static final int[] levelOffsetsY;
	public static int introStep;
	public static int cameraX;
	public static int keyHeld;
	public static int cameraVelX;
	public static int cameraVelY;
	public static boolean minimapMode;
	public static boolean menuActive;
	public static boolean dialogActive;
	public static boolean cameraFollowing;
	public static boolean inputLocked;
	public static boolean dropping;
	public static int frameSkip;
	public static boolean cinematicMode;
	public static int s_cur_action_command_type;
	public static int s_point_index;
	public static Actor currentScene;
	public static int levelIndex;
	public static boolean dismissed;
	private static Image cellSheet;
	private static Image cellSheetAlt;
	public static Actor player;
	public static Actor extraActorA;
	public static Actor companionA;
	public static Actor companionB;
	public static Actor goalActor;
	public static int maxActors;
	public static int maxEffects;
	public static int maxDebris;
	public static Actor[] actors;
	public static int actorCount;
	public static Actor[] actors2;
	public static int effectCount;
	public static Actor[] debrisPool;
	public static int debrisCount;
	public static int[] actorLifetimes;
	public static int actorNext;
	public static int maxCineActors;
	public static Actor[] cineActors;
	public static int cineCount;
	public static byte[] actorActive;
	static short[] actorTimers;
	public static byte[] levelScript;
	private static String[] levelNames;
	private static int[] resourceSizes;
	public static short[][] levelLayouts;
	public static short[] activeSpawnList;
	public static int activeSpawnCount;
	public static short[] levelOffsets;
	public static int[] idListA;
	public static int[] idListB;
	public static int[] idListC;
	public static int[] idListD;
	public static int[] idListE;
	private static boolean dataLoaded;
	public static boolean gameStarted;
	private static byte[] cellIndexA;
	private static byte[] cellAttrA;
	private static byte[] cellIndexB;
	private static byte[] cellAttrB;
	public static Image[] frames;
	public static Image[] frames2;
	static byte[] saveBuffer;
	static boolean hasSave;

	// Each cell has a 2-bit attribute packed four to a byte; bit 0 mirrors vertically, bit 1 horizontally.
	private static void drawCell(Graphics graphics, int drawX, int drawY, int cellIndex) {
		int attrByte;
		int attrShift;
		int srcX;
		int srcY;
		int tileW;

		// A cell index of 0xFF leaves that cell empty in this layer. Tiles are 20x20 cells taken
		// row-major from the sheet: with a sheet 100 wide, tile 7 gives 140 % 100 = 40 for x and
		// (140 / 100) * 20 = 20 for y.
		if ((cellIndexA[cellIndex] & 0xFF) != 0xFF) {
			int flags = 0;
			int tile = cellIndexA[cellIndex] & 0xFF;
			attrByte = cellAttrA[cellIndex >> 2] & 0xFF;
			// Attributes pack four to a byte with cell 0 in the top two bits. For example, cell 5
			// reads byte 1 with shift 2, so bits 4 and 5.
			attrShift = 3 - (cellIndex & 3);
			// Attribute bit 0 gives transform 2 and bit 1 gives transform 1, so a value of 3
			// combines them into transform 3.
			if (((attrByte >> (attrShift << 1)) & 3) != 0) {
				if ((((attrByte >> (attrShift << 1)) & 3) & 1) != 0) flags = 2;
				if ((((attrByte >> (attrShift << 1)) & 3) & 2) != 0) flags |= 1;
			}
			tileW = cellSheet.getWidth();
			srcX = (tile * 20) % tileW;
			srcY = ((tile * 20) / tileW) * 20;
			// Outside screen state 19, attribute values 1 and 2 draw from the frames and frames2
			// images. Value 3 and screen state 19 use drawRegion with the transform.
			if (19 != screenState && (((attrByte >> (attrShift << 1)) & 3) != 0) && (((attrByte >> (attrShift << 1)) & 3) != 3)) {
				if ((((attrByte >> (attrShift << 1)) & 3) & 1) != 0) {
					graphics.drawImage(frames[tile], drawX, drawY, 0);
				} else if ((((attrByte >> (attrShift << 1)) & 3)) == 2) {
					graphics.drawImage(frames2[tile], drawX, drawY, 0);
				}
			} else {
				// Anchor 20 is TOP | LEFT.
				graphics.drawRegion(cellSheet, srcX, srcY, 20, 20, flags, drawX, drawY, 20);
			}
		}

		// The second layer always draws through drawRegion, whatever the screen state.
		if ((cellIndexB[cellIndex] & 0xFF) != 0xFF) {
			int flags = 0;
			int tile = cellIndexB[cellIndex] & 0xFF;
			attrByte = cellAttrB[cellIndex >> 2] & 0xFF;
			attrShift = 3 - (cellIndex & 3);
			if (((attrByte >> (attrShift << 1)) & 3) != 0) {
				if ((((attrByte >> (attrShift << 1)) & 3) & 1) != 0) flags = 2;
				if ((((attrByte >> (attrShift << 1)) & 3) & 2) != 0) flags |= 1;
			}
			tileW = cellSheetAlt.getWidth();
			srcX = (tile * 20) % tileW;
			srcY = ((tile * 20) / tileW) * 20;
			graphics.drawRegion(cellSheetAlt, srcX, srcY, 20, 20, flags, drawX, drawY, 20);
		}
	}

	public static final void addActor(Actor actor) {
		// -98 marks an actor that has no spawn slot. removeActor checks for it before writing
		// actorActive.
		actor.spawnSlot = -98;
		// Slots freed by removeActor are reused first, so actorCount only grows when the free
		// stack is empty.
		if (actorNext > 0) {
			actors[actorLifetimes[--actorNext]] = actor;
			return;
		}
		// When the table is full, the actor is only logged and never stored.
		if (actorCount >= maxActors) {
			System.out.println("s_actors_num exceed maxnum" + maxActors);
			for (int i = 0; i < actorCount; i++) {
				System.out.println(i + " actor == " + actors[i].type + "   anim: " + actors[i].anim);
			}
			return;
		}
		actors[actorCount++] = actor;
	}

	public static final void removeActor(Actor actor) {
		if (actor == null) return;
		int i2;
		actor.setNext(null);
		actor.trackedRef = null;
		actor.targetRef = null;
		actor.ownerRef = null;
		actor.attachedRef = null;
		actor.carriedRef = null;
		actor.contactRef = null;
		actor.collisionRef = null;
		actor.triggerRef = null;
		// An actor with flag 0x2000 is not removed here. It only gets flag 0x400, but its links
		// above are still cleared.
		if ((actor.flags & 0x2000) != 0) {
			actor.flags |= 0x400;
			return;
		}
		if (Actor.activeEnemy == actor) Actor.activeEnemy = null;
		for (i2 = 0; i2 < actorCount; i2++) {
			if (actors[i2] != actor) continue;
			// -99 marks the spawn slot as removed, so loadActors(true) skips the kept kinds from
			// isKeptActor.
			if (actor.spawnSlot != -98) {
				actorActive[actor.spawnSlot] = -99;
			}
			// Flag 0x200 records the id in activeSpawnList. loadActors then skips any script
			// record whose second value matches that id.
			if (((actors[i2].flags & 0x200) != 0) && (!Actor.forceFire)) {
				activeSpawnList[activeSpawnCount++] = (short) actors[i2].id;
			}
			actors[i2].resetLinks2();
			actors[i2] = null;
			// actorCount is not lowered, so every loop over actors must skip null entries.
			actorLifetimes[actorNext++] = i2;
			break;
		}
		for (i2 = 0; i2 < debrisCount; i2++) {
			if (debrisPool[i2] != actor) continue;
			debrisPool[i2] = null;
			break;
		}
		if (Actor.alliedList != null) {
			for (i2 = 0; i2 < Actor.alliedList.length; i2++) {
				if (Actor.alliedList[i2] != actor) continue;
				Actor.alliedList[i2] = null;
				break;
			}
		}
		if (Actor.objectPool != null) {
			for (i2 = 0; i2 < Actor.objectPool.length; i2++) {
				if (Actor.objectPool[i2] != actor) continue;
				Actor.objectPool[i2] = null;
				break;
			}
		}
		if (Actor.neutralList != null) {
			for (i2 = 0; i2 < Actor.neutralList.length; i2++) {
				if (Actor.neutralList[i2] != actor) continue;
				Actor.neutralList[i2] = null;
				break;
			}
		}
		if (Actor.leader == actor) {
			Actor.leader = null;
		}
	}

	public static final Actor findLinkedActor(Actor actor) {
		if (actor == null) return null;
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == null) continue;
			if (actors[i].linkedTo == actor) return actors[i];
		}
		return null;
	}

	public static final Actor findActorById(int id) {
		int i;
		// The player and the companions are never added to actors, so they are checked separately.
		if (player != null && player.id == id) {
			return player;
		}
		for (i = 0; i < actorCount; i++) {
			if (actors[i] == null) continue;
			if (actors[i].id == id) return actors[i];
		}
		if (companionA != null && id == companionA.id) return companionA;
		if (companionB != null && id == companionB.id) {
			return companionB;
		}
		return null;
	}

	public static final void addCineActor(Actor actor) {
		if (cineCount >= maxCineActors) {
			System.out.print("s_cine_actors_num exceed maxnum" + maxCineActors);
			return;
		}
		cineActors[cineCount++] = actor;
	}

	public static final void clearCineActors() {
		for (int i = 0; i < cineCount; i++) {
			cineActors[i] = null;
		}
		cineCount = 0;
	}

	public static final Actor findCineActorById(int id) {
		for (int i = 0; i < cineCount; i++) {
			if (cineActors[i] == null) continue;
			if (cineActors[i].id == id) return cineActors[i];
		}
		return null;
	}

	// Each saved actor occupies 18 bytes of the buffer.
	public static final void saveActor(Actor actor, int slot) {
		Actor.buffer[slot * 18] = (byte) actor.anim;
		Actor.buffer[slot * 18 + 1] = (byte) actor.frame;
		writeShort(Actor.buffer, slot * 18 + 2, (short) actor.posX);
		writeShort(Actor.buffer, slot * 18 + 4, (short) actor.posY);
		writeInt(Actor.buffer, slot * 18 + 6, actor.state);
		writeInt(Actor.buffer, slot * 18 + 10, actor.flags);
		writeInt(Actor.buffer, slot * 18 + 14, actor.param);
	}

	public static final void loadActor(Actor actor, int slot) {
		// anim and frame come back as signed bytes, so stored values above 127 read back negative.
		actor.anim = Actor.buffer[slot * 18];
		actor.frame = Actor.buffer[slot * 18 + 1];
		actor.posX = readShort(Actor.buffer, slot * 18 + 2);
		actor.posY = readShort(Actor.buffer, slot * 18 + 4);
		actor.state = readInt2(Actor.buffer, slot * 18 + 6);
		actor.flags = readInt2(Actor.buffer, slot * 18 + 10);
		actor.param = readInt2(Actor.buffer, slot * 18 + 14);
	}

	private static boolean isKeptActor(int kind) {
		if (kind == 35 || kind == 23 || kind == 48 || kind == 82) return true;
		return false;
	}

	/**
	 * Each script record is a count byte followed by that many 16-bit little-endian values. The
	 * bytes 0x34 0x12 give 0x1234. Value 0 is the kind, and value 1 is compared against
	 * activeSpawnList.
	 */
	private static void loadActors(boolean keepExisting) {
		byte count;
		int offset = 0;
		// Without keepExisting, every slot state is cleared. With it, -99 marks from removeActor
		// survive, so kept kinds stay gone.
		if (!keepExisting) {
			for (int j = 0; j < maxActors; j++) {
				actorActive[j] = 0;
			}
		}
		int actorIdx = 0;
		while (offset < levelScript.length) {
			count = levelScript[offset++];
			int start = offset;
			for (int j = 0; j < count; j++) {
				actorTimers[j] = (short) ((levelScript[offset++] & 0xFF) + (levelScript[offset++] << 8));
			}
			boolean alreadySpawned = false;
			for (int j = 0; j <= activeSpawnCount; j++) {
				if (activeSpawnList[j] != actorTimers[1]) continue;
				alreadySpawned = true;
				break;
			}
			if (alreadySpawned) {
				// Skipped records still advance actorIdx, so spawn slots stay aligned with record
				// order.
				actorIdx++;
				continue;
			}
			Actor actor = null;
			int am = actorTimers[0];
			if (am != 0) {
				int idx = actorIdx;
				actorIdx++;
				if (!keepExisting) {
					actor = new Actor(actorTimers, start, count);
					actor.spawnSlot = idx;
				} else {
					// actorIdx has already advanced here, so a skipped kept actor also keeps its
					// slot number.
					if (actorActive[actorIdx - 1] == -99 && isKeptActor(am)) continue;
					actorActive[actorIdx - 1] = 0;
					actor = new Actor(actorTimers, start, count);
					actor.spawnSlot = idx;
				}
			}
			if (am == 0) {
				// Kind 0 is the player. Only the first such record is used, and it takes no spawn
				// slot.
				if (player != null) continue;
				player = new Actor(actorTimers, start, count);
				continue;
			}
			// Kind 0x45 fills companionA, then companionB. Further ones are dropped. They still
			// consume a spawn slot index.
			if (am == 0x45) {
				if (companionA == null) {
					companionA = new Actor(actorTimers, start, count);
				} else if (companionB == null) {
					companionB = new Actor(actorTimers, start, count);
				}
				continue;
			}
			GameWorld.addActor(actor);
			// The first actor of type 28 becomes goalActor.
			if (actor.type == 28 && goalActor == null) {
				goalActor = actor;
			}
			actors[actorCount - 1].spawnSlot = actorIdx - 1;
			actor.refreshPath(actorTimers);
		}
	}

	public static final void resetStage() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == null) continue;
			actors[i].resetLinks2();
			actors[i] = null;
		}
		GameWorld.clearPools();
		GameWorld.clearScreen();
		Actor.enemyList = null;
		Actor.bodies = null;
		actorCount = 0;
		// The free-slot stack is discarded together with the table.
		actorNext = 0;
		player = null;
		companionA = null;
		companionB = null;
		extraActorA = null;
		currentScene = null;
		goalActor = null;
		Actor.neutralList = null;
		Actor.objectPool = null;
		Actor.alliedList = null;
		s_cur_action_command_type = -1;
		dropping = false;
		GameWorld.flushPendingBytes();
	}

	private static void loadStage1() throws Exception {
		GameWorld.openResource("/1");
		textFont = GameWorld.loadSprite(0);
		textFont.setPool(2);
		Sprite.setPoolLimit(2, 250);
		GameWorld.closeResource();
	}

	private static void loadStage2() throws Exception {
		GameWorld.openResource("/2");
		sprites[35] = GameWorld.loadSprite(35);
		sprites[33] = GameWorld.loadSprite(33);
		Sprite.slots[0] = sprites[33];
		Sprite.slots[0].setPool(0);
		sprites[35].setPool(3);
		Sprite.setPoolLimit(3, 25);
		GameWorld.closeResource();
	}

	private static void loadLevel(int level) throws Exception {
		byte[] script;
		byte[] layout;
		GameWorld.openResource(levelNames[level]);
		layout = GameWorld.readResourceBytes(0);
		script = GameWorld.readResourceBytes(1);
		GameWorld.closeResource();
		// Entry 0 becomes the actor record script, and entry 1 goes to loadScripts.
		levelScript = layout;
		GameWorld.loadScripts(script);
	}

	public static final boolean isInList(int actorType) {
		// Returns true only when the current levelIndex appears in the list for that type. Other
		// types always give false.
		int[] list_ = switch (actorType) {
			case 27 -> idListA;
			case 4 -> idListB;
			case 28 -> idListC;
			case 41 -> idListD;
			case 48 -> idListE;
			default -> null;
		};
		if (list_ != null) {
			for (int i = 0; i < list_.length; i++) {
				if (list_[i] != levelIndex) continue;
				return true;
			}
		}
		return false;
	}

	// Marks every sprite the current level script needs.
	private static void collectSprites() {
		int offset = 0;
		int len = 0;

		int i = 0;
		for (i = 0; i < 53; i++) {
			// resourceSizes is used here as a need flag per sprite id 0..52, where 1 means load.
			resourceSizes[i] = 0;
		}
		short[] timers = new short[20];
		while (offset < levelScript.length) {
			len = levelScript[offset++];
			for (i = 0; i < len; i++) {
				timers[i] = (short) ((levelScript[offset++] & 0xFF) + (levelScript[offset++] << 8));
			}
			if (timers[0] < Actor.animIdTable.length && Actor.animIdTable[timers[0]] != -1) {
				resourceSizes[Actor.animIdTable[timers[0]]] = 1;
			}
		}
		markSprite(1);
		markSprite(33);
		// A negative id is ignored by markSprite.
		markSprite(-1);
		markSprite(18);
		markSprite(40);
		markSprite(-1);
		markSprite(40);
		if (resourceSizes[Actor.animIdTable[73]] == 1) {
			markSprite(30);
		}
		if (resourceSizes[Actor.animIdTable[13]] == 1) {
			markSprite(13);
		}
		if (resourceSizes[Actor.animIdTable[90]] == 1) {
			markSprite(16);
		}
		if (resourceSizes[Actor.animIdTable[90]] == 1) {
			markSprite(17);
		}
		if (GameWorld.isInList(27)) {
			markSprite(27);
		}
		if (GameWorld.isInList(4)) {
			markSprite(4);
		}
		if (GameWorld.isInList(28)) {
			markSprite(28);
		}
		if (GameWorld.isInList(41)) {
			markSprite(41);
		}
		if (GameWorld.isInList(48)) {
			markSprite(48);
			markSprite(30);
		}
	}

	public static final void markSprite(int id) {
		if (id >= 0) {
			resourceSizes[id] = 1;
		}
	}

	// Runs one step of level loading; returns true once all steps are done.
	private static boolean runStep(int stage) {
		// Step order matters. Step 17 opens "/2" and it stays open for the sprite steps 18..70,
		// which load sprite id step - 18 (0..52). Step 71 closes it.
		int step = stage;
		try {
			if (step == 1) {
				dismissed = false;
				GameWorld.loadStrings(2 + levelIndex);
				if (levelIndex != 6 && levelIndex != 9) {
					return false;
				}
				return false;
			}
			if (step == 3) {
				GameWorld.loadTrackData(levelIndex);
				GameWorld.createOffscreen();
				return false;
			}
			// Steps 4..13 load resource slots 0..9.
			if (step < 14) {
				int slot;
				GameWorld.loadResource(slot = step - 4, levelIndex);
				return false;
			}
			if (step < 15) {
				GameWorld.loadStageResources(levelIndex, true);
				GameWorld.splitTiles(cellSheet);
				return false;
			}
			if (step == 15) {
				GameWorld.loadLevel(levelIndex);
				return false;
			}
			if (step == 17) {
				GameWorld.openResource("/2");
				GameWorld.collectSprites();
				return false;
			}
			if (step < 71 && step > 17) {
				int j = step - 18;
				if (resourceSizes[j] == 1) {
					sprites[j] = GameWorld.loadSprite(j);
					// Sprites 0 and 25 have their frames cached and their data released. The
					// sprites listed below are instead bound to a Sprite slot in pool 0.
					if (j != 0 && j != 25) {
						if (j == 2 || j == 4 || j == 3 || j == 10 || j == 18 || j == 28 || j == 34 || j == 36
								|| j == 14 || j == 29 || j == 41 || j == 12 || j == 13 || j == 15 || j == 27
								|| j == 40 || j == 47 || j == 16 || j == 17 || j == 30 || j == 49 || j == 48
								|| j == -1) {
							int slot = -1;
							switch (j) {
								case 2: {
									slot = 1;
									break;
								}
								case 4: {
									slot = 2;
									break;
								}
								case 3: {
									slot = 3;
									break;
								}
								case 10: {
									slot = 4;
									break;
								}
								case 34: {
									slot = 0;
									break;
								}
								case 18: {
									slot = 5;
									break;
								}
								case 28: {
									slot = 6;
									break;
								}
								case 36: {
									slot = 7;
									break;
								}
								case 14: {
									slot = 8;
									break;
								}
								case 29: {
									slot = 9;
									break;
								}
								case 41: {
									slot = 10;
									break;
								}
								case 12: {
									slot = 11;
									break;
								}
								case 13: {
									slot = 12;
									break;
								}
								case 15: {
									slot = 13;
									break;
								}
								case 27: {
									slot = 14;
									break;
								}
								case 40: {
									slot = 15;
									break;
								}
								case 47: {
									slot = 16;
									break;
								}
								case 16: {
									slot = 17;
									break;
								}
								case 17: {
									slot = 18;
									break;
								}
								case 30: {
									slot = 19;
									break;
								}
								case 49: {
									slot = 20;
									break;
								}
								case 48: {
									slot = 21;
									break;
								}
								case -1: {
									slot = 22;
								}
							}
							Sprite.slots[slot] = sprites[j];
							Sprite.slots[slot].setPool(0);
						}
					} else {
						try {
							sprites[j].cacheFrames(0, 0, -1, -1);
							sprites[j].releaseData();
						} catch (Exception spriteError) {
							System.out.println("s_sprites[idx]----error=====  " + j);
						}
					}
				}
				return false;
			}
			if (step == 71) {
				Sprite.setPoolLimit(0, 500);
				System.gc();
				GameWorld.closeResource();
				return false;
			}
			if (step == 76) {
				return false;
			}
			if (step == 77) {
				System.gc();
				return false;
			}
			if (step == 78) {
				return false;
			}
			// A pending save is restored when dataLoaded is set. Otherwise the actors are spawned
			// fresh from the level script.
			if (step == 79) {
				GameWorld.saveGameState();
				if (dataLoaded) {
					GameWorld.restoreSaveState(true);
					GameWorld.restorePlayer();
					GameWorld.updateAwakeObjects();
					dataLoaded = false;
					return false;
				}
				GameWorld.loadActors(false);
				return false;
			}
			// Only steps above 79 report completion. Steps 76 and 78 do nothing, and any other
			// step not handled above only runs the collector.
			if (step > 79) {
				return true;
			}
			System.gc();
			return false;
		} catch (Exception error) {
			error.printStackTrace();
			return false;
		}
	}

	private static void unloadStage() {
		int i;
		GameWorld.resetStage();
		levelScript = null;
		hasSave = false;
		Actor.resetState();
		GameWorld.unloadScripts();
		GameWorld.releaseImages();
		GameWorld.releaseLayers();
		cachedSpriteA = null;
		cachedSpriteB = null;

		// Sprites 33 and 35 from loadStage2 are kept across levels.
		for (i = 0; i < 53; i++) {
			if (i == 35 || i == 33) continue;
			sprites[i] = null;
		}
		// Strings 2..10 match loadStrings(2 + levelIndex) for levels 0..8.
		for (i = 2; i < 11; i++) {
			GameWorld.unloadStrings(i);
		}
		for (i = 0; i < 23; i++) {
			Sprite.slots[i] = null;
		}
		Sprite.clearPool(0);
		Sprite.clearPool(1);
		System.gc();
	}

	public static final void clearPools() {
		int i;
		for (i = 0; i < maxEffects; i++) {
			if (actors2[i] == null) continue;
			actors2[i].sprite = null;
			actors2[i] = null;
		}
		effectCount = 0;
		debrisCount = 0;
		for (i = 0; i < maxDebris; i++) {
			if (debrisPool[i] == null) continue;
			debrisPool[i].sprite = null;
			debrisPool[i] = null;
		}
		cineCount = 0;
		for (i = 0; i < maxCineActors; i++) {
			if (cineActors[i] == null) continue;
			cineActors[i].sprite = null;
			cineActors[i] = null;
		}
	}

	/**
	 * This reads from saveBuffer. Bytes 86..103 hold 9 counts, 104..643 hold 9 rows of 30 shorts
	 * (104 + 540 = 644), and actor slot states start at 999.
	 */
	public static final void saveGameState() {
		int index;
		for (index = 0; index < 9; index++) {
			levelOffsets[index] = GameWorld.readShort(saveBuffer, 86 + 2 * index);
		}
		activeSpawnCount = levelOffsets[levelIndex];
		for (index = 0; index < 9; index++) {
			for (int j = 0; j < 30; j++) {
				levelLayouts[index][j] = GameWorld.readShort(saveBuffer, 104 + index * 30 * 2 + j * 2);
			}
		}
		// activeSpawnList aliases the level's row, so removeActor appends into it. Its capacity is
		// 30.
		activeSpawnList = levelLayouts[levelIndex];
		for (index = 0; index < maxActors; index++) {
			actorActive[index] = GameWorld.readByte(saveBuffer, 999 + index);
		}
	}

	private static void resetCounters() {
		barTarget = 60;
		cardSpeed = 60;
		cooldownA = 60;
		cooldownB = 60;
		bonusCount2 = 0;
		bonusTotal = 0;
		bonusScore = 0;
	}

	private static void restorePlayer() {
		if (levelIndex == 3) {
			// Level 3 keeps extra state at 644..652: a flag, then both companions' shared position
			// and state.
			Actor.debugDraw = GameWorld.readByte(saveBuffer, 644) == 1;
			if (companionA != null && Actor.debugDraw) {
				companionB.posX = companionA.posX = GameWorld.readShort(saveBuffer, 645);
				companionB.posY = companionA.posY = GameWorld.readShort(saveBuffer, 647);
				companionB.state = companionA.state = GameWorld.readInt2(saveBuffer, 649);
			}
		}
		// The saved player position is applied only before the game has started.
		if (player != null && !gameStarted) {
			player.posX = GameWorld.readShort(saveBuffer, 18);
			player.posY = GameWorld.readShort(saveBuffer, 20);
			player.flipped = GameWorld.readShort(saveBuffer, 22) == 1;
			dismissed = GameWorld.readShort(saveBuffer, 24) == 1;
			// Level 5 places the player 20 units higher than the saved position.
			if (levelIndex == 5) {
				player.posY -= 20;
			}
		}
		GameWorld.restoreFlags();
	}

	public static final void restoreFlags() {
		// Bytes 26..43 hold the checkpoint and the two-entry tables, 60..75 hold the counters, and
		// 653..663 hold one byte per flag, where 1 means true.
		Actor.checkpoint = GameWorld.readShort(saveBuffer, 26);
		for (int k = 0; k < 2; k++) {
			Actor.attackBonus[k] = GameWorld.readShort(saveBuffer, 28 + 2 * k);
			Actor.accelTable[k] = GameWorld.readShort(saveBuffer, 32 + 2 * k);
			Actor.bestDistances[k] = GameWorld.readShort(saveBuffer, 36 + 2 * k);
			Actor.bestKills[k] = GameWorld.readShort(saveBuffer, 40 + 2 * k);
		}
		cardSpeed = GameWorld.readShort(saveBuffer, 60);
		barTarget = GameWorld.readShort(saveBuffer, 62);
		bonusCount2 = GameWorld.readShort(saveBuffer, 64);
		cooldownB = GameWorld.readShort(saveBuffer, 66);
		cooldownA = GameWorld.readShort(saveBuffer, 68);
		bonusTotal = GameWorld.readShort(saveBuffer, 70);
		bonusScore = GameWorld.readInt2(saveBuffer, 72);
		Actor.hasDoubleJump = GameWorld.readByte(saveBuffer, 653) == 1;
		Actor.hasDash = GameWorld.readByte(saveBuffer, 654) == 1;
		Actor.debugMode = GameWorld.readByte(saveBuffer, 655) == 1;
		Actor.fullscreen = GameWorld.readByte(saveBuffer, 656) == 1;
		Actor.hasHook = GameWorld.readByte(saveBuffer, 657) == 1;
		Actor.gameOver3 = GameWorld.readByte(saveBuffer, 658) == 1;
		Actor.hasBoots = GameWorld.readByte(saveBuffer, 659) == 1;
		Actor.alertSent = GameWorld.readByte(saveBuffer, 660) == 1;
		Actor.enableAI = GameWorld.readByte(saveBuffer, 661) == 1;
		Actor.active2 = GameWorld.readByte(saveBuffer, 662) == 1;
		Actor.blocked2 = GameWorld.readByte(saveBuffer, 663) == 1;
	}
}
