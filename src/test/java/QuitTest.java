import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit from the main menu: Exit (37) asks question 21; no stays on the menu, yes ends the MIDlet. */
public class QuitTest {
	/** The game loop has stopped and MicroEmulator has destroyed the MIDlet (its launcher took over). */
	static void assertEnded() {
		GameHarness.waitFor("the MIDlet destroyed", new GameHarness.Condition() {
			public boolean holds() {
				// Any current MIDlet other than the game counts, since the launcher takes over
				// after the destroy.
				return MIDletBridge.getCurrentMIDlet() != GloftWWGU.instance;
			}
		}, 5000);
		int frames = MathUtil.frameCounter;
		GameHarness.sleep(300);
		assertEquals("the game loop stopped", frames, MathUtil.frameCounter);
	}

	@Test
	public void exitAsksAndYesEndsTheMidlet() {
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(false);
		GameHarness.choose(37);
		assertEquals(21, GameScreen.boxTextId);
		GameHarness.answer(false);
		GameHarness.sleep(300);
		// Screen 6 is the main menu. No must neither leave it nor end the MIDlet.
		assertEquals(6, GameScreen.screenId);
		assertSame(GloftWWGU.instance, MIDletBridge.getCurrentMIDlet());

		GameHarness.choose(37);
		GameHarness.answer(true);
		assertEnded();
	}
}
