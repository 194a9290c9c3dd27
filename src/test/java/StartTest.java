import static org.junit.Assert.*;

import org.junit.Test;

/** The player's start: splash, intro, title with the sound question, title load, main menu. */
public class StartTest {
	/**
	 * The colour of the highlighted answer, and its pixel count tracks which answer is lit.
	 */
	static final int SELECTED = 0xFFFF00;

	@Test
	public void startAnswersTheSoundQuestionAndReachesTheMainMenu() {
		GameHarness.start();
		GameHarness.waitForScreen(2, 5000);
		GameHarness.waitForScreen(3, 15000);
		GameHarness.waitFor("the sound question", () -> GameScreen.boxVisible, 5000);
		GameHarness.sleep(300);
		// the default answer (yes, three letters) is the highlighted one; up moves the highlight to no
		assertEquals(1, GameScreen.menuSelection);
		int yes = GameHarness.countPixels(SELECTED);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameScreen.menuSelection);
		// Fewer highlight pixels means the shorter word, no, is now lit.
		assertTrue("the highlight follows the choice", GameHarness.countPixels(SELECTED) < yes);
		GameHarness.press(GameHarness.FIRE);
		// Answering no turns sound off (-1).
		assertEquals(-1, GameScreen.soundMode);
		GameHarness.press(GameHarness.FIRE);
		// Title loading may take long, hence the 30 s wait for the main menu.
		GameHarness.waitForScreen(6, 30000);
		GameHarness.sleep(300);
		assertTrue(GameScreen.menuCount > 0);
	}
}
