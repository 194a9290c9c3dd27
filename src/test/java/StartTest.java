import static org.junit.Assert.*;

import org.junit.Test;

/** The player's start: splash, intro, title with the sound question, title load, main menu. */
public class StartTest {
	@Test
	public void startReachesTheMainMenu() {
		GameHarness.start();
		GameHarness.waitForScreen(2, 5000);
		GameHarness.waitForScreen(3, 10000);
		// the sound question is up on arrival from the intro; "no" keeps the sound off
		GameHarness.waitFor("the sound question", new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen.boxVisible;
			}
		}, 5000);
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(-1, GameScreen.soundMode);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4, 5000);
		GameHarness.waitForScreen(6, 20000);
		GameHarness.sleep(300);
		assertTrue(GameScreen.menuCount > 0);
	}
}
