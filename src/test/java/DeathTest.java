import static org.junit.Assert.*;

import org.junit.Test;

/** Die and retry: the retry question; yes restarts the chapter with the hero alive, no goes to the main menu. */
public class DeathTest {
	/**
	 * Walking right from the start reaches zone 14, whose command leaves the hero with no health.
	 */
	static void dieInZone14() {
		GameHarness.walkIntoZone(GameHarness.RIGHT); // zone 14 at (96,56): command 144
		assertTrue(GameScreen.player.health <= 0);
		GameHarness.waitFor("the retry question", new GameHarness.Condition() {
			public boolean holds() {
				// Text 47 is the retry question.
				return GameScreen.boxVisible && GameScreen.boxTextId == 47;
			}
		}, 10000);
	}

	@Test
	public void deathAsksToRetryYesRestartsTheChapterNoGoesToTheMainMenu() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		dieInZone14();
		GameHarness.answer(true);
		// Yes reloads the chapter: screen 4 loads it, then screen 15 is play.
		GameHarness.waitForScreen(4, 10000);
		GameHarness.waitForScreen(15, 20000);
		GameHarness.sleep(1500);
		assertEquals(0, GameScreen.stageIndex);
		assertTrue("the hero is alive again", GameScreen.player.health > 0);
		assertFalse(GameScreen.boxVisible);
		// a new game has no continued checkpoint: the chapter restarts at its start
		assertEquals(64, GameScreen.player.x >> 8);
		assertEquals(64, GameScreen.player.y >> 8);

		GameHarness.hold(GameHarness.LEFT, 300);
		// Moving left shows input works again before dying a second time.
		assertTrue("the hero moves again", (GameScreen.player.x >> 8) < 64);
		dieInZone14();
		GameHarness.answer(false);
		// No leads to the main menu, screen 6.
		GameHarness.waitForScreen(6, 20000);
	}
}
