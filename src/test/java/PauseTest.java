import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Pause and resume: the left soft key opens the pause menu, Resume (44) or the right soft key returns
 * to play where it was; an interruption (the canvas hidden and shown, or the MIDlet paused and
 * started) pauses the game and shows the pause menu on return.
 */
public class PauseTest {
	/**
	 * Play is screen 15. Resuming must not move the hero, so the position is compared exactly.
	 */
	static void assertInPlayAt(int x, int y) {
		GameHarness.waitForScreen(15, 3000);
		assertFalse(GameScreen.paused);
		assertEquals(x, GameHarness.px());
		assertEquals(y, GameHarness.py());
	}

	static void assertPaused() {
		GameHarness.waitForScreen(10, 3000);
		assertTrue(GameScreen.paused);
	}

	@Test
	public void pauseMenuAndInterruptionsResumePlayWhereItWas() {
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(false);
		GameHarness.newGame();
		GameHarness.hold(GameHarness.DOWN, 300);
		int x = GameHarness.px(), y = GameHarness.py();
		// The hero has left the start row (64), so a restart from the start would fail the
		// position checks.
		assertTrue(y > 64);

		GameHarness.press(GameHarness.LEFT_SOFT);
		assertPaused();
		GameHarness.choose(44);
		assertInPlayAt(x, y);

		GameHarness.press(GameHarness.LEFT_SOFT);
		assertPaused();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertInPlayAt(x, y);
		GameHarness.hold(GameHarness.UP, 300);
		assertTrue("play goes on", GameHarness.py() < y);
		x = GameHarness.px();
		y = GameHarness.py();

		// the canvas is hidden (a call comes in): the frame loop stops until it is shown again
		GloftWWGU.game.hideNotify();
		// Lets a frame already under way finish before counting.
		GameHarness.sleep(200);
		int frames = MathUtil.frameCounter;
		GameHarness.sleep(300);
		assertEquals(frames, MathUtil.frameCounter);
		GloftWWGU.game.showNotify();
		// A return from hiding always lands on the pause menu, not straight in play.
		assertPaused();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertInPlayAt(x, y);

		// the platform pauses and restarts the MIDlet
		GloftWWGU.instance.pauseApp();
		GameHarness.sleep(200);
		GloftWWGU.instance.startApp();
		assertPaused();
		GameHarness.choose(44);
		assertInPlayAt(x, y);
	}
}
