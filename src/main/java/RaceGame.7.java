/*
 * Runs the menus, loading screens, race and dialogs of a racing game as one frame-driven state
 * machine on a MIDP Canvas. runStateMachine switches on clipMode. Each screen draws itself, reads
 * the keyDown array, and moves on through setState or setMode. Long loads are spread over several
 * frames with a per-screen step counter kept in difficulty. All state sits in static fields shared
 * between screens: cardCounts holds menu selections, configBytes the chosen car, level and stage,
 * and coins, bestScore, bestScores and bestRanks the progress that persistState writes out. When a
 * race is paused, the race screen is saved in bonusPoints and state 30 returns to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so screens pass data to later screens by leaving values in these fields
 * rather than through arguments.
 */
public final class RaceGame extends Canvas implements Runnable {
  static int[] keyMapA;
  static int[] keyMapB;
  static int[] keyMapC;
  /**
   * Text ids of the pages shown by screen 17; cardCounts[0] pages through them and the arrows hide
   * at either end.
   */
  static int[] cityMenuIds;
  static int[][] gridData;
  static int[] scoreThresholds;
  static int[] stepTable;
  static int[] limitTable;
  /**
   * Number of levels walked by the map, the quick race pick and the completion check; bestScores
   * is indexed level*4+stage, so it needs levelCount*4 entries.
   */
  static int levelCount = 3;
  /**
   * Per level: [1] is the name text id, [2] the banner fill colour, and [4] and [5] the map point,
   * to which the map adds 0 and 20.
   */
  static int[][] levelInfo;
  static int[][] carInfo;
  static int optionValue = 1;
  static int[][] pathTable;
  /**
   * Two key sequences whose entries are indexes into keyDown; frameCounter and gameSpeed hold the
   * progress through sequence 0 and sequence 1.
   */
  static int[][] cheatCodes;
  static Graphics graphics = null;
  static long startTime;
  static byte[] keyDown;
  static byte[] keyState;
  static boolean firstEntry;
  static boolean resumeEntry;
  static boolean suspended = false;
  static long frameNow;
  static boolean stopped = false;
  static int frameCount = 0;
  static int clockTicks = 0;
  static long elapsedTime = 0L;
  static int lastKey = -1;
  static long lastFrameTime;
  static boolean menuLocked = false;
  /**
   * Current screen number dispatched by runStateMachine; values of 35 and above are race screens,
   * which the pause check at the top guards.
   */
  static int clipMode;
  static int pendingState;
  static int currentMode;
  /**
   * Race screen saved when the pause menu opens; state 30 returns to it.
   */
  static int bonusPoints;
  /**
   * Per-screen step counter: loading screens advance it one step per frame, the title uses it for
   * its two phases, and the race intro uses it for its countdown phase.
   */
  static byte difficulty;
  /**
   * When set on entry to a screen, that screen runs its one-time setup and clears it; screens 9
   * and 29 set it again before handing over.
   */
  static boolean hudVisible;
  static boolean justShown;
  static int deltaMs;
  static Graphics backBuffer;
  static Image bufferImage;
  static Graphics overlayGraphics = null;
  static int screenAnimCounter;
  static long logoTime;
  static Image titleImage;
  static Image fadeImage;
  static byte[] byteBuffer;
  static boolean musicEnabled = true;
  static int cursorX;
  static int cursorY;
  /**
   * Selection index per menu depth: [0] for the main lists and the pause menu, [1] for the
   * confirmation dialogs and the help pager.
   */
  static int[] cardCounts;
  static boolean hasChanged;
  /**
   * Redraw requests paired with cardCounts: a set entry makes the screen repaint its static panel
   * once and then clear it.
   */
  static boolean[] loadedFlags;
  static int[] bestRankList;
  static int bestRanksIndex;
  static int bestRankSlot;
  /**
   * [0] is the chosen car, [1] the chosen level and [2] the chosen stage, giving slot [1]*4+[2];
   * race mode 3 reads [3] as the finishing rank.
   */
  static byte[] configBytes;
  static int gameMode;
  static int bonusTime;
  static int menuTimer;
  static boolean hasBonus;
  static boolean braking;
  static boolean forceFinish;
  static int[] counters;
  static byte[] dataBuffer2;
  static int configIndex;
  static int creditsTextId;
  static int levelLine;
  static boolean hasPrior;
  static byte[] tempBuffer;
  static byte itemCount;
  static int pointerX;
  static int pointerY;
  static int currentX;
  static int hitY;
  static int[][][] animData;
  static boolean dirtyFlag;
  static boolean firstFrame = true;
  static int mapPosition;
  static int coins;
  /**
   * Best finishing rank per level*4+stage slot, stored as rank+1, so 0 means no recorded finish
   * and a smaller nonzero value is better.
   */
  static byte[] bestRanks;
  static long resultTimer;
  static boolean collisionFlag;
  static PngSprite[] layerA;
  static PngSprite[] iconSprites;
  static int respawnTimer;
  static PngSprite[] fonts;
  static PngSprite bgLayer;
  static short[][] barValues;
  static int cameraHeight;
  static int cameraOffset;
  static int shakeAmount;
  static boolean invincible = false;
  static int respawnPosition;
  static int cameraBlendTimer;
  static int cameraTilt;
  static int colorBackground;
  static int skyColor;
  static int curveCount;
  /**
   * Per-segment curve values; the race shows a warning sign when the value five segments ahead is
   * beyond plus or minus 4.
   */
  static int[] curves;
  /**
   * Camera targets indexed by player.viewMode; the race blends the current camera toward them
   * while cameraBlendTimer runs.
   */
  static int[] cameraOffsets;
  static int[] cameraHeights;
  static int[] cameraTilts;
  static Car player;
  static Car rival;
  static int finishRank;
  static int introMs;
  static boolean cheatEnabled = false;
  static boolean raceStarted;
  static int pauseTime;
  static int lapCount;
  /**
   * Time per lap, indexed by player.lap; it grows by clockTicks each race frame until the race
   * ends.
   */
  static int[] lapTimes = new int[10];
  static int frameCounter;
  static boolean isPlaying;
  static int gameSpeed;
  static boolean rowWrap1;
  static short[][] carParams;
  static int goalValue;
  static int distanceScore;
  /**
   * Bit mask: bit level*4+stage marks a stage as won, and bits from 12 up mark the cars in the
   * strip of screen 21.
   */
  static int bestScore;
  /**
   * Queued unlock messages, one per nibble; the map shows the lowest nonzero nibble first.
   */
  static int pendingMessages;
  static boolean bossActive;
  static int rightSignTicks;
  static int leftSignTicks;
  static int bestMs;
  static int[] bestScores;
  static int bonusLimit;
  static int bonusValue;
  static int bonusTimer;
  static int carStartValue;
  public static int hudColor;
  static String appVersion;

  /**
   * Main state machine: runs one frame of the screen selected by {@code clipMode}.
   * During a race ({@code clipMode >= 35}) a hidden canvas or the pause key opens the pause menu.
   */
  private void runStateMachine() throws Exception {

    // Frame duration derived from the tick count, for example 5 ticks give 20; the race intro
    // overrides it with a fixed 500.
    deltaMs = clockTicks << 2;

    // A hidden canvas or key 13 during a race stores the race screen in bonusPoints and opens the
    // pause menu; keys are cleared so the pausing press is not read again by that menu.
    if (clipMode >= 35 && (justShown || keyDown[13] < 0)) {
      bonusPoints = clipMode;
      setState(31);
      clearKeyStates();
    }

    switch (clipMode) {

      case 0:
        // Exit runs over three frames: the first blanks the screen and stops sound, the second
        // saves, and the third moves to state -1.
        if (difficulty == 0) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 176, 206);
          MathUtil.stopSound();
          difficulty++;
          return;
        }
        if (difficulty == 1) {
          persistState(true);
          difficulty++;
          return;
        }
        setState(-1);
        return;

      /* Reset the saved progress. */
      case 1: {
        // Progress reset: every stage score, the win mask, the queued messages and the coins are
        // zeroed, and the chosen level goes back to the first before the save.
        for (int i = 0; i < bestScores.length; i++) {
          bestScores[i] = 0;
        }
        bestScore = 0;
        pendingMessages = 0;
        coins = 0;
        configBytes[1] = 0;

        persistState(true);

        popNode();
        popNode();
        return;
      }

