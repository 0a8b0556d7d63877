/*
 * Walks the main menu by action code: continue, new game with a chosen class, save, load, load
 * with no save and exit. choose looks up an action in menuActions and fires it, so tests do not
 * depend on where an entry sits in the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameTestBase {

	/**
	 * The cursor lands on the last entry with that code; if none matches, fire still hits the
	 * current entry.
	 */
	void choose(int action) {
		for(int i = 0; i < screen.menuActions.length; i++) {
			if(screen.menuActions[i] == action) {
				screen.menuCursor = i;
			}
		}
		press(fire());
	}

	@Test
	public void poundOpensTheMainMenuAndContinueGoesBack() {
		// '#' opens screen 16 with five actions, and action 100 returns to screen 0; two presses
		// of '#' open the menu and close it again.
		press('#');
		assertEquals(16, screen.screenId);
		assertEquals(5, screen.menuActions.length);
		paint();
		choose(100);
		assertEquals(0, screen.screenId);
		press('#');
		press('#');
		assertEquals(0, screen.screenId);
	}

	@Test
	public void aNewGameStartsTheChosenClass() {
		// Action 101 leads to a class list starting with 106; DOWN then fire picks the second
		// class, giving a fresh GameLevel in MODE_COMPANION at full health.
		press('#');
		choose(101);
		assertEquals(106, screen.menuActions[0]);
		paint();
		press(screen.getKeyCode(Canvas.DOWN));
		press(fire());
		GameLevel level = screen.state;
		assertNotSame(state, level);
		assertEquals(GameLevel.MODE_COMPANION, level.mode);
		assertEquals(screen.getInt(6077 + 30 + 10), level.maxHealth);
		assertEquals(level.maxHealth, level.health);
		assertEquals(6, level.companions[0].kind);
		assertEquals(0, level.chapter);
		assertEquals(GameScreen.centerX, level.posX);
		assertEquals(0, screen.screenId);
		assertTrue(screen.currentText.startsWith(screen.introText));
	}

	@Test
	public void saveThenLoadRestoresTheFigures() {
		// Changes the figures, saves with 102 (message 109), starts a new game at level 1 through
		// 101, then loads with 103 to check that they come back.
		state.companions[3].upgrade();
		state.addPiece(screen.createLoot(3, 2, false));
		state.score = 77;
		state.budget = 432;
		state.level = 3;
		state.statBonus[2] = 4;
		state.recalcStats(0);
		state.chapter = 1;
		screen.enterArea(1, 0, false);
		put(120, 140);
		press('#');
		choose(102);
		assertEquals(screen.getText(109), screen.currentText);
		choose(101);
		press(fire());
		assertEquals(1, screen.state.level);
		press('#');
		choose(103);
		GameLevel loaded = screen.state;
		assertEquals(0, screen.screenId);
		assertEquals(77, loaded.score);
		assertEquals(432, loaded.budget);
		assertEquals(3, loaded.level);
		assertEquals(4, loaded.statBonus[2]);
		assertEquals(1, loaded.chapter);
		assertEquals(1, loaded.cellX);
		assertEquals(120, loaded.posX);
		assertEquals(140, loaded.posY);
		// The learned ability comes back at level 0, while the three enemies of cell (1,0) are
		// present again.
		assertEquals(0, loaded.companions[3].level);
		assertEquals(1, loaded.units.size());
		assertEquals(state.pieces[0].costA, loaded.pieces[0].costA);
		assertEquals(state.maxHealth, loaded.maxHealth);
		assertEquals(state.stats[2], loaded.stats[2]);
		assertEquals(3, screen.enemies.size());
		paint();
	}

	@Test
	public void loadWithoutASaveSaysSoAndTheMenuStays() throws Exception {
		// Deleting the "save" store beforehand ensures no save exists; the exception when it is
		// already missing is ignored.
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		press('#');
		// Loading without a save shows message 110, keeps the menu open and leaves the same level
		// object in place.
		choose(103);
		assertEquals(16, screen.screenId);
		assertSame(state, screen.state);
		assertEquals(screen.getText(110), screen.currentText);
	}

	@Test
	public void exitEndsTheMidlet() {
		press('#');
		choose(104);
		assertTrue(screen.exitRequested);
		// screen is shared by every test, so the flag is cleared to keep later tests running.
		screen.exitRequested = false;
	}
}
