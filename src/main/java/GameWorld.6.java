import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld extends Canvas implements Runnable {
   static Sprite font;
   public static Sprite[] sprites;
   private static Image menuBackground;
   private static Image menuIcons;
   public static Random random;
   public static Graphics graphics;
   public static boolean active;
   static int previousState;
   public static final int[] teamColors = {-16711936, -16733696, -16261377, -16759862};
   public static int[] borderPoints = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74,
         120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
   public static boolean redrawAll = true;
   public static boolean frozen = false;
   public static int scrollX = -41;
   public static int scrollY;
   public static int lives = 5;
   public static int energy = 60;
   public static int maxEnergy = 60;
   public static int energyTimer = 0;
   public static int health = 60;
   public static int maxHealth = 60;
   public static int score = 0;
   public static int bonus = 0;
   public static long lastTickTime = 0L;
   public static int state;
   public static int frameCounter;
   public static long startTime;
   public static boolean paused;
   static int keyRepeat;
   static final int[] stageParams;
   public static int cameraX;
   public static int cameraY;
   public static int targetCameraX;
   public static int targetCameraY;
   public static int scrollSpeedX;
   public static int scrollSpeedY;
   public static int shakeOffset;
   public static int[] cameraBounds;
   public static int cameraMode;
   public static boolean cameraLocked;
   public static int lockedActorId;
   public static int bossHealth;
   public static boolean bossActive;
   public static int bossMaxHealth;
   public static int spawnTimer;
   public static int spawnIndex;
   public static int waveIndex;
   public static Actor leader;
   static int lastSelectedB;
   private static boolean confirmDialogOpen;
   static final int[] levelTerrainTypes;
   public static int levelIndex;
   public static int killCount;
   public static int comboCount;
   public static Actor[] actors;
   public static int actorCount;
   private static String[] levelNames;
   private static boolean freshStart;
   public static int mapWidth;
   public static int mapHeight;
   public static int mapPixelWidth;
   public static int mapHeight2;
   private static byte[] collisionMap;
   private static byte[] cellIndexA;
   private static byte[] cellAttrA;
   private static byte[] cellIndexB;
   private static byte[] cellAttrB;
   public static int mapCols;
   public static int mapColsStart;
   public static int mapRows;
   public static Image[] tilesMirrored;
   public static Image[] tilesFlipped;
   public static int tilesetWidth;
   public static int tilesetHeight;
   static int[] sineTable;
   public static int[][] scriptTable;
   private static String[][] texts;
   public static final int[] softKeyTextIds;
   private static String resourceName;
   private static InputStream resourceStream;
   private static int streamPos;
   private static short entryCount;
   private static int[] chunkOffsets;
   private static short chunkCount;
   private static short[] chunkStarts;
   private static int currentChunk;
   private static byte[] skipBuffer;
   private static int menuId;
   public static int menuSelection;
   private static byte[][] menuItems;
   static byte[] saveBuffer;
   static boolean godMode;
   public static boolean settingEnabled;

   private static void restoreStageState(boolean restore) {
      if (levelIndex == 5 && restore) {
         for (int i = 0; i < 3; i++) {
            // Save layout for level 5: three link ids as shorts from 664, 54 state bytes from 677
            // to 730, the locked actor id at 731, the camera top at 733 and a Y offset at 735.
            Actor.savedLinkIds[i] = readShort(saveBuffer, 664 + i * 2);
         }
         for (int i = 0; i < 54; i++) {
            Actor.savedStates[i] = readByte(saveBuffer, 677 + i);
         }
      }
      // A fresh start always spawns without restored state, whatever the caller asked for.
      if (freshStart) {
         spawnActors(false);
      } else {
         spawnActors(restore);
      }
      // Actors must exist before their uids can be matched against the saved link ids, so this
      // runs after spawning.
      if (levelIndex == 5 && restore) {
         lockedActorId = readShort(saveBuffer, 731);
         for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            for (int slot = 0; slot < 3; slot++) {
               if (Actor.savedLinkIds[slot] != -1 && Actor.savedLinkIds[slot] == actor.uid) {
                  Actor.linkedActors[slot] = actor;
                  bindActorSlot(Actor.linkedActors[slot], slot);
               }
            }
            if (lockedActorId != -1) {
               if (lockedActorId == actor.uid) {
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
               }
               if (actor.spawnGroup == lockedActorId) {
                  short savedCameraY = readShort(saveBuffer, 733);
                  int targetY = savedCameraY + readShort(saveBuffer, 735);
                  int[] bounds = cameraBounds;
                  // The camera top is kept 2 pixels above the saved value. The lower bound sits
                  // one 320-pixel screen below it.
                  int cameraTop = savedCameraY - 2;
                  cameraY = cameraTop;
                  targetCameraY = cameraTop;
                  bounds[1] = cameraTop;
                  // The actor is placed at the saved height, and offsetY keeps the distance it was
                  // moved.
                  actor.offsetY = actor.posY - targetY;
                  actor.posY = targetY;
                  cameraBounds[3] = cameraY + 320;
                  actor.flags |= 0x10;
                  actor.flags &= ~0x20;
                  cameraMode = 4;
               }
            }
         }
         // Slots saved as -1 are cleared so that no actor linked before the reload stays attached.
         for (int slot = 0; slot < 3; slot++) {
            if (Actor.savedLinkIds[slot] == -1) {
               Actor.linkedActors[slot] = null;
            }
         }
      }
   }

   private static void reloadStage() {
      resetWorld();
      Actor.resetAll();
      resetTeams();
      restoreStageState(true);
      initCamera();
      energy = maxEnergy;
      resetHud();
      resetEffects();
      comboCount = 0;
      killCount = 0;
      // Emptying sprite cache 0 makes its images load again after the reload.
      for (int i = 0; i < Sprite.cache[0].length; i++) {
         Sprite.cache[0][i] = null;
      }
      setState(8);
      redrawAll = true;
   }

   // Reads a layer and then the map width and height stored in the following entry.
   private static byte[] readLayerAndDims(int entry) throws Exception {
      byte[] layer = readEntry(entry);
      seekEntry(entry + 1);
      mapWidth = readU16();
      mapHeight = readU16();
      return layer;
   }

   private static byte[] readRawLayer(int entry) throws Exception {
      byte[] layer;
      return layer = readEntry(entry);
   }

   private static void loadStageCollision(int wLev, boolean bSingle) throws Exception {
      // Levels 11, 12 and 13 reuse the map files of levels 9, 11 and 9.
      if(wLev == 11) {
         openResource(levelNames[wLev - 2]);
      } else if (wLev == 12) {
         openResource(levelNames[wLev - 1]);
      } else if(wLev == 13) {
         openResource(levelNames[wLev - 4]);
      } else {
         openResource(levelNames[wLev]);
      }

      // A single-map resource keeps collision at entry 2, with its size in entry 3. Every other
      // layer then sits five entries later than in the other layout.
      if(bSingle) {
         collisionMap = readLayerAndDims(2);
      }

      cellIndexA = readLayerAndDims(bSingle?5:0);
      cellAttrA = readRawLayer(bSingle?7:2);
      cellIndexB = readLayerAndDims(bSingle?8:3);
      cellAttrB = readRawLayer(bSingle?10:5);
      // Each call to readLayerAndDims overwrites mapWidth and mapHeight, so the size read with
      // cellIndexB is the one kept.
      mapColsStart = mapWidth;
      mapCols = mapWidth;
      mapRows = mapHeight;
      // Tiles are 20 pixels square, so a map 12 tiles wide is 240 pixels wide.
      mapPixelWidth = mapWidth * 20;
      mapHeight2 = mapHeight * 20;
      closeResource();
      if(bSingle) {
         // Bytes stored as -1 are turned into 0, so that they read as empty tiles.
         for(int i = 0; i < collisionMap.length; ++i) {
            if(collisionMap[i] == -1) {
               collisionMap[i] = 0;
            }
         }
      }

      lastSelectedB = -1;
   }

   private static void releaseMapLayers() {
      cellIndexA = null;
      cellAttrA = null;
      cellIndexB = null;
      cellAttrB = null;
      collisionMap = null;
   }

   // Tiles outside the map count as solid (24) or empty (0) depending on the level's terrain type.
   public static final int getCollisionTile(int tileX, int tileY) {
      // Rows above the map are handled separately. They are empty for terrain type 3 and solid for
      // every other type.
      if (tileX >= 0 && tileX < mapWidth && tileY < mapHeight) {
         if (levelTerrainTypes[levelIndex] == 3) {
            if (tileY < 0) {
               return 0;
            }
         } else if (tileY < 0) {
            return 24;
         }
         return collisionMap[tileX + tileY * mapWidth];
      }
      if (levelTerrainTypes[levelIndex] == 2) {
         return 0;
      }
      return 24;
   }

   public static final void setCollisionTile(int tileX, int tileY, int value) {
      // Writes outside the map are ignored.
      if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
         collisionMap[tileX + tileY * mapWidth] = (byte) value;
         return;
      }
   }

   private static void loadSineTable() throws Exception {
      openResource("/17");
      seekEntry(0);
      sineTable = new int[256];
      for (int i = 0; i < 256; i++) {
         sineTable[i] = readInt32();
      }
      closeResource();
   }

   private static void loadScriptTable() throws Exception {
      openResource("/18");
      byte[] data = readEntry(0);
      closeResource();
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream input;
      int rowCount;
      // This table is read with DataInputStream, so its ints are big-endian, unlike the
      // little-endian readers used elsewhere. The layout is a row count, then for each row a
      // length followed by that many values.
      scriptTable = new int[rowCount = (input = new DataInputStream(stream)).readInt()][];
      for (int row = 0; row < scriptTable.length; row++) {
         int length = input.readInt();
         scriptTable[row] = new int[length];
         for (int col = 0; col < length; col++) {
            scriptTable[row][col] = input.readInt();
         }
      }
   }

   // Integer approximation of sqrt(dx * dx + dy * dy).
   public static final int approxDistance(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }
      if (dy < 0) {
         dy = -dy;
      }
      int min;
      int max;
      if (dx < dy) {
         min = dx;
         max = dy;
      } else {
         min = dy;
         max = dx;
      }
      // The sum is scaled by 1024, so max * 1007 + min * 441 approximates the length. For dx = 3
      // and dy = 4 this gives 4028 + 1323 = 5351.
      int approx = max * 1007 + min * 441;
      // When the longer side is under 16 times the shorter one, the sum overshoots, so max * 40 is
      // taken off. For 3 and 4 this leaves 5191.
      if (max < min << 4) {
         approx -= max * 40;
      }
      // Adding 512 before the shift rounds to the nearest unit: (5191 + 512) >> 10 = 5.
      return approx + 512 >> 10;
   }

   public static final int sin(int degrees) {
      // Negative angles are raised into range first so that the modulo never sees a negative
      // value.
      for (; degrees < 0; degrees += 360) {}
      // The 360 degrees map onto 256 table entries, so 90 degrees reads entry 90 * 256 / 360 = 64.
      return sineTable[degrees % 360 * 256 / 360];
   }

   public static final int cos(int degrees) {
      return sin(90 - degrees);
   }

   public static final int randomRange(int min, int max) {
      // With equal bounds, max is returned. Otherwise the result lies from min up to, but not
      // including, max.
      if (max != min) {
         int value;
         if ((value = random.nextInt()) < 0) {
            value *= -1;
         }
         return min + value % (max - min);
      }
      return max;
   }

   public static final int fastDistance(int dx, int dy) {
      if (dx == 0 && dy == 0) {
         return 0;
      }
      if (dx < 0) {
         dx = -dx;
      }
      if (dy < 0) {
         dy = -dy;
      }
      int min = dx > dy ? dy : dx;
      // This works out to max + 3/8 * min, using shifts only. For 10 and 10 it gives 20 - 5 - 2 +
      // 1 = 14, close to the true 14.14. Small inputs lose precision: 3 and 4 give 6.
      return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
   }

   private static Sprite loadSprite(int entry) throws Exception {
      Sprite sprite = new Sprite();
      sprite.load(readEntry(entry), 0);
      return sprite;
   }

   public static final Sprite getSprite(int index) {
      return sprites[index];
   }

   // Loads a text table and replaces the "#SK" placeholder with text 29 of table 0.
   private static void loadTexts(int table) throws Exception {
      openResource("/15");
      byte[] data = readEntry(table);
      closeResource();
      parseTexts(table, data);
      // Table 0 must already be parsed, even when another table is being loaded.
      String softKey = texts[0][29];
      for (int i = 0; i < softKeyTextIds.length; i++) {
         int textId = softKeyTextIds[i];
         texts[0][textId] = replaceText(texts[0][textId], "#SK", softKey);
      }
      // Text 29 is cleared after use, so getText(0, 29) returns null from then on.
      texts[0][29] = null;
   }

   private static void releaseTexts(int table) {
      unloadTexts(table);
   }

   static final void parseTexts(int table, byte[] data) {
      if (data == null) {
         return;
      }
      try {
         InputStream stream = new ByteArrayInputStream(data);
         DataInputStream input;
         (input = new DataInputStream(stream)).skip(6L);
         short count = input.readShort();
         texts[table] = new String[count];
         for (int i = 0; i < count; i++) {
            // Strings are stored upper-cased and trimmed. If reading fails, the rest of the array
            // stays null and the error is swallowed.
            texts[table][i] = input.readUTF().toUpperCase().trim();
         }
         input.close();
         stream.close();
         return;
      } catch (Exception ex) {
         return;
      }
   }

   static final void unloadTexts(int table) {
      texts[table] = null;
   }

   static final String getText(int table, int index) {
      return texts[table][index];
   }

   static final int writeByte(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte) value;
      return offset;
   }

   static final int writeShort(byte[] buffer, int offset, short value) {
      buffer[offset++] = (byte) (value & 0xff);
      buffer[offset++] = (byte) (value >>> 8 & 0xff);
      return offset;
   }

   static final int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte) (value & 0xff);
      buffer[offset++] = (byte) (value >>> 8 & 0xff);
      buffer[offset++] = (byte) (value >>> 16 & 0xff);
      buffer[offset++] = (byte) (value >>> 24 & 0xff);
      return offset;
   }

   static final byte readByte(byte[] buffer, int offset) {
      return buffer[offset];
   }

   static final short readShort(byte[] buffer, int offset) {
      // Save data is little-endian. Bytes 0x34, 0x12 read as 0x1234. The cast to short makes
      // 0xFFFF come back as -1, which the restore code treats as "no link".
      return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
   }

   static final int readInt(byte[] buffer, int offset) {
      return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
   }

   // Cuts the tileset into 20x20 tiles, once mirrored and once rotated.
   private static void sliceTileset(Image image) {
      tilesetWidth = image.getWidth();
      tilesetHeight = image.getHeight();
      // Pixels beyond the last whole 20-pixel column or row are dropped.
      int columns = tilesetWidth / 20;
      int rows = tilesetHeight / 20;
      tilesMirrored = new Image[columns * rows];
      tilesFlipped = new Image[columns * rows];
      for (int i = 0; i < columns * rows; i++) {
         // Tiles are numbered row by row. In a 100-pixel-wide image, tile 7 starts at (40, 20).
         // Transform 2 mirrors a tile left to right, and transform 1 flips it top to bottom.
         tilesMirrored[i] = Image.createImage(image, i % columns * 20, i / columns * 20, 20, 20, 2);
         tilesFlipped[i] = Image.createImage(image, i % columns * 20, i / columns * 20, 20, 20, 1);
      }
   }

   // Opens a packed resource: entry count, chunk count and the first entry index of each chunk.
   static final void openResource(String name) throws Exception {
      // Opening the same name again keeps the current stream, chunk and position untouched.
      if (resourceName != null && name.compareTo(resourceName) == 0) {
         return;
      }
      if (resourceStream != null) {
         closeResource();
      }
      resourceName = name;
      resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
      entryCount = (short) readU16();
      chunkCount = (short) readU16();
      chunkStarts = new short[chunkCount];
      for (int i = 0; i < chunkCount; i++) {
         chunkStarts[i] = (short) readU16();
      }
      currentChunk = 0;
      readChunkOffsets();
   }

   private static void readChunkOffsets() throws Exception {
      int entries;
      if (currentChunk == chunkCount - 1) {
         entries = entryCount - chunkStarts[currentChunk];
      } else {
         entries = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }
      // One more offset than entries is read so that the last entry also has an end bound.
      chunkOffsets = new int[entries + 1];
      for (int i = 0; i < entries + 1; i++) {
         chunkOffsets[i] = readInt32();
      }
   }

   static final void closeResource() throws Exception {
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }
      streamPos = 0;
   }

   // Positions the stream at the given entry, opening its chunk file if needed; returns the entry size.
   static final int seekEntry(int entry) throws Exception {
      int chunk;
      // This finds the last chunk whose first entry index is not above the requested entry.
      for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > entry; chunk--) {}
      if (currentChunk != chunk) {
         currentChunk = chunk;
         closeResource();
         // Chunk 0 lives in the base file after the header. The entry count, chunk count and chunk
         // starts must be read past before its offset table.
         if (currentChunk == 0) {
            resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            readU16();
            readU16();
            for (int i = 0; i < chunkCount; i++) {
               readU16();
            }
         } else {
            // Every other chunk has its own file, named after the resource with "." and the chunk
            // number appended.
            resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
         }
         readChunkOffsets();
      } else if (resourceStream == null) {
         if (currentChunk == 0) {
            resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
         } else {
            resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
         }
      }
      int local = entry - chunkStarts[currentChunk];
      int offset = chunkOffsets[local];
      // Every entry begins with one byte that is not part of its data. The size is therefore one
      // less than the offset gap, and that byte is consumed just below. An entry with equal
      // offsets gets size -1, and readEntry then returns null.
      int size = chunkOffsets[local + 1] - chunkOffsets[local] - 1;
      seekTo(offset);
      readByteFromStream();
      return size;
   }

   static final byte[] readEntry(int entry) throws Exception {
      int size;
      if ((size = seekEntry(entry)) < 0) {
         return null;
      }
      byte[] data;
      readFully(data = new byte[size], 0, data.length);
      return data;
   }

   static final void seekTo(int position) throws Exception {
      if (streamPos == position) {
         return;
      }
      // The stream cannot move backwards. Going back reopens the current chunk's file and skips
      // forward from its start, so the position is absolute. Going forward skips only the
      // difference.
      if (streamPos > position) {
         closeResource();
         if (currentChunk == 0) {
            resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
         } else {
            resourceStream = resourceName.getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".").append(currentChunk).toString());
         }
      } else {
         position -= streamPos;
      }
      skipBytes(position);
   }

   static final void skipBytes(int count) throws Exception {
      if (count == 0) {
         return;
      }
      if (skipBuffer == null) {
         skipBuffer = new byte[256];
      }
      // Skipping is done by reading into a shared 256-byte buffer, so that streamPos stays in step
      // with the bytes actually consumed.
      for (; count > 256; count -= 256) {
         readFully(skipBuffer, 0, 256);
      }
      if (count > 0) {
         readFully(skipBuffer, 0, count);
      }
   }

   static final int readByteFromStream() throws Exception {
      int read;
      if ((read = resourceStream.read()) >= 0) {
         streamPos++;
      }
      return read;
   }

   static final int readU16() throws Exception {
      // Resource numbers are little-endian: the low byte comes first.
      return readByteFromStream() & 0xff | (readByteFromStream() & 0xff) << 8;
   }

   static final int readInt32() throws Exception {
      return readByteFromStream() & 0xff | (readByteFromStream() & 0xff) << 8 | ((readByteFromStream() & 0xff) << 16 | (readByteFromStream() & 0xff) << 24);
   }

   static final int readFully(byte[] buffer, int offset, int length) throws Exception {
      int position = offset;
      int remaining = length;
      int unused = 0;
      while (remaining > 0) {
         int read = resourceStream.read(buffer, position, remaining);
         remaining -= read;
         position += read;
      }
      // streamPos counts every byte taken from the stream, and seekTo relies on it to decide
      // whether to reopen.
      streamPos += length;
      return length;
   }

   private void paintMenu() {
      checkPause();
      setClipRect(0, 0, 240, 320);
      if (menuBackground == null) {
         loadMenuAssets(0, true);
      }
      drawImage(menuBackground, 0, 0, 0);
      drawPanel(23, 100, 194, 177, 217);
      if (godMode) {
         font.palette = 0;
         font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
      }
      if (godMode) {
         graphics.setColor(16777215);
         graphics.drawString(new StringBuffer().append("level :").append(levelIndex).toString(), 0, 10, 0);
         if (isKeyPressed(1)) {
            levelIndex++;
         }
         // In god mode, the level choice wraps from past 8 back to 0.
         if (levelIndex > 8) {
            levelIndex = 0;
         }
         if (isKeyPressed(2048)) {
            menuBackground = null;
            setState(9);
         }
      }
      font.palette = 0;
      drawMenu(menuId, 120, 110 + menuOffsetRows() * 9);
      font.palette = 0;
      if (confirmDialogOpen) {
         drawConfirmDialog();
      } else {
         handleMenuNavigation(menuItems[menuId].length, false);
      }
      updateMenu(menuId);
   }

   private static String getMenuItemText(int menu, int item) {
      return getText(0, menuItems[menu][item]);
   }

   /**
    * Each row returned shifts the menu down by 9 pixels, half of an 18-pixel row. This keeps the
    * list centred when items are hidden.
    */
   private static int menuOffsetRows() {
      int rows = 0;
      if (menuId == 0) {
         rows += 2;
      }
      if (!Device.soundSupported()) {
         rows++;
      }
      if (!Device.volumeSupported()) {
         rows++;
      }
      return rows;
   }

   // Items 4 and 5 are shown only when the device supports them.
   private static void drawMenu(int menu, int x, int y) {
      int row = 0;
      for (int i = 0; i < menuItems[menu].length; i++) {
         // In menus 0 and 2, items 4 and 5 are both hidden when there is no sound. When there is
         // sound but no volume control, only item 5 is hidden.
         if (menu != 0 && menu != 2 || (!Device.soundSupported() ? menuItems[menu][i] != 4 && menuItems[menu][i] != 5 : Device.volumeSupported() || menuItems[menu][i] != 5)) {
            int itemX = x;
            String label = getMenuItemText(menu, i);
            if (menu != 0 && menu != 2 || !Device.soundSupported() || menuItems[menu][i] != 4) {
               if (menu != 0 && menu != 2 || !Device.soundSupported() || !Device.volumeSupported() || menuItems[menu][i] != 5) {
                  if (menu == 1) {
                     font.palette = menuSelection == i ? 1 : 0;
                  } else {
                     font.palette = menuSelection == i ? 2 : 0;
                  }
               } else {
                  font.palette = menuSelection == i ? 2 : 1;
               }
            } else {
               font.palette = menuSelection == i ? 2 : 1;
            }
            if (menuItems[menu][i] == 6) {
               font.drawString(graphics, new StringBuffer().append(label).append(": ").append(settingEnabled ? getText(0, 23) : getText(0, 24)).toString(),
                     itemX, 18 * row + y, 3);
            } else {
               font.drawString(graphics, label, itemX, 18 * row + y, 3);
            }
            if (menuItems[menu][i] == 4) {
               Device.drawIcon(graphics, menuIcons, itemX + Sprite.textWidth / 2 + 3, 18 * row + y, 6);
            } else if (menuItems[menu][i] == 5) {
               Device.drawIconMirrored(graphics, menuIcons, itemX + Sprite.textWidth / 2 + 3, 18 * row + y, 6);
            }
            if (menuSelection == i) {
               // frameCounter % 6 >> 1 steps the cursor animation through frames 0, 1 and 2, two
               // ticks each.
               sprites[35].drawFrame(graphics, 5, frameCounter % 6 >> 1, state == 14 ? 60 : 45, y + row * 18, 1, 0, 0);
            }
            row++;
         }
      }
      drawSoftKeys(menu == 1 ? getText(0, 18) : "", getText(0, 21));
   }

   // Moves the selection up or down, skipping items 4 and 5 when the device lacks support for them.
   private static void handleMenuNavigation(int itemCount, boolean altKeys) {
      // An empty menu returns here, which avoids taking a modulo by zero.
      if (itemCount <= 0) {
         return;
      }
      if (isKeyPressed(altKeys ? 4112 : 16388)) {
         consumeKeys(-1);
         // Adding itemCount - 1 and taking the modulo moves up one with wrap-around. With 5 items,
         // selection 0 becomes 4.
         menuSelection += itemCount - 1;
         menuSelection %= itemCount;
         // On landing on a hidden item 5, the selection moves up again: two more steps when items
         // 4 and 5 are both hidden, one more when only item 5 is hidden. This assumes item 4 sits
         // directly above item 5.
         if ((menuId == 0 || menuId == 2) && menuItems[menuId][menuSelection] == 5) {
            if (!Device.soundSupported()) {
               menuSelection += itemCount - 2;
               menuSelection %= itemCount;
               return;
            }
            if (Device.soundSupported() && !Device.volumeSupported()) {
               menuSelection += itemCount - 1;
               menuSelection %= itemCount;
               return;
            }
         }
      } else if (isKeyPressed(altKeys ? 8256 : 33024)) {
         consumeKeys(-1);
         menuSelection++;
         menuSelection %= itemCount;
         if (menuId == 0 || menuId == 2) {
            if (menuItems[menuId][menuSelection] == 4) {
               if (!Device.soundSupported()) {
                  // Without sound, moving down onto item 4 jumps past it and item 5 together.
                  menuSelection += 2;
                  menuSelection %= itemCount;
                  return;
               }
            } else if (menuItems[menuId][menuSelection] == 5 && Device.soundSupported() && !Device.volumeSupported()) {
               menuSelection++;
               menuSelection %= itemCount;
            }
         }
      }
   }
}
