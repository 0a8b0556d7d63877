import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;

/*
 * Starts the real GameMIDlet once in headless MicroEmulator, stops its game thread and then drives
 * GameScreen frame by frame from the test thread, so no test races the game loop.
 */
public abstract class GameTestBase {

	static GameMIDlet midlet;

	static GameScreen screen;

	GameLevel state;

	@Before
	public void boot() throws Exception {
		if(midlet == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
			for(int i = 0; i < 200 && (midlet == null || midlet.screen == null || midlet.screen.thread == null); i++) {
				Thread.sleep(50);
				midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
			}
			screen = midlet.screen;
			Thread t = screen.thread;
			screen.stop();
			t.join();
		}
		RandomUtil.setSeed(7);
		for(int i = 0; i < screen.hintPending.length; i++) {
			screen.hintPending[i] = true;
		}
		screen.newGame(GameLevel.MODE_MELEE);
		screen.showScreen(0);
		state = screen.state;
		state.chapter = 0;
		frames(1);
	}

	void frames(int n) {
		for(int i = 0; i < n; i++) {
			screen.step(50);
		}
	}

	/** Presses and releases a key, then runs one frame. */
	void press(int keyCode) {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		frames(1);
	}

	/** Holds a key down for n frames. */
	void hold(int keyCode, int n) {
		screen.keyPressed(keyCode);
		frames(n);
		screen.keyReleased(keyCode);
	}

	int fire() {
		return screen.getKeyCode(Canvas.FIRE);
	}

	void put(int x, int y) {
		state.posX = x;
		state.posY = y;
		state.updateScreenPos();
	}

	/** Paints one frame into an off-screen image, as the emulator would. */
	void paint() {
		screen.paint(Image.createImage(screen.screenWidth, screen.screenHeight).getGraphics());
	}

	Monster monster(int dx, int dy) {
		Monster m = (Monster)screen.enemies.elementAt(0);
		m.x = state.posX + dx;
		m.y = state.posY + dy;
		return m;
	}
}
