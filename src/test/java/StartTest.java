import static org.junit.Assert.*;

import org.junit.Test;

/** The player's start: splash, intro, title with the sound question, title load, main menu. */
public class StartTest {
	@Test
	public void startAnswersTheSoundQuestionAndReachesTheMainMenu() {
		GameHarness.start();
		GameHarness.waitForScreen(2, 5000);
		GameHarness.toMainMenuFromIntro(false);
		assertEquals(-1, GameScreen.soundMode);
		assertTrue(GameScreen.menuCount > 0);
	}
}
