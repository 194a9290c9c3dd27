/*
 * MIDlet entry point that builds one GameScreen on first start and resumes it on every start. It
 * also pauses it on pause, and on destroy stops music, shuts down MathUtil and drops the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftWWGU extends MIDlet {
    static GameScreen game = null;
    public static GloftWWGU instance;

    public GloftWWGU() {
        instance = this;
    }

    public void startApp() {
        // startApp runs again after each pause, so this check makes init run only once per screen.
        if (game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.init();
        }

        game.onResume();
    }

    public void pauseApp() {
        try {
            game.onPause();
        } catch (Exception e) {
        }
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            SceneLogic.stopMusic();
            MathUtil.shutdown();
            game = null;
        }
    }
}
