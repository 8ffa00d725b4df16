import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameWorld extends Canvas
  implements Runnable
{

  static SpriteSheet textFont;
  private static Image backgroundImage;
  public static Graphics graphics;

  public static boolean running;
  
  static int tickCounter;

  public static final int[] teamColors = { -16711936, -16733696, -16261377, -16759862 };
  public static int[] barOffsets = { 73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120 };
  public static int[] bodyCoords = { 64, 120, 120, 64, 176, 120, 120, 176 };
  public static boolean active = true;
  public static boolean debugMode = false;
  public static int barTarget = 60;
  public static int cardSpeed = 60;
  public static int bonusCount2 = 0;
  public static int cooldownA = 60;
  public static int cooldownB = 60;
  public static int bonusTotal = 0;
  public static int bonusScore = 0;

  public static int screenState;
  public static int previousState;
  public static int loadingStep;
  public static long elapsedTime;
  public static boolean censored;
  public static boolean paused;
  
  static int animStep;
  static int centerX;
  static final int[] hitBoxes;
  public static int cameraX;
  public static int cameraY;
  public static int comboCount;
  public static int keyHeld;
  public static int cameraVelX;
  public static int cameraVelY;
  public static int bonusCount;
  public static int cameraBoundRight;
  public static int counterS;
  public static int lastX;
  public static int cameraSpeed;
  public static int cameraMode2;
  public static int cameraPhase;
  public static int lastCameraPhase;
  public static boolean cameraLocked;
  public static boolean atBottomEdge;
  public static boolean cameraFollowing;
  public static boolean sceneChanged;
  public static boolean dropping;
  public static int frameSkip;
  public static boolean actorFound;
  public static int activeMenu;
  public static boolean adsEnabled;
  public static int anim;
  public static int pendingViewport;
  public static Actor currentScene;
  public static Actor nextStage;
  
  static int[] buffer;
  static int bufferHead;
  static int bufferTail;
  static int bufferSize;
  
  private static boolean keyHeld2;
  private static Image logoImage;
  private static SpriteSheet keypadSprite;
  static boolean dialogOpen;
  public static int dialogCount;
  static final int[] dialogOffsets;
  public static int levelIndex;
  public static int maxLevel;
  public static boolean dismissed;
  public static int hitCount;
  public static int maxHits;
  public static boolean bossMode;
  public static String dialogText;
  public static int phase;
  
  // Actors
  public static Actor player;
  public static Actor companionA;
  public static Actor companionB;
  public static int maxEffects;
  public static int maxDebris;
  public static Actor[] actors;
  public static int actorCount;
  public static Actor[] actors2;
  public static int effectCount;
  public static Actor[] debrisPool;
  public static int debrisCount;
  public static Actor[] cineActors;
  public static int cineCount;
  public static int mapPixelWidth;
  public static int mapHeight2;
  private static byte[] collisionMap;
  public static int cursorIndex;
  private static byte[][] mapLayers;
  public static boolean gameWon;
  public static boolean pendingReset;
  public static int activeCount;
  static byte[] saveBuffer;
  static boolean cheatAllowed;
  static boolean cheatOn;
  public static int countD;
  public static int countE;
  public static boolean firstRun;

  public static final void followPlayer()
  {
    // Both clamps run before the snap, so the snap works on an already bounded and shaken camera.
    clampCamera2();
    clampCamera();
    // Snaps to the left bound or to right bound minus the 240 px screen width. This happens only
    // with no menu open and no vertical shake running.
    if ((player.posX - 80 <= bonusCount) && (player.velX > 0) && (activeMenu == -1) && (bufferTail <= 0))
      cameraX = bonusCount;
    else if ((player.posX + 80 > cameraBoundRight) && (player.velX < 0) && (activeMenu == -1) && (bufferTail <= 0))
      cameraX = (cameraBoundRight - 240);
  }

  private static void clampCamera()
  {
    if (bufferSize > 0)
    {
      // Horizontal shake: the sign flips on every odd count, so counts 6,5,4,3,2,1 move cameraX by
      // +3,-3,+2,-2,+1,-1 and the camera ends where it started.
      int half = bufferSize / 2;
      int offset = half + bufferSize % 2;
      if ((bufferSize & 0x1) != 0)
        offset = -offset;
      cameraX += offset;
      bufferSize -= 1;
    }
    // Vertical shake: half the remaining count, capped at 10, with the sign flipping on odd
    // counts.
    if (bufferTail > 0)
    {
      int half = bufferTail / 2;
      if (half > 10)
        half = 10;
      int offset = half + bufferSize % 2;
      if ((bufferTail & 0x1) != 0)
        offset = -offset;
      cameraY += offset;
      bufferTail -= 1;
    }
    // Keeps the 240x320 view inside the map. X is checked against 0 first, so on a map narrower
    // than 240 cameraX ends up negative.
    if (cameraX < 0)
      cameraX = 0;
    else if (cameraX > mapPixelWidth - 240)
      cameraX = (mapPixelWidth - 240);
    if (cameraY < 0)
    {
      cameraY = 0;
    }
    else
    {
      if (cameraY <= mapHeight2 - 320)
        return;
      cameraY = (mapHeight2 - 320);
    }
  }

  private static int approachValue(int pValue1, int pValue2, int pTarget, int pDelta)
  {
    // Steps pValue1 by pDelta in the direction of pValue2's sign and keeps whichever of that or
    // pValue2/2 has the smaller magnitude, then clamps to +-pTarget. For example (10, 40, 15, 4)
    // gives next 14 against half 20, so the result is 14.
    int next = pValue2 < 0 ? pValue1 - pDelta : pValue1 + pDelta;
    int half = pValue2 / 2;
    if (Math.abs(next) < Math.abs(half))
      half = next;
    if (half > pTarget)
      half = pTarget;
    else if (half < -pTarget)
      half = -pTarget;
    return half;
  }

  public static final void setScene(Actor newScene)
  {
    // Cleared even when the scene is unchanged, so a repeated call leaves sceneChanged false.
    sceneChanged = false;
    if (currentScene == newScene)
      return;

    maxHits = 160;
    hitCount = 0;
    // The outgoing scene must be saved before currentScene is replaced. updateObjects uses
    // nextStage to reset blocking actors that overlap the old scene.
    nextStage = currentScene;
    currentScene = newScene;
    sceneChanged = true;
    cheatOn = currentScene.timer == 4;
    // One-shot request that updateFrame consumes on the next frame before it falls back to
    // viewport 2.
    pendingViewport = 1;
    newScene.computeBounds();
  }

  static final void flushPendingBytes()
  {
    // Pairs are popped from the top: buffer[bufferHead] is the map index and the slot below it is
    // the byte to store. Writers must push the value first, then the index.
    while (bufferHead > 0)
    {
      int index = buffer[(bufferHead--)];
      collisionMap[index] = (byte)buffer[(bufferHead--)];
    }
  }

  static final void startHorizontalShake(int pCount)
  {
    // Sets bufferTail, which clampCamera applies to cameraY. Ignored while a shake is still
    // counting down. A negative count uses its magnitude.
    if (bufferTail > 0)
      return;
    if (pCount > 0)
      bufferTail = pCount;
    else if (pCount <= 0)
      bufferTail = -pCount;
  }

  static final void startShake(int pCountH, int pCountV)
  {
    // Rounds the horizontal count down to an even number (7 becomes 6, -7 becomes -8, used as 8),
    // so clampCamera's alternating offsets always cancel out.
    int evenCount = pCountH >> 1 << 1;
    // Each axis only starts when its own shake has run out; a running shake is never extended or
    // restarted.
    if (bufferSize <= 0)
    {
      if (evenCount > 0)
        bufferSize = evenCount;
      else if (evenCount <= 0)
        bufferSize = -evenCount;
    }
    if (bufferTail <= 0)
    {
      if (pCountV > 0)
        bufferTail = pCountV;
      else if (pCountV <= 0)
        bufferTail = -pCountV;
    }
  }

  static final void drawDialog(String left, String right) {
	    drawDialogFrame(left, right, false);
	  }

	  static final void drawDialogFrame(String left, String right, boolean center)
	  {
	    int dy = 298;
	    int height = 22;
	    String lbl1 = left;
	    String lbl2 = right;

	    // Only the non-centered frame gets the colored border.
	    if (!center) {
	      drawRectFilled(0, dy, 240, height);

	      // border box
	      setColor(0);
	      fillRect(0, dy, 240, height);
	      setColor(15692292);
	      drawRect(0, dy, 239, height - 2);
	    } else {
	      drawRectFilled(0, dy, 240, height);
	      setColor(0);
	      fillRect(0, dy, 240, height);
	    }

	    textFont.palette = 0;
	    // The right label is drawn at x = 2 and the left label at x = 238, inside the 22 px bar at
	    // the bottom of the 320 px screen.
	    if ((lbl2 != null) && (lbl2 != ""))
	      textFont.drawString(graphics, lbl2, 2, dy + 5, 20);
	    if ((lbl1 != null) && (lbl1 != ""))
	      textFont.drawString(graphics, lbl1, 240 - 2, dy + 5, 24);
	  }

	  private static void drawSubStateText()
	  {
	    setColor(-2013265920);
	    drawRectFilled(0, 0, 240, 320);
	    fillRect(0, 0, 240, 320);
	    drawPanel(0, 100, 240, 100);
	    textFont.palette = 0;
	    switch (dialogCount)
	    {
	    case 6:
	      textFont.drawWrappedString(graphics, getString(0, 14), 120, 150, 3, 210, 0, -1);
	      break;
	    case 7:
	      textFont.drawWrappedString(graphics, getString(0, 38), 120, 150, 3, 210, 0, -1);
	      break;
	    default:
	      break;
	    }
	    drawDialog(getString(0, 16), getString(0, 15));
	  }

	  private static void drawMenuState()
	    throws Exception
	  {
	    drawRectFilled(0, 0, 240, 320);
	    setColor(16777215);
	    fillRect(0, 0, 240, 320);

	    try
	    {
	      if ((loadingStep == 1) && (logoImage == null))
	        logoImage = Image.createImage("/logo.png");
	    }
	    catch (Exception localException)
	    {
	      localException.printStackTrace();
	    }
	    drawImage(logoImage, 120, 160, 3);

	    // loading bar
	    drawProgressBar(loadingStep, 47);

	    // Each loader runs on its own step and returns, spreading loading across frames. Steps are
	    // 5 apart up to 47, the progress bar's total.
	    if (loadingStep == 2)
	    {
	      loadStage1();
	      return;
	    }

	    if (loadingStep == 7)
	    {
	      loadAndStart();
	      return;
	    }

	    if (loadingStep == 12)
	    {
	      loadStage2();
	      return;
	    }

	    if (loadingStep == 17)
	    {
	      DrawUtil.init(GloftSOFD.app, GloftSOFD.screen, 240, 320);
	      // GL-Censored takes precedence. When it is present, BLOOD is never read. Both values are
	      // trimmed and compared case-insensitively.
	      String censored2 = ((MIDlet)GloftSOFD.app).getAppProperty("GL-Censored");
	      if (censored2 != null)
	      {
	        censored2 = censored2.trim();
	        censored2 = censored2.toLowerCase();
	        if (censored2.compareTo("true") == 0)
	          censored = true;
	        else {
	          censored = false;
	        }
	        return;
	      }

	      String blood = ((MIDlet)GloftSOFD.app).getAppProperty("BLOOD");
	      if (blood != null)
	      {
	        blood = blood.trim();
	        blood = blood.toLowerCase();
	        if (blood.compareTo("0") == 0)
	          censored = true;
	        else
	          censored = false;

	      }
	      return;
	    }
	    else if (loadingStep == 22)
	    {
	      loadSave(false);
	      return;
	    }

	    if (loadingStep == 27)
	    {
	      loadStrings(0);
	      return;
	    }

	    if (loadingStep == 32) {
	      loadAngleTable();
	      return;
	    }

	    if (loadingStep == 37) {
	      loadPathTable();
	      return;
	    }

	    if (loadingStep == 42)
	    {
	      return;
	    }

	    // Past the last step the logo is released and the game moves to state 23. Non-loader steps
	    // only trigger a GC.
	    if (loadingStep >= 47)
	    {
	      logoImage = null;
	      setState(23);
	      firstRun = false;
	    }
	    else
	    {
	      System.gc();
	    }
	  }

	  private static void loadTileResource(int pIndex, boolean pKeep) {
	    try {
	      openResource("/1");
	      // With pKeep, frame pIndex is built and kept as the background, and the sprite sheet
	      // itself is then dropped.
	      if (pKeep)
	      {
	        keypadSprite = loadSprite(1);
	        keypadSprite.buildImage(pIndex, 0, -1, -1);
	        backgroundImage = keypadSprite.frameImages[pIndex][0];
	      }
	      keypadSprite.frameImages[0][0] = null;
	      keypadSprite = null;
	      closeResource();
	    } catch (Exception localException) {
	      localException.printStackTrace();
	    }
	  }

	  private static void drawYesNoPrompt()
	  {
	    drawRectFilled(0, 0, 240, 320);
	    setColor(0);
	    fillRect(0, 0, 240, 320);

	    textFont.drawString(graphics, getString(0, 22), 120, 160, 3);
	    drawDialog(getString(0, 16), getString(0, 15));

	    if (isPressed(131072))
	    {
	      firstRun = false;
	      setState(18);
	      return;
	    }if (isPressed(262144))
	    {
	      firstRun = true;
	      setState(18);
	      loadTrackData(-1);
	      playTrackOnce(0);
	    }
	  }

	  private static void saveGameState() {
	    countE = 0;
	    countD = 9;
	    levelIndex = 0;
	    maxLevel = 0;
	    setState(20);
	    // The whole buffer is zeroed first, so only the fields written below hold non-zero
	    // defaults. The short fields at 60..70 are packed 2 bytes apart.
	    for (int i = 0; i < saveBuffer.length; i++) {
	      writeByte(saveBuffer, i, 0);
	    }
	    resetCounters();

	    writeShort(saveBuffer, 32, (short)1);
	    writeShort(saveBuffer, 60, (short)cardSpeed);
	    writeShort(saveBuffer, 62, (short)barTarget);
	    writeShort(saveBuffer, 64, (short)bonusCount2);
	    writeShort(saveBuffer, 66, (short)cooldownB);
	    writeShort(saveBuffer, 68, (short)cooldownA);
	    writeShort(saveBuffer, 70, (short)bonusTotal);

	    loadSave(true);
	    restorePlayer();
	    Actor.eventFlagPrimary = false;
	    Actor.eventFlagSecondary = false;
	    Actor.eventFlagTertiary = false;
	  }

	  private static void drawConfirmDialog()
	  {
	    active = true;
	    paintWorld();

	    drawRectFilled(0, 0, 240, 320);
	    drawRegion(20, 30, 200, 260);
	    textFont.palette = 1;
	    if (screenState == 12)
	      textFont.drawString(graphics, getString(0, 84), 120, 160, 3);
	    textFont.palette = 0;
	    textFont.drawWrappedString(graphics, getString(0, 27), 120, 192, 3, 230, 0, -1);
	    drawDialog(getString(0, 16), getString(0, 15));

	    if (isPressed(131072))
	    {
	      unloadStage();
	      loadSave(true);

	      advanceRow(false);
	      setState(19);
	      return;
	    }

	    if (isPressed(262144))
	    {
	      playTrackOnce(-1);
	      resetLevel();
	    }
	  }

	  private static void drawStageSelect()
	  {
	    drawRectFilled(0, 0, 240, 320);
	    drawRegion(0, 0, 240, 320);

	    textFont.palette = 0;
	    textFont.drawString(graphics, getString(0, 7), 120, 25, 17);

	    textFont.palette = 0;
	    textFont.drawWrappedString(graphics, getString(0, 31 + cursorIndex), 120, 160, 3, 180, 0, -1);
	    drawDialog(getString(0, 18), getString(0, 17));

	    textFont.drawWrappedString(graphics, new StringBuffer().append(cursorIndex + 1).append("/").append(5).toString(), 120, 303, 17, 230, 0, -1);

	    if (isPressed(270400))
	    {
	      cursorIndex = (++cursorIndex % 5);
	      playTrackOnce(-1);
	    }

	    if (isPressed(131072))
	    {
	      setState(previousState);
	      cursorIndex = 0;
	    }

	    if (isPressed(4112))
	    {
	      // Adding 5 before the modulo keeps the index non-negative, so 0 wraps to 4. Strings
	      // 31..35 match cursor positions 0..4.
	      cursorIndex = ((--cursorIndex + 5) % 5);
	      playTrackOnce(-1);
	    }
	  }

	  public static final void drawTextInput()
	  {
	    drawRectFilled(0, 0, 240, 320);
	    setColor(0);
	    fillRect(0, 0, 240, 320);

	    textFont.drawWrappedString(graphics, getString(0, 37), 120, 160, 3, 230, 0, -1);
	    drawDialog("", getString(0, 17));

	    if (isPressed(327712))
	    {
	      playTrackOnce(-1);
	      if (DrawUtil.isEnabled())
	      {
	        setState(7);
	        DrawUtil.start(new StringBuffer().append(getString(0, 25)).append("...").toString(), 0);
	        return;
	      }
	      setState(2);
	    }
	  }

	  private static void handleMenuKeys()
	  {
	    DrawUtil.paint(graphics);
	    int i = 0;

	    // Only the first matching key is used. Code 0 is passed when no key matched.
	    if (isPressed(16388))
	    {
	      i = 21;
	      dialogOpen = false;
	    }
	    else if (isPressed(33024))
	    {
	      i = 32;
	      dialogOpen = false;
	    }
	    else if (isPressed(4112))
	    {
	      i = 23;
	      dialogOpen = false;
	    }
	    else if (isPressed(8256))
	    {
	      i = 24;
	      dialogOpen = false;
	    }
	    else if (isPressed(131072))
	    {
	      i = 26;
	      dialogOpen = false;
	    }
	    else if (isPressed(327712))
	    {
	      i = 25;
	      dialogOpen = true;
	    }

	    boolean done = DrawUtil.handleKey(i);

	    // Only the key that sets dialogOpen keeps the menu open after DrawUtil reports done.
	    if ((done) && (!dialogOpen))
	      setState(2);
	  }

	  public static final void drawFramedBox(int pX, int pY, int pW, int pH, int pAlpha)
	  {
	    drawRectFilled(0, 0, 240, 320);
	    setColor(-587202560);
	    fillRect(pX, pY, pW, pH);
	    setColor(15692292);
	    // The outline sits 1 px outside the fill on every side.
	    drawRect(pX - 1, pY - 1, pW + 1, pH + 1);
	  }

	  private static void drawIntro()
	  {
	    paintWorld();
	    drawFramedBox(50, 80, 134, 157, 184);

	    drawMarker(1, 120, 120);
	    if (keyHeld2)
	    {
	      dialogCount = 6;
	      drawSubStateText();
	    }

	    handleInput(1);

	    if (!keyHeld2) {
	      loadActors(mapLayers[1].length, false);
	    }

	  }

	  public static final void drawBarPanel(int pX, int pY, int pW, int pH, int[] pColorsTop, int[] pColorsBottom)
	  {
	    setColor(0);
	    fillRect(pX, pY + 1, pW + 1, 9);

	    setColor(9794829);
	    drawLine(pX, pY, pX + pW, pY);
	    drawLine(pX - 1, pY + 1, pX - 1, pY + 7 + 1);
	    drawLine(pX + pW + 1, pY + 1, pX + pW + 1, pY + 7 + 1);
	    drawLine(pX, pY + 7 + 2, pX + pW, pY + 7 + 2);

	    drawColorBands(pX + 1, pY + 2, pW - 2, pColorsTop);

	    if (pH > 2)
	      drawColorBands(pX + 1, pY + 2, pH - 2, pColorsBottom);
	  }

	  public static final void drawColorBands(int pX, int pY, int pW, int[] pColors)
	  {
	    // One horizontal line per color, moving down one pixel per entry.
	    for (int i = 0; i < pColors.length; i++)
	    {
	      setColor(pColors[i]);
	      drawLine(pX, pY + i, pX + pW, pY + i);
	    }
	  }

	  private static void finishLevel()
	  {
	    Actor.debugDraw = false;
	    // The flag is cleared and stored as 0 before the save is written.
	    writeByte(saveBuffer, 644, (byte)(Actor.debugDraw ? 1 : 0));

	    // maxLevel only ever rises.
	    if (maxLevel < levelIndex + 1) {
	      maxLevel = levelIndex + 1;
	    }
	    dismissed = true;

	    Actor.saveGlobals();
	    loadSave(true);
	    unloadStage();

	    advanceRow(true);
	    setState(19);
	  }
	  
  
  private static void paintObjects()
  {
    setClipRegion(0, 0, 240, 320);
    // The paint queue is rebuilt from empty each frame.
    effectCount = 0;

    for (int i = 0; i < actorCount; i++)
    {
      if ((actors[i] == null) || ((actors[i].flags & 0x400) != 0))
        continue;

      Actor o = actors[i];

      if (o.isNearPlayer())
      {
        // Near actors of the listed kinds, and any with flag 0x8000, are never painted here. Far
        // actors are not painted but still advance their animation if alive.
        if ((actors[i].kind != 22) && (actors[i].kind != 49) && (actors[i].kind != 20) && (actors[i].kind != 40) && (actors[i].kind != 23) && (actors[i].kind != 59) && ((actors[i].flags & 0x8000) == 0))
          addToPaintQueue(o);
      }
      else if (actors[i].alive)
        actors[i].advanceFrame();
    }
    if (hasRunnableScript())
    {
      for (int i = 0; i < cineCount; i++) {
        if ((cineActors[i] == null) || ((cineActors[i].flags & 0x80) != 0))
          continue;
        Actor actor2 = cineActors[i];
        addToPaintQueue(actor2);
      }
    }

    if ((player.flags & 0x80) == 0) {
      addToPaintQueue(player);
    }
    if (3 == dialogOffsets[levelIndex])
    {
      if ((companionA != null) && ((companionA.flags & 0x80) == 0)) {
        addToPaintQueue(companionA);
      }
      if ((companionB != null) && ((companionB.flags & 0x80) == 0)) {
        addToPaintQueue(companionB);
      }
    }
    
    for (int i = 0; i < effectCount; i++) {
      Actor actor3;
      if ((actor3 = actors2[i]) != null) {
        actor3.drawSprite();
      }
    }
  }

  // keeps the paint queue sorted by depth
  private static void addToPaintQueue(Actor pActor)
  {
    int i = 0;
    // Insertion sort by depth. Using <= places an actor after any with equal depth, so insertion
    // order is kept among equals and painting runs back to front.
    while ((i < effectCount) && (actors2[i].depth <= pActor.depth))
    {
      i++;
    }
    // Overflow is only logged here; the shift and insert below still run.
    if (effectCount >= maxEffects)
    {
      for (int k = 0; k < maxEffects; k++)
      {
        System.out.println(new StringBuffer().append("paint out of bound: ").append(actors2[k].kind).toString());
      }
    }

    for (int j = effectCount; j > i; j--) {
      actors2[j] = actors2[(j - 1)];
    }

    actors2[i] = pActor;
    effectCount += 1;
  }

  private static void addToUpdateQueue(Actor pActor) {
    if (debrisCount >= maxDebris) {
      for (int i = 0; i < maxDebris; i++) {
        System.out.println(new StringBuffer().append("update out of bound: ").append(debrisPool[i].kind).toString());
      }
    }
    debrisPool[(debrisCount++)] = pActor;
  }

  private static boolean needsUpdate(Actor pActor)
  {
    // Flag 0x10 forces an update and wins over the 0x100/0x20 exclusions checked next.
    if ((pActor.flags & 0x10) != 0) {
      return true;
    }
    if (((pActor.flags & 0x100) != 0) || ((pActor.flags & 0x20) != 0)) {
      return false;
    }
    if ((currentScene == null) && (pActor.kind == 22)) {
      return true;
    }
    // Default wake distance is 2. Listed kinds widen it, e.g. kind 78 updates while distance < 14.
    // Kind 49 also updates whenever it overlaps the player.
    int i = 2;
    if ((pActor.kind == 40) || (pActor.kind == 49)) {
      i = 7;
      if ((pActor.kind == 49) && (Actor.intersects(pActor.bounds, player.bounds))) {
        return true;
      }
    } else if (pActor.kind == 78) {
      i = 14;
    } else if (pActor.kind == 45) {
      i = 4;
    } else if (pActor.kind == 10) {
      i = 4;
    } else if (pActor.kind == 37) {
      i = 3;
    } else if (pActor.kind == 89) {
      i = 3;
    }

    if (pActor.distance < i) {
      return true;
    }
    return false;
  }

  public static final void updateAwakeObjects()
  {
    for (int i = 0; i < actorCount; i++) {
      Actor actor;
      if ((actor = actors[i]) != null) {
        if ((actor.kind == 22) && (currentScene != actor)) {
          actor.update();
          // Stops at the first scene change, so the remaining kind-22 actors wait for the next
          // call.
          if (sceneChanged)
            return;
        }
      }
    }
  }

  private static void updateObjects() {
    player.update();
    // Player state 0 with kind2 9 freezes every other actor this frame.
    if ((player.state == 0) && (player.kind2 == 9))
    {
      return;
    }

    if ((Actor.activeEnemy != null) && (Actor.activeEnemy.kind == 33) && (player.bumpedRight))
      Actor.activeEnemy.velY = 0;
    if (sceneChanged)
    {
      for (int i = 0; i < actorCount; i++) {
        Actor o;
        if ((o = actors[i]) != null) {
          if (o.kind == 74) {
            // The anchor is resolved lazily and only once, since a found actor stays in above.
            if ((o.above == null) && (o.anchorIndex != -1)) {
              o.above = findActorById(o.anchorIndex);
            }
            if (o.above != null) {
              if (o.above == currentScene) {
                // Attached to the new scene: set 0x10 and clear 0x20, making needsUpdate always
                // accept it. Any other scene gets the reverse.
                o.flags |= 16;
                o.flags &= -33;
                o.setMode2(0);
              } else {
                o.flags &= -17;
                o.flags |= 32;
              }
            }
          }
          if (o.isBlocking()) {
            if ((currentScene != null) && (Actor.intersects(o.bounds, currentScene.bounds)))
              o.flags &= -1025;
            else if ((nextStage != null) && (Actor.intersects(o.bounds, nextStage.bounds)))
              o.reset(false);
            if (actors[i] != null) {
              actors[i].setNext((Actor)null);
            }

          }
          else if (o.isLiveKind()) {
            if (o.state != 0)
              o.reset(false);
          }
          else if ((o != null) && (o.typeId == -1) && (o.kind != 84) && (o.kind != 85) && ((o.kind != 39) || (o.kind2 != 13)))
            removeActor(o);
        }
      }
      // Scene-change handling runs once per change; it is cleared here after the full pass.
      sceneChanged = false;
    }

    debrisCount = 0;

    for (int i = 0; i < actorCount; i++) {
      Actor o;
      if (((o = actors[i]) != null) && ((!sceneChanged) || (o.kind != 22)) && (o.kind != 0)) {
        o.alive = false;
        if (needsUpdate(o)) {
          addToUpdateQueue(o);
        }
      }
    }
    for (int i = 0; i < debrisCount; i++)
    {
      Actor o;
      // Riders are left out of the generic pass because the scroll block below updates them
      // itself.
      if (((o = debrisPool[i]) != null) && (Actor.riders[0] != o) && (Actor.riders[1] != o) && (Actor.riders[2] != o) && ((!sceneChanged) || (o.kind != 22))) {
        o.update();
        if ((o != null) && (o.partner2 != null) && (!o.partner2.alive))
          o.partner2.update();
      }
    }
    // Levels of type 3 only add the companions and return, so the scroll logic never runs for
    // them.
    if ((3 == dialogOffsets[levelIndex]) && (companionA != null) && (companionB != null))
    {
      companionA.update();
      companionB.update();
      return;
    }
    if ((2 == dialogOffsets[levelIndex]) && (!bossMode))
    {
      // Scroll speed restarts at -512 every frame. The riders' idle updates may then stop or slow
      // it, and a non-negative result is pinned to 0.
      Actor.scrollSpeed = -512;
      Actor.stopCount = 0;
      for (int i = 0; i < 3; i++) {
        if (Actor.riders[i] != null) {
          Actor.riders[i].updateIfIdle();
        }
      }
      if (Actor.scrollSpeed >= 0) {
        Actor.scrollSpeed = 0;
      }

      if (Actor.stopCount == 0) {
        if (Actor.hasFarRider()) {
          if (Actor.scrollSpeed > -768) {
            // At least one acceleration step is applied, so -512 becomes -640. Once the speed
            // reaches -768 it is held there and the step count resets.
            if (Actor.accelSteps == 0)
              Actor.accelSteps += 1;
            Actor.scrollSpeed += -128 * Actor.accelSteps;
          } else {
            Actor.scrollSpeed = -768;
            Actor.accelSteps = 0;
          }
        } else if (Actor.scrollSpeed != 0) {
          Actor.scrollSpeed = -512;
        }
      }

      for (int i = 0; i < 3; i++)
        if (Actor.riders[i] != null)
          Actor.riders[i].update();
    }
  }

  
  private static void updateFrame() {
    // Entering cheat mode sets bonusScore to 50000. Leaving it also hides the HUD, which can only
    // be toggled while cheat mode is on.
    if ((isPressed(2048)) && (cheatAllowed))
    {
      if (!Actor.cheatMode) {
        Actor.cheatMode = true;
        Actor.isGameOver = true;
        bonusScore = 50000;
      }
      else
      {
        Actor.cheatMode = false;
        Actor.isGameOver = false;
      }


      if (!Actor.cheatMode)
      {
        Actor.hudShown = false;
      }
    }
    if ((Actor.cheatMode) && (isPressed(1024))) {
      Actor.hudShown = (!Actor.hudShown);
    }

    if (phase == 5) {
      gameWon = true;
    }

    // While a script can run, normal object updates are skipped; only the cue owner is updated.
    if (hasRunnableScript())
    {
      runPendingScripts();
      if (Actor.cueOwner != null)
      {
        Actor.cueOwner.update();
      }
      if ((Actor.debugDraw) && (companionA != null) && (companionB != null)) {
        if (levelIndex == 3) {
          companionA.posX = (companionB.posX = player.posX);
          companionA.posY = (companionB.posY = player.posY);
        }
      }
    }
    else
    {
      if (activeCount > 0)
      {
        resumeActiveScripts();
      }
      updateObjects();
    }
    // A pending reset drains every runnable script within this one frame.
    if (pendingReset != false)
    {
      while (hasRunnableScript())
      {
        if ((Actor.debugDraw) && (companionA != null) && (companionB != null)) {
          if (levelIndex == 3) {
            companionA.posX = (companionB.posX = player.posX);
            companionA.posY = (companionB.posY = player.posY);
          }
        }
        runPendingScripts();
      }
      pendingReset = false;
    }
    paintWorld();

    
    // Leaving for state 14 returns before the viewport update for this frame.
    if ((isPressed(262144)) && (!bossMode) && (!hasRunnableScript()))
    {
      cursorIndex = 0;
      setState(14);
      return;
    }
    if ((Actor.cheatMode) && (dialogText == null))
    {
      textFont.palette = 0;
      textFont.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
    }

    if (pendingViewport != -1)
    {
      updateViewport(pendingViewport);
      pendingViewport = -1;
      return;
    }
    updateViewport(2);
  }
}
