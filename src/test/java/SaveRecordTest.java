import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The save record "RDR" (data.md 3.1), written by Collision.saveGame and read back by the title loader's step 2:
 * every field at the edges of its bit field comes back as it was saved.
 */
public class SaveRecordTest {
	/**
	 * The casts mirror the fields' types, so a value too large for a byte or short wraps here
	 * before it is ever saved.
	 */
	static void set(int unlocked, int chapter, int boost, int owned, int weapon, int follower, boolean leader,
			int gold, int checkpoint, int x, int y, int upgrades) {
		GameScreen.unlockedChapters = (byte) unlocked;
		GameScreen.stageIndex = chapter;
		GameScreen.savedBoost = boost;
		GameScreen.savedSlotMask = (byte) owned;
		GameScreen.savedEquipped = weapon;
		GameScreen.savedMember = (byte) follower;
		GameScreen.leaderActive = leader;
		GameScreen.savedGold = (short) gold;
		Unit.pendingSlot = (short) checkpoint;
		GameScreen.savedPlayerX = (short) x;
		GameScreen.savedPlayerY = (short) y;
		GameScreen.savedUpgrades = (byte) upgrades;
	}

	static void saveAndReadBack() {
		Collision.saveGame();
		set(0, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, 0);
		GameHarness.readSaveRecord();
	}

	@Test
	public void everyFieldSurvivesSaveAndLoad() {
		GameHarness.toMainMenu(false);

		// game finished (5 unlocked), no chapter, boost level 10 (4 bits) with all three weapon slots owned,
		// weapon 2, follower 2, leader active, upgrades 5 and 5
		set(5, -1, 10, 7, 2, 2, true, 32000, 16, 120, 96, 5 | 5 << 3);
		saveAndReadBack();
		assertEquals(5, GameScreen.unlockedChapters);
		assertEquals(-1, GameScreen.stageIndex);
		assertEquals("boost level", 10, GameScreen.savedBoost);
		assertEquals("owned weapon slots", 7, GameScreen.savedSlotMask);
		assertEquals(2, GameScreen.savedEquipped);
		assertEquals(2, GameScreen.savedMember);
		assertTrue(GameScreen.leaderActive);
		// 32000 sits just under 32767, the limit of the short it is stored in.
		assertEquals(32000, GameScreen.savedGold);
		// Loading also copies the saved gold into the gold in play.
		assertEquals(32000, GameScreen.gold);
		assertEquals(16, Unit.pendingSlot);
		// A checkpoint other than -1 sets continuing, and -1 clears it (below).
		assertTrue(GameScreen.continuing);
		assertEquals(120, GameScreen.savedPlayerX);
		assertEquals(96, GameScreen.savedPlayerY);
		assertEquals(5 | 5 << 3, GameScreen.savedUpgrades);

		// last chapter, nothing equipped, no follower, no checkpoint
		set(4, 3, 0, 0, -1, 3, false, 0, -1, 64, 64, 0);
		saveAndReadBack();
		assertEquals(4, GameScreen.unlockedChapters);
		assertEquals(3, GameScreen.stageIndex);
		assertEquals("no weapon equipped", -1, GameScreen.savedEquipped);
		assertEquals(3, GameScreen.savedMember);
		assertFalse(GameScreen.leaderActive);
		assertEquals(-1, Unit.pendingSlot);
		assertFalse(GameScreen.continuing);
	}
}
