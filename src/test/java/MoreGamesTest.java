import static org.junit.Assert.*;

import org.junit.Test;

/** More games: main menu item 29 opens the portal (screen 23, music stopped); the right soft key returns to the main menu, whose music starts again. */
public class MoreGamesTest {
	@Test
	public void moreGamesOpensThePortalAndBackReturnsToTheMainMenu() {
		// On before start, so the music has a line to play on.
		NullAudioDevice.on = true;
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(true);
		GameHarness.choose(29);
		GameHarness.waitForScreen(23, 3000);
		assertNull("the menu music stops", GameScreen.musicPlayer);
		// Taken before the key, so the last check needs a clip started by the return.
		int played = NullAudioDevice.started;
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(6, 3000);
		assertEquals("the menu music starts again", 0, GameScreen.currentMusic);
		assertTrue(NullAudioDevice.started > played);
	}
}
