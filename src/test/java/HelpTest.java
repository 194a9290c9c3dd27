/*
 * Walks the help pages from two entry points, the options menu and the in-game pause menu. The
 * page number is read from GameScreen.cursorIndex, and each exit is checked by waiting for the
 * screen the help was entered from.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help: from the options (8) and from the pause menu (10); left/right turn the 12 pages, wrapping; back returns where it came from. */
public class HelpTest {
	@Test
	public void helpPagesTurnAndWrapAndBackReturnsToOptionsOrPauseMenu() {
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(false);
		GameHarness.choose(33);
		GameHarness.waitForScreen(8, 3000);
		GameHarness.choose(34);
		GameHarness.waitForScreen(13, 3000);
		assertEquals(0, GameScreen.cursorIndex);
		// Page 0 wraps backwards to page 11, the last of 12, and RIGHT from there wraps forward to
		// 0.
		GameHarness.press(GameHarness.LEFT);
		assertEquals(11, GameScreen.cursorIndex);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(0, GameScreen.cursorIndex);
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(1, GameScreen.cursorIndex);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(8, 3000);

		// Leaving options lands on the main menu (6), from which a new game reaches play so the
		// pause menu can open help.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(6, 3000);
		GameHarness.newGame();
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(10, 3000);
		GameHarness.choose(34);
		GameHarness.waitForScreen(13, 3000);
		// Help reopens on page 0 rather than page 1, where it was left.
		assertEquals(0, GameScreen.cursorIndex);
		// Back now returns to the pause menu (10), not to options.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(10, 3000);
	}
}
