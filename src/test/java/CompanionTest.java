/*
 * Exercises the character screen, the ability screen and hero abilities on key 9, including their
 * cooldowns and each ability's effect under both game modes. Tests learn an ability with upgrade,
 * assign it to state.hero, then step frames and check health, positions and the cooldown fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CompanionTest extends GameTestBase {

	@Test
	public void theCharacterScreenSpendsPointsOnlyWhileEnergyLasts() {
		// KEY_NUM0 opens screen 28 with message 2000.
		press(Canvas.KEY_NUM0);
		assertEquals(28, screen.screenId);
		assertEquals(screen.getText(2000), screen.currentText);
		paint();
		// With one point of energy, fire raises the health bonus and the health stat by 1; a
		// second fire with no energy left changes nothing.
		state.levelUpPending = true;
		state.energy = 1;
		int health = state.stats[GameLevel.STAT_HEALTH];
		press(fire());
		assertEquals(0, state.energy);
		assertEquals(1, state.statBonus[GameLevel.STAT_HEALTH]);
		assertEquals(health + 1, state.stats[GameLevel.STAT_HEALTH]);
		press(fire());
		assertEquals(1, state.statBonus[GameLevel.STAT_HEALTH]);
		// Closing the screen clears levelUpPending.
		press(Canvas.KEY_NUM0);
		assertEquals(0, screen.screenId);
		assertFalse(state.levelUpPending);
	}

	@Test
	public void onlyALearnedAbilityCanBeChosenAsTheHero() {
		// KEY_NUM3 opens screen 29; fire on an ability that is not learned leaves hero null and
		// shows message 120, while after upgrade the same fire makes it the hero.
		press(Canvas.KEY_NUM3);
		assertEquals(29, screen.screenId);
		paint();
		press(fire());
		assertNull(state.hero);
		assertEquals(screen.getText(120), screen.currentText);
		state.companions[0].upgrade();
		press(fire());
		assertSame(state.companions[0], state.hero);
		paint();
		press(Canvas.KEY_NUM3);
		assertEquals(0, screen.screenId);
		paint();
	}

	@Test
	public void nineStrikesWithTheHeroAndACooldownKeepsItFromStartingAgain() {
		screen.enterArea(1, 0, false);
		put(160, 160);
		Monster m = monster(12, 0);
		m.stunTimer = 100000;
		state.facing = 1;
		state.companions[0].upgrade();
		state.hero = state.companions[0];
		// Key 9 starts the cooldown at cost * 1000, and one frame is enough to hit the monster and
		// end the active phase.
		press(Canvas.KEY_NUM9);
		assertTrue(state.hero.onCooldown);
		assertEquals(state.hero.cost * 1000, state.hero.cooldownLeft);
		frames(1);
		assertTrue(m.health < m.maxHealth);
		assertFalse(state.hero.active);
		// A second press during the cooldown does not restart it: cooldownLeft only keeps falling
		// and progress is above zero.
		int left = state.hero.cooldownLeft;
		press(Canvas.KEY_NUM9);
		assertTrue(state.hero.cooldownLeft < left);
		assertTrue(state.hero.getProgress() > 0);
		paint();
	}

	@Test
	public void everyAbilityOfBothSetsRunsItsEffect() {
		for(int mode = 0; mode < 2; mode++) {
			screen.newGame(mode);
			screen.showScreen(0);
			state = screen.state;
			screen.enterArea(1, 0, false);
			put(160, 160);
			for(int k = 0; k < 6; k++) {
				Companion c = state.companions[k];
				// Mode 0 uses ability kinds 0 to 5 and mode 1 kinds 6 to 11.
				assertEquals(6 * mode + k, c.kind);
				c.upgrade();
				state.hero = c;
				monster(12, 0);
				hold(Canvas.KEY_NUM9, 1);
				assertTrue(c.onCooldown);
				for(int f = 0; f < 30; f++) {
					frames(1);
					paint();
				}
				// stop and onTouch(0) reset the ability before the next kind is tried.
				c.stop();
				c.onTouch(0);
			}
		}
	}

	@Test
	public void novaDoesNotHealAndThePushKeepsToTheShownRange() {
		screen.newGame(GameLevel.MODE_COMPANION);
		state = screen.state;
		Companion nova = state.companions[4];
		nova.upgrade();
		state.hero = nova;
		// Under the companion mode, ability 4 leaves health at 1 when it is used.
		state.health = 1;
		press(Canvas.KEY_NUM9);
		assertTrue(nova.onCooldown);
		assertEquals(1, state.health);
		screen.newGame(GameLevel.MODE_MELEE);
		state = screen.state;
		screen.enterArea(1, 0, false);
		put(160, 160);
		// The second enemy sits 20 px right of the player and monster 0 sits 40 px right; ability
		// 3 pushes the near one away but leaves the far one at x 200.
		Monster near = (Monster)screen.enemies.elementAt(1);
		near.x = 180;
		near.y = 160;
		Monster far = monster(40, 0);
		near.stunTimer = far.stunTimer = 100000;
		state.companions[3].upgrade();
		state.hero = state.companions[3];
		press(Canvas.KEY_NUM9);
		frames(3);
		assertTrue(near.x > 180);
		assertEquals(200, far.x);
	}
}
