import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3, new game without hints (138): the first two cut-scenes are skipped and hint boxes dropped. */
public class NewGameNoHintsTest {
	@Test
	public void newGameWithoutHintsSkipsTheFirstCutsceneAndDropsItsHint() {
		GameHarness.toMainMenu(false);
		GameHarness.choose(138);
		GameHarness.loadIntoPlay();
		assertTrue(GameScreen.teamSelect);
		// Two cut-scenes are left to skip, and walking into zone 13 uses one, so the count drops
		// to 1.
		assertEquals(2, GameScreen.skipCount);
		// Zone 13, straight down from the start, starts group 1: a dialogue, then a hint (opcode 102).
		GameHarness.walkUntil(GameHarness.DOWN, () -> GameScreen.skipCount < 2, 8000);
		GameHarness.waitFor("play after the skipped cut-scene",
				() -> GameScreen.screenType == 0 && !SceneLogic.isMessageShown(), 3000);
		// Gives a hint box time to open, if it were not dropped.
		GameHarness.sleep(500);
		assertEquals(1, GameScreen.skipCount);
		assertEquals(0, GameScreen.screenType);
		assertEquals("no box is left open", -1, GameScreen.textBoxStyle);
		assertNotEquals("the hint box was dropped", Collision.getText(154), GameScreen.textBody);
	}
}
