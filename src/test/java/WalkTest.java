import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6, walking: the arrows move the hero and set its facing; the collision layer's walls stop it. */
public class WalkTest {
	@Test
	public void arrowsMoveAndTurnTheHeroAndTheInnerWallStopsIt() {
		GameHarness.toMainMenu(false);
		GameHarness.newGame();
		GameHarness.walkUntil(GameHarness.UP, () -> GameHarness.py() <= 52, 5000);
		// Facing codes: 0 is up and 6 is left.
		assertEquals("facing up", 0, GameScreen.player.facing);
		assertEquals(64, GameHarness.px());
		int y = GameHarness.py();
		GameHarness.walkUntil(GameHarness.LEFT, () -> GameHarness.px() <= 46, 5000);
		assertEquals("facing left", 6, GameScreen.player.facing);
		assertEquals(y, GameHarness.py());
		int x = GameHarness.px();
		// Straight up from here runs into the inner wall tiles (4,2) and (5,2): px x 32..48, y 16..24.
		final int[] last = {-1, 0};
		GameHarness.walkUntil(GameHarness.UP, () -> {
			if (GameHarness.py() == last[0]) {
				last[1]++;
			} else {
				last[0] = GameHarness.py();
				last[1] = 0;
			}
			return last[1] >= 25; // held still for half a second with the key down
		}, 8000);
		System.out.println("T1 walk stopped at " + GameHarness.px() + "," + GameHarness.py());
		assertEquals("facing up", 0, GameScreen.player.facing);
		assertEquals(x, GameHarness.px());
		assertTrue("moved up", GameHarness.py() < y);
		// The wall tiles span y 16 to 24, so stopping below 24 shows the wall, not the map edge,
		// stopped the hero.
		assertTrue("stopped short of the wall, at y " + GameHarness.py(), GameHarness.py() > 24);

		// Tile type 21 is the second slope (slope state 2): it rises to the left, so walking left on it climbs.
		GameHarness.walkUntil(GameHarness.DOWN, () -> GameHarness.py() >= 64, 5000);
		GameHarness.walkUntil(GameHarness.RIGHT, () -> GameHarness.px() >= 80, 5000);
		// The bounds are fixed point too, and >> 8 gives the pixel row.
		int feet = GameScreen.player.bounds[3] >> 8; // the row under the feet becomes the slope
		// Paints tile 21 into layer 2 every 8 px from x 8 to 112, across the hero's path.
		for (int tx = 8; tx < 120; tx += 8) {
			Renderer.drawTile(2, tx, feet, 21, -1);
		}
		int top = GameHarness.py();
		GameHarness.walkUntil(GameHarness.LEFT, () -> GameHarness.px() <= 64, 5000);
		// A smaller y is higher on screen, so climbing lowers py.
		assertTrue("climbed the slope: y " + top + " -> " + GameHarness.py(), GameHarness.py() < top);
	}
}
