import static org.junit.Assert.*;

import org.junit.Test;

/** Reset progress from the options: the notice, back to the title, and Continue is gone. */
public class ResetProgressTest {
	@Test
	public void resetProgressReturnsToTheTitleAndRemovesContinue() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		GameHarness.press(GameHarness.LEFT_SOFT); // save and return to the main menu: there is progress
		GameHarness.waitForScreen(10, 5000);
		GameHarness.choose(26);
		GameHarness.answer(true);
		GameHarness.waitForScreen(6, 20000);
		GameHarness.sleep(300);
		// Only the low 28 bits name the item, and Continue (43) on top shows the save left
		// progress.
		assertEquals(43, GameScreen.menuItems[0] & 0xfffffff);

		GameHarness.choose(33);
		GameHarness.waitForScreen(8, 5000);
		GameHarness.choose(38);
		GameHarness.answer(true); // question 39
		GameHarness.waitFor("the notice", new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen.boxVisible && GameScreen.boxTextId == 40;
			}
		}, 5000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(3, 5000);

		// the record was reset: read back through the title loader's step
		GameScreen.stageIndex = 0;
		GameHarness.readSaveRecord();
		assertEquals(-1, GameScreen.stageIndex);
		assertEquals(1, GameScreen.unlockedChapters);

		GameHarness.sleep(500);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(6, 30000);
		GameHarness.sleep(300);
		for (int i = 0; i < GameScreen.menuCount; i++) {
			assertNotEquals("Continue is no longer offered", 43, GameScreen.menuItems[i] & 0xfffffff);
		}
	}
}
