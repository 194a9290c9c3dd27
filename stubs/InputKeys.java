// Stand-in for the more-games promotion portal (an advertising service that is not part of this
// project): it reports itself available, shows a plain page and leaves on the back key. No real
// portal, no network.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class InputKeys {
	private static String title = "";

	static void setupInput(Object midlet, Object canvas, int width, int height) {
	}

	static boolean isUnlocked() {
		return true;
	}

	static void startKeyConfig(String loadingText, int language) {
		title = loadingText == null ? "" : loadingText;
	}

	/** One portal action per frame; 26 (back) leaves the portal. */
	static boolean assignKey(int action) {
		return action == 26;
	}

	static void drawKeyConfig(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xFFFFFF);
		g.drawString(title, 64, 70, Graphics.TOP | Graphics.HCENTER);
	}

	static void setSuspended(boolean suspended) {
	}

	static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null) {
			g.drawImage(image, x, y, anchor);
		}
	}

	static boolean isSelectDown() {
		return false;
	}

	static boolean isActionHeld() {
		return false;
	}
}
