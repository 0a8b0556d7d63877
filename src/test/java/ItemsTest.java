/*
 * Covers loot dropping and hopping, pickup by kind, a full pack, the inventory screen, potions and
 * powerups, and buying and selling at the shopkeeper. Items are laid at the player's feet by lying
 * and added to screen.drops, then frames are stepped so the game loop picks them up; inventory and
 * shop actions go through key presses.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemsTest extends GameTestBase {

	/**
	 * Creates a level-1 loot item of the given kind at the player's position, active and 10 px up
	 * in its hop, and adds it to drops.
	 */
	MapItem lying(int kind) {
		MapItem item = screen.createLoot(kind, 1, false);
		item.groundX = state.posX;
		item.groundY = state.posY;
		item.active = true;
		item.hopHeight = 10;
		screen.addDrop(item);
		return item;
	}

	@Test
	public void aKilledLootCarrierDropsAnItemThatHopsAndIsPickedUp() {
		screen.enterArea(1, 0, false);
		put(160, 160);
		Monster m = monster(60, 0);
		m.carriesLoot = true;
		m.health = 0;
		frames(1);
		assertEquals(1, screen.drops.size());
		MapItem item = (MapItem)screen.drops.elementAt(0);
		assertTrue(item.hopHeight > 0);
		paint();
		// Eleven more frames bring the hop to 0, but the item stays until the player stands on its
		// ground position.
		frames(11);
		assertEquals(0, item.hopHeight);
		assertEquals(1, screen.drops.size());
		put(item.groundX, item.groundY);
		frames(1);
		assertEquals(0, screen.drops.size());
	}

	@Test
	public void pickingUpFilesEachKindWhereItBelongs() {
		// Twelve frames let every hop finish: two entries end up in units (one of type 1), the two
		// kind-8 items count as potions, ability 2 stays unlearned after the kind-6 item with
		// subKind 2, and the coins add costInts[0] to budget.
		lying(1);
		lying(8);
		lying(8);
		lying(6).subKind = 2;
		int money = state.budget;
		MapItem coins = lying(7);
		frames(12);
		assertEquals(0, screen.drops.size());
		assertEquals(2, state.units.size());
		assertTrue(state.indexOfType((byte)1) >= 0);
		assertEquals(2, state.potions);
		assertEquals(0, state.companions[2].level);
		assertEquals(money + coins.costInts[0], state.budget);
	}

	@Test
	public void aFullPackSaysSoAndLeavesTheItemLying() {
		// Filling units to maxUnits makes the pickup fail with message 647, and the item keeps
		// lying.
		for(int i = 0; i < GameLevel.maxUnits; i++) {
			state.units.addElement(screen.createLoot(3, 1, false));
		}
		lying(1);
		frames(12);
		assertEquals(1, screen.drops.size());
		assertEquals(screen.getText(647), screen.currentText);
	}

	@Test
	public void theInventoryEquipsUsesAndDropsItems() {
		// KEY_NUM1 opens inventory screen 4; fire equips the axe and puts the old weapon into
		// units[0], with pierce becoming 1 + costA and regen becoming costD.
		MapItem axe = screen.setupWeapon(new MapItem(screen), (byte)1, 1);
		axe.level = 1;
		MapItem old = state.pieces[0];
		state.units.addElement(axe);
		press(Canvas.KEY_NUM1);
		assertEquals(4, screen.screenId);
		assertEquals(screen.getText(2001), screen.currentText);
		paint();
		press(fire());
		assertSame(axe, state.pieces[0]);
		assertSame(old, state.units.elementAt(0));
		assertEquals(1 + axe.costA, state.pierce);
		assertEquals(axe.costD, state.regen);
		// Once the old weapon is at level 5, fire refuses to equip it and shows message 1038.
		old.level = 5;
		press(fire());
		assertSame(axe, state.pieces[0]);
		assertEquals(screen.getText(1038), screen.currentText);
		// Inserting an item in front moves the old weapon to index 1, so DOWN selects it and key
		// -6 drops it into drops.
		state.units.insertElementAt(screen.createLoot(5, 1, false), 0);
		press(screen.getKeyCode(Canvas.DOWN));
		press(-6);
		assertEquals(1, state.units.size());
		assertSame(old, screen.drops.elementAt(0));
		paint();
		// LEFT turns showPack off; KEY_NUM1 then closes the screen, and walking onto the dropped
		// weapon puts it back at index 1.
		press(screen.getKeyCode(Canvas.LEFT));
		assertFalse(screen.showPack);
		paint();
		press(Canvas.KEY_NUM1);
		assertEquals(0, screen.screenId);
		put(old.groundX, old.groundY);
		frames(1);
		assertSame(old, state.units.elementAt(1));
	}

	@Test
	public void sevenDrinksAPotionAndAPowerupEndsTheCooldown() {
		// Two potions: holding 7 for three frames drinks one and restores full health, and a
		// second press drinks the last, so no type-8 item remains.
		state.addPiece(screen.createLoot(8, 1, false));
		state.addPiece(screen.createLoot(8, 1, false));
		paint();
		state.health = 10;
		hold(Canvas.KEY_NUM7, 3);
		assertEquals(state.maxHealth, state.health);
		assertEquals(1, state.potions);
		press(Canvas.KEY_NUM7);
		assertEquals(-1, state.indexOfType((byte)8));
		state.companions[0].upgrade();
		state.hero = state.companions[0];
		state.hero.activate();
		// Using the kind-9 item while the hero is active sets cooldownLeft to 0.
		state.addPiece(screen.createLoot(9, 1, false));
		((MapItem)state.units.elementAt(0)).use(0);
		assertEquals(0, state.hero.cooldownLeft);
	}

	@Test
	public void theShopkeeperSellsAndBuysAtTheItemsPrices() {
		// Standing at (56,80) opens shop screen 26 after two frames; the shopkeeper offers six
		// items.
		put(56, 80);
		frames(2);
		assertEquals(26, screen.screenId);
		assertEquals(screen.getText(2023), screen.currentText);
		Monster shop = screen.shopkeeper();
		assertEquals(6, shop.items.size());
		paint();
		MapItem sword = (MapItem)shop.items.elementAt(0);
		// Buying costs computeValue(true): one coin short shows message 111 and buys nothing,
		// while the exact price leaves budget at 0 and moves the sword into units.
		int price = sword.computeValue(true);
		state.budget = price - 1;
		press(fire());
		assertEquals(screen.getText(111), screen.currentText);
		assertEquals(0, state.units.size());
		state.budget = price;
		press(fire());
		assertEquals(0, state.budget);
		assertSame(sword, state.units.elementAt(0));
		assertFalse(shop.items.contains(sword));
		// KEY_NUM6 switches to the pack view, where fire sells the sword back for
		// computeValue(false).
		press(Canvas.KEY_NUM6);
		assertTrue(screen.showPack);
		paint();
		press(fire());
		assertEquals(sword.computeValue(false), state.budget);
		assertEquals(0, state.units.size());
		assertTrue(shop.items.contains(sword));
		// After key -7 the shop stays closed while the player stands still, and reopens only after
		// stepping away to x 100 and back.
		press(-7);
		assertEquals(0, screen.screenId);
		frames(2);
		assertEquals(0, screen.screenId);
		put(100, 80);
		frames(1);
		put(56, 80);
		frames(1);
		assertEquals(26, screen.screenId);
	}

	@Test
	public void aFullPackRefusesToBuyAndTheFirstBuyAfterMakingRoomGoesThrough() {
		// The pack is full and the extra item stays lying; a buy then keeps budget at 10000 and
		// shows message 647.
		for(int i = 0; i < GameLevel.maxUnits; i++) {
			state.units.addElement(screen.createLoot(3, 1, false));
		}
		lying(1);
		frames(12);
		put(56, 80);
		frames(2);
		state.budget = 10000;
		press(fire());
		assertEquals(10000, state.budget);
		assertEquals(screen.getText(647), screen.currentText);
		// After one slot is freed, the next buy goes through and fills the pack to maxUnits again.
		state.units.removeElementAt(0);
		press(fire());
		assertEquals(GameLevel.maxUnits, state.units.size());
	}
}
