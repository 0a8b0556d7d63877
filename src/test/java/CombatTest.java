/*
 * Checks monster spawning, melee and bow attacks, death and respawn, damage sums and target
 * selection, each time inside area (1,0) entered through meadow. Tests keep monster 0 still with a
 * huge stunTimer where a fixed position matters, and place it relative to the player with
 * monster(dx, dy).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest extends GameTestBase {

	/**
	 * Copies the enemies into an array so that tests can index them after entering the area.
	 */
	Monster[] meadow() {
		screen.enterArea(1, 0, false);
		Monster[] all = new Monster[screen.enemies.size()];
		screen.enemies.copyInto(all);
		return all;
	}

	@Test
	public void areaMonstersSpawnArmedWakeAndStrikeThePlayer() {
		put(160, 160);
		Monster[] all = meadow();
		// Each of the three spawned monsters stands on a free tile, carries a weapon, is level 1,
		// is listed in state.monsters and knows the other two but not itself.
		assertEquals(3, all.length);
		for(int i = 0; i < all.length; i++) {
			assertFalse(screen.isBlocked(all[i].x, all[i].y));
			assertNotNull(all[i].weapon);
			assertEquals(1, all[i].level);
			assertTrue(state.monsters.contains(all[i]));
			assertEquals(all.length - 1, all[i].monsters.size());
			assertFalse(all[i].monsters.contains(all[i]));
		}
		// After 200 frames the monster 40 px to the right has woken and hurt the player, while no
		// monster has stepped onto a blocked tile or overlapped the player on both axes.
		Monster m = monster(40, 0);
		frames(200);
		assertTrue(m.state != 0);
		assertTrue(state.health < state.maxHealth);
		for(int i = 0; i < all.length; i++) {
			assertFalse(screen.isBlocked(all[i].x, all[i].y));
			assertTrue(Math.abs(all[i].x - state.posX) >= screen.collisionSize
					|| Math.abs(all[i].y - state.posY) >= screen.collisionSize);
		}
	}

	@Test
	public void aMonsterWithABowKeepsItsDistanceAndShoots() {
		put(160, 160);
		meadow();
		Monster m = monster(0, -60);
		// Weapon kind 4 is the bow used in this file.
		m.setWeapon(screen.setupWeapon(new MapItem(screen), (byte)4, 1));
		boolean shot = false;
		// Arrows disappear once they hit, so each frame is checked for a live object instead of
		// only the last one.
		for(int i = 0; i < 80; i++) {
			frames(1);
			shot |= screen.objects.size() > 0;
		}
		assertTrue(shot);
		assertTrue(state.health < state.maxHealth);
	}

	@Test
	public void fireSwingsAndHurtsTheMonsterInFront() {
		put(160, 160);
		meadow();
		// A monster 12 px to the right with facing 1 stands right in front of the player, and the
		// huge stunTimer keeps it from moving away.
		Monster m = monster(12, 0);
		m.stunTimer = 100000;
		state.facing = 1;
		press(fire());
		frames(6);
		assertTrue(m.health < m.maxHealth);
		// The first hit uses up hint 11 and shows message 2011.
		assertFalse(screen.hintPending[11]);
		assertEquals(screen.getText(2011), screen.currentText);
		paint();
	}

	@Test
	public void aBowShootsAnArrowThatHurtsTheFirstMonsterAndVanishes() {
		put(160, 160);
		meadow();
		// Putting a bow in pieces[0] makes KEY_NUM5 fire one arrow, which hits the monster 60 px
		// to the right within six frames and is then removed.
		state.pieces[0] = screen.setupWeapon(new MapItem(screen), (byte)4, 1);
		Monster m = monster(60, 0);
		m.stunTimer = 100000;
		state.facing = 1;
		press(Canvas.KEY_NUM5);
		assertEquals(1, screen.objects.size());
		paint();
		frames(6);
		assertTrue(m.health < m.maxHealth);
		assertEquals(0, screen.objects.size());
		// The monster moves to x 0 and the player to x 40 facing left, so the target now lies 40
		// px to the left; fireTimer is zeroed so the second shot is not held back.
		m.x = 0;
		put(40, 160);
		state.fireTimer = 0;
		state.facing = 0;
		press(Canvas.KEY_NUM5);
		frames(4);
		assertEquals(0, screen.objects.size());
	}

	@Test
	public void aKilledMonsterSinksScoresAndComesBackAndTheGoalLevelsUp() {
		// With health 1 a single swing kills; once stunTimer is cleared the monster enters state 7
		// and the player gains its reward.
		put(160, 160);
		meadow();
		Monster m = monster(12, 0);
		m.stunTimer = 100000;
		m.health = 1;
		int score = state.score;
		state.facing = 1;
		press(fire());
		m.stunTimer = 0;
		frames(2);
		assertEquals(7, m.state);
		assertEquals(score + m.reward, state.score);
		// Twenty frames later the monster is back at full health and out of state 7.
		frames(20);
		assertEquals(m.maxHealth, m.health);
		assertTrue(m.state != 7);
		// Raising score to goal levels the player up to 2, sets levelUpPending, grants energy,
		// raises goal and uses up hint 9.
		int goal = state.goal;
		state.score = goal;
		frames(1);
		assertEquals(2, state.level);
		assertTrue(state.levelUpPending);
		assertTrue(state.energy > 0);
		assertTrue(state.goal > goal);
		assertFalse(screen.hintPending[9]);
		paint();
	}

	@Test
	public void deathSinksThePlayerCostsMoneyAndRespawnsAtTheSavePoint() {
		screen.enterArea(1, 0, false);
		put(100, 100);
		// Health below zero starts STATE_RETREAT and takes 100 from budget; after 90 frames the
		// player is back at full health in cell x 0 at centerX, in STATE_PLAY.
		state.health = -1;
		int money = state.budget;
		frames(1);
		assertEquals(GameLevel.STATE_RETREAT, state.state);
		assertEquals(money - 100, state.budget);
		frames(90);
		assertEquals(0, state.cellX);
		assertEquals(GameScreen.centerX, state.posX);
		assertEquals(state.maxHealth, state.health);
		assertEquals(GameLevel.STATE_PLAY, state.state);
	}

	@Test
	public void computePowerSumsEachAttackAgainstItsDefence() {
		// An attack of 10 against a defence of 10 in the matching slot yields 5.
		assertEquals(5, screen.computePower(10, 0, 0, 0, 10, 0, 0, 0));
		// A second attack term of 4 adds 4 on top, giving 9.
		assertEquals(5 + 4, screen.computePower(10, 4, 0, 0, 10, 0, 0, 0));
		// Zero attack plus a negative term against defences of 10 gives 0, not a negative value.
		assertEquals(0, screen.computePower(0, -3, 0, 0, 10, 10, 0, 0));
		// Attack in the fourth slot with no defence counts in full: 8.
		assertEquals(8, screen.computePower(0, 0, 0, 8, 0, 0, 0, 0));
	}

	@Test
	public void findNearestNodeTakesTheNearestLivingMonsterOnTheFacingSideInRange() {
		put(160, 160);
		Monster[] all = meadow();
		// Relative to the player at (160,160): all[0] is 10 px left, all[2] 8 px right and all[1]
		// 12 px right and 5 px down.
		all[0].x = 150;
		all[0].y = 160;
		all[1].x = 172;
		all[1].y = 165;
		all[2].x = 168;
		all[2].y = 160;
		// Facing right within 16 px picks the closer all[2]; facing left picks all[0], and a range
		// of 8 leaves out all[0] at 10 px.
		assertSame(all[2], screen.findNearestNode(1, 16));
		assertSame(all[0], screen.findNearestNode(0, 16));
		assertNull(screen.findNearestNode(0, 8));
		// Monsters in state 7 or state -1 are skipped, so the choice falls to all[1] and then to
		// none.
		all[2].state = 7;
		assertSame(all[1], screen.findNearestNode(1, 16));
		all[1].state = -1;
		assertNull(screen.findNearestNode(1, 16));
	}

	@Test
	public void aMonsterWalksFreelyAwayFromWhatStandsBehindIt() {
		put(160, 160);
		meadow();
		Monster m = monster(12, 0);
		// A monster 12 px right of the player that steps further right has nothing in its way, so
		// move returns 0 and x grows by step.
		m.dx = m.step;
		m.dy = 0;
		assertEquals(0, m.move());
		assertEquals(172 + m.step, m.x);
		assertEquals(160, m.y);
	}
}
