/*
 * Drives chapter progress frame by frame through the shared test harness: each test sets
 * state.chapter, loads that chapter's level, places the player with put and steps frames, then
 * checks the chapter fields, texts, compass frame, menus and waypoint travel. The tests read
 * chapterData[0..1] as a target area cell, chapterData[2..3] as a target position and
 * chapterData[5] as the hunt count needed to finish.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChapterTest extends GameTestBase {

	@Test
	public void aTravelChapterEndsAtItsTargetAndTheNextBegins() {
		// At chapter 0 the flag chapterData[4] starts at 1, and the shown text is message 1200
		// joined to chapterTexts[1] by '^'.
		assertEquals(1, state.chapterData[4]);
		assertEquals(screen.getText(1200) + "^" + state.chapterTexts[1], screen.currentText);
		paint();
		assertEquals(2, screen.compass.getFrameInSequence());
		// The finishing text is read before the frame so the later check compares against the
		// chapter that just ended.
		String done = state.chapterTexts[3];
		screen.enterArea(state.chapterData[0], state.chapterData[1], false);
		// Standing 20 px right of the target position in the target cell is enough; a single frame
		// completes the chapter and moves to chapter 1.
		put(state.chapterData[2] + 20, state.chapterData[3]);
		frames(1);
		assertEquals(1, state.chapter);
		assertEquals(0, state.chapterData[4]);
		assertTrue(screen.currentText.startsWith(done + "^"));
		paint();
	}

	@Test
	public void aKillChapterCountsOnlyItsKindOnceThePlayerReachedTheTarget() {
		// Kills made before the player reaches the target must not count, so hunting stays false
		// and huntCount stays 0.
		state.chapter = 1;
		screen.loadLevel(1, true);
		screen.enterArea(1, 0, false);
		Monster m = monster(40, 40);
		m.kind = 1;
		m.health = 0;
		frames(1);
		assertFalse(state.hunting);
		assertEquals(0, state.huntCount);
		put(state.chapterData[2], state.chapterData[3]);
		frames(1);
		assertTrue(state.hunting);
		// Once hunting, a kill of kind 1 still leaves the count at 0, because only kind 0 counts
		// here.
		m = monster(40, 40);
		m.kind = 1;
		m.health = 0;
		frames(2);
		assertEquals(0, state.huntCount);
		// The second enemy becomes a kind-0 target 50 px to the left, so findNearest reports 50 as
		// its distance and the compass turns to frame 6.
		Monster slime = (Monster)screen.enemies.elementAt(1);
		slime.kind = 0;
		slime.x = state.posX - 50;
		slime.y = state.posY;
		assertEquals(50, screen.findNearest()[0]);
		paint();
		assertEquals(6, screen.compass.getFrameInSequence());
		slime.health = 0;
		frames(1);
		assertEquals(1, state.huntCount);
		// Reaching the required count in chapterData[5] ends chapter 1 on the next frame.
		state.huntCount = state.chapterData[5];
		frames(1);
		assertEquals(2, state.chapter);
	}

	@Test
	public void afterTheLastChapterTheGameIsFinishedAndMonstersStillDropLoot() {
		// Chapter 3 is the last: finishing its hunt and then its travel target sets
		// screen.finished.
		state.chapter = 3;
		screen.loadLevel(3, true);
		screen.enterArea(1, 1, false);
		put(state.chapterData[2], state.chapterData[3]);
		state.huntCount = state.chapterData[5];
		frames(1);
		screen.enterArea(state.chapterData[0], state.chapterData[1], false);
		put(state.chapterData[2] + 20, state.chapterData[3]);
		frames(1);
		assertTrue(screen.finished);
		paint();
		press('#');
		screen.menuCursor = 2;
		press(fire());
		screen.menuCursor = 3;
		press(fire());
		// The menu steps above may replace the level object, so state is read again from screen.
		state = screen.state;
		screen.enterArea(1, 1, false);
		Monster m = monster(60, 0);
		m.carriesLoot = true;
		m.health = 0;
		frames(1);
		// Even after the finish, a killed loot carrier still adds one drop.
		assertEquals(1, screen.drops.size());
	}

	@Test
	public void theChapterListShowsTheChaptersReached() {
		state.chapter = 2;
		screen.loadLevel(2, false);
		// '*' opens screen 30 with the cursor on the current chapter and one entry for each of
		// chapters 0 to 2; pressing it again returns to screen 0.
		press('*');
		assertEquals(30, screen.screenId);
		assertEquals(2, screen.menuCursor);
		assertEquals(3, screen.menuEntries().size());
		paint();
		press('*');
		assertEquals(0, screen.screenId);
	}

	@Test
	public void aSignFlashesTheChapterSignTextWhenReached() {
		// The second NPC is the sign (kind 7); standing 8 px below it is close enough to show
		// chapterTexts[2].
		Monster sign = (Monster)screen.npcs.elementAt(1);
		assertEquals(7, sign.kind);
		put(sign.x, sign.y + 8);
		frames(1);
		assertEquals(state.chapterTexts[2], screen.currentText);
		paint();
	}

	@Test
	public void aWaypointOpensTheTravelMenuThatTakesThePlayerToAnotherReached() {
		int[] town = screen.waypoints[0];
		// Standing 10 px below the first waypoint opens travel menu 33, marks it reached and lists
		// one entry, because only that waypoint is reached so far.
		put(town[0], town[1] + 10);
		frames(1);
		assertEquals(33, screen.screenId);
		assertTrue(screen.waypointReached[0]);
		assertEquals(1, screen.menuEntries().size());
		paint();
		// After the soft key closes the menu, atWaypoint stays set while the player stands there,
		// so the next three frames do not reopen it.
		press(-7);
		assertEquals(0, screen.screenId);
		assertTrue(screen.atWaypoint);
		frames(3);
		assertEquals(0, screen.screenId);
		// Moving 31 px away clears atWaypoint, which lets the menu open again on return.
		put(town[0], town[1] + 31);
		frames(1);
		assertFalse(screen.atWaypoint);
		screen.waypointReached[1] = true;
		put(town[0], town[1]);
		frames(1);
		assertEquals(33, screen.screenId);
		// With the second waypoint marked reached, DOWN then fire picks it: the level goes to
		// STATE_RECOVER and, five frames later, the player stands on that waypoint in cell (0,1).
		press(screen.getKeyCode(Canvas.DOWN));
		press(fire());
		assertEquals(GameLevel.STATE_RECOVER, state.state);
		frames(5);
		assertEquals(0, state.cellX);
		assertEquals(1, state.cellY);
		assertEquals(screen.waypoints[1][0], state.posX);
		assertEquals(screen.waypoints[1][1], state.posY);
		frames(3);
		assertEquals(0, screen.screenId);
		// A new game clears every reached flag.
		screen.newGame(GameLevel.MODE_MELEE);
		assertFalse(screen.waypointReached[0] || screen.waypointReached[1]);
	}
}
