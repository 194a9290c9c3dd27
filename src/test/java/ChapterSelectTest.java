import static org.junit.Assert.*;

import org.junit.Test;

/** Chapter select, from the pause menu and from the main menu: unlocked chapters only; an older one is a replay. */
public class ChapterSelectTest {
	/**
	 * Holding up for 400 ms must lower y, which shows control returned after a load.
	 */
	static void assertPlayerWalks() {
		int y = GameScreen.player.y >> 8;
		GameHarness.hold(GameHarness.UP, 400);
		assertTrue("the player walks", (GameScreen.player.y >> 8) < y);
	}

	@Test
	public void onlyUnlockedChaptersAreOfferedAndAnOlderOneIsAReplay() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		GameHarness.walkIntoZone(GameHarness.KEY_9); // end zone: chapter 2 unlocked and loaded
		GameHarness.waitForChapterInPlay(1);

		// from play (pause menu): the chapter being played is left out, chapters 3 and 4 are locked
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForScreen(10, 5000);
		GameHarness.choose(27);
		GameHarness.waitForScreen(7, 5000);
		// Only chapter 1 is listed: chapter 2 is in play and chapters 3 and 4 are locked.
		assertEquals(1, GameScreen.menuCount);
		// a follower and upgrade levels 2 and 3 saved, in a chapter with no party member (every slot -1)
		GameScreen.savedMember = 0;
		// Three bits per field: 2 in bits 0..2 and 3 in bits 3..5, the value 26.
		GameScreen.savedUpgrades = 2 | 3 << 3;
		GameHarness.choose(GameScreen.chapterNames[0]);
		GameHarness.loadIntoPlay();
		assertEquals(15, GameScreen.screenId);
		assertEquals(0, GameScreen.stageIndex);
		assertTrue("an older chapter is a replay", GameScreen.replaying);
		assertEquals("the saved state is applied", 3, GameScreen.upgrades[2]);
		// Replaying an older chapter does not lower the unlocked count.
		assertEquals(2, GameScreen.unlockedChapters);
		assertPlayerWalks();

		// back to the main menu (the replay is left), then its chapter select: chapters 1 and 2
		GameHarness.saveToMainMenu();
		GameHarness.choose(27);
		GameHarness.waitForScreen(7, 5000);
		// From the main menu nothing is in play, so both unlocked chapters are listed, in order.
		assertEquals(2, GameScreen.menuCount);
		assertEquals(GameScreen.chapterNames[0], GameScreen.menuItems[0]);
		assertEquals(GameScreen.chapterNames[1], GameScreen.menuItems[1]);
		GameHarness.choose(GameScreen.chapterNames[1]);
		GameHarness.loadIntoPlay();
		assertEquals(15, GameScreen.screenId);
		assertEquals(1, GameScreen.stageIndex);
		assertFalse("the latest chapter is no replay", GameScreen.replaying);
		// no checkpoint was reached in chapter 2: it starts at its start, not at an old chapter's checkpoint
		assertEquals(64, GameScreen.player.x >> 8);
		assertEquals(64, GameScreen.player.y >> 8);
		assertPlayerWalks();
	}
}
