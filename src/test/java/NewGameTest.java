import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 2, new game: main menu New game (28) -> loading -> chapter 1 in play, hero at its start, HUD drawn. */
public class NewGameTest {
	@Test
	public void newGameLoadsTheFirstChapterWithTheHeroAtItsStartAndDrawsTheHud() {
		GameHarness.toMainMenu(false);
		assertEquals("no progress yet", -1, GameScreen.stageIndex);
		// Restored in the finally block even when an assertion fails, so later tests print to the
		// real stream.
		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The game loop prints the exceptions it swallows; keep a copy of what it prints from here on.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				log.write(b);
			}
		}, true));
		try {
			GameHarness.choose(28);
			GameHarness.waitForScreen(4, 5000);
			assertEquals("the first chapter is loading", 0, GameScreen.stageIndex);
			GameHarness.loadIntoPlay();
			assertEquals(0, GameScreen.screenType);
			assertTrue("the map is loaded", Renderer.widthOf(2) > 0);
			Unit hero = GameScreen.player;
			assertNotNull(hero);
			// Coordinates carry 8 fraction bits: 16384 >> 8 is pixel 64, the chapter's start.
			assertEquals(64, hero.x >> 8);
			assertEquals(64, hero.y >> 8);
			assertTrue(hero.health > 0);
			assertFalse("a plain new game keeps the hints", GameScreen.teamSelect);
			// Runs some frames of plain play so the HUD has been drawn before the flag is watched.
			GameHarness.hold(GameHarness.RIGHT, 200);
			GameHarness.sleep(500);
			// Only the HUD painter (Collision.drawScreenUi) clears this flag, once it has drawn both
			// bands; with no cut-scene shown nothing asks for a full redraw again (the end of a
			// cut-scene does, and it must not be run in plain play).
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
				assertFalse("the HUD bands were drawn, once", GameScreen.rebuildMenu);
				Thread.yield();
			}
		} finally {
			System.setErr(err);
		}
		// The captured log is the failure message, so any swallowed exception shows in the report.
		assertFalse(log.toString(), log.toString().contains("Exception"));
	}
}
