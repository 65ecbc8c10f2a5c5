/*
 * Runs a MIDP game loop: run() repaints about every 100 ms while screen is non-negative, and each
 * paint goes through paintFrame, which updates timing, takes a per-frame key snapshot and calls
 * updateState. Platform key events only change keyInput, and updateKeyStates copies those counts
 * into keyStates once per frame, so game logic reads a stable snapshot. hideNotify and showNotify
 * pause and resume through pauseEngine and resumeEngine, which save and restore the current sound.
 * A nested Loader thread advances loadStage. All fields are static and shared by the loop thread,
 * the loader and the platform callbacks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	static int[] table1;
	static int[] table2;
	static int[] table3;
	static int[] table4;
	static int[][] grid1;
	static int[] table5;
	static int[] table6;
	static int[] table7;
	static int value1 = 3;
	static int[][] grid2;
	static int[][] grid3;
	static int value2 = 1;
	static int[][] grid4;
	static int[][] grid5;
	static Graphics graphics = null;
	static long frameStartTime;
	static byte[] keyStates;
	static byte[] keyInput;
	static boolean lastFrameFlag;
	static boolean frameFlag;
	static boolean paused = false;
	static long currentTime;
	static boolean running = false;
	static int frameCount = 0;
	static int frameTime = 0;
	private static long lastFrameTime = 0L;
	static long totalTime = 0L;
	/**
	 * Sound id captured by pauseEngine so resumeEngine can restart it; stays -1 until the first
	 * pause.
	 */
	static int savedSound = -1;
	static long lastPaintTime;
	static long paintInterval;
	static boolean gameOver = false;
	static int screen;
	static int value3;
	static int value4;
	static int value5;
	/**
	 * Stage counter shared with the Loader thread, which advances it as each stage call returns.
	 */
	static byte loadStage;
	static boolean needsRefresh;
	static boolean justResumed;
	static Command command1;
	static Command command2;
	static Command command3;
	static Command command4;
	static Command command5;
	static Command command6;
	static Command command7;
	static Command command8;
	static int value6;
	static Graphics graphics1;
	static Image image1;
	static Graphics graphics2 = null;
	static int value7;
	static long time1;
	static Image image2;
	static Image image3;
	static byte[] data1;
	static int[] subState;
	static boolean flag1;
	static boolean[] flags1;
	static int[] table8;
	static int value8;
	static int value9;
	static byte[] data2;
	static int value10;
	static int value11;
	static int value12;
	static boolean musicBlocked;
	static boolean musicHeld;
	static boolean flag2;
	static int[] table9;
	static byte[] data3;
	static int value13;
	static int value14;
	static int value15;
	static boolean flag3;
	static byte[] data4;
	static byte code1;
	static int value16;
	static int value17;
	static int value18;
	static int value19;
	static int value20;
	static int value21;
	static Image image4;
	static byte[][][] byteCube1;
	static int[][][] intCube1;
	static int[] table10;
	static int[] table11 = new int[10];
	static int value22;
	static int value23;
	static int value24 = 0;
	static int value25 = -1;
	static boolean flag4;
	static boolean flag5 = true;
	static int value26;
	static int value27;
	static byte[] data5;
	static int[] table12;
	static byte[] data6;
	static int value28;
	static byte[] data7;
	static long time2;
	static int value29;
	static int value30;
	static int value31;
	static int value32;
	static boolean flag6;
	static boolean flag7;
	static Sprite[] sprites1;
	static Sprite[] sprites2;
	static byte[] data8;
	static byte[][] byteGrid1;
	static Image[][] imageGrid1;
	static int[] table13;
	static int[] table14;
	static int[][] grid6;
	static int value33;
	static Sprite[] sprites3;
	static Sprite sprite1;
	static byte[][] byteGrid2;
	static short[][] shortGrid1;
	static int value34;
	static int value35;
	static int value36;
	static int value37;
	static int value38;
	static int value39;
	static int value40;
	static int value41;
	static int value42;
	static int value43 = 12;
	static int value44;
	static int value45 = 3;
	static int value46;
	static boolean flag8;
	static int value47;
	static boolean flag9;
	static int value48;
	static int value49;
	static int value50;
	static int value51;
	static int value52;
	static int value53;
	static int value54;
	static int value55;
	static int value56;
	static int value57;
	static int value58;
	static int[] table15;
	static Image image5;
	static int value59;
	static int value60;
	static int value61;
	static int value62;
	static int value63;
	static int value64;
	static int value65;
	static int value66;
	static int value67;
	static int value68;
	static int value69;
	static Image[][] imageGrid2;
	static int value70;
	static int value71;
	static int value72;
	static int value73;
	static byte code2;
	static short[] shorts1;
	static int value74;
	static int value75;
	static int value76;
	static int value77;
	static int value78;
	static int[] table16;
	static int[] table17;
	static byte[] data9;
	static int value79;
	static int value80;
	static int value81;
	static byte[] data10;
	static short[][][] shortCube1;
	static short[][] shortGrid2;
	static int value82;
	static int[] table18;
	static int[][] grid7;
	static byte[] data11;
	static short[][] shortGrid3;
	static short[][] shortGrid4;
	static int[] table19;
	static int[] table20;
	static int value83;
	static byte[] data12;
	static short[] shorts2;
	static short[] shorts3;
	static byte[] data13;
	static int[] table21;
	static int[] table22;
	static int[] table23;
	static int[] table24;
	static int[] table25;
	static int[] table26;
	static int[] table27;
	static int[] table28;
	static int[] table29;
	static int[] table30;
	static int[] table31;
	static short[] shorts4;
	static Actor[][] actorGrid1;
	static short[] shorts5;
	static Actor[][] actorGrid2;
	static int value84;
	static int[] table32;
	static int[] table33;
	static int[] table34;
	static int value85;
	static int value86;
	static int[] table35;
	static short[] shorts6;
	static short[] shorts7;
	static int[] table36;
	static int[] table37;
	static int[] table38;
	static int value87;
	static int value88;
	static Actor actor1;
	static Actor actor2;
	static int value89;
	static int value90;
	static boolean flag10 = false;
	static int value91 = 0;
	static boolean flag11;
	static int value92;
	static int value93;
	static int[] table39 = new int[10];
	static int value94;
	static boolean flag12;
	static int value95;
	static boolean flag13;
	static int value96;
	static int value97;
	static int value98;
	static int value99;
	static int value100;
	static short[][] shortGrid5;
	static int value101;
	static int value102;
	static int value103;
	static int value104;
	static boolean flag14;
	static int value105;
	static int value106;
	static int value107;
	static final byte[] data14 = new byte[12];
	static byte[] data15;
	static byte[] data16;
	static int value108;
	static int value109;
	// PNG-Signatur und Chunk-Typen
	protected static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
	protected static final byte[] IHDR = {73, 72, 68, 82};
	protected static final byte[] PLTE = {80, 76, 84, 69};
	protected static final byte[] TRNS = {116, 82, 78, 83};
	protected static final byte[] IDAT = {73, 68, 65, 84};
	protected static final byte[] IHDR_INDEXED;
	protected static final byte[] IEND_CHUNK;
	public static int[] table40;
	static boolean[] flags2;
	static int value110;
	static int value111;
	static int value112;
	static int value113;
	static int value114;
	static int value115;
	static int value116;
	static int value117;
	static int[] table41;
	static int value118;
	static int value119;
	static int value120;
	static int value121;
	static int value122;
	public static int value123;
	public static int value124;
	static String version;
	static Loader loader;

	static {
		byte[] iendType = {73, 69, 78, 68};
		byte[] ihdrRgbaTail = {8, 6, 0, 0, 0};
		gammaChunk = IHDR_INDEXED = new byte[]{8, 3, 0, 0, 0};
		byte[] trnsTransparent = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
		byte[] trnsOpaque = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
		iendChunk = IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		table40 = null;
		flags2 = null;
		byte[] keyPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
		value113 = 0;
		value114 = 0;
		value123 = 65280;
		value124 = value121;
		version = GloftSTRC.instance.getAppProperty("MIDlet-Version");
		loader = new Loader();
	}

	// Lade-Thread: arbeitet die Ladestufen ab
	static final class Loader extends Thread {
		/**
		 * Chooses which of the two loops run() follows.
		 */
		static boolean primaryStage;

		public final void run() {
			try {
				if (primaryStage) {
					// Calls runStage with rising stages until one returns true; if runStage(0) is
					// false and runStage(1) is true, the extra increment below leaves loadStage at
					// 2.
					while (!GameCanvas.runStage(GameCanvas.loadStage)) {
						GameCanvas.loadStage++;
					}
					GameCanvas.loadStage++;
					return;
				}
				while (GameCanvas.runLoadPhase(GameCanvas.loadStage++));
				GameCanvas.setScreen(38);
				// These resets run only after the runLoadPhase steps have ended and
				// setScreen(38) has been called.
				GameCanvas.value121 = GameCanvas.actor1.attributes[3];
				GameCanvas.value120 = 0;
				GameCanvas.value119 = 0;
				GameCanvas.value118 = 0;
				for (int i = 0; i < GameCanvas.table9.length; i++) {
					GameCanvas.table9[i] = 0;
				}
				return;
			} catch (Exception exception) {
				return;
			}
		}
	}

	GameCanvas() {
		// Fifteen slots match the 0 to 14 range that mapKey returns.
		keyStates = new byte[15];
		keyInput = new byte[15];
		setScreen(2);
		value3 = -1;
		value4 = -1;
		value5 = -1;
		needsRefresh = true;
	}

	public final void hideNotify() {
		// Resets subState[0] to 0 unless the screen is 21, 20, 19, 17 or 13, or subState[0] is
		// already 5, 6 or 1.
		if (
			(screen != 21)
				&& (screen != 20)
				&& (screen != 19)
				&& (screen != 17)
				&& (screen != 13)
				&& (subState[0] != 5)
				&& (subState[0] != 6)
				&& (subState[0] != 1)
		) {
			subState[0] = 0;
		}

		if (paused) {
			return;
		}

		// paint sets gameOver to true on every frame, so clearing it here keeps the stall check in
		// paint from firing again until another paint has run.
		gameOver = false;
		pauseEngine();
	}

	public final void showNotify() {
		gameOver = false;

		resumeEngine();
	}

	/**
	 * Does nothing while paused is already set, so a repeated hide never overwrites savedSound.
	 */
	private static void pauseEngine() {
		if (paused) return;
		paused = true;
		needsRefresh = true;
		clearKeys();
		// Captured before stopSound so the resume logic still knows which sound was playing.
		savedSound = AssetLoader.currentSound; // 保存当前音乐
		try { AssetLoader.stopSound(); return; } catch (Exception ignored) { return; } // 停止音乐
	}

	private static void resumeEngine() {
		needsRefresh = true;
		justResumed = true;
		clearKeys();
		// Resetting the frame clock keeps the paused gap out of the first frameTime after
		// resuming.
		lastFrameTime = System.currentTimeMillis();
		if (paused) {
			paused = false;
			// Sound comes back only on screens below 35 other than 16, 17 and 18.
			if (screen < 35 && screen != 17 && screen != 18 && screen != 16) {
				try {
					// 恢复背景音乐
					if (savedSound == 0) {
						AssetLoader.playSound(savedSound, 1);
						return;
					}
					// Sounds 3, 4 and 5 restart only outside screens 32 and 34, and only when
					// neither musicHeld nor musicBlocked is set.
					if (((savedSound == 3) || (savedSound == 4) || (savedSound == 5))
						&& (screen != 32) && (screen != 34) && (! musicHeld) && (! musicBlocked)) {
						AssetLoader.playSound(savedSound, 0);
					}
					return;
				} catch (Exception ignored) {
					return;
				}
			}
		}
	}

	static void resetScreen() {
		// A negative screen ends the loop in run(), which then destroys the app.
		screen = -1;
	}


	public final void run() {
		try {
			setCommandListener(this); // 注册软按键
			running = true; // Canvas准备就绪
			while (screen >= 0) {
				frameStartTime = System.currentTimeMillis();
				if (! paused) {
					repaint();
					serviceRepaints();
				}
				// Yields until 100 ms have passed since the frame began; if painting took 30 ms,
				// it waits about 70 more. While paused, the loop still spins at this rate without
				// painting.
				while (System.currentTimeMillis() - frameStartTime < 100L) {
					Thread.yield();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			screen = -1;
		}
		GloftSTRC.instance.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		// 检测两次绘制间隔过长时重置Canvas
		paintInterval = System.currentTimeMillis() - lastPaintTime;
		// If more than 3000 ms passed since the last paint and a paint has happened since the last
		// notify, it calls hideNotify and then showNotify. Screens below 11 and screens 28 and 4
		// are exempt. For example, a 3500 ms gap on screen 20 forces a pause and resume.
		if (
			(screen >= 11)
				&& (screen != 28)
				&& (screen != 4)
				&& (paintInterval > 3000L)
				&& (gameOver)
		) {
			hideNotify();
			showNotify();
		}
		lastPaintTime = System.currentTimeMillis();
		gameOver = true;
		paintFrame(graphics);
	}

	private void paintFrame(Graphics graphics) {
		// running is set only once run() has registered the listener, so paints before that do
		// nothing.
		if (! running) return;
		if (paused) return;
		// 更新时间
		currentTime = System.currentTimeMillis();
		// Milliseconds since the previous frame; totalTime adds these up.
		frameTime = (int)(currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		totalTime += (long) frameTime;

		// Frames on screens 31 and 34 are not counted.
		if ((screen != 31) && (screen != 34)) {
			frameCount++;
		}

		// Keys are snapshotted before updateState, so game logic sees the same key states for the
		// whole frame.
		updateKeyStates();
		try {
			GameCanvas.graphics = graphics;
			updateState();
		} catch (Exception ex) {
			screen = -1;
		}
		System.currentTimeMillis();
		justResumed = false;
		// Keeps the previous frame's value and clears frameFlag, so updateState sets it fresh each
		// frame.
		lastFrameFlag = frameFlag;
		frameFlag = false;
	}

	protected final void keyPressed(int keyCode) {
		// A key that is already counting up is ignored. A pending release such as -3 is reset to 0
		// and then becomes 1, and the 126 cap keeps the byte from overflowing.
		byte key = mapKey(keyCode);
		if (keyInput[key] > 0) return; // 防连击
		if ((keyInput[key] < 0)) keyInput[key] = 0;
		if (keyInput[key] < 126) keyInput[key] += 1;
	}

	protected final void keyRepeated(int keyCode) {
	}

	protected final void keyReleased(int keyCode) {
		byte key = mapKey(keyCode);
		// Negating the held count marks a release; holding for 4 frames gives -4, which
		// updateKeyStates shows for one frame and then clears.
		if (keyInput[key] > 0) {
			keyInput[key] *= -1;
		}
	}

	/**
	 * Returns a slot from 0 to 14, with 0 for unmapped keys. Game actions are tried first, and if
	 * getGameAction throws, the raw codes below are checked. Codes 48 to 57, 35 and 42 are the
	 * MIDP number, pound and star key codes. Codes -6 and -7 map to the same slots 13 and 14 as 21
	 * and 22.
	 */
	private static byte mapKey(int keyCode) {
		if (keyCode == 21) return 13;
		if (keyCode == 22) return 14;

		try {
			int action = GloftSTRC.canvas.getGameAction(keyCode);
			if (action == 1) return 1;
			if (action == 2) return 3;
			if (action == 5) return 4;
			if (action == 6) return 2;
			if (action == 8) return 5;
		} catch (Exception ignored) {}

		// 数字键
		if (keyCode == 1) return 1;
		if (keyCode == 2) return 3;
		if (keyCode == 5) return 4;
		if (keyCode == 6) return 2;
		if (keyCode == 35) return 12;
		if (keyCode == 42) return 11;
		if (keyCode == 48) return 6;
		if (keyCode == 49) return 7;
		if (keyCode == 50) return 1;
		if (keyCode == 51) return 8;
		if (keyCode == 52) return 3;
		if (keyCode == 53) return 5;
		if (keyCode == 54) return 4;
		if (keyCode == 55) return 9;
		if (keyCode == 56) return 2;
		if (keyCode == 57) return 10;
		if (keyCode == 21) return 13;
		if (keyCode == 22) return 14;
		if (keyCode == -6) return 13;
		if (keyCode == -7) return 14;

		return 0;
	}

	// 按键状态：正数为按住的帧数，负数为刚松开；软键(13, 14)只保持一帧
	private static void updateKeyStates() {
		// Copies the snapshot first, then moves the live value on: a negative value becomes 0 and
		// a positive one below 126 grows by one. For slots 13 and 14 the grown value is negated,
		// so a press shows as 1 on one frame, -2 on the next and 0 after that. At 126 the count
		// stops growing but the key stays held.
		for (int i = 0; i < 15; i++) {
			keyStates[i] = keyInput[i];
			if (keyInput[i] != 0) {
				if (keyInput[i] < 0) {
					keyInput[i] = 0;
				} else if (keyInput[i] < 126) {
					keyInput[i] += 1;
					if (i >= 13) {
						keyInput[i] *= -1;
					}
				}
			}
		}
	}

	private static void clearKeys() {
		// Clears both arrays so a key held across a pause or resume is not read as pressed or
		// released afterwards.
		for (int i = 0; i < 15; i++) {
			keyStates[i] = 0;
			keyInput[i] = 0;
		}
	}

	private static boolean anyKeyReleased() {
		// Starts at 1 to skip the unmapped slot 0, and returns true if any key shows a negative
		// value, meaning it was released on this frame.
		for (int i = 1; i < 15; i++) {
			if (keyStates[i] < 0) return true;
		}
		return false;
	}

}
