import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Finish a chapter: the end zone unlocks the next chapter, saves, loads it and play goes on. (The chapter
 * select offering it: ChapterSelectTest.)
 */
public class ChapterEndTest {
	@Test
	public void endZoneUnlocksSavesAndLoadsTheNextChapter() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		assertEquals(0, GameScreen.stageIndex);
		assertEquals(1, GameScreen.unlockedChapters);

		// The walk ends when the game leaves play, which loading the next chapter does.
		GameHarness.walkIntoZone(GameHarness.KEY_9); // zone 16 at (96,96): command 114, a = 1
		GameHarness.waitForChapterInPlay(1);
		assertTrue(GameScreen.unlockedChapters >= 2);
		// Positions are 8.8 fixed point; 64 px is the chapter's start.
		assertEquals(64, GameScreen.player.x >> 8); // the new chapter's start
		assertEquals(64, GameScreen.player.y >> 8);
		// play resumes: the player walks
		GameHarness.hold(GameHarness.UP, 400);
		assertTrue("the player walks in chapter 2", (GameScreen.player.y >> 8) < 64);

		// saved: the record read back through the title loader's step keeps the progress
		GameScreen.unlockedChapters = 1;
		GameHarness.readSaveRecord();
		assertEquals(2, GameScreen.unlockedChapters);
	}
}
