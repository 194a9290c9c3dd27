import static org.junit.Assert.*;

import org.junit.Test;

/** Save from the pause menu and return to the main menu; Continue resumes at the checkpoint with the gold. */
public class SaveContinueTest {
	/**
	 * Bounds are inclusive and in whole pixels (position >> 8).
	 */
	static GameHarness.Condition playerAt(final int minX, final int maxX, final int minY, final int maxY) {
		return new GameHarness.Condition() {
			public boolean holds() {
				int x = GameScreen.player.x >> 8, y = GameScreen.player.y >> 8;
				return x >= minX && x <= maxX && y >= minY && y <= maxY;
			}
		};
	}

	@Test
	public void savedGameContinuesAtTheCheckpointWithTheGold() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		// zone 11 (24,96): +500 gold; then around the shop zone into checkpoint zone 10 (24,24)
		GameHarness.walkUntil(GameHarness.KEY_7, playerAt(0, 36, 100, 200), 8000);
		GameHarness.waitFor("the gold", new GameHarness.Condition() {
			public boolean holds() {
				return GameScreen.gold == 500;
			}
		}, 3000);
		GameHarness.walkUntil(GameHarness.RIGHT, playerAt(48, 52, 0, 200), 8000);
		GameHarness.walkUntil(GameHarness.UP, playerAt(0, 200, 0, 46), 8000);
		GameHarness.walkUntil(GameHarness.KEY_1, playerAt(0, 38, 0, 38), 8000);
		GameHarness.sleep(300);
		assertEquals(10, Unit.pendingSlot); // the checkpoint
		final int x = GameScreen.player.x >> 8, y = GameScreen.player.y >> 8;
		// Leaving puts the saved position away from the checkpoint, so Continue must bring the
		// hero back to the checkpoint, not to where the save was made.
		GameHarness.walkUntil(GameHarness.RIGHT, playerAt(46, 200, 0, 200), 8000); // leave it

		GameHarness.saveToMainMenu();

		// as after a restart: the game's state comes from the record only (title load step 2)
		GameScreen.gold = GameScreen.savedGold = 0;
		GameScreen.savedPlayerX = GameScreen.savedPlayerY = -1;
		Unit.pendingSlot = -1;
		GameScreen.stageIndex = -1;
		GameHarness.readSaveRecord();
		// Both were cleared above, so these values come from the record alone.
		assertEquals(0, GameScreen.stageIndex);
		assertEquals(10, Unit.pendingSlot);

		// the record names party member 0 as the follower, though this chapter has no party member (every
		// slot -1), and upgrade levels 2 and 3
		GameScreen.savedMember = 0;
		// 2 | 3 << 3 is 26: level 2 in the low three bits and level 3 in the next three, which
		// land in upgrades[2].
		GameScreen.savedUpgrades = 2 | 3 << 3;
		GameHarness.choose(43); // Continue
		GameHarness.loadIntoPlay();
		assertEquals(0, GameScreen.stageIndex);
		assertTrue(GameScreen.continuing);
		assertEquals(500, GameScreen.gold);
		assertEquals("the whole record is applied", 3, GameScreen.upgrades[2]);
		// The hero may be up to 2 px away either way, and the message shows both positions when it
		// is further.
		assertTrue("near the checkpoint " + x + "," + y + ": " + (GameScreen.player.x >> 8) + "," + (GameScreen.player.y >> 8),
				Math.abs((GameScreen.player.x >> 8) - x) <= 2 && Math.abs((GameScreen.player.y >> 8) - y) <= 2);
		GameHarness.hold(GameHarness.RIGHT, 400);
		// Walking shows play runs on despite the follower this chapter lacks.
		assertTrue("the player walks", (GameScreen.player.x >> 8) > x);
	}
}
