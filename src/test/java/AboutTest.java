/*
 * Opens the About screen from the options menu and checks its text, scroll speed and exit in one
 * run. GameScreen's statics are read straight after each key press, which relies on
 * GameHarness.press sleeping over several frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** About: options -> About shows text 80 with "{V}" replaced by the MIDlet version; up/down set the scroll speed; back -> options. */
public class AboutTest {
	@Test
	public void aboutShowsTheVersionedTextAndBackReturnsToOptions() {
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(false);
		GameHarness.choose(33);
		GameHarness.waitForScreen(8, 3000);
		GameHarness.choose(35);
		GameHarness.waitForScreen(17, 3000);
		GameHarness.sleep(200);
		String version = GloftWWGU.instance.getAppProperty("MIDlet-Version");
		String text = Collision.getText(80);
		// The placeholder must be present and not at the very start, so the next check proves a
		// substitution took place.
		assertTrue(text.indexOf("{V}") > 0);
		// Without a MIDlet-Version property the text is expected to carry the fallback "0.0.1",
		// plus a trailing newline.
		assertEquals(text.replace("{V}", version != null ? version : "0.0.1") + "\n", GameScreen.infoText);

		// DOWN lowers the speed from -1 to -2 and UP raises it back.
		assertEquals(-1, GameScreen.creditsSpeed);
		GameHarness.press(GameHarness.DOWN);
		assertEquals(-2, GameScreen.creditsSpeed);
		GameHarness.press(GameHarness.UP);
		assertEquals(-1, GameScreen.creditsSpeed);

		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(8, 3000);
		assertNull(GameScreen.infoText);
	}
}
