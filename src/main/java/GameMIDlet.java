/*
 * Hands the lifecycle to one GameScreen, created on first start and shown; its loop starts on
 * every start and stops on pause, destroy and exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	GameScreen screen = null;

	protected void startApp() {
		if(screen == null) {
			screen = new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	protected void pauseApp() {
		screen.stop();
	}

	protected void destroyApp(boolean unconditional) {
		if(screen != null) {
			screen.stop();
		}
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