      case 2: {
        // Every resource load in this file is bracketed by openPack and closePack.
        MathUtil.openPack("/3");
        titleImage = MathUtil.loadImage(3);
        MathUtil.closePack();

        setClipRect(0, 0, 176, 206);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 206);

        // Anchor 3 is HCENTER|VCENTER in MIDP, so the logo is centred on 88,103, the middle of the
        // 176 by 206 area.
        graphics.drawImage(titleImage, 88, 103, 3);
        // Start of the logo display, which step 5 of state 3 measures against 3000.
        logoTime = frameNow;
        setState(3);
        return;
      }

      /* Load the menu resources step by step while the logo is shown. */
      case 3:
        // The first pass only clears hudVisible; the next one moves difficulty from 0 to 1. Steps
        // 1 to 4 then each load one resource per frame: text tables, the background block with a
        // back buffer, and the first font.
        if (difficulty != 0 && !hudVisible) {

          if (difficulty == 1) {
            releaseIntro();
            persistState(false);
            resetScene();

            MathUtil.openPack("/1");
            MathUtil.loadData(0, -1, -1);
            loadCharTables();
            MathUtil.closePack();

            difficulty++;
            return;
          }

          if (difficulty == 2) {
            MathUtil.openPack("/4");
            MathUtil.loadBlock(2);
            MathUtil.closePack();

            bufferImage = Image.createImage(176, 206);
            backBuffer = bufferImage.getGraphics();

            difficulty++;
            return;
          }

          if (difficulty == 3) {
            MathUtil.openPack("/5");
            loadFont(0, 0);
            fonts[0].setup(0, 0, -1, -1);
            MathUtil.closePack();

            difficulty++;
            return;
          }

          if (difficulty == 4) {
            difficulty++;
            return;
          }

          // Step 5 waits until the logo has been shown for over 3000 units of frameNow. Until then
          // control falls to the break and the logo stays on screen.
          if (difficulty == 5 && frameNow - logoTime > 3000L) {
            screenAnimCounter = 0;

            int dir;

            if (screenAnimCounter == -1) {
              screenAnimCounter = 0;
              dir = 8;
            } else {
              // Caption that drawProgressBar prints on the loading screen.
              byteBuffer = MathUtil.getText(4 + screenAnimCounter);
              dir = 9;
            }

            setMode(dir, 11);

            titleImage = null;
            return;
          }
          break;
        }

        if (hudVisible) {
          hudVisible = false;
          return;
        }
        difficulty++;
        return;

      case 6: {
        // First frame only: invincible marks the dialog as started, music is switched off,
        // progress is saved, and AppConfig gets the caption text.
        if (!invincible) {
          musicEnabled = false;
          invincible = true;

          persistState(true);
          setMode(10, 6);

          AppConfig.setText(new String(byteBuffer));
        }

        int t;

        // Pressed keys map to a command code for AppConfig.update; the first match in this order
        // wins, and 0 is passed when nothing is pressed.
        if (keyDown[1] < 0 || keyDown[1] < 0) {
          t = 21;
        } else if (keyDown[2] < 0 || keyDown[2] < 0) {
          t = 32;
        } else if (keyDown[3] < 0 || keyDown[3] < 0) {
          t = 23;
        } else if (keyDown[4] < 0 || keyDown[4] < 0) {
          t = 24;
        } else if (keyDown[5] < 0 || keyDown[13] < 0) {
          t = 25;
        } else if (keyDown[14] < 0) {
          t = 26;
        } else {
          t = 0;
        }

        boolean finished = AppConfig.update(t);
        AppConfig.paint(graphics);

        // When AppConfig reports completion, the same background block, back buffer and font that
        // state 3 loads are loaded again before the menu flow continues.
        if (finished) {
          invincible = false;

          MathUtil.openPack("/4");
          MathUtil.loadBlock(2);
          MathUtil.closePack();

          bufferImage = Image.createImage(176, 206);
          backBuffer = bufferImage.getGraphics();

          MathUtil.openPack("/5");
          loadFont(0, 0);
          fonts[0].setup(0, 0, -1, -1);
          MathUtil.closePack();

          setMode(9, 13);
        }
        break;
      }

      /* Loading screen with progress bar. */
      case 9:
        if (hudVisible) {
          setClipRect(0, 0, 176, 206);
          graphics.setColor(0);
          fillClippedRect(0, 0, 176, 206);

          hudVisible = false;
        }

        // The bar shows step difficulty out of 26; for example, step 13 fills 13*176/26 = 88
        // pixels.
        drawProgressBar(180, difficulty, 26);

        // handleEvent receives the step number; a true result ends loading, so keys are cleared,
        // drawCurrent runs and hudVisible is set for the next screen's setup.
        if (handleEvent(difficulty)) {
          clearKeyStates();
          drawCurrent();
          hudVisible = true;
          return;
        }

        difficulty++;
        return;

      case 10:
        drawCurrent();
        unloadStage();
        return;

      case 11: {
        if (hudVisible) {
          // On first entry the selection starts at 0, and setPosition places the marker at once
          // instead of animating it.
          if (firstEntry) {
            cardCounts[0] = 0;
          }
          setPosition(75, 103 + cardCounts[0] * 15 + 2);
        }

        setClipRect(0, 0, 176, 206);
        graphics.setColor(0);
        fillClippedRect(0, 0, 176, 206);

        fonts[0].palette = 0;
        drawTextById(89, 0, 88, 73, 3);

        drawSoftKey(91, false);
        drawSoftKey(11, true);

        // Two entries at y 103 and 118; the selected one sets the marker target 13 pixels left of
        // the text centre, and animatePosition moves the marker there.
        for (int i = 0; i < 2; i++) {
          drawTextById(86 + i, 0, 88, 103 + i * 15, 3);
          if (i == cardCounts[0]) {
            setTargetPosition(75, 103 + i * 15 + 2);
          }
        }

        animatePosition();
        drawMarker(pointerX, pointerY, true, 0);

        hudVisible = false;
        loadedFlags[0] = false;

        // The confirmed index becomes the sound setting before the title screen opens.
        if (checkBounds(0, 2, 1, 2, true)) {
          MathUtil.setSoundSetting(cardCounts[0]);
          setState(12);
          return;
        }
        break;
      }

      /* Title screen; a key press darkens the picture and opens the main menu. */
      case 12:
        if (difficulty == 0) {
          if (firstFrame) {
            MathUtil.playSound(0, 1);
            firstFrame = false;
          }

          setClipRect(0, 0, 176, 206);
          graphics.drawImage(bufferImage, 0, 0, 0);

          // Blink: the prompt shows while the low 9 bits of elapsedTime are at most 255, that is,
          // during the first half of every 512-unit period.
          if ((elapsedTime & 0x1ffL) <= 255L) {
            drawTextById(0, 0, 88, 191, 33);
          }
          drawTextById(1, 0, 88, 201, 33);

          // Any held key starts the second phase with menuTimer at 4000 and darkens fadeImage with
          // a checkerboard.
          if (hasHeldKey()) {
            menuTimer = 4000;
            difficulty++;

            Graphics fadeGraphics = fadeImage.getGraphics();
            fadeGraphics.setColor(0);

            // Black checkerboard over the fade image
            for (int y = 0; y < 206; y++) {
              // x starts at y%2, so the filled pixels are those where x and y have the same
              // parity. That is half of all pixels, shifted by one on each row.
              for (int x = y % 2; x < 176; x += 2) {
                fadeGraphics.fillRect(x, y, 1, 1);
              }
            }
          }
          break;
        }

        // In the second phase, menuTimer is 4000 on the first pass and then set to 0, so the main
        // menu opens one frame later.
        if (menuTimer <= 0) {
          setState(13);
        }
        menuTimer = 0;
        return;

      /* Main menu; two key sequences toggle the cheats. */
      case 13: {
        // A press matching the next key of the sequence advances it; any other held key restarts
        // it. Sequence 1 below works the same way.
        if (keyDown[cheatCodes[0][frameCounter]] < 0) {
          frameCounter++;
        } else if (hasHeldKey()) {
          frameCounter = 0;
        }

        // Completing sequence 0 toggles isPlaying, which pins coins at 9999 on every frame while
        // it is on.
        if (frameCounter == cheatCodes[0].length) {
          frameCounter = 0;
          isPlaying = !isPlaying;
        }

        if (keyDown[cheatCodes[1][gameSpeed]] < 0) {
          gameSpeed++;
        } else if (hasHeldKey()) {
          gameSpeed = 0;
        }

        // Completing sequence 1 toggles rowWrap1, which enables the two race-ending keys in state
        // 35.
        if (gameSpeed == cheatCodes[1].length) {
          gameSpeed = 0;
          rowWrap1 = !rowWrap1;
        }

        if (isPlaying) {
          coins = 9999;
        }

        // Top y of the menu list: 100, or 85 when the extra entry is shown.
        int coins1 = 100;

        if (AppConfig.extraMenuEnabled) {
          coins1 -= 15;
        }

        setClipRect(0, 0, 176, 206);

        drawOverlay();

        int len2 = keyMapA.length;

        fonts[0].palette = 0;

        if (!AppConfig.extraMenuEnabled) {
          len2--;
        }

        // Entry i sits at x 12+i*9 and y coins1+i*14, forming a diagonal. Only the selected entry
        // is drawn here, in palette 1 when its text id is 7, and its text size is kept in currentX
        // and hitY.
        for (int i = 0; i < len2; i++) {

          int bk = i;

          // Without the extra entry, the item at index 2 is skipped
          if (!AppConfig.extraMenuEnabled && i >= 2) {

            if (i == keyMapA.length - 1) {
              break;
            }

            bk++;
          }

          if (i == cardCounts[0]) {

            fonts[0].palette = keyMapA[bk] == 7 ? 1 : 0;

            iconSprites[0].draw(graphics, 13, 0, coins1 + i * 14 - 7, 0);

            drawTextById(keyMapA[bk], 0, 12 + i * 9, coins1 + i * 14, 6);

            currentX = PngSprite.textWidth;
            hitY = PngSprite.textHeight;
          }
        }

        // The marker sits at the selected entry, one pixel above its text line.
        setPosition(12 + cardCounts[0] * 9, coins1 + cardCounts[0] * 14 - 1);

        if (AppConfig.extraMenuEnabled && musicEnabled) {
          setClipRect(0, 0, 176, 206);
          drawCursor(cursorX, cursorY);
        }

        if (keyDown[1] < 0 || keyDown[2] < 0) {
          hudVisible = true;
        }

        if (checkBounds(0, len2, 1, 2, true)) {

          int id = cardCounts[0];

          // The same index shift applies to the confirmed choice, so advanceNode receives the
          // keyMapA position, not the list position.
          if (!AppConfig.extraMenuEnabled && id >= 2) {
            id++;
          }

          advanceNode(id);
          return;
        }
        break;
      }

      case 14:
        if (updateMenu(1)) {
          advanceNode(cardCounts[1]);
          return;
        }
        break;

      case 16: {
        // The static panel is repainted on entry, or when the previous frame's handleSoftKey
        // reported a changed value through loadedFlags[0].
        if (hudVisible || loadedFlags[0]) {

          if (hudVisible && firstEntry) {
            cardCounts[0] = 0;
            setPosition(48, 125 + cardCounts[0] * 14);
          }

          itemCount = (byte) keyMapB.length;

          pushGraphics();

          setClipRect(0, 0, 176, 206);
          drawBackdrop();

          fonts[0].palette = 0;

          drawTextById(4, 0, 73, 90, 6);

          drawButtons();

          popGraphics();

          hudVisible = false;
          loadedFlags[0] = false;
        }

        setTargetPosition(48, 125 + cardCounts[0] * 14);
        animatePosition();
        drawOverlay();

        iconSprites[0].drawTransformed(graphics, 14, 0, pointerY - 7, 0, 0, 0);

        for (int i = 0; i < itemCount; i++) {

          int shop = -1;

          // Entries 0 and 1 show a value after their label: text 13 or 12 from
          // MathUtil.soundSetting, and text 46 or 47 from dirtyFlag.
          if (i == 0) {
            shop = MathUtil.soundSetting == 0 ? 13 : 12;
          } else if (i == 1) {
            shop = dirtyFlag ? 46 : 47;
          }

          if (i < 2) {
            byte[] buffer = MathUtil.getText(keyMapB[i]);
            fonts[0].layoutText(buffer, 0, buffer.length);
            int len1 = PngSprite.textWidth;

            byte[] valueText = MathUtil.getText(shop);
            fonts[0].layoutText(valueText, 0, valueText.length);
            int len2 = PngSprite.textWidth;

            // Label and value are centred as one string: the label starts at (176-len1-len2)/2 and
            // the value starts len1 further on. For example, len1 60 and len2 20 give 48 and 108.
            drawTextById(keyMapB[i], 0, 176 - len1 - len2 >> 1, 125 + i * 14, 6);
            drawBytes(MathUtil.getText(shop), 0, 176 + len1 - len2 >> 1, 125 + i * 14, 6);
          } else {
            drawTextById(keyMapB[i], 0, 88, 125 + i * 14, 3);
          }
        }

        // Only entries 2 and 3 respond to confirm; entries 0 and 1 change through handleSoftKey
        // below.
        if (checkBounds(0, itemCount, 1, 2, true)) {
          if (cardCounts[0] == 2) {
            advanceNode(0);
          } else if (cardCounts[0] == 3) {
            setState(7);
          }
        }

        loadedFlags[0] = handleSoftKey(cardCounts[0]);

        // After the sound entry changes, all sound stops when the setting is 0; otherwise track 6
        // plays as feedback.
        if (loadedFlags[0] && cardCounts[0] == 0) {
          if (MathUtil.soundSetting == 0) {
            MathUtil.stopAllSounds();
          } else {
            MathUtil.playSound(6, 1);
          }
        }

        if (keyDown[14] < 0) {
          popNode();
          return;
        }
        break;
      }

      case 17: {
        if (hudVisible) {
          if (firstEntry) {
            cardCounts[0] = 0;
          }

          loadedFlags[0] = true;
          hudVisible = false;

          setClipRect(0, 0, 176, 206);
        }

        if (loadedFlags[0]) {

          pushGraphics();
          setClipRect(0, 0, 176, 206);

          drawBackdrop();

          graphics.setColor(0);

          fonts[0].palette = 1;
          drawTextById(5, 0, 2, 1, 20);

          fonts[0].palette = 0;

          drawButtons();

          // The page text is wrapped to 96 pixels and centred on 88,103.
          drawBytesShadow(wrapLines(MathUtil.getText(cityMenuIds[cardCounts[0]]), 0, 96), 0, 88, 103, 3);

          popGraphics();

          loadedFlags[0] = false;
        }

        drawOverlay();

        tickBlink();

        // An arrow is drawn only when there is a page in that direction.
        if (cardCounts[0] != 0) {
          drawLabel(13, 102, true, 1);
        }

        if (cardCounts[0] != cityMenuIds.length - 1) {
          drawLabel(167, 102, true, 0);
        }

        checkBounds(0, cityMenuIds.length, 3, 4, false);

        if (keyDown[14] < 0) {
          popNode();
          return;
        }
        break;
      }

      /* Scrolling credits: a new text row is drawn into the buffer every 10 pixels. */
      case 18: {
        if (hudVisible) {

          setClipRect(0, 0, 176, 206);
          graphics.setColor(0);

          fillClippedRect(0, 0, 176, 206);

          fonts[0].palette = 1;
          drawTextById(6, 0, 2, 1, 20);

          fonts[0].palette = 0;

          drawButtons();

          if (firstEntry) {

            // Credits start at text 105 with a cleared buffer. levelLine is -1, so relY starts at
            // 2, and the first row is drawn when relY crosses 10.
            creditsTextId = 105;
            configIndex = 0;

            dataBuffer2 = MathUtil.getText(creditsTextId);
            levelLine = -1;

            pushGraphics();
            setClipRect(0, 0, 176, 206);
            graphics.setColor(0);

            fillClippedRect(0, 0, 176, 206);

            popGraphics();
          }

          hudVisible = false;
        }

        // The credits scroll 3 pixels per frame around a 180-row ring in bufferImage. A row is
        // filled when relY enters a new 10-pixel band; for example, levelLine 8 gives relY 11 and
        // dY 1, while 8/10 is 0, so the band at y 10 is cleared and drawn.
        int relY = (levelLine + 3) % 180;
        int dY = relY / 10;

        if (levelLine / 10 != dY) {

          // When the current text is used up, the next id is loaded, up to 157. Id 106 gets
          // appVersion appended, with "0.0.0" used when it is null or empty.
          if (configIndex >= dataBuffer2.length) {

            creditsTextId++;

            if (creditsTextId <= 157) {

              dataBuffer2 = null;

              byte[] lineText = MathUtil.getText(creditsTextId);

              if (creditsTextId == 106) {
                if (appVersion == null || appVersion.length() == 0) {
                  appVersion = "0.0.0";
                }
                lineText = concat(lineText, appVersion.getBytes());
              }

              dataBuffer2 = lineText;

              configIndex = 0;
            }
          }

          pushGraphics();
          int len = dY * 10;

          fillClippedRect(0, len, 176, 10);

          if (creditsTextId <= 157) {

            int pos;

            // Leading spaces are skipped so that a wrapped line never starts with a blank.
            for (pos = configIndex; pos < dataBuffer2.length && dataBuffer2[pos] == 32; pos++) {
            }

            // wrapText returns the end index of the text that fits in 156 pixels. clipStart and
            // clipEnd limit drawBytes to that span and are reset to -1 afterwards so later text
            // draws are unaffected.
            configIndex = wrapText(dataBuffer2, 0, pos, 156);
            PngSprite.clipStart = pos;
            PngSprite.clipEnd = configIndex;

            drawBytes(dataBuffer2, 0, 88, len, 17);
            PngSprite.clipStart = -1;
            PngSprite.clipEnd = -1;
          }

          popGraphics();
        }

        tickBlink();

        levelLine = relY;

        // The ring is shown as two slices, oldest rows on top. For example, at relY 50, buffer
        // rows 60 to 180 appear at screen y 20 to 140, and rows 0 to 50 appear at 140 to 190.
        if (relY < 170) {
          setClipRect(0, 20, 176, 170 - relY);
          graphics.drawImage(bufferImage, 0, 20 - relY - 10, 0);
        }

        int min = Math.min(relY, 170);
        setClipRect(0, 190 - min, 176, min);
        graphics.drawImage(bufferImage, 0, 190 - relY, 0);

        // The credits end on key 14 or once creditsTextId exceeds 176.
        if (creditsTextId <= 176 && keyDown[14] >= 0) {
          break;
        }

        popNode();
        return;
      }

      /* Level select map. */
      case 19: {
        // The target is the level's map point moved down 20; the pointer animates toward it each
        // frame.
        int targetX = levelInfo[cardCounts[0]][4] + 0;
        int targetY = levelInfo[cardCounts[0]][5] + 20;

        setTargetPosition(targetX, targetY);
        animatePosition();
        drawOverlay();

        graphics.setColor(levelInfo[cardCounts[0]][2]);
        graphics.fillRect(0, 99, 176, 9);

        fonts[0].palette = 0;
        drawTextById(levelInfo[cardCounts[0]][1], 0, 88, 100, 17);

        iconSprites[0].drawTransformed(graphics, 5 + cardCounts[0], 88, 114, 0, 0, 0);

        graphics.setColor(65280);
        // Crosshair lines through the pointer, spanning the map area.
        graphics.drawLine(pointerX, 22, pointerX, 81);
        graphics.drawLine(2, pointerY, 173, pointerY);

        // The lock icon and price, or the open icon, appear only once the pointer has reached the
        // target.
        if (pointerX == targetX && pointerY == targetY) {
          int price = animData[cardCounts[0]][0][2];
          if (coins < price) {
            iconSprites[0].drawTransformed(graphics, 15, targetX, targetY, 0, 0, 0);
            drawTextById(42, 0, 10, 88, 20);
            drawNumber(price, -1, 0, 0, 97, 88, 20);
          } else {
            iconSprites[0].drawTransformed(graphics, 16, targetX, targetY, 0, 0, 0);
          }
        }

        for (int level = 0; level < 3; level++) {
          // A level gets a blinking star when its stage-0 win bit (level*4) is set and the level
          // is affordable; level 2's star is raised 3 pixels.
          if ((bestScore & 1 << level * 4) > 0 && coins >= animData[level][0][2]) {
            if (level == 2) {
              iconSprites[0].draw(graphics, 14 + (frameCount >>> 1) % 2, levelInfo[level][4] + 0 + 5, levelInfo[level][5] + 20 - 3, 0);
            } else {
              iconSprites[0].draw(graphics, 14 + (frameCount >>> 1) % 2, levelInfo[level][4] + 0 + 5, levelInfo[level][5] + 20, 0);
            }
          }
        }

        drawLabel(63, 116, true, 1);
        drawLabel(115, 116, true, 0);

        // Records whether the selected level's price is covered by coins.
        hasChanged = coins >= animData[cardCounts[0]][0][2];

        // Show queued unlock messages one nibble at a time
        if (pendingMessages != 0) {
          graphics.setColor(9224868);
          graphics.fillRect(0, 28, 176, 48);
          graphics.setColor(684595);
          graphics.fillRect(0, 29, 176, 46);

          // A message stays until frameCount reaches 20 or a key is held. For example, 0x110 shows
          // text 79, is then cleared to 0x100 and shows text 80, and is then cleared to 0; each
          // clearing is saved.
          if (frameCount != 20 && !hasHeldKey()) {
            int textId = (pendingMessages & 0xf) != 0 ? 78
                : (pendingMessages & 0xf0) != 0 ? 79
                : (pendingMessages & 0xf00) != 0 ? 80 : 81;
            drawBytesShadow(wrapLines(MathUtil.getText(textId), 0, 166), 0, 88, 52, 3);
            return;
          }

          pendingMessages = (pendingMessages & 0xf) != 0 ? pendingMessages & ~0xf
              : (pendingMessages & 0xf0) != 0 ? pendingMessages & ~0xff
              : (pendingMessages & 0xf00) != 0 ? pendingMessages & ~0xfff : 0;
          persistState(true);
          frameCount = 0;
          return;
        }

        // The selection is captured before tryStep, which may move cardCounts[0]; confirming a
        // different level resets the stage to 0.
        int selected = cardCounts[0];

        if (tryStep(0, levelCount, 3, 4) && selected != configBytes[1]) {
          configBytes[1] = (byte) selected;
          configBytes[2] = 0;
          return;
        }
        break;
      }

      /* Stage select within the chosen level. */
      case 20: {
        drawOverlay();

        for (int i = 0; i < 4; i++) {
          // A stage is locked when its price in field [2] exceeds coins; locked stages use palette
          // 1 and get a lock icon.
          boolean m0 = coins < animData[configBytes[1]][i][2];

          iconSprites[2].palette = m0 ? 1 : 0;
          // 8 + i*28*176/128 spreads a 28-pixel step across the 176-pixel width; for example, i=1
          // gives 46 and i=3 gives 123.
          iconSprites[2].draw(graphics, i, 8 + i * 28 * 176 / 128, 26, 0);

          if (m0) {
            iconSprites[0].drawTransformed(graphics, 15, 8 + i * 28 * 176 / 128 + 5, 26, 0, 0, 0);
          }
        }

        fonts[0].palette = 0;

        iconSprites[0].drawTransformed(graphics, 10 + frameCount % 2, cardCounts[0] * 28 * 176 / 128 + 8, 26, 0, 0, 0);

        drawTextById(cardCounts[0] + 24, 0, 8, 61, 20);

        drawTextById(14 + configBytes[1], 0, 8, 73, 20);
        drawNumber(animData[configBytes[1]][cardCounts[0]][3], 48, 0, 0, 8, 83, 20);

        drawTextById(28 + configBytes[1], 0, 8, 93, 20);
        drawTextById(37, 0, 8, 102, 20);
        // The best score is read from slot level*4+stage.
        drawNumber(bestScores[configBytes[1] * 4 + cardCounts[0]], -1, 0, 0, 50, 103, 20);

        for (int i = 0; i < 4; i++) {
          // Win stars use bit level*4+i of bestScore.
          if ((bestScore & 1 << configBytes[1] * 4 + i) > 0) {
            iconSprites[0].draw(graphics, 14 + (frameCount >>> 1) % 2, i * 28 * 176 / 128 + 8 + 13, 29, 0);
          }
        }

        int price;

        // A grey panel with the price replaces the details while the stage costs more than coins.
        hasChanged = (price = animData[configBytes[1]][cardCounts[0]][2]) <= coins;

        if (!hasChanged) {
          graphics.setColor(4145470);
          graphics.fillRect(0, 71, 176, 41);

          drawTextById(42, 0, 45, 80, 17);
          drawNumber(price, -1, 0, 0, 43, 101, 20);
        }

        // The confirmed stage is stored in configBytes[2].
        if (checkBounds(difficulty, 4, 3, 4, true)) {
          configBytes[2] = (byte) cardCounts[0];
          advanceNode(0);
        }

        if (keyDown[14] < 0) {
          popNode();
          return;
        }
        break;
      }

      /* Car select. */
      case 21: {
        // m0 counts the cars before the selection and m5 the cars after it, out of 5; for example,
        // car 1 gives 1 and 3.
        int m0 = 0;
        int m5 = 0;

        for (int i = 0; i < cardCounts[0]; i++) {
          m0++;
        }

        for (int i = cardCounts[0] + 1; i < 5; i++) {
          m5++;
        }

        int id = cardCounts[0];

        // Left or right moves only when a car exists in that direction.
        if (keyDown[3] < 0 && m0 > 0 || keyDown[4] < 0 && m5 > 0) {
          hasChanged = false;
          checkBounds(0, 5, 3, 4, false);
        }

        // First car shown in the strip of three at the bottom
        int j = 0;

        // The strip shows cars j to j+2: j is 0 for cars 0 and 1, 1 for car 2, and 2 for cars 3
        // and 4, so the selected car is always in view.
        if (cardCounts[0] > 2) {
          j = 2;
        }

        if (m5 > 0 && cardCounts[0] == 2) {
          j++;
        }

        drawOverlay();

        // An affordable car shows three stat bars, each 62 pixels per 10 points of carParams[0] to
        // [2]. A locked car gets a grey panel and palette 1.
        if (coins >= carParams[cardCounts[0]][3]) {
          iconSprites[1].palette = 0;

          graphics.setColor(16711680);
          graphics.fillRect(79, 79, 62 * carParams[cardCounts[0]][0] / 10, 2);
          graphics.fillRect(79, 86, 62 * carParams[cardCounts[0]][1] / 10, 2);
          graphics.fillRect(79, 93, 62 * carParams[cardCounts[0]][2] / 10, 2);

        } else {
          graphics.setColor(5789525);
          graphics.fillRect(7, 76, 154, 23);

          iconSprites[1].palette = 1;
        }

        iconSprites[1].draw(graphics, cardCounts[0] + 0, 47, 22, 0);

        iconSprites[1].palette = 0;
        iconSprites[1].draw(graphics, cardCounts[0] + 10, 9, 27, 0);

        graphics.setColor(5789525);
        graphics.fillRect(0, 102, 176, 10);

        drawTextById(carInfo[cardCounts[0]][1], 0, 88, 102, 17);

        if (coins < carParams[cardCounts[0]][3]) {
          drawTextById(83, 0, 36, 45, 20);
          drawTextById(83, 0, 88, 45, 17);
          drawTextById(42, 0, 88, 75, 17);
          drawNumber(carParams[cardCounts[0]][3], -1, 0, 0, 88, 85, 17);
        }

        for (int i = 0; i < 3; i++) {
          iconSprites[1].palette = coins >= carParams[i + j][3] ? 0 : 1;
          iconSprites[1].draw(graphics, j + i + 5, 8 + i * 40 * 176 / 128, 118, 0);

          if (coins < carParams[i + j][3]) {
            iconSprites[0].drawTransformed(graphics, 17, 13 + i * 40 * 176 / 128, 117, 0, 0, 0);
          }
        }

        if (cardCounts[0] > 0) {
          drawLabel(20, 49, true, 1);
        }
        if (cardCounts[0] < 4) {
          drawLabel(151, 49, true, 0);
        }

        for (int i = 0; i < 3; i++) {
          if ((bestScore & 1 << 12 + j + i) > 0) {
            iconSprites[0].draw(graphics, 14 + frameCount % 2, i * 40 * 176 / 128 + 8 + 13, 126, 0);
          }
        }

        // Slot of the highlight in the strip: 0 for car 0, 2 for car 4, and otherwise the middle.
        // With the window above this lands on the selected car; for example, car 3 gives j 2 and
        // slot 1.
        int idx = 0;

        switch (id) {
          case 0:
            break;
          case 4:
            idx = 2;
            break;
          default:
            idx = 1;
            break;
        }

        iconSprites[0].drawTransformed(graphics, 8 + frameCount % 2, idx * 40 * 176 / 128 + 8, 118, 0, 0, 0);

        hasChanged = coins >= carParams[cardCounts[0]][3];

        // The confirmed car is stored in configBytes[0].
        if (tryStep(0, 1, 0, 0)) {
          configBytes[0] = (byte) cardCounts[0];
          return;
        }
        break;
      }

      case 22:
        // The save happens one frame after entry. The next screen is the main menu after a quick
        // race (hasPrior) and the map otherwise.
        if (hudVisible) {
          hudVisible = false;
          difficulty = 0;
        }

        if (difficulty == 1) {
          persistState(true);
          difficulty++;
          return;
        }

        if (difficulty == 2) {
          setState(hasPrior ? 13 : 19);
          return;
        }

        difficulty++;
        return;

      case 23:
        drawOverlay();

        // Screen 23 waits more than 25 frames before a key can move on to screen 24, which leads
        // to screen 6.
        if (frameCount > 25) {
          if ((elapsedTime & 0x1ffL) <= 255L) {
            drawTextById(0, 0, 88, 191, 17);
          }

          if (hasHeldKey()) {
            setState(24);
            return;
          }
        }
        break;

      case 24:
        drawOverlay();

        if ((elapsedTime & 0x1ffL) <= 255L) {
          drawTextById(0, 0, 88, 191, 17);
        }

        if (hasHeldKey()) {
          setState(6);
          return;
        }
        break;

      /* Race results: stars depend on the best time. */
      case 25: {
        int len3 = 0;
        // Stars from bestMs: under 5000 gives five, and each further band gives one fewer. For
        // example, 12000 gives 3, and 30000 or more gives 0; a lost race always gives 0.
        int stars = bestMs < 5000 ? 5 : bestMs < 10000 ? 4 : bestMs < 15000 ? 3 : bestMs < 20000 ? 2 : bestMs < 30000 ? 1 : 0;

        if (!hasBonus) {
          stars = 0;
        }

        drawSoftKey(11, true);
        drawSoftKey(12, false);

        setClipRect(0, 0, 176, 206);

        if (firstEntry) {

          itemCount = -1;
          difficulty = 0;

          loadedFlags[0] = true;

          counters[17] = 0;
          counters[16] = 0;

          // Counts how many thresholds mapPosition minus counters[14] exceeds. len3 is local and
          // computed only on first entry, so the len3 >= 10 test below can act only on that frame.
          for (len3 = 0; len3 < scoreThresholds.length - 1 && mapPosition - counters[14] > scoreThresholds[len3 + 1]; len3++) {
          }

          itemCount = -1;

          hudVisible = false;

          startLevel(0);

          currentMode = 13;
        }

        // Key 5, key 13 or a high count lists the positive counters 17 and 16 in tempBuffer and
        // moves to step 1.
        if (keyDown[5] < 0 || keyDown[13] < 0 || len3 >= 10) {

          itemCount = 0;

          if (counters[17] > 0) {
            tempBuffer[itemCount] = 17;
            itemCount++;
          }

          if (counters[16] > 0) {
            tempBuffer[itemCount] = 16;
            itemCount++;
          }

          difficulty = 1;

          loadedFlags[0] = true;
        }

        drawOverlay();

        setClipRect(0, 0, 176, 206);

        for (int i = 0; i < stars; i++) {
          int w = iconSprites[0].getGroupSize(0);

          // Stars are placed right to left at (128-10i)*176/128; for example, i=0 is at 176 and
          // i=1 at 162.
          iconSprites[0].drawGroupFrame(graphics, 0, frameCount % w, (110 - i * 10 + 18) * 176 / 128, 141, 0, 0, 0);
        }

        if ((elapsedTime & 0x1ffL) <= 255L) {
          drawTextById(0, 0, 88, 196, 17);
        }

        // Stays true only when every stage of every level has a nonzero best score.
        boolean deadFlag2 = true;

        for (int j = 0; j < levelCount; j++) {
          for (int m = 0; m < 4; m++) {
            if (bestScores[j * 4 + m] == 0) {
              deadFlag2 = false;
            }
          }
        }

        if (hasHeldKey()) {

          MathUtil.stopSound();

          // The first full completion sets bossActive and saves it, so screen 23 opens only once.
          if (deadFlag2 && !bossActive) {
            bossActive = true;

            persistState(true);

            setState(23);
            return;
          }

          drawCurrent();

          if (!hasPrior) {
            advanceNode(1);
            return;
          }
        }
        break;
      }

      /* Quick race: pick a random unlocked level. */
      case 26: {
        hasPrior = true;

        int i;

        // i counts levels from level 0 up to the first one whose price exceeds coins. The random
        // level is drawn from that prefix and always starts at stage 0.
        for (i = 0; i < levelCount && animData[i][0][2] <= coins; i++) {
        }

        configBytes[1] = (byte) MathUtil.randomInt(0, i);
        configBytes[2] = 0;

        setState(27);
        return;
      }

      case 27:
        drawSoftKey(10, true);
        drawSoftKey(10, false);

        MathUtil.playSound(6, 1);

        // The race mode comes from field [0] of the stage data. Modes 1 and 2 read their goal from
        // field [6] of animData[level][gameMode].
        gameMode = animData[configBytes[1]][configBytes[2]][0];

        if (gameMode == 1 || gameMode == 2) {
          goalValue = animData[configBytes[1]][gameMode][6];
        }

        setMode(10, 28);
        return;

      /* Race loading screen. */
      case 28:
        drawOverlay();

        drawProgressBar(180, difficulty, 26);

        // handleEvent2 gets the step number; a false result ends loading. The intro then starts,
        // the car's stat [3] is kept, and the bonus values and all counters are zeroed.
        if (!handleEvent2(difficulty++)) {
          setState(38);

          carStartValue = player.stats[3];

          bonusTimer = 0;
          bonusValue = 0;
          bonusLimit = 0;

          for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
          }
        }
        break;

      case 29: {
        releaseResources();

        int idx;

        // Next screen after a race: results when won, the map when the race ended and it was not a
        // quick race, and the main menu otherwise.
        if (hasBonus) {
          idx = 25;
        } else if (braking && !hasPrior) {
          idx = 19;
        } else {
          idx = 13;
        }

        setMode(9, idx);
        // firstFrame makes the title screen start its music again.
        firstFrame = true;

        hudVisible = true;
        return;
      }

      case 30:
        // Resume returns to the saved race screen unless the canvas was hidden again, in which
        // case the pause menu stays.
        if (justShown) {
          setState(31);
          clearKeyStates();
          return;
        }
        setState(bonusPoints);
        clearKeyStates();
        return;

      /* Pause menu. */
      case 31: {
        if (hudVisible) {

          clockCheck();
          drawFrame();

          if (resumeEntry || firstEntry) {
            cardCounts[0] = 0;
          }

          loadedFlags[0] = true;
          hudVisible = false;

          MathUtil.stopSound();
        }

        if (loadedFlags[0]) {

          setClipRect(0, 0, 176, 206);
          // Seven rows of 13 pixels from y 51; the selected row is filled with colorBackground and
          // outlined in black.
          drawNumberRow(7, 4473941, 15, 16);

          for (int i = 0; i < 7; i++) {

            if (i == cardCounts[0]) {
              graphics.setColor(colorBackground);
              graphics.fillRect(15, 51 + 13 * i, 146, 13);
              graphics.setColor(0);
              graphics.drawRect(15, 51 + 13 * i, 145, 12);
            }

            int shop = -1;

            // Rows 2 and 3 append a value text: text 9 or 10 from the sound setting, and text 25
            // or 26 from dirtyFlag.
            if (i == 2) {
              shop = MathUtil.soundSetting == 0 ? 9 : 10;
            } else if (i == 3) {
              shop = dirtyFlag ? 25 : 26;
            }

            if (shop == -1) {
              drawTextById(keyMapC[i], 0, 88, 51 + 13 * i + 3, 17);
            } else {
              drawBytes(concat(MathUtil.getText(keyMapC[i]), MathUtil.getText(shop)), 0, 88, 51 + 13 * i + 3, 17);
            }
          }

          loadedFlags[0] = false;
        }

        // Row 2 toggles sound through handleSoftKey(0) and plays track 6 when sound is on. Row 3
        // always requests a redraw after its handleSoftKey call.
        if (cardCounts[0] == 2) {

          loadedFlags[0] = handleSoftKey(0);

          if (loadedFlags[0] && MathUtil.soundSetting > 0) {
            MathUtil.playSound(6, 1);
          }
        }

        if (cardCounts[0] == 3) {
          loadedFlags[0] = handleSoftKey(1);
          loadedFlags[0] = true;
        }

        if (checkBounds(0, keyMapC.length, 1, 2, true)) {

          switch (cardCounts[0]) {

            // Resume can restart music track lastKey when it is 1 or 2; any exception from
            // playSound is swallowed so that resuming still goes ahead.
            case 0:
              setState(30);

              if (clipMode >= 35 && (lastKey == 1 || lastKey == 2)) {
                try {
                  MathUtil.playSound(lastKey, 1);
                } catch (Exception e) {
                }
              }
              break;

            case 1:
              setState(32);
              break;

            case 4:
              setState(34);
              break;

            case 5:
              setState(32);
              break;

            case 6:
              setState(32);
              break;

            default:
              break;
          }
        }

        if (keyDown[14] < 0) {
          setState(30);
          return;
        }
        break;
      }

      /* Yes/no confirmation for the pause menu entries. */
      case 32: {
        if (hudVisible) {

          clockCheck();
          drawFrame();

          cardCounts[1] = 0;

          loadedFlags[1] = true;
          hudVisible = false;
        }

        if (loadedFlags[1]) {

          setClipRect(0, 0, 176, 206);

          int posY = drawNumberRow(3, 4473941, 15, 16);

          posY += 6;

          drawTextById(11, 0, 88, posY + 1, 3);
          posY += 13;

          for (int i = 0; i < 2; i++) {

            if (i == cardCounts[1]) {
              // The selected option row is filled with colorBackground behind its text.
              fillRow(posY - 6, i, colorBackground);
            }

            drawTextById(i == 0 ? 12 : 13, 0, 88, posY + 13 * i, 3);
          }

          loadedFlags[1] = false;
        }

        if (keyDown[14] < 0) {
          setState(31);
          return;
        }

        // Option 0 returns to the pause menu. Otherwise hasBonus and braking are cleared, so pause
        // row 5 leaves through state 29 to the main menu, row 6 exits through state 0, and row 1
        // restarts the race intro after resetGame.
        if (checkBounds(1, 2, 1, 2, true)) {

          if (cardCounts[1] == 0) {
            setState(31);
            return;
          }

          hasBonus = false;
          braking = false;

          if (cardCounts[0] == 5) {
            setState(29);
            return;
          }

          if (cardCounts[0] == 6) {
            setState(0);
            return;
          }

          if (cardCounts[0] == 1) {
            resetGame();
            setState(38);
            return;
          }
        }
        break;
      }

      /* Yes/no dialog after a lost race. */
      case 33: {
        if (hudVisible) {

          MathUtil.stopSound();

          clockCheck();
          drawFrame();

          // The dialog opens with option 1 selected.
          cardCounts[1] = 1;

          loadedFlags[1] = true;
          hudVisible = false;
        }

        if (loadedFlags[1]) {

          setClipRect(0, 0, 176, 206);

          int posY = drawNumberRow(3, 4473941, -1, 16);

          posY += 6;

          drawTextById(22, 0, 88, posY + 2, 3);

          posY += 13;

          for (int i = 0; i < 2; i++) {

            if (i == cardCounts[1]) {
              fillRow(posY - 6, i, colorBackground);
            }

            drawTextById(i == 0 ? 12 : 13, 0, 88, posY + 13 * i, 3);
          }

          loadedFlags[1] = false;
        }

        if (checkBounds(1, 2, 1, 2, true)) {

          // Option 0 leaves through state 29; after a lost race, hasBonus is false and braking
          // true, so that goes to the map unless the race was a quick race. Option 1 restarts the
          // race.
          if (cardCounts[1] == 0) {

            setState(29);

            bestRanksIndex = 1;
            bestRankSlot = bestRankList[bestRanksIndex];
            return;
          }

          resetGame();
          setState(38);
          return;
        }
        break;
      }

      /* Help text viewer. */
      case 34: {
        if (hudVisible) {

          if (firstEntry) {
            cardCounts[1] = 0;
          }

          loadedFlags[1] = true;
          hudVisible = false;
        }

        if (loadedFlags[1]) {

          byte[] buffer = MathUtil.getText(17);

          // Line count is the number of newline bytes plus one; for example, 2 newlines give 3
          // lines, which size the panel. The text is centred at posY+13*lines/2.
          int lines = 1;

          for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 10) {
              lines++;
            }
          }

          clockCheck();

          hudVisible = true;
          drawFrame();

          hudVisible = false;

          setClipRect(0, 0, 176, 206);

          int posY = drawNumberRow(lines, 4473941, 15, -1);

          drawBytesShadow(buffer, 0, 88, posY + 13 * lines / 2, 3);

          loadedFlags[1] = false;
        }

        if (keyDown[14] < 0) {

          // Key 14 steps back a page while cardCounts[1] is above 0, and closes the help on page
          // 0.
          if (cardCounts[1] > 0) {
            loadedFlags[1] = true;
            cardCounts[1]--;
            return;
          }

          closeHelp();
          return;
        }
        break;
      }

      /* Race in progress. */
      case 35: {
        // Drawing is clipped to the play area from y 30 to 178.
        graphics.setClip(0, 30, 176, 148);

        // Debug keys that end the race at once
        if (rowWrap1) {
          // Key 11 finishes the race at once: a random rank in mode 0, rank 0 in mode 3, and in
          // mode 2 a distance of 99999 with forceFinish. Key 12 finishes with rank 4.
          if (keyDown[11] < 0) {
            player.lap = lapCount + 1;
            if (gameMode == 0) {
              finishRank = (byte) MathUtil.randomInt(0, 3);
            } else if (gameMode == 3) {
              finishRank = 0;
            } else if (gameMode == 2) {
              distanceScore = 99999;
              forceFinish = true;
            }
          }
          if (keyDown[12] < 0) {
            player.lap = lapCount + 1;
            finishRank = 4;
          }
        }

        graphics.setColor(skyColor);
        prepareTrackView();
        graphics.fillRect(0, 30, 176, 148);

        // The race ends when the player passes lapCount laps, when mode 1's used time exceeds
        // goalValue*1000, or when forceFinish is set.
        braking = player.lap > lapCount;
        braking |= gameMode == 1 && bonusTime + lapTimes[player.lap] > goalValue * 1000;
        braking |= forceFinish;

        if (!braking) {
          // The lap time stops once the race ends, so the results see the final time.
          lapTimes[player.lap] += clockTicks;
        }

        if (shakeAmount > 0) {
          // Shake decays by 200*deltaMs>>12 per frame and is clamped at 0; for example, deltaMs 40
          // removes 1, while deltaMs 20 removes 0.
          shakeAmount -= 200 * deltaMs >> 12;
          if (shakeAmount < 0) {
            shakeAmount = 0;
          }
        }

        updateRace(deltaMs);
        updateOpponents(deltaMs);

        if (collisionFlag) {
          collisionFlag = false;
        }

        clockCheck();

        // Blend the camera towards the values of the current view
        if (cameraBlendTimer > 0) {
          // Linear blend over 6000 units: target 280, offset 880 and timer 3000 give
          // 280+600*3000/6000 = 580, and the timer reaching 0 lands exactly on the target.
          cameraBlendTimer -= deltaMs;
          if (cameraBlendTimer < 0) {
            cameraBlendTimer = 0;
          }
          int targetOffset = cameraOffsets[player.viewMode];
          cameraOffset = targetOffset + (cameraOffset - targetOffset) * cameraBlendTimer / 6000;
          int targetHeight = cameraHeights[player.viewMode];
          cameraHeight = targetHeight + (cameraHeight - targetHeight) * cameraBlendTimer / 6000;
          int targetTilt = cameraTilts[player.viewMode];
          cameraTilt = targetTilt + (cameraTilt - targetTilt) * cameraBlendTimer / 6000;
        }

        if (braking) {
          hasBonus = false;
          // Win rule by mode: 0 needs a rank under 3, 1 needs the time within the goal, 2 needs
          // the distance to reach the goal, and 3 needs rank 0. Losing modes 1 and 2 set rank 3.
          if (gameMode == 0) {
            hasBonus = finishRank < 3;
          } else if (gameMode == 1) {
            hasBonus = true;
            if (bonusTime + lapTimes[player.lap] <= goalValue * 1000) {
              finishRank = 0;
            } else {
              finishRank = 3;
              hasBonus = false;
            }
          } else if (gameMode == 2) {
            // Distance in 12-bit fixed point times 40; for example, 10240 gives 100, which is
            // compared with goalValue.
            if ((distanceScore * 40 >> 12) >= goalValue) {
              hasBonus = true;
              finishRank = 0;
            } else {
              finishRank = 3;
              hasBonus = false;
            }
          } else if (gameMode == 3) {
            hasBonus = false;
            if (finishRank == 0) {
              hasBonus = true;
            }
          }

          graphics.setColor(0);
          // Dark stripes on every other line from 96 to 108 behind the result text.
          for (int y = 96; y < 110; y += 2) {
            fillClippedRect(0, y, 176, 1);
          }
          drawBytes(MathUtil.getText(hasBonus ? 20 : 21), 0, 88, 103, 3);

          // The result waits for the car to stop. The music starts once, while resultTimer is 0,
          // and the timer then counts deltaMs until it passes 20000.
          if (player.speed == 0) {
            int music = hasBonus ? 1 : 2;
            if (resultTimer == 0L) {
              MathUtil.stopSound();
              MathUtil.playSound(music, 1);
            }

            if (resultTimer > 20000L || resultTimer > 40000L) {
              int rank = 0;
              if (gameMode == 3) {
                if (!hasBonus) {
                  rank = 3;
                  counters[13] = 0;
                  counters[0] = 0;
                } else {
                  rank = configBytes[3];
                }
              } else if (gameMode == 0) {
                counters[0] = 0;
                counters[13] = 0;
                if (finishRank < 3) {
                  counters[13] = 0;
                }
                rank = finishRank;
              } else if (gameMode == 1) {
                rank = 0;
              }

              if (hasBonus) {
                if (mapPosition > 99999999) {
                  mapPosition = 99999999;
                }
                // Ranks 0 to 2 are recorded as rank+1 when the slot is empty or worse; for
                // example, level 2, stage 1 and rank 0 store 1 in bestRanks[9].
                if (rank <= 2) {
                  int slot = configBytes[1] * 4 + configBytes[2];
                  if (bestRanks[slot] == 0 || bestRanks[slot] > rank + 1) {
                    bestRanks[slot] = (byte) (rank + 1);
                  }
                }
                // A win goes through state 29 to the results; a loss opens the dialog of state 33.
                setState(29);
                return;
              }
              setState(33);
              return;
            }
            resultTimer += (long) deltaMs;
          }
        } else if (gameMode != 2) {
          // Curve warning signs a few segments ahead
          int curve = curves[Math.min(player.segment + 5, curveCount - 1)];
          if (curve < -4) {
            rightSignTicks = 0;
            if (leftSignTicks++ < 25) {
              bgLayer.drawTransformed(graphics, 56, 88, 30, 0, 0, 0);
            }
          } else if (curve > 4) {
            leftSignTicks = 0;
            if (rightSignTicks++ < 25) {
              bgLayer.drawTransformed(graphics, 57, 88, 30, 0, 0, 0);
            }
          } else {
            leftSignTicks = 0;
            rightSignTicks = 0;
          }
        }

        if (gameMode == 1) {
          // Seconds left in mode 1, floored at 0; for example, goal 60 with 45500 used shows 14.
          int remaining = goalValue * 1000 - bonusTime - lapTimes[player.lap];
          if (remaining < 0) {
            remaining = 0;
          }
          drawNumber(remaining / 1000, -1, 0, 0, 88, 83, 17);
        } else if (gameMode == 2) {
          drawTextById(29, 0, 48, 40, 20);
          drawNumber(distanceScore * 40 >> 12, 24, 0, 0, 128, 40, 20);
          drawTextById(28, 0, 48, 30, 20);
          drawNumber(goalValue, 24, 0, 0, 128, 30, 20);
        }

        drawFrame();
        hudVisible = false;

        if ((frameCount & 7) == 0) {
          return;
        }
        break;
      }

      case 36: {
        updateEffects();
        // Respawn setup: respawnTimer starts at 400, and state 39 counts it down. A rival that is
        // in play and within 10000 of the player in either direction follows the player.
        pauseTime += deltaMs;
        clockCheck();

        keyDown[5] = 0;
        raceStarted = false;
        respawnTimer = 400;

        setMode(39, 35);

        if (rival.active && !rival.outOfControl && rival.state != 3 && rival.state != 2
            && Math.abs(player.distanceTo(rival)) < 10000) {
          rival.followTarget(player, 10240);
          return;
        }
        break;
      }

      /* Race intro: camera travel and countdown before the start. */
      case 38: {
        // The intro always runs with a fixed step of 500, so each 2400-unit phase lasts about five
        // frames.
        deltaMs = 500;
        graphics.setClip(0, 30, 176, 148);

        // Phase 2 shows the instructions and holds introMs still until key 5 sets cheatEnabled;
        // the time thresholds then move the phase on, and cheatEnabled is cleared after 10800.
        if (difficulty == 2 && keyDown[5] < 0) {
          cheatEnabled = true;
        }

        if (difficulty != 2 || cheatEnabled) {
          introMs += deltaMs;
        }

        Car.tickTimer(deltaMs);
        int sideSpriteIndex = -1;

        // The phase is recomputed from introMs every frame: 6000, 8400, 10800, 13200, 15600 and
        // 18000 mark phases 1 to 6.
        if (introMs > 6000) {
          difficulty = 1;
        }

        if (introMs > 8400 && cheatEnabled) {
          difficulty = 2;
        }

        if (introMs > 10800) {
          difficulty = 3;
          cheatEnabled = false;
        }

        if (introMs > 13200) {
          difficulty = 4;
        }

        if (introMs > 15600) {
          difficulty = 5;
        }

        if (introMs > 18000) {
          difficulty = 6;
        }

        switch (difficulty) {
          case 0: {
            cameraOffset = 280;
            // Phase 0 eases the camera in quadratically; for example, introMs 3000 gives k2 2048,
            // squared to 1024, adding 200 for an offset of 480. It starts at 1080 and ends at 280.
            int k2 = 4096 - (introMs << 12) / 6000;
            k2 = k2 * k2 >> 12;
            cameraOffset += 800 * k2 >> 12;

            drawSoftKey(5, false);
            drawSoftKey(11, true);

            player.viewMode = 0;

            if (introMs > 6000) {
              difficulty++;
            }
            break;
          }
          case 1:
            cameraOffset = 280;

            if (introMs > 8400) {
              difficulty++;
            }
            break;

          case 2:
            cameraOffset = 280;
            // Phases 2 to 5 show side sprites 11 to 14 in the middle of the screen, and phase 5
            // switches to view mode 1.
            sideSpriteIndex = 11;
            if (introMs > 10800 && cheatEnabled) {
              difficulty++;
            }
            break;

          case 3:
            cameraOffset = 280;
            sideSpriteIndex = 12;
            if (introMs > 13200) {
              difficulty++;
            }
            break;

          case 4:
            cameraOffset = 280;
            sideSpriteIndex = 13;
            if (introMs > 15600) {
              difficulty++;
            }
            break;

          case 5:
            cameraOffset = 280;
            player.viewMode = 1;
            sideSpriteIndex = 14;
            if (introMs > 18000) {
              difficulty++;
            }
            break;

          case 6:
            cameraOffset = 280;
            player.speed = 0;

            // Phase 6 starts the race with the car at rest and the keys cleared.
            setState(35);
            clearKeyStates();
            break;

          default:
            break;
        }

        clockCheck();

        player.speed = 0;
        drawFrame();

        graphics.setClip(0, 0, 176, 206);

        if (introMs >= 6000 && introMs < 8400 && cheatEnabled) {
          drawTextById(0, 0, 88, 81, 17);
        }

        if (!cheatEnabled && difficulty == 2) {
          graphics.setColor(7829367);
          graphics.fillRect(0, 158, 176, 20);
          layerA[9].drawTransformed(graphics, 0, 176, 158, 0, 0, 0);
          // The bar value is lowered by 3 only while the instruction text is drawn, then restored.
          barValues[0][2] -= 3;
          drawBytesShadow(wrapLines(MathUtil.getText(27), 0, 156), 0, 88, 168, 3);
          barValues[0][2] += 3;
          drawTextById(30 + gameMode, 0, 88, 53, 17);
        }

        if (sideSpriteIndex != -1) {
          Car.sideSprite.drawTransformed(graphics, sideSpriteIndex, 88, 103, 0, 0, 0);
        }

        int level = player.specs[1];

        // Revving the engine on the grid
        if (keyDown[5] > 0) {
          player.accelerate(deltaMs);
          player.speed = player.speed + (Math.min(Math.max(deltaMs * 3, 0), 4096) * (level * 150 / 100 - player.speed) >> 12);
          return;
        }

        player.speed = player.speed + (Math.min(Math.max(deltaMs * 3, 0), 4096) * (0 - player.speed) >> 12);
        return;
      }

      /* Black screen before the car is put back on the track. */
      case 39:
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 206);
        graphics.fillRect(0, 0, 176, 206);

        hudColor = 65280;

        respawnTimer -= deltaMs;

        // After the countdown, the car is placed again on its lap, segment and lane,
        // respawnPosition records its distance, and its crash state is cleared.
        if (respawnTimer < 0) {
          player.placeAt(player.lap, player.segment, player.lane, 0);
          respawnPosition = player.distance;

          player.crashed = false;
          player.outOfControl = false;
          player.crashTimer = 0;

          Car.resetTimer();

          drawCurrent();
          return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Draws a 14-pixel bar centred on y, filled cur*176/max pixels, with the byteBuffer caption at
   * y. For example, y 180, cur 13 and max 26 give a bar from 173 to 187 with 88 pixels filled.
   */
  private static void drawProgressBar(int y, int cur, int max) {

    y -= 7;

    graphics.setColor(0);
    fillClippedRect(0, y, 176, 14);
    graphics.setColor(16711680);
    fillClippedRect(0, y, cur * 176 / max, 14);

    drawBytes(byteBuffer, 0, 88, y + 7, 3);
  }

  /**
   * Scales a 12-bit fixed-point value by 3.6 when dirtyFlag is set and by 2.2 otherwise, then
   * drops the fraction; 4096 gives 3 or 2. Zero returns early, and value*36 leaves the int range
   * above about 59.6 million.
   */
  private static int scaleByMode(int value) {
    if (value == 0) {
      return 0;
    }
    int mul = dirtyFlag ? 36 : 22;
    return (value * mul / 10) >> 12;
  }
}
