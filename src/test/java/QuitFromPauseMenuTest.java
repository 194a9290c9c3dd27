import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** Quit from the pause menu: the game is saved first (the checkpoint just reached), then the MIDlet ends. */
public class QuitFromPauseMenuTest {
	@Test
	public void quitFromThePauseMenuSavesThenEnds() throws Exception {
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(false);
		GameHarness.newGame();
		GameHarness.walkTo(GameHarness.UP, new GameHarness.Condition() { // zone 12: a checkpoint
			public boolean holds() {
				return Unit.pendingSlot == 12;
			}
		});
		GameHarness.press(GameHarness.FIRE);
		// Taken after the checkpoint, so a later change can only come from the save at quit.
		byte[] before = MathUtil.readRecord("RDR");

		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(10, 3000);
		GameHarness.choose(37);
		GameHarness.answer(true);
		QuitTest.assertEnded();

		assertFalse("saved at quit", Arrays.equals(before, MathUtil.readRecord("RDR")));
		// Cleared so the values checked below can only come from reading the record.
		Unit.pendingSlot = -1;
		GameScreen.stageIndex = -1;
		GameHarness.readSaveRecord();
		assertEquals(12, Unit.pendingSlot);
		assertEquals(0, GameScreen.stageIndex);
	}
}
