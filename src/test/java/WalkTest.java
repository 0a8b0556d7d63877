/*
 * Checks start-up, movement and facing, blocking tiles, crossing area edges, tile drawing under a
 * clip, and the stop of a non-looping sprite sequence. Movement is driven by holding keys for a
 * set number of frames, which shows the speed: 5 px per frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WalkTest extends GameTestBase {

	@Test
	public void startShowsTheGameScreenAndTheNewGameStartArea() {
		// The midlet shows the game screen on screen 0, at the start cell and centre position,
		// with no hero chosen.
		assertSame(screen, Display.getDisplay(midlet).getCurrent());
		assertEquals(0, screen.screenId);
		assertEquals(GameScreen.startCellX, state.cellX);
		assertEquals(GameScreen.startCellY, state.cellY);
		assertEquals(GameScreen.centerX, state.posX);
		assertEquals(GameScreen.centerY, state.posY);
		assertNull(state.hero);
		paint();
	}

	@Test
	public void digitsAndArrowsMoveAndTurnThePlayerAndTheViewFollows() {
		// Four frames of KEY_NUM6 move 20 px and set facing 1, and the camera keeps the player at
		// half the screen width; UP gives facing 2 and KEY_NUM4 facing 0.
		hold(Canvas.KEY_NUM6, 4);
		assertEquals(GameScreen.centerX + 20, state.posX);
		assertEquals(1, state.facing);
		assertEquals(state.posX - screen.screenWidth / 2, screen.cameraX);
		hold(screen.getKeyCode(Canvas.UP), 2);
		assertEquals(GameScreen.centerY - 10, state.posY);
		assertEquals(2, state.facing);
		hold(Canvas.KEY_NUM4, 1);
		assertEquals(0, state.facing);
	}

	@Test
	public void wallsTreesAndWaterStopThePlayer() {
		// Each of these positions has a blocking tile next to it in the walking direction, so the
		// position does not change; the last one also keeps the player in cell row 0.
		put(56, 222);
		hold(Canvas.KEY_NUM8, 3);
		assertEquals(222, state.posY);
		assertEquals(3, state.facing);
		put(150, 146);
		hold(Canvas.KEY_NUM2, 3);
		assertEquals(146, state.posY);
		put(56, 66);
		hold(Canvas.KEY_NUM2, 3);
		assertEquals(66, state.posY);
		put(40, 280);
		hold(Canvas.KEY_NUM8, 4);
		assertEquals(0, state.cellY);
	}

	@Test
	public void walkingAgainstAnOpenEdgeEntersTheNeighbourArea() {
		// Crossing the right edge enters cell x 1 at posX 0 and spawns its three enemies, and the
		// bottom edge likewise enters row 1 at posY 0.
		put(295, 160);
		hold(Canvas.KEY_NUM6, 2);
		assertEquals(1, state.cellX);
		assertEquals(0, state.posX);
		assertEquals(3, screen.enemies.size());
		put(150, 290);
		hold(Canvas.KEY_NUM8, 2);
		assertEquals(1, state.cellY);
		assertEquals(0, state.posY);
		// Going up out of the top places the player at the bottom of the cell above, one sprite
		// height above mapPixelHeight.
		put(150, 2);
		hold(Canvas.KEY_NUM2, 1);
		assertEquals(0, state.cellY);
		assertEquals(GameScreen.mapPixelHeight - state.sprite.getFrameHeight(), state.posY);
	}

	@Test
	public void anEdgeWithoutNeighbourStopsThePlayer() {
		// Cell (1,0) has no neighbour to the right, so crossEdge leaves both the cell and the
		// position as they were.
		screen.enterArea(1, 0, false);
		put(GameScreen.mapPixelWidth - state.sprite.getFrameWidth(), 160);
		state.dx = 5;
		screen.crossEdge();
		assertEquals(1, state.cellX);
		assertEquals(GameScreen.mapPixelWidth - state.sprite.getFrameWidth(), state.posX);
	}

	@Test
	public void bothMapsDrawTheirTilesInsideAClipAwayFromTheCorner() {
		// Scans cells row by row, 20 to a row, for the first whose low five bits are set; for
		// example index 25 is column 5, row 1.
		int col = 0;
		while((screen.frontMap.getRawCell(col % 20, col / 20) & 0x1F) == 0) {
			col++;
		}
		// MIDP mutable images start out white, so a non-white pixel at (108,108), inside the 32 px
		// clip, proves that a tile was drawn there.
		Image back = Image.createImage(176, 220);
		Graphics g = back.getGraphics();
		g.setClip(96, 96, 32, 32);
		screen.backMap.paintAt(g, 100, 100);
		Image front = Image.createImage(176, 220);
		g = front.getGraphics();
		g.setClip(96, 96, 32, 32);
		// The front map is shifted back by that cell's 16 px tile offset so the tile lands at
		// (100,100); for index 25 that gives (20,84).
		screen.frontMap.paintRegion(g, 100 - col % 20 * 16, 100 - col / 20 * 16, -1, -1, -1);
		int[] pixel = new int[2];
		back.getRGB(pixel, 0, 1, 108, 108, 1, 1);
		front.getRGB(pixel, 1, 1, 108, 108, 1, 1);
		assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
		assertTrue((pixel[1] & 0xFFFFFF) != 0xFFFFFF);
	}

	/**
	 * The timeout catches an endless loop should zero durations stop the sequence from moving on.
	 */
	@Test(timeout = 5000)
	public void aSequenceThatDoesNotLoopStopsAtItsLastFrameEvenWithoutDurations() {
		AnimatedSprite sprite = new AnimatedSprite(state.sprite);
		// With every sequence set to not loop and every duration zero, setSequence(2) must land on
		// the last frame.
		sprite.sequenceLoops = new boolean[sprite.durations.length];
		sprite.durations = new short[sprite.durations.length][sprite.getSequenceLength()];
		sprite.setSequence(2);
		assertEquals(sprite.getSequenceLength() - 1, sprite.getFrameInSequence());
	}
}
