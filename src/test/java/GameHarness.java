import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in this JVM, as the player's start does, and
 * presses keys on its canvas. Key codes are MicroEmulator's default device codes.
 */
class GameHarness {
	/**
	 * MicroEmulator's default codes: negative for the arrows, fire and soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	static void start() {
		// Runs in this JVM with the system class loader, so tests read game statics such as
		// GameScreen directly.
		Headless.main(new String[] {"--appclassloader", "system", "GloftWWGU"});
		waitFor("the MIDlet's canvas", new Condition() {
			public boolean holds() {
				return GloftWWGU.game != null;
			}
		}, 20000);
	}

	/**
	 * Polls every 20 ms; the failure names the screen reached, to show where the run stopped.
	 */
	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenId + ")");
			}
			sleep(20);
		}
	}

	/** Start, answer the sound question (yes or no), load, and wait on the main menu. */
	static void toMainMenu(boolean sound) {
		start();
		toMainMenuFromIntro(sound);
	}

	static void toMainMenuFromIntro(boolean sound) {
		// Screen 3 is the intro, and its box is the sound question.
		waitForScreen(3, 15000);
		waitFor("the sound question", new Condition() {
			public boolean holds() {
				return GameScreen.boxVisible;
			}
		}, 5000);
		// Up selects no; without it the default answer stands.
		if (!sound) {
			press(UP);
		}
		// Two FIRE presses are needed before the main menu, screen 6, appears.
		press(FIRE);
		press(FIRE);
		waitForScreen(6, 30000);
		sleep(300);
	}

	/** Moves the menu cursor onto the item with text id `item` and opens it. */
	static void choose(final int item) {
		// At most 12 steps down: a longer menu, or one lacking the item, fails.
		for (int i = 0; i < 12 && GameScreen.menuItems[GameScreen.cursorIndex] != item; i++) {
			press(DOWN);
		}
		if (GameScreen.menuItems[GameScreen.cursorIndex] != item) {
			throw new AssertionError("menu item " + item + " not offered");
		}
		press(FIRE);
	}

	/** Answers the open question: yes or no. */
	static void answer(boolean yes) {
		waitFor("a question", new Condition() {
			public boolean holds() {
				return GameScreen.boxVisible;
			}
		}, 5000);
		// menuSelection 1 is yes; one press down turns to the other answer.
		if ((GameScreen.menuSelection == 1) != yes) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the loading screen: waits for the prompt, confirms, and waits for play. */
	static void loadIntoPlay() {
		waitForScreen(4, 5000);
		// FIRE is repeated for up to 40 s while the loading screen stays, so the prompt is
		// confirmed once it appears.
		for (long end = System.currentTimeMillis() + 40000; GameScreen.screenId == 4 && System.currentTimeMillis() < end;) {
			press(FIRE);
		}
		waitForScreen(15, 5000);
		sleep(1500);
	}

	static void waitForScreen(final int id, long millis) {
		waitFor("screen " + id, new Condition() {
			public boolean holds() {
				return GameScreen.screenId == id;
			}
		}, millis);
	}

	/** Presses and releases one key, each held over a few frames as a player's press is. */
	static void press(int keyCode) {
		// 200 ms down and 200 ms up, so the game's frame loop sees both the press and the release.
		GloftWWGU.game.keyPressed(keyCode);
		sleep(200);
		GloftWWGU.game.keyReleased(keyCode);
		sleep(200);
	}

	static void hold(int keyCode, long millis) {
		GloftWWGU.game.keyPressed(keyCode);
		sleep(millis);
		GloftWWGU.game.keyReleased(keyCode);
		sleep(150);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Character codes of the digit keys 1, 3, 7 and 9.
	 */
	static final int KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;

	/** Holds a key (a player's walk) until `until` holds; fails after `millis`. */
	static void walkUntil(int keyCode, Condition until, long millis) {
		GloftWWGU.game.keyPressed(keyCode);
		try {
			waitFor("the walk's goal", until, millis);
		} finally {
			// Released even on a timeout, so a stuck key does not carry into the next step.
			GloftWWGU.game.keyReleased(keyCode);
			sleep(150);
		}
	}

	/** Walks with `keyCode` until the game leaves play (screen 15) or the player dies. */
	static void walkIntoZone(int keyCode) {
		walkUntil(keyCode, new Condition() {
			public boolean holds() {
				Unit p = GameScreen.player;
				// Stops on any way a walk into a zone can end: leaving play, a box, death or game
				// over.
				return GameScreen.screenId != 15 || GameScreen.boxVisible || p == null || p.health <= 0
						|| GameScreen.gameOver;
			}
		}, 15000);
	}

	/** Main menu -> New game (no progress yet) -> chapter 1 in play. */
	static void newGame() {
		choose(28);
		loadIntoPlay();
	}

	/** The title loader's save-record step (Collision title step 2): reads "RDR" back into the game. */
	static void readSaveRecord() {
		// Command 2 is the title loader's save-record step.
		Collision.runCommand(2);
	}

	/** Waits until chapter index `chapter` is in play (screen 15), then lets it settle. */
	static void waitForChapterInPlay(final int chapter) {
		waitFor("chapter index " + chapter + " in play", new Condition() {
			public boolean holds() {
				return GameScreen.screenId == 15 && GameScreen.stageIndex == chapter && GameScreen.player != null;
			}
		}, 30000);
		// One second to settle after the chapter appears.
		sleep(1000);
	}

	/** Holds a key until `until` holds (a walk towards a goal); fails after 15 s. */
	static void walkTo(int keyCode, Condition until) {
		walkUntil(keyCode, until, 15000);
	}

	/** Colour (RGB) of a pixel of the game's back buffer, the frame the player sees. */
	static int pixel(int x, int y) {
		try {
			// The back buffer is read through reflection as the frame the player sees.
			java.lang.reflect.Field f = MathUtil.class.getDeclaredField("backBuffer");
			f.setAccessible(true);
			int[] rgb = new int[1];
			((javax.microedition.lcdui.Image) f.get(null)).getRGB(rgb, 0, 1, x, y, 1, 1);
			// Alpha is dropped, so callers compare plain RGB.
			return rgb[0] & 0xFFFFFF;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** How many pixels of the frame have the colour `rgb`. */
	static int countPixels(int rgb) {
		int n = 0;
		// Scans the whole 128x160 screen: 20480 reads, each through reflection.
		for (int y = 0; y < 160; y++) {
			for (int x = 0; x < 128; x++) {
				if (pixel(x, y) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

	/** The player's position in px. */
	static int px() {
		// Drops the 8 fraction bits: 16384 gives 64.
		return GameScreen.player.x >> 8;
	}

	static int py() {
		return GameScreen.player.y >> 8;
	}

	/** In play: the pause menu's "main menu" (26), answered yes: saves and waits on the main menu. */
	static void saveToMainMenu() {
		press(LEFT_SOFT);
		waitForScreen(10, 5000);
		// 26 is the pause menu's main-menu item; answering yes saves before leaving.
		choose(26);
		answer(true);
		waitForScreen(6, 20000);
		sleep(300);
	}
}
