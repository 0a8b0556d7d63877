import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest extends GameTestBase {

	@Test
	public void newGameShowsStartAreaWithPlayerAndHud() {
		assertEquals(0, screen.cellSize);
		assertEquals(GameScreen.startCellX, state.cellX);
		assertEquals(GameScreen.centerX, state.posX);
		assertNotNull(state.sprite);
		paint();
	}
}
