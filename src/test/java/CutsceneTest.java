import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6, scripts in play: a zone starts a cut-scene (dialogue, then hint) that fire pages and closes; the right soft key skips one. (The found-item zone 12 is ItemMessageTest's.) */
public class CutsceneTest {
	/**
	 * Style -1 means no box; only a box whose body is exactly that text matches.
	 */
	static void waitForBox(final int textId) {
		GameHarness.waitFor("text box " + textId,
				() -> GameScreen.textBoxStyle != -1 && Collision.getText(textId).equals(GameScreen.textBody), 5000);
	}

	@Test
	public void zonesStartCutscenesThatFirePagesAndTheRightSoftKeySkips() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		// Zone 13, straight down: group 1 = dialogue 152, then hint 154.
		GameHarness.walkUntil(GameHarness.DOWN, () -> GameScreen.screenType == 2, 8000);
		waitForBox(152);
		assertEquals(2, GameScreen.screenType);
		GameHarness.press(GameHarness.FIRE);
		waitForBox(154);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the end of the cut-scene",
				() -> GameScreen.screenType == 0 && GameScreen.textBoxStyle == -1, 5000);
		// the cut-scene blacked out the HUD bands; play draws them again
		GameHarness.waitFor("the HUD bands", () -> GameHarness.pixel(110, 152) != 0, 2000);

		// Around zones 14 and 16 to zone 17 (96..112, 24..40): group 2 = dialogue 155.
		GameHarness.walkUntil(GameHarness.UP, () -> GameHarness.py() <= 84, 5000);
		GameHarness.walkUntil(GameHarness.RIGHT, () -> GameHarness.px() >= 82, 5000);
		GameHarness.walkUntil(GameHarness.UP, () -> GameHarness.py() <= 32, 5000);
		GameHarness.walkUntil(GameHarness.RIGHT, () -> GameScreen.screenType == 2, 5000);
		waitForBox(155);
		// The right soft key ends the cut-scene without paging through it with FIRE.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitFor("the skipped cut-scene to end",
				() -> GameScreen.screenType == 0 && GameScreen.textBoxStyle == -1, 3000);
	}
}
