import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6, the creature (serial 20 at 16,88, sight 32 px): it turns on the hero when he comes near; fire hits it, and the hero walks on after the blow. */
public class CreatureTest {
	@Test
	public void theCreatureTurnsOnTheNearHeroAndFireFellsIt() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		final Unit creature = (Unit) Entity.findEntity(20);
		assertEquals(6, creature.role);
		// Mode 1 waits, 2 fights and 4 is the fall, as the checks below use them.
		assertEquals("waiting", 1, creature.mode);
		int health = creature.health;
		// At y 80 the hero is still 48 px or more from the creature at x 16, past its 32 px sight.
		GameHarness.walkUntil(GameHarness.DOWN, () -> GameHarness.py() >= 80, 5000);
		assertEquals("not noticed from afar", 1, creature.mode);
		GameHarness.walkUntil(GameHarness.LEFT, () -> creature.mode != 1, 5000);
		GameHarness.waitFor("the creature to fight", () -> creature.mode == 2, 3000);
		assertTrue("facing the hero, to its right: " + creature.facing, creature.facing >= 1 && creature.facing <= 3);
		GameHarness.walkUntil(GameHarness.LEFT, () -> GameHarness.px() <= 28, 5000);
		// FIRE is held until the hit lands; finally releases it even on a timeout.
		GloftWWGU.game.keyPressed(GameHarness.FIRE);
		try {
			GameHarness.waitFor("the hit", () -> creature.health < health, 3000);
		} finally {
			GloftWWGU.game.keyReleased(GameHarness.FIRE);
		}
		assertTrue(GameScreen.player.health > 0);
		GameHarness.waitFor("the creature's fall", () -> creature.mode == 4, 3000);
		// The blow ends: the hero stands again and walks on.
		GameHarness.waitFor("the hero back on his feet", () -> GameScreen.player.mode == 128, 3000);
		int x = GameHarness.px();
		GameHarness.hold(GameHarness.RIGHT, 400);
		assertTrue("the hero walks on after the blow", GameHarness.px() > x);
	}
}
