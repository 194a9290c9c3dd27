import static org.junit.Assert.*;

import org.junit.Test;

/** The last chapter's end: game over -> ending (game finished, saved) -> credits -> main menu. */
public class GameEndTest {
	@Test
	public void endOfTheGameShowsTheEndingThenTheCreditsThenTheMainMenu() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		GameHarness.walkIntoZone(GameHarness.KEY_9); // chapter 1's end zone 16 -> chapter index 1 (pack 13)
		GameHarness.waitForChapterInPlay(1);

		GameHarness.walkIntoZone(GameHarness.DOWN); // zone 18 at (56,96): command 175
		// Screen 21 is the ending.
		GameHarness.waitForScreen(21, 30000);
		GameHarness.sleep(300);
		// A finished game sets the unlocked count one past the chapter count.
		assertEquals(GameScreen.chapterCount + 1, GameScreen.unlockedChapters);
		GameScreen.unlockedChapters = 1;
		GameHarness.readSaveRecord(); // the finished game was saved
		assertEquals(GameScreen.chapterCount + 1, GameScreen.unlockedChapters);

		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(17, 10000);
		// setupMode marks credits reached from the ending; the left soft key leaves them for the
		// main menu.
		assertTrue(GameScreen.setupMode);
		GameHarness.sleep(300);
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(6, 10000);
		GameHarness.sleep(1500);
		// Checked again after 1.5 s, so a bounce back to the ending or the credits would show.
		assertEquals("no loop back to the ending or the credits", 6, GameScreen.screenId);
		assertFalse(GameScreen.setupMode);
		for (int i = 0; i < GameScreen.menuCount; i++) {
			// The mask keeps the low 28 bits, the text id without the top four bits.
			assertNotEquals("Continue is not offered once the game is finished", 43, GameScreen.menuItems[i] & 0xfffffff);
		}
	}
}
