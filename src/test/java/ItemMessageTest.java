import static org.junit.Assert.*;

import org.junit.Test;

/** Re-read the last found item: no entry before an item is found; after zone 12 (command 172, text 151) pause menu item 122 shows it (screen 16); back -> pause menu. */
public class ItemMessageTest {
	static boolean offered(int item) {
		for (int i = 0; i < GameScreen.menuCount; i++) {
			// The mask drops the top four bits, so an item id with flags set still matches.
			if ((GameScreen.menuItems[i] & 0xfffffff) == item) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void lastFoundItemIsShownAgainFromThePauseMenu() {
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(false);
		GameHarness.newGame();
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(10, 3000);
		// Item 122 is not offered until an item is found.
		assertFalse("nothing found yet", offered(122));
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(15, 3000);

		GameHarness.walkTo(GameHarness.UP, new GameHarness.Condition() { // zone 12, straight up
			public boolean holds() {
				// -1 means nothing found; the walk up stops once zone 12 sets it.
				return GameScreen.foundItem != -1;
			}
		});
		assertEquals(151, GameScreen.foundItem);
		GameHarness.press(GameHarness.FIRE); // closes the found-item box

		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(10, 3000);
		GameHarness.choose(122);
		GameHarness.waitForScreen(16, 3000);
		GameHarness.sleep(200);
		// Screen 16 shows exactly the found item's text, 151.
		assertEquals(Collision.getText(151), GameScreen.infoText);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(10, 3000);
	}
}
