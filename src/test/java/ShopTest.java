import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Shop: zone 15 (serial == ActorLogic.blockedTriggerId) opens screen 22 from play. Too poor -> message
 * 148; buying ammo, a weapon (slot owned, 100 ammo) and an upgrade spends the gold; the right soft
 * key returns to play where it was.
 */
public class ShopTest {
	/**
	 * Either of the two questions may open for a purchase, and both are answered yes.
	 */
	static void confirmPurchase() {
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameScreen.boxTextId == 150 || GameScreen.boxTextId == 143);
		GameHarness.answer(true);
		GameHarness.sleep(200);
	}

	@Test
	public void shopSellsAmmoWeaponsAndUpgradesForGold() {
		GameHarness.start();
		GameHarness.toMainMenuFromIntro(false);
		GameHarness.newGame();
		// Checked first, because the shop opens only from the zone whose serial matches this id.
		assertEquals(15, ActorLogic.blockedTriggerId);
		GameHarness.walkTo(GameHarness.KEY_7, new GameHarness.Condition() { // zone 11: +500 gold
			public boolean holds() {
				return GameScreen.gold == 500;
			}
		});
		GameHarness.walkTo(GameHarness.UP, new GameHarness.Condition() { // zone 15: the shop
			public boolean holds() {
				return GameScreen.screenId == 22;
			}
		});
		// The full fixed-point position, so even a sub-pixel move fails the return check.
		int x = GameScreen.player.x, y = GameScreen.player.y;
		GameHarness.sleep(300);

		// row 0 weapon 1 (1000): too poor
		assertEquals(0, GameScreen.cursorIndex);
		assertFalse(Unit.slotOwned[1]);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameScreen.boxVisible);
		assertEquals(148, GameScreen.boxTextId);
		// Dismisses message 148.
		GameHarness.press(GameHarness.FIRE);

		// row 2 ammo for weapon 1 (100)
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		int ammo = Unit.slotAmmo[1];
		confirmPurchase();
		// 500 - 100 = 400, and each ammo purchase adds 20 rounds.
		assertEquals(400, GameScreen.gold);
		assertEquals(ammo + 20, Unit.slotAmmo[1]);

		// gold from elsewhere in the game (this stage has only zone 11's 500)
		GameScreen.gold += 2100;
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.UP);
		assertEquals(0, GameScreen.cursorIndex);
		confirmPurchase();
		assertTrue("weapon 1 owned", Unit.slotOwned[1]);
		// Buying the weapon adds 100 rounds on top of the 20 bought earlier.
		assertEquals(ammo + 120, Unit.slotAmmo[1]);
		assertEquals(1500, GameScreen.gold);
		confirmPurchase(); // now an upgrade: 1000 + 1 * 100
		assertEquals(1, GameScreen.upgrades[1]);
		assertEquals(400, GameScreen.gold);

		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen(15, 3000);
		assertEquals(x, GameScreen.player.x);
		assertEquals(y, GameScreen.player.y);
		assertEquals(400, GameScreen.gold);
	}
}
