/*
 * Tracks the player inside a level: position, health, experience level, stats, equipped pieces in
 * fixed slots and a list of carried items, with tuning numbers and text read from the GameScreen
 * passed in. The constructor runs init, which loads the config, the HUD positions and the starting
 * pieces and then recalcStats, and after that loads the images. Each frame, update reads a key
 * bitmask, regenerates health, handles the retreat countdown and respawn, resolves attacks against
 * the nearest monster and moves with collision. update must run before draw and drawFrame, because
 * it refreshes screenPos and the moved flag they read. save and load write and read the same field
 * order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameLevel {

	/**
	 * Mode selects the block of 30 config ints read by recalcStats (6077 + 30 * mode). It also
	 * decides whether an attack animation counts down (melee) or up (the other modes).
	 */
	static final int MODE_MELEE = 0;

	static final int MODE_COMPANION = 1;

	static final int MODE_RANGED = 2;

	/**
	 * Kinds 1 to 5 are equipment that addPiece stores in units. Kinds 6 to 9 are used up at once
	 * by addPiece in their own ways.
	 */
	static final int PIECE_WEAPON = 1;

	static final int PIECE_AMULET = 2;

	static final int PIECE_ARMOUR = 3;

	static final int PIECE_SHIELD = 4;

	static final int PIECE_BOOTS = 5;

	static final int PIECE_PARTNER = 6;

	static final int PIECE_COIN = 7;

	static final int PIECE_HEALTH = 8;

	static final int PIECE_POWERUP = 9;

	/**
	 * State 4 is also tested as a raw number in update, where it falls straight back to
	 * STATE_PLAY.
	 */
	static final int STATE_PLAY = 1;

	static final int STATE_MOVE = 2;

	static final int STATE_RETREAT = 8;

	static final int STATE_RECOVER = 11;

	/**
	 * Tested together with bit 0x10000 in update. Either bit moves the player left.
	 */
	static final int PRESS_LEFT = 1 << 4;

	/**
	 * Indices into stats, statBonus, labels and altLabels. hudValues uses the same indices but
	 * fillStats stores different quantities in them.
	 */
	static final int STAT_HEALTH = 0;

	static final int STAT_DAMAGE = 1;

	static final int STAT_ENERGY = 2;

	static final int STAT_RECOVERY = 3;

	static final int STAT_SPEED = 4;

	static final int STAT_HAGGLE = 5;

	static final int STAT_ACCURACY = 6;

	static final int STAT_EVASION = 7;

	static final int NUM_STATS = 8;

	/**
	 * Static tunables shared by every instance. loadConfig overwrites them from canvas ints, and
	 * each value is truncated to a byte.
	 */
	public static byte baseCost = 12;

	public static byte maxTimer = 26;

	/**
	 * init overwrites the configured value with slotRows * slotCols. With the defaults of 3 rows
	 * and 4 columns that gives 12.
	 */
	public static byte maxUnits = 12;

	/**
	 * slotPos and pieces are sized with the value this field holds when the instance's fields are
	 * initialised, which is before init reloads it.
	 */
	public static byte slotCount = 5;

	public static byte spawnDelay = 8;

	public static byte slotCols = 4;

	public static byte slotRows = 3;

	public static byte upgradeLimit = 3;

	public static byte tierCount = 2;

	public static byte startTier = 2;

	public static byte maxBonus = 8;

	public static byte cooldownMax = 30;

	public static byte stepSize = 2;

	public static byte pierceMax = 3;

	public static byte retreatLimit = 5;

	public static byte rewardMax = 15;

	public static byte rewardBase = 35;

	/**
	 * Holds six entries once save or load has called setupSlots. Only updated each frame in
	 * MODE_COMPANION.
	 */
	public Companion[] companions = null;

	/**
	 * Carried items. addPiece never grows this past maxUnits.
	 */
	public Vector units = null;

	/**
	 * init sets 1000. A coin pickup adds to it and each retreat subtracts 100, but not below 0.
	 */
	public int budget = 0;

	/**
	 * Frame counter for the player sprite. A melee attack counts it down from the sequence length
	 * to 0, and every other animated state counts it up.
	 */
	public int animStep = 0;

	public byte powerups = 0;

	public byte potions = 0;

	public boolean busy = false;

	public boolean paused = false;

	public byte kind = 0;

	public byte maxLevel = 5;

	public byte mode = 0;

	public int[][] slotPos = new int[ slotCount][2];

	public int[][] hudPos = new int[4][2];

	public int timeLimit = 0;

	public int rewardSlot = 0;

	/**
	 * Equipped pieces by slot. init puts a weapon in slot 0 and armour in slot 4, and recalcStats
	 * adds each non-null entry's values.
	 */
	public MapItem[] pieces = new MapItem[ slotCount];

	public Companion hero = null;

	public int posX = 50;

	public int posY = 50;

	public byte cellX = 0;

	public byte cellY = 0;

	public boolean blocked = false;

	/**
	 * update processes input only while this is 0. drawFrame adds it to the sprite's y.
	 */
	public int moveFrame = 0;

	/**
	 * Retreat countdown, decreased by elapsed each frame. It is set to 4000 on entering retreat,
	 * and a negative value ends the retreat; -1 marks it idle.
	 */
	public int cooldown = -1;

	/**
	 * Low-health pulse timer. It is -1 while health is at least 50 and wraps to 0 after 1024. draw
	 * only paints the pulse for values 1 to 511.
	 */
	int animFrame = -1;

	public Image coinIcon = null;

	public Image healthBar = null;

	public Image healthFrame = null;

	public Image pauseIcon = null;

	public Image levelIcon = null;

	public Image expBar = null;

	public byte facing = 3;

	public boolean moved = false;

	public boolean levelUpPending = false;

	/**
	 * When score reaches goal, levelUp raises goal. prevGoal keeps the old value for the
	 * experience bar.
	 */
	public int goal = 100;

	public int level = 1;

	/**
	 * levelUp adds to it and keeps it within 0 to 250. A pending level-up is cleared only once
	 * this is 0.
	 */
	public int energy = 0;

	public int prevGoal = 0;

	public int totalPower = 1;

	public short type = 0;

	public int attack = 0;

	public int defense = 0;

	public int speed = 0;

	public int range = 0;

	public int armor = 0;

	public int crit = 0;

	public int regen = 0;

	public int pierce = 0;

	public int maxHp = 75;

	public int score = 5;

	public int upgradeCost = 0;

	/**
	 * Frames left before the weapon can fire another projectile. Decreased by one per update.
	 */
	public int fireTimer;

	public int dx;

	public int dy;

	public int state;

	public int bonus;

	public int health;

	/**
	 * Health regeneration below one point, kept in thousandths between frames.
	 */
	public int regenRemainder = 0;

	public int maxHealth;

	public int progressCap;

	public int progressStep;

	public int attackReach;

	/**
	 * Set by delay. Regeneration is suspended until it runs down to 0.
	 */
	public int pauseTimer;

	public int[] stats = new int[NUM_STATS];

	public int[] statsCopy = null;

	public int[] statBonus = new int[NUM_STATS];

	public int[] hudValues = new int[NUM_STATS];

	public String[] labels = new String[NUM_STATS];

	public String[] altLabels = new String[NUM_STATS];

	public byte animKind = 0;

	public int chapter = 0;

	// respawn cell and position: cell x, cell y, x, y
	public int[] saveCoords = {GameScreen.startCellX, GameScreen.startCellY, GameScreen.centerX, GameScreen.centerY};

	/**
	 * Indices 0 to 3 hold a target cell x, cell y, x and y. draw uses them to aim the compass.
	 */
	public int[] chapterData = new int[7];

	public boolean dirty = false;

	public boolean wasBlocked = false;

	public boolean loaded = false;

	public boolean hunting = false;

	public String[] chapterTexts = new String[5];

	public Monster[] enemies = null;

	public Monster target = null;

	public MapItem selected = null;

	public int huntKind = 0;

	public int lastTarget = -1;

	public int huntCount = 0;

	protected GameScreen canvas = null;

	public AnimatedSprite sprite = null;

	public int centerX = 0;

	public int travelCellX = 0;

	public int travelCellY = 0;

	/**
	 * Monsters checked for collision in moveTo. addEnemy appends to it.
	 */
	public Vector monsters = new Vector();

	/**
	 * Filled by canvas.computeCoords. drawFrame reads entries 4 and 5 as the sprite's screen
	 * position.
	 */
	public int[] screenPos = null;

	/**
	 * Set when units is full, so that the "full" message is shown once. addPiece recomputes it on
	 * the next equipment pickup.
	 */
	public boolean queueFull = false;

	private boolean firstRun = true;

	String title = null;

	/**
	 * Set by levelUp. fillStats then runs recalcStats(0) and clears it.
	 */
	public boolean needRedraw = false;

	/**
	 * Gates checkLevelUp. levelUp sets it true again, so a large score gain raises one level per
	 * frame until score is below goal.
	 */
	boolean needUpdate = true;

	public boolean attackPressed = false;

	/**
	 * Must run before anything else, since it assigns canvas. loadConfig has to come first,
	 * because maxUnits and the units capacity are derived from the reloaded slotRows and slotCols.
	 */
	public void init(GameScreen canvas) {
		this.canvas = canvas;
		System.gc();
		loadConfig();
		maxUnits = (byte)(slotRows * slotCols);
		units = new Vector(maxUnits);
		regenRemainder = 0;
		budget = 1000;
		for(int i = 0; i < slotCount; i++) {
			for(int j = 0; j < 2; j++) {
				// Two config ints per slot, at 6016 + 2i + j. For example, slot 2 reads 6020 and
				// 6021.
				slotPos[i][j] = canvas.getInt(6016 + i * 2 + j);
			}
		}
		timeLimit = canvas.getInt(6026);
		rewardSlot = canvas.getInt(6027);
		for(int i = 0; i < 4; i++) {
			for(int j = 0; j < 2; j++) {
				hudPos[i][j] = canvas.getInt(6028 + i * 2 + j);
			}
		}
		resetStep();
		int k = 6077 + 30 * mode;
		for(int i = 0; i < NUM_STATS; i++) {
			stats[i] = 0;
			statBonus[i] = 0;
			altLabels[i] = canvas.getText(661 + i);
		}
		for(int i = 0; i < NUM_STATS; i++) {
			labels[i] = canvas.getText(1040 + i);
			hudValues[i] = 0;
		}
		canvas.introText = canvas.getText(1200);
		state = 0;
		// Integer division, so level 1 gives 126 / 100 = 1 and level 8 gives 1001 / 100 = 10.
		upgradeCost = (1 + level * 125) / 100;
		cooldown = -1;
		MapItem weapon = new MapItem(canvas);
		weapon.level = 1;
		// The default weapon and armour are placed before recalcStats, so their values are
		// included in the first totals.
		pieces[0] = canvas.setupWeapon(weapon, (byte)0, 1);
		MapItem armour = new MapItem(canvas);
		armour.level = 1;
		pieces[4] = canvas.setupArmour(armour, 1);
		recalcStats(0);
	}

	/**
	 * Restores full health, clears leftover regeneration, puts the cooldown back to idle and stops
	 * hunting.
	 */
	public void resetStep() {
		health = maxHealth;
		regenRemainder = 0;
		progressCap = progressStep;
		cooldown = -1;
		hunting = false;
	}

	public void addEnemy(Monster m) {
		monsters.addElement(m);
	}

	/**
	 * Shows hint 9 once, raises the level, then picks a tier from the new level: 3-5 gives 1, 6-11
	 * gives 2, 12-19 gives 3, 20-29 gives 4, 30-49 gives 5, 50 and up gives 6, and anything else
	 * gives 0. For example, going from 5 to 6 gives tier 2, so goal grows by 36 * getInt(6062) and
	 * energy grows by getInt(6072), capped at 250.
	 */
	public void levelUp() {
		if(canvas.hintPending[9]) {
			canvas.currentText = canvas.getText(2009);
			canvas.wrapFlashMessage();
			canvas.hintPending[9] = false;
		}
		canvas.playSound(1, 229, 1, false);
		level++;
		int importance = 0;
		if(level > 2 && level < 6) {
			importance = 1;
		} else {
			if(level > 5 && level < 12) {
				importance = 2;
			} else {
				if(level > 11 && level < 20) {
					importance = 3;
				} else {
					if(level > 19 && level < 30) {
						importance = 4;
					} else {
						if(level > 29 && level < 50) {
							importance = 5;
						} else {
							if(level >= 50) {
								importance = 6;
							}
						}
					}
				}
			}
		}
		prevGoal = goal;
		goal += level * level * canvas.getInt(6060 + importance);
		energy = Math.min(250, Math.max(0, canvas.getInt(6070 + importance) + energy));
		levelUpPending = true;
		needUpdate = true;
		needRedraw = true;
	}

	/**
	 * A weapon with subKind 4 fires a projectile at most every 15 frames. The projectile starts 6
	 * px above the player and 4 px further in the facing direction. No projectile is created while
	 * an active hero of kind 6 or 10 is present. Any other weapon starts an attack instead by
	 * entering STATE_MOVE.
	 */
	public void fireAttack() {
		if(pieces[0] != null	&& pieces[0].subKind == 4) {
			if(fireTimer == 0) {
				fireTimer = 15;
				int sx = posX;
				int sy = posY - 6;
				switch(facing) {
					case 0:
						sx -= 4;
						break;

					case 1:
						sx += 4;
						break;

					case 2:
						sy -= 4;
						break;

					case 3:
						sy += 4;
						break;

					default:
						break;
				}
				boolean heroReady = false;
				if(hero != null	&& hero.active	&& (hero.kind == 6	|| hero.kind == 10)) {
					heroReady = true;
				}
				if(!heroReady) {
					MapItem proj = new MapItem(canvas, sx, sy, 15, facing, 8, pierce, regen,
							crit, armor, this, (byte)(-1));
					proj.slot = canvas.addActor(proj);
					canvas.addObject(proj);
					fireTimer = 15;
				}
			}
			return;
		}
		state = STATE_MOVE;
		switch(mode) {
			case MODE_MELEE:
				// Melee starts animStep at the sequence length so that update can count it down to
				// 0.
				sprite.setSequence(4);
				animStep = sprite.getSequenceLength();
				break;

			case MODE_COMPANION:
				// -1 becomes 0 after update's first increment.
				animStep = -1;
				break;

			case MODE_RANGED:
				animStep = -1;
				break;

			default:
				break;
		}
	}

	/**
	 * Creates four items, each 4 px from the player, one for each direction code 0 to 3, all
	 * carrying the hero's damage and bonus. Requires hero to be non-null.
	 */
	public void spawnAround() {
		MapItem m1 = new MapItem(canvas, posX, posY - 4, 15, 2, 8, hero.damage,
				hero.bonus, 0, 0, this, (byte)10);
		m1.slot = canvas.addActor(m1);
		canvas.addObject(m1);
		MapItem m2 = new MapItem(canvas, posX, posY + 4, 15, 3, 8, hero.damage,
				hero.bonus, 0, 0, this, (byte)10);
		m2.slot = canvas.addActor(m2);
		canvas.addObject(m2);
		MapItem m3 = new MapItem(canvas, posX - 4, posY, 15, 0, 8, hero.damage,
				hero.bonus, 0, 0, this, (byte)10);
		m3.slot = canvas.addActor(m3);
		canvas.addObject(m3);
		MapItem m4 = new MapItem(canvas, posX + 4, posY, 15, 1, 8, hero.damage,
				hero.bonus, 0, 0, this, (byte)10);
		m4.slot = canvas.addActor(m4);
		canvas.addObject(m4);
	}

	public void updateScreenPos() {
		 screenPos = canvas.computeCoords(posX, posY, true, sprite);
	}

	/**
	 * Runs once per frame with the elapsed time and a key bitmask. A negative health value starts
	 * a retreat and skips the rest of the frame.
	 */
	public void update(long elapsed, long keys) {
		boolean canDeploy = false;
		if(hero != null	&& hero.active) {
			canDeploy = true;
		}
		if(mode == MODE_COMPANION	&& companions != null) {
			for(int i = 0; i < companions.length; i++) {
				companions[i].update(elapsed);
			}
		} else {
			if(hero != null) {
				hero.update(elapsed);
			}
		}
		if(fireTimer > 0) {
			fireTimer -= 1;
		}
		if(health < 0	&& state != STATE_RETREAT) {
			enterRetreat();
			return;
		}
		if(health < 50) {
			// Only the pulse counter moves here. draw uses it to size the red circle.
			animFrame = (int)(animFrame + elapsed);
			if(animFrame > 1024) {
				animFrame = 0;
			}
		} else {
			animFrame = -1;
		}
		if(pauseTimer > 0) {
			pauseTimer = (int)(pauseTimer - elapsed);
		} else {
			pauseTimer = 0;
			if(health < maxHealth) {
				// regeneration accumulates in thousandths
				int e = (int)(stats[STAT_RECOVERY] * elapsed >> 1) + regenRemainder;
				health = Math.min(health + e / 1000, maxHealth);
				regenRemainder = e % 1000;
			}
		}
		fillStats();
		checkLevelUp();
		updateScreenPos();
		// The menu opens within 15 px of the area waypoint. Once atWaypoint is set, it is cleared
		// only after moving more than 30 px away.
		if(canvas.atWaypoint) {
			if(!canvas.isWithin(canvas.waypoints[canvas.areaWaypoint][0], canvas.waypoints[canvas.areaWaypoint][1], 30)) {
				canvas.atWaypoint = false;
			}
		} else {
			if(canvas.areaWaypoint != -1	&& !canvas.waypointMenuOpen
					&& canvas.isWithin(canvas.waypoints[canvas.areaWaypoint][0],
							canvas.waypoints[canvas.areaWaypoint][1], 15)) {
				canvas.waypointMenuOpen = true;
				canvas.setMenu(canvas.waypointNames, canvas.waypointReached);
				canvas.menuWaypoint = canvas.areaWaypoint;
				canvas.showScreen(33);
			}
		}
		if(state == STATE_RETREAT) {
			// When the countdown runs out, the player returns to the respawn position at full
			// health. Leaving a different cell first switches to the respawn cell through
			// enterArea.
			if(cooldown < 0) {
				posX = saveCoords[2];
				posY = saveCoords[3];
				hunting = false;
				health = maxHealth;
				if(cellX == (byte)saveCoords[0]	&& cellY == (byte)saveCoords[1]
						&& canvas.mode != MODE_COMPANION) {
					state = STATE_PLAY;
					updateScreenPos();
					return;
				}
				cellX = (byte)saveCoords[0];
				cellY = (byte)saveCoords[1];
				updateScreenPos();
				canvas.enterArea(cellX, cellY, false);
				return;
			}
			canvas.spawnParticles(posX, posY, 12);
			canvas.spawnParticles(posX, posY, 2);
			cooldown = (int)(cooldown - elapsed);
		} else {
			if(state == 4) {
				state = STATE_PLAY;
			} else {
				// In melee, animStep starts at the sequence length, so done is true on the first
				// frame and the hit lands at the start of the swing. The state returns to play
				// when the count reaches 0. In the other modes both happen when the sequence ends.
				if(state == STATE_MOVE) {
					boolean done = false;
					switch(mode) {
						case MODE_MELEE:
							done = (animStep >= sprite.getSequenceLength() - 1);
							break;

						case MODE_COMPANION:
							done = (animStep >= sprite.getSequenceLength() - 1);
							break;

						case MODE_RANGED:
							done = (animStep >= sprite.getSequenceLength() - 1);
							break;

						default:
							break;
					}
					if(done	&& canvas.rollHit()) {
						// Targets in states 7, -1, 10 and 9 are skipped.
						Monster dest = canvas.findNearestNode(facing, canvas.backMap.tileHeight);
						if(dest != null) {
							if(! (dest.state == 7  || dest.state ==  -1
									|| dest.state ==  10  || dest.state == 9)) {
								if(canvas.hintPending[11]) {
									if(mode == MODE_MELEE) {
										canvas.currentText = canvas.getText(2011);
									} else {
										canvas.currentText = canvas.getText(2012);
									}
									canvas.wrapFlashMessage();
									canvas.flashAge = 0;
									canvas.hintPending[11] = false;
								}
								fireTimer = 2;
								boolean heroReady = false;
								int dmg = canvas.computePower(pierce, regen, crit, armor, dest.reach,
										dest.burst, dest.fleeDistance,dest.cooldown);
								// An active hero of kind 0 only starts a burst, and kind 4 starts
								// a burst and also deals the damage. Any other active hero kind
								// blocks the direct damage below.
								if(hero != null	&& hero.active) {
									if(hero.kind == 0) {
										hero.startBurst(dest.x - canvas.cameraX, dest.y - canvas.cameraY);
									} else {
										if(hero.kind == 4) {
											hero.startBurst(dest.x - canvas.cameraX,dest.y - canvas.cameraY);
											dest.takeDamage(dmg, false);
										}
									}
									heroReady = true;
								}
								if(!heroReady) {
									dest.takeDamage(dmg, false);
								}
								canvas.playSound(1, 224, 1, false);
							}
						}
					}
					boolean done_1 = false;
					switch(mode) {
						case MODE_MELEE:
							done_1 = (animStep == 0);
							break;

						case MODE_COMPANION:
							done_1 = (animStep >= sprite.getSequenceLength() - 1);
							break;

						case MODE_RANGED:
							done_1 = (animStep >= sprite.getSequenceLength() - 1);
							break;

						default:
							break;
					}
					if(done_1) {
						state = STATE_PLAY;
					}
				} else {
					// After the recovery animation finishes, the player travels to the stored cell
					// with the current dx and dy.
					if(state == STATE_RECOVER
							&& animStep >= sprite.getSequenceLength() - 1) {
						state = STATE_PLAY;
						canvas.travelTo(travelCellX, travelCellY, dx, dy);
					}
				}
			}
		}
		// Right takes priority over left and down over up, because each pair is an if/else. The
		// right keys act only outside STATE_MOVE.
		if(state != STATE_RETREAT	&& moveFrame == 0) {
			if((keys & 0x40L) != 0
					|| (keys & 0x20000L) != 0) {
				if(state != STATE_MOVE) {
					if(hero != null) {
						hero.onTouch(1);
					}
					dx = 5;
					facing = 1;
					moved = true;
				}
			} else {
				if((keys & PRESS_LEFT) != 0
						|| (keys & 0x10000L) != 0) {
					if(hero != null) {
						hero.onTouch(1);
					}
					dx = -5;
					facing = 0;
					moved = true;
				} else {
					dx = 0;
				}
			}
			if((keys & 0x100L) != 0
					|| (keys & 0x80000L) != 0) {
				if(hero != null) {
					hero.onTouch(1);
				}
				dy = 5;
				facing = 3;
				moved = true;
			} else {
				if((keys & 4L) != 0
						|| (keys & 0x40000L) != 0) {
					if(hero != null) {
						hero.onTouch(1);
					}
					dy = -5;
					facing = 2;
					moved = true;
				} else {
					dy = 0;
				}
			}
			moveTo();
			// moved is cleared by drawFrame, so the walk animation advances only on frames where a
			// move key was read.
			if(moved	|| state == STATE_MOVE	|| state == STATE_RETREAT
					|| state == STATE_RECOVER) {
				if(state == STATE_MOVE && mode == MODE_MELEE) {
					animStep -= 1;
				} else {
					animStep += 1;
				}
			}
			if( (keys & 0x200L) != 0 && state != STATE_RETREAT) {
				if(hero != null && !hero.active) {
					hero.activate();
				}
			}
			if((keys & 0x80L) != 0) {
				// Uses the first carried health piece, if there is one.
				int potion = indexOfType((byte)PIECE_HEALTH);
				if(potion >= 0) {
					((MapItem)units.elementAt(potion)).use(potion);
				}
			}
		}
	}

	/**
	 * Writes the fields in a fixed order that load reads back. Equipped pieces are written as a
	 * slot byte followed by their data, ending with -1. Companions are created through setupSlots
	 * first if they are missing, so that six can be written.
	 */
	public void save(DataOutputStream out) throws IOException {
		out.writeShort(type);
		out.writeByte(mode);
		out.writeInt(health);
		out.writeInt(maxHealth);
		out.writeByte(powerups);
		out.writeByte(potions);
		out.writeInt(score);
		out.writeInt(goal);
		out.writeInt(level);
		out.writeBoolean(levelUpPending);
		out.writeInt(energy);
		out.writeByte(cellX);
		out.writeByte(cellY);
		out.writeInt(posX);
		out.writeInt(posY);
		out.writeInt(totalPower);
		out.writeInt(budget);
		out.writeInt(chapter);
		for(int inx = 0; inx < stats.length; inx++) {
			out.writeInt(stats[inx]);
			out.writeInt(statBonus[inx]);
		}
		for(int inx = 0; inx < pieces.length; inx++) {
			if(pieces[inx] != null) {
				out.writeByte(inx);
				pieces[inx].writeTo(out);
			}
		}
		out.writeByte(-1);
		if(companions == null) {
			companions = new Companion[6];
		}
		if(companions[0] == null) {
			canvas.setupSlots(this);
		}
		for(int inx = 0; inx < companions.length; inx++) {
			companions[inx].save(out);
		}
		// write stores only the low byte of the count, and load reads it back with readByte.
		out.write(units.size());
		for(int inx = 0; inx < units.size(); inx++) {
			((MapItem)units.elementAt(inx)).writeTo(out);
		}
	}

	/**
	 * Mirrors save. Any exception ends loading quietly, keeping whatever fields were already read.
	 */
	public void load(DataInputStream in) throws IOException {
		type = in.readShort();
		mode = in.readByte();
		try {
			health = in.readInt();
			maxHealth = in.readInt();
			powerups = in.readByte();
			potions = in.readByte();
			score = in.readInt();
			goal = in.readInt();
			level = in.readInt();
			levelUpPending = in.readBoolean();
			energy = in.readInt();
			cellX = in.readByte();
			cellY = in.readByte();
			posX = in.readInt();
			posY = in.readInt();
			// The loaded position becomes the respawn point used by a retreat.
			saveCoords[0] = cellX;
			saveCoords[1] = cellY;
			saveCoords[2] = posX;
			saveCoords[3] = posY;
			totalPower = in.readInt();
			budget = in.readInt();
			chapter = in.readInt();
			// The chapter is loaded before stats and pieces are read back.
			canvas.loadLevel(chapter, false);
			for(int inx = 0; inx < stats.length; inx++) {
				stats[inx] = in.readInt();
				statBonus[inx] = in.readInt();
			}
			int kind = 0;
			while ( (kind =  in.readByte()) != -1) {
				if(pieces[kind] == null) {
					pieces[kind] = new MapItem(canvas);
				}
				pieces[kind].readFrom(in);
			}
			companions = new Companion[6];
			canvas.setupSlots(this);
			for(int inx = 0; inx < companions.length; inx++) {
				companions[inx].load(in);
			}
			byte count = in.readByte();
			for(int inx = 0; inx < count; inx++) {
				MapItem piece = new MapItem(canvas);
				piece.readFrom(in);
				units.addElement(piece);
			}
			recalcStats(0);
		} catch (Exception failed) {
		}
	}

	/**
	 * Linear scan that returns the index of the first carried item of the kind, or -1 if there is
	 * none.
	 */
	public int indexOfType(byte kind) {
		for(int inx = 0; inx < units.size(); inx++) {
			if(((MapItem)units.elementAt(inx)).kind == kind) {
				return inx;
			}
		}
		return -1;
	}

	public int countOfType(byte kind) {
		int _count = 0;
		for(int inx = 0; inx < units.size(); inx++) {
			if(((MapItem)units.elementAt(inx)).kind == kind) {
				_count++;
			}
		}
		return _count;
	}

	/**
	 * Returns true when the piece was taken. Once units is full, the message is shown once and
	 * false is returned. The next equipment pickup only recomputes queueFull and also returns
	 * false, even if room has been freed. Only the pickup after that is stored.
	 */
	public boolean addPiece(MapItem piece) {
		switch(piece.kind) {
			case PIECE_WEAPON:
			case PIECE_AMULET:
			case PIECE_ARMOUR:
			case PIECE_SHIELD:
			case PIECE_BOOTS:
				if(!queueFull) {
					if(units.size() < maxUnits) {
						units.addElement(piece);
						canvas.playSound(1, 225, 1, false);
						return true;
					}
					canvas.currentText = canvas.getText(647);
					canvas.wrapFlashMessage();
					canvas.flashAge = 0;
					queueFull = true;
					return false;
				} else {
					queueFull = (units.size() >= maxUnits);
				}
				break;

			// Needs companions to be set up, because subKind indexes into it.
			case PIECE_PARTNER:
				companions[piece.subKind].upgrade();
				return true;

			case PIECE_COIN:
				budget += piece.costInts[0];
				return true;

			case PIECE_HEALTH:
			case PIECE_POWERUP:
				// The sound plays only when adjustCount returns 1. Health and powerup pieces are
				// always reported as taken.
				if(piece.adjustCount(false) == 1) {
					canvas.playSound(1, 225, 1, false);
				}
				return true;

			default:
				break;
		}
		return false;
	}

	/**
	 * Drops the piece near the player with random offsets. It leaves units only when
	 * adjustCount(true) returns 2.
	 */
	public void placePiece(MapItem piece) {
		piece.groundX = posX + RandomUtil.nextInt(50);
		piece.groundY = posY + RandomUtil.nextInt(50);
		canvas.addDrop(piece);
		if(piece.adjustCount(true) == 2) {
			units.removeElement(piece);
		}
	}

	public void draw(Graphics g) {
		// Red circle centred on the coin icon whose diameter is animFrame / 4. For example, 256
		// gives a 64 px circle.
		if(animFrame > 0	&& animFrame < 512) {
			g.setColor(16711680);
			g.fillArc(canvas.screenWidth - coinIcon.getWidth() / 2 - (animFrame >> 3),
					coinIcon.getHeight() / 2 - (animFrame >> 3), animFrame >> 2, animFrame >> 2, 0, 360);
		}
		g.drawImage(coinIcon, canvas.screenWidth - coinIcon.getWidth(), 0, Graphics.LEFT
				| Graphics.TOP);
		// The clip top is (h + 5) - (h + 5) * health / maxHealth, so the bar shows from the bottom
		// in proportion to health. For example, h 20 at half health gives a top of 25 - 12 = 13.
		g.setClip(0, healthBar.getHeight() + 5	- ((healthBar.getHeight() + 5) * 100 * health)/
				(maxHealth * 100), canvas.screenWidth, healthBar.getHeight() + 10);
		g.drawImage(healthBar, canvas.screenWidth - coinIcon.getWidth(), 3, Graphics.LEFT
				| Graphics.TOP);
		// The fill width is expBar width / (goal / (score - prevGoal)). For example, goal 400,
		// prevGoal 100 and score 300 give a divisor of 2, so half the width. It is 0 while score
		// is not above prevGoal.
		int total = score > prevGoal ? goal / (score - prevGoal) : 0;
		int avail = 0;
		if(total > 0) {
			avail = expBar.getWidth() / total;
		}
		g.setClip(canvas.getInt(6038), canvas.getInt(6039), avail, canvas.getInt(6036));
		g.drawImage(expBar, canvas.getInt(6038), canvas.getInt(6039), Graphics.LEFT
				| Graphics.TOP);
		g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
		// The subtraction binds before >>, so the bar is centred horizontally.
		g.drawImage(canvas.hudBar, canvas.screenWidth - canvas.hudBar.getWidth() >> 1, canvas.screenHeight
				- canvas.hudBar.getHeight(), Graphics.LEFT | Graphics.TOP);
		if(!canvas.finished) {
			int ndir = 1;
			int dist = 0;
			int dy = 0;
			boolean fromLeft = false;
			// The compass points at the nearest target while hunting or when enemies exist.
			// Otherwise it points at the chapter goal: a position in the same cell, or a cell
			// difference elsewhere. In MODE_COMPANION the goal comes from heldKey and repeatKey.
			if(!hunting	&& enemies == null) {
				if(chapterData[0] == cellX && chapterData[1] == cellY) {
					if(wasBlocked	&& canvas.mode != MODE_COMPANION) {
						dist = posX - canvas.npcX;
						dy = posY - canvas.npcY;
					} else {
						if(canvas.mode == MODE_COMPANION	&& !wasBlocked) {
							dist = posX - canvas.heldKey * GameScreen.mapPixelWidth;
							dy = posY - canvas.repeatKey * GameScreen.mapPixelHeight;
						} else {
							dist = posX - chapterData[2];
							dy = posY - chapterData[3];
						}
					}
				} else {
					if(canvas.mode == MODE_COMPANION) {
						dist = posX - canvas.heldKey * GameScreen.mapPixelWidth;
						dy = posY - canvas.repeatKey * GameScreen.mapPixelHeight;
					} else {
						dist = cellX - chapterData[0];
						dy = cellY - chapterData[1];
					}
				}
			} else {
				int coords[] = canvas.findNearest();
				dist = coords[0];
				dy = coords[1];
			}
			// pick one of eight arrow frames toward the target
			if(dist <= 0	&& dy <= 0) {
				int adist = Math.abs(dy);
				int dist1 = Math.abs(dist);
				if(dist1 == adist) {
					ndir = 3;
				} else {
					if(dist1 > adist) {
						ndir = 2;
					} else {
						if(dist1 < adist) {
							ndir = 4;
						}
					}
				}
			} else {
				if(dist > 0	&& dy <= 0) {
					int adist = Math.abs(dy);
					int dist1 = Math.abs(dist);
					if(dist1 == adist) {
						ndir = 5;
					} else {
						if(dist1 > adist) {
							ndir = 6;
						} else {
							if(dist1 < adist) {
								ndir = 4;
							}
						}
					}
				} else {
					if(dist > 0	&& dy > 0) {
						int adist = Math.abs(dy);
						int dist1 = Math.abs(dist);
						if(dist1 == adist) {
							ndir = 7;
						} else {
							if(dist1 > adist) {
								ndir = 6;
							} else {
								if(dist1 < adist) {
									ndir = 0;
								}
							}
						}
					} else {
						if(dist <= 0	&& dy > 0) {
							int adist = Math.abs(dy);
							int dist1 = Math.abs(dist);
							if(dist1 == adist) {
								ndir = 1;
							} else {
								if(dist1 > adist) {
									ndir = 2;
								} else {
									if(dist1 < adist) {
										ndir = 0;
									}
								}
							}
						}
					}
				}
			}
			canvas.compass.setSequence(0);
			canvas.compass.setFrameInSequence(ndir);
			canvas.compass.paintIn(canvas, g);
		}
		if(pieces[0] != null) {
			pieces[0].draw(g, hudPos[0][0], hudPos[0][1], Graphics.HCENTER | Graphics.VCENTER, false);
		}
		if(hero != null) {
			// getProgress is a percentage. For example, a 20 px icon at 25 shows its bottom 5 px.
			int cp = hero.getProgress();
			if(cp == 0) {
				g.drawImage(canvas.iconImages[10], hudPos[1][0], hudPos[1][1],
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				int h = canvas.iconImages[10].getHeight();
				int ch = h * cp / 100;
				g.setClip(hudPos[1][0] - (canvas.iconImages[10].getWidth() >> 1), hudPos[1][1]
						- (h >> 1) + h - ch, canvas.screenWidth, ch);
				g.drawImage(canvas.iconImages[10], hudPos[1][0], hudPos[1][1],
						Graphics.HCENTER | Graphics.VCENTER);
				g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
			}
		} else {
			canvas.drawText(g, "3", hudPos[1][0] - (canvas.charWidth >> 1), hudPos[1][1]
					- (canvas.lineHeight >> 1), true);
		}
		if(countOfType((byte)PIECE_HEALTH) > 0) {
			g.drawImage(canvas.iconImages[11], hudPos[2][0], hudPos[2][1],
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if(countOfType((byte)PIECE_POWERUP) > 0) {
			g.drawImage(canvas.iconImages[12], hudPos[3][0], hudPos[3][1],
					Graphics.HCENTER | Graphics.VCENTER);
		}
		if(levelUpPending) {
			int backX = canvas.screenWidth - coinIcon.getWidth() - 10;
			int backY = 2;
			g.drawImage(levelIcon, backX, backY, Graphics.LEFT | Graphics.TOP);
			// Blinks the level-up text on frames 5 to 7 of every 8.
			if(canvas.frameCounter % 8 > 4) {
				canvas.drawText(g, "0", backX - levelIcon.getWidth() - 2, backY, true);
			}
		}
	}

	/**
	 * Config ints 7064 to 7066 are not read here. Each value is cast to byte.
	 */
	public void loadConfig() {
		maxUnits = (byte)canvas.getInt(7051);
		slotCount = (byte)canvas.getInt(7052);
		spawnDelay = (byte)canvas.getInt(7053);
		slotCols = (byte)canvas.getInt(7054);
		slotRows = (byte)canvas.getInt(7055);
		upgradeLimit = (byte)canvas.getInt(7056);
		tierCount = (byte)canvas.getInt(7057);
		baseCost = (byte)canvas.getInt(7058);
		maxTimer = (byte)canvas.getInt(7059);
		startTier = (byte)canvas.getInt(7060);
		maxBonus = (byte)canvas.getInt(7061);
		stepSize = (byte)canvas.getInt(7062);
		pierceMax = (byte)canvas.getInt(7063);
		retreatLimit = (byte)canvas.getInt(7067);
		rewardMax = (byte)canvas.getInt(7068);
		rewardBase = (byte)canvas.getInt(7069);
	}

	/**
	 * A part of 0 rebuilds both halves, 1 only the base values, and 2 only the equipment and hero
	 * bonuses. Part 2 adds on top of the current totals without resetting them, so calling it
	 * twice counts the pieces twice.
	 */
	public void recalcStats(int part) {
		int i = 6077 + mode * 30;
		upgradeCost = (1 + level * 125) / 100;
		if(part != 2) {
			attackReach = GameScreen.tileWidth;
			attack = canvas.getInt(i + 6);
			defense = canvas.getInt(i + 0x8);
			speed = canvas.getInt(i + 0x9);
			range = canvas.getInt(i + 0x7);
			stats[STAT_HEALTH] =  canvas.getInt(i + 0) + canvas.getInt(i + 17) * level / 10 + statBonus[STAT_HEALTH];
			stats[STAT_DAMAGE] =  canvas.getInt(i + 0x1) + statBonus[STAT_DAMAGE];
			stats[STAT_ENERGY] =  canvas.getInt(i + 0x2) + canvas.getInt(i + 17) * level / 10 + statBonus[
			STAT_ENERGY];
			stats[STAT_RECOVERY] =  canvas.getInt(i + 0x3) + statBonus[STAT_RECOVERY];
			stats[STAT_SPEED] =  canvas.getInt(i + 0x4) + statBonus[STAT_SPEED];
			stats[STAT_HAGGLE] =  canvas.getInt(i + 0x5) + statBonus[STAT_HAGGLE];
			progressStep = 10;
			bonus = 0;
			maxHealth = canvas.getInt(i + 10);
			// Each divisor adds one point per that many levels, and is skipped when it is 0. For
			// example, level 7 with divisor 3 adds 2. maxHealth gains (c20 + c21 * level / 45) for
			// each level above 1.
			if(level > 1) {
				if(canvas.getInt(i + 13) > 0) {
					attack += level / canvas.getInt(i + 13);
				}
				if(canvas.getInt(i + 15) > 0) {
					defense += level / canvas.getInt(i + 15);
				}
				if(canvas.getInt(i + 16) > 0) {
					speed += level / canvas.getInt(i + 16);
				}
				if(canvas.getInt(i + 14) > 0) {
					range += level / canvas.getInt(i + 14);
				}
				int nextl = (canvas.getInt(i + 20))
						+ ((canvas.getInt(i + 21)) * level / 45);
				stats[STAT_RECOVERY] += 25 * level / 10;
				maxHealth += nextl * (level - 1);
			}
			// Accuracy is the mean of health and energy, and evasion is (health + 4 * energy) / 5.
			// For example, 40 and 10 give 25 and 16.
			stats[STAT_ACCURACY] = ( (stats[STAT_HEALTH] + stats[STAT_ENERGY]) >> 1) + statBonus[STAT_ACCURACY];
			stats[STAT_EVASION] = ( (stats[STAT_HEALTH] + (stats[STAT_ENERGY] << 2)) / 5)+ statBonus[STAT_EVASION];
			switch(mode) {
				case MODE_MELEE:
					// For example, melee at level 5 gets pierce 2. The default branch stays at 1
					// up to level 3, and level 9 gives 2.
					pierce = level > 1 ? level >> 1 : 1;
					regen = 0;
					break;

				case MODE_COMPANION:
					pierce = 0;
					regen = level > 1 ? level >> 1 : 1;
					break;

				default:
					pierce = level > 3 ? level >> 2 : 1;
					regen = level > 3 ? level >> 2 : 1;
					break;
			}
			armor = 0;
			crit = 0;
		}
		if(part != 1) {
			for(int inx = 0; inx < pieces.length; inx++) {
				MapItem piece = pieces[inx];
				if(piece != null) {
					range += piece.valueA;
					speed += piece.valueB;
					attack += piece.valueD;
					defense += piece.valueC;
					armor += piece.costB;
					crit += piece.costC;
					pierce += piece.costA;
					regen += piece.costD;
					applyBonuses(piece.costBytes, piece.costInts);
				}
			}
			if(hero != null	&& hero.active) {
				applyBonuses(hero.statIds, hero.stats);
			}
		}
	}

	/**
	 * First recovers the extra accuracy and evasion already applied, by subtracting the base
	 * formulas, so those extras survive. Then it applies each kind code and rebuilds both values
	 * from the new health and energy. Kinds 5 and 9 both add to crit. Null arrays change nothing.
	 */
	private void applyBonuses(byte[] kinds, int[] values) {
		int accuracyBonus = stats[STAT_ACCURACY] - ( (stats[STAT_HEALTH] + stats[STAT_ENERGY]) >> 1) - statBonus[STAT_ACCURACY];
		int evasionBonus = stats[STAT_EVASION] - ( (stats[STAT_HEALTH] + (stats[STAT_ENERGY] << 2)) / 5) - statBonus[STAT_EVASION];
		if(kinds != null	&& values != null) {
			for(int inx = 0; inx < kinds.length; inx++) {
				switch(kinds[inx]) {
					case 2:
						pierce += values[inx];
						break;

					case 3:
						armor += values[inx];
						break;

					case 4:
						regen += values[inx];
						break;

					case 5:
						crit += values[inx];
						break;

					case 6:
						attack += values[inx];
						break;

					case 7:
						defense += values[inx];
						break;

					case 8:
						range += values[inx];
						break;

					case 9:
						crit += values[inx];
						break;

					case 12:
						accuracyBonus += values[inx];
						break;

					// The direct addition is replaced when evasion is rebuilt below, so the value
					// counts once through evasionBonus.
					case 13:
						stats[STAT_EVASION] += values[inx];
						evasionBonus += values[inx];
						break;

					case 14:
						stats[STAT_HAGGLE] += values[inx];
						break;

					case 15:
						stats[STAT_RECOVERY] += values[inx];
						break;

					case 16:
						stats[STAT_HEALTH] += values[inx];
						break;

					case 17:
						stats[STAT_ENERGY] += values[inx];
						break;

					case 18:
						maxHealth += values[inx];
						break;

					default:
						break;
				}
			}
			stats[STAT_ACCURACY] = ( (stats[STAT_HEALTH] + stats[STAT_ENERGY]) >> 1)
					+ statBonus[STAT_ACCURACY] + accuracyBonus;
			stats[STAT_EVASION] = ( (stats[STAT_HEALTH] + (stats[STAT_ENERGY] << 2)) / 5)
					+ statBonus[STAT_EVASION] + evasionBonus;
		}
	}

	/**
	 * Refreshes stats after a level-up, then fills hudValues. The health and damage slots get -1,
	 * energy holds score, accuracy holds budget, recovery holds health, haggle holds range + speed
	 * + defense + attack, speed holds the weapon's four cost fields summed, and evasion holds
	 * level.
	 */
	public void fillStats() {
		if(needRedraw) {
			recalcStats(0);
			needRedraw = !needRedraw;
		}
		MapItem weapon = pieces[0];
		hudValues[STAT_HEALTH] = hudValues[STAT_DAMAGE] = -1;
		hudValues[STAT_ENERGY] = score;
		hudValues[STAT_ACCURACY] = budget;
		hudValues[STAT_RECOVERY] =  health;
		int av = range + speed + defense + attack;
		hudValues[STAT_HAGGLE] = av;
		if(weapon != null) {
			hudValues[STAT_SPEED]	= weapon.costB + weapon.costC + weapon.costD + weapon.costA;
		} else {
			hudValues[STAT_SPEED] = 0;
		}
		hudValues[STAT_EVASION] = level;
	}

	/**
	 * Subtracts the argument from health and suspends regeneration for 1500 - 100 * level, but at
	 * least 500. For example, level 3 gives 1200, and level 10 or higher gives 500.
	 */
	public void delay(int frames) {
		pauseTimer = Math.max(500, 1500 - level * 100);
		health -= frames;
	}

	public void checkLevelUp() {
		// A pending level-up stays shown until energy has been spent down to 0.
		if(levelUpPending	&& energy == 0) {
			levelUpPending = !levelUpPending;
		}
		if(score >= goal	&& needUpdate) {
			needUpdate = false;
			levelUp();
		}
	}

	/**
	 * Costs 100 coins, floored at 0. Starts the 4000 countdown that update runs down before
	 * respawning.
	 */
	public void enterRetreat() {
		state = STATE_RETREAT;
		if(hero != null) {
			hero.onTouch(0);
		}
		animStep = 0;
		canvas.playSound(1, 227, 1, false);
		budget = Math.max(0, budget - 100);
		cooldown = 4000;
	}

	/**
	 * The target is clamped so the sprite stays inside the map. The move is refused if the tile is
	 * blocked or any monster outside states -1, 0, 7, 9 and 10 is within collisionRange on both
	 * axes.
	 */
	public void moveTo() {
		blocked = false;
		int xr = Math.max(Math.min(posX + dx, GameScreen.mapPixelWidth - sprite.getFrameWidth()), 0);
		int yr = Math.max(Math.min(posY + dy, GameScreen.mapPixelHeight - sprite.getFrameHeight()), 0);
		blocked = canvas.isBlocked(xr, yr);
		for(int inx = 0; inx < monsters.size() && !blocked; inx++) {
			Monster enemy = (Monster)monsters.elementAt(inx);
			if(enemy.state != -1	&& enemy.state != 0
					&& enemy.state != 7	&& enemy.state != 9	&& enemy.state != 10
					&& Math.abs(xr - enemy.x) < canvas.collisionRange
					&& Math.abs(yr - enemy.y) < canvas.collisionRange) {
				blocked = true;
			}
		}
		if(!blocked) {
			posX = xr;
			posY = yr;
			// While an active kind 9 hero is present and the player moves down, the y of the first
			// 3 to 7 hero drops shifts by half the step.
			if(hero != null	&& hero.kind == 9	&& hero.active	&& dy > 0) {
				int len = hero.targetCount;
				if(len < 3) {
					len = 3;
				} else {
					if(len > 7) {
						len = 7;
					}
				}
				for(int inx = 0; inx < len; inx++) {
					hero.drops[inx][1] += dy >> 1;
				}
			}
		}
		screenPos = canvas.computeCoords(posX, posY, true, null);
	}

	/**
	 * Each bit toggles between its own screen and screen 0. attackPressed is only set here, never
	 * cleared.
	 */
	public void handleKeys(long bm) {
		if( (bm & 0x20L) != 0
				|| (bm & 0x100000L) != 0) {
			attackPressed = true;
		}
		if( (bm & 2L) != 0) {
			if(canvas.screenId != 4) {
				canvas.showScreen(4);
				canvas.menuCursor = 0;
				canvas.showPack = true;
				canvas.hintIndex = 1;
			} else {
				canvas.showScreen(0);
			}
		}
		if( (bm & 8L) != 0) {
			if(canvas.screenId != 29) {
				canvas.showScreen(29);
				canvas.hintIndex = 7;
				canvas.menuCursor = 0;
			} else {
				canvas.showScreen(0);
			}
		}
		if( (bm & 0x800L) != 0) {
			if(canvas.screenId != 16) {
				canvas.showScreen(16);
			} else {
				canvas.showScreen(0);
			}
		}
		if( (bm & 0x400L) != 0) {
			if(canvas.screenId != 30) {
				canvas.showScreen(30);
				canvas.menuCursor = chapter;
			} else {
				canvas.showScreen(0);
			}
		}
		if( (bm & 1L) != 0) {
			if(canvas.screenId != 28) {
				canvas.showScreen(28);
				if(!levelUpPending) {
					canvas.hintIndex = 0;
				} else {
					canvas.hintIndex = 4;
				}
				canvas.menuCursor = 0;
			} else {
				// Closing screen 28 also clears a pending level-up once energy is 0.
				if(levelUpPending	&& energy == 0) {
					levelUpPending = !levelUpPending;
				}
				canvas.showScreen(0);
			}
		}
	}

	public void reset() {
	}

	public GameLevel(GameScreen canvas) {
		// init assigns canvas itself, so it can run first. If any image load throws, centerX keeps
		// 0.
		init(canvas);
		this.canvas = canvas;
		System.gc();
		try {
			loadImages();
			System.gc();
			RandomUtil.setEnabled(false);
			centerX = sprite.getFrameHeight() / 2;
		} catch (Exception _exception) {
		}
	}

	/**
	 * Loads only the images that are still null, so repeated calls reuse what is loaded. An
	 * exception skips the rest.
	 */
	public void loadImages() {
		try {
			if(sprite == null) {
				sprite = AnimatedSprite.loadSprite(canvas, 41);
			}
			if(coinIcon == null) {
				coinIcon = canvas.loadImage(32);
			}
			if(healthBar == null) {
				healthBar = canvas.loadImage(28);
			}
			if(expBar == null) {
				expBar = canvas.loadImage(33);
			}
			if(levelIcon == null) {
				levelIcon = canvas.loadImage(18);
			}
		} catch (Exception _exception) {
		}
	}

	public void drawFrame(Graphics g) {
		byte index = 0;
		// Draws a dark ellipse under the sprite as a shadow.
		g.setColor(40, 40, 40);
		g.fillArc(screenPos[4] + canvas.shakeX - sprite.getFrameWidth() / 4,
				screenPos[5] + sprite.getFrameHeight() / 8 * 3 + canvas.shakeY, sprite.getFrameWidth() / 2,
				sprite.getFrameHeight() / 4, 0, 360);
		// The sequence is 4 for attack or recovery, plus 0 for facing 2, 1 for facing 1, 2 for
		// facing 3 and 3 for facing 0. For example, attacking while facing 0 uses sequence 7.
		if(state == STATE_MOVE	|| state == STATE_RECOVER) {
			index = 4;
		}
		switch(facing) {
			case 0:
				index += 3;
				break;

			case 1:
				index++;
				break;

			case 2:
				index += 0;
				break;

			case 3:
				index += 2;
				break;

			default:
				break;
		}
		sprite.setSequence(index);
		if(!moved	&& state != STATE_MOVE	&& state != STATE_RECOVER) {
			sprite.setFrameInSequence(0);
		} else {
			sprite.setFrameInSequence(animStep % sprite.getSequenceLength());
		}
		// During a retreat the sprite is cut from below. The clip bottom is y + h / 2 - (3500 -
		// cooldown) / 50. For example, cooldown 1000 removes 50 px, and 4000 adds 10 px.
		if(cooldown > 0) {
			g.setClip(0, 0, canvas.getWidth(), screenPos[5] + sprite.getFrameHeight() / 2
					- (3500 - cooldown) / 50);
		}
		canvas.drawSprite(g, sprite, screenPos[4] + canvas.shakeX, screenPos[5] + moveFrame
				+ canvas.shakeY);
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		// Clearing moved here means update must set it again each frame for the walk animation to
		// continue.
		moved = false;
	}
}
