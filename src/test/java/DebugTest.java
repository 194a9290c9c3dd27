import org.junit.Test;
public class DebugTest {
	@Test
	public void debug() {
		GameHarness.start();
		GameHarness.waitForScreen(3, 10000);
		GameHarness.sleep(500);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(6, 20000);
		GameHarness.sleep(300);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(4, 5000);
		GameHarness.sleep(3000);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen(15, 20000);
		GameHarness.sleep(1000);
		Unit p = (Unit) GameScreen.player;
		System.out.println("DBG player " + p + " x=" + (p.x>>8) + " y=" + (p.y>>8) + " sx=" + p.screenX + " sy=" + p.screenY + " attr=" + Integer.toHexString(p.attributes) + " rm=" + p.renderMode + " anim=" + p.animator + " layer=" + p.layer + " mode=" + p.mode + " hp=" + p.health + " bank=" + Entity.spriteBanks[p.renderMode] + " drawX=" + p.drawX + " animId=" + p.animId);
		for (int i = 0; i < Entity.drawCount; i++) { Entity e = Entity.entities[Entity.drawList[i]]; System.out.println("DBG draw " + Entity.drawList[i] + " role=" + e.role + " serial=" + e.serial + " layer=" + e.layer + " attr=" + Integer.toHexString(e.attributes) + " x=" + (e.x>>8) + "," + (e.y>>8)); }
		System.out.println("DBG cam " + (GameScreen.camera.x>>8) + "," + (GameScreen.camera.y>>8) + " view " + Renderer.offsetXOf(1) + "," + Renderer.offsetYOf(1) + " screenType=" + GameScreen.screenType + " fade=" + GameScreen.fadeMode);
		GameHarness.hold(GameHarness.RIGHT, 1000);
		System.out.println("DBG after right x=" + (p.x>>8) + " y=" + (p.y>>8) + " facing=" + p.facing + " mode=" + p.mode);
	}
}
