/*
 * Runs one triggerable companion ability, chosen from twelve kinds by kind, that acts on the
 * figure held in tower and on the enemies in world. applyLevelStats turns the current level into
 * cost, damage, reach, run time and animation bounds. activate starts the effect and a cooldown of
 * cost * 1000. update is driven by elapsed time: it runs down that cooldown, turns the burst arcs
 * and runs the effect of the kind until onTouch ends it. paint draws the visuals of each kind on
 * layers 0, 1 and 2, while getTitle, getKindName and getStatsText build display strings from
 * world.getText and save/load keep the running state. The two-argument constructor must set world
 * and tower before applyLevelStats reads them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class Companion {
    
    /**
     * Supplies texts, enemies, camera, targets and actor registration; it stays null when the
     * no-argument constructor is used.
     */
    public GameScreen world;
    /**
     * Set to world.state by the two-argument constructor; most effects read or change this
     * figure's position, facing, stats and state.
     */
    public GameLevel tower;
    /**
     * True while the effect runs; when false, update stops after the burst and cooldown steps.
     */
    public boolean active;
    /**
     * Set by activate, which refuses to start while it holds; cleared by update once cooldownLeft
     * reaches zero, by stop, or by load when no cooldown was saved.
     */
    public boolean onCooldown;
    /**
     * Starts at -1, so the first upgrade gives level 0, shown as "(1)"; applyLevelStats adds
     * growth only from level 2 on.
     */
    public int level = -1;
    /**
     * Cooldown length in displayed units; activate multiplies it by 1000 into cooldownLeft, the
     * same scale in which rate is kept.
     */
    public int cost;
    public int cooldownLeft;
    /**
     * Remaining run time of timed kinds, set from rate on activation and lowered by delta in
     * update; saved for kinds 3, 4, 5, 7, 8 and 9.
     */
    public int timeLeft;
    /**
     * Allocated only for kinds 4 (two entries) and 7 (four entries); applyLevelStats fills it from
     * the figure's stats and getStatsText lists the four entries of kind 7.
     */
    public int[] stats;
    public byte[] statIds;
    /**
     * Run time of timed kinds in thousandths of the displayed unit; getStatsText shows rate /
     * 1000.
     */
    public int rate;
    public int counter;
    public int baseRange;
    /**
     * Step of the kind 1 sweep; activate sets 0 and update raises it before each strike.
     */
    public byte stage = -1;
    /**
     * Facing that update restores when the kind 1 sweep ends.
     */
    public byte savedDir;
    /**
     * Kind 1 keeps its current reach here for update and paint; kind 9 keeps the strikes it has
     * left.
     */
    public int shotCount;
    public int radius;
    /**
     * Kind 1 counts this up towards its next sweep step; kind 2 counts it down from 1024 towards
     * its blast.
     */
    public long elapsed;
    public int damage;
    public int bonus;
    public int bonusPercent;
    public int targetCount = 1;
    public byte kind;
    
    /**
     * Animation phase moved by animSpeed on each layer 0 paint and bounced between animMin and
     * animMax.
     */
    public int anim;
    public int animSpeed;
    public int animMax;
    public int animMin;
    /**
     * Burst centre in screen coordinates; burstTimer is lowered by update's delta and the burst is
     * drawn while it is positive.
     */
    public int burstX;
    public int burstY;
    public int burstTimer;
    /**
     * Start angle and per-update turn of each of the four burst arcs.
     */
    public int[] burstAngles = {0, 0, 0, 0};
    public int[] burstSpeeds = {0, 0, 0, 0};
    /**
     * Positions of up to seven falling drops for kind 9 in world coordinates; the drop count is
     * clamped to 7 so it stays inside this array.
     */
    public int[][] drops = new int[7][2];
    /**
     * Shared drawing sizes for the ellipses of kinds 0, 4 and 7; shiftBits scales anim down into
     * the ring size of kind 10.
     */
    public static int flameWidth = 30;
    public static int pulseWidth = 16;
    public static int pulseHeight = 50;
    public static int outerWidth = 20;
    public static int outerHeight = 46;
    public static int innerWidth = 12;
    public static int innerHeight = 30;
    public static int shiftBits = 1;
    
    public void init() {
    }
    
    /**
     * Percent of the cooldown already passed, or 0 when none runs. With cost 4 the cooldown starts
     * at 4000, giving 100 - 4000/40 = 0; at 2000 left it gives 100 - 50 = 50.
     */
    public int getProgress() {
        if (cooldownLeft > 0) {
            return 100 - cooldownLeft / (cost * 10);
        }
        return 0;
    }
    
     /**
      * Ends the cooldown at once without touching active.
      */
     public void stop() {
        onCooldown = false;
        cooldownLeft = 0;
    }
    
    /**
     * Raises the level by one, capped at 200, and rebuilds every level-derived value; active and
     * the cooldown are left as they are.
     */
    public void upgrade() {
        level++;
        if (level >= 200) {
            level = 200;
        }
        applyLevelStats();
    }
    
    /**
     * Ends a running effect and returns true in every case. A touch of type 1 leaves kinds above 2
     * running. Ending recomputes the figure's stats in mode 0 and clears Monster.fastMode, which
     * kind 8 sets.
     */
    public boolean onTouch(int type) {
        if (active) {
            if (type == 1 && kind > 2) {
                return true;
            }
            active = false;
            tower.recalcStats(0);
            Monster.fastMode = false;
        }
        return true;
    }
    
    /**
     * Draws four thin arcs around the burst centre while burstTimer is positive. The diameter
     * starts at 100 and drifts by -30 to +29 for each arc, and each arc spans 0 to 9 degrees from
     * its turning start angle.
     */
    public void drawBurst(Graphics g) {
        if (burstTimer <= 0) {
            return;
        }
        int size = 100;
        g.setColor(11184895);
        for (int i = 0; i < 4; i++) {
            size += -30 + RandomUtil.nextInt(60);
            g.fillArc(burstX - size / 2, burstY - size / 2, size, size, burstAngles[i], RandomUtil.nextInt(10));
        }
    }
    
    /**
     * Starts a 200-unit burst at the given screen point with random start angles and a turn of -30
     * to +29 degrees per update; a burst that is already running is left alone.
     */
    public void startBurst(int x, int y) {
        if (burstTimer > 0) {
            return;
        }
        burstTimer = 200;
        burstX = x;
        burstY = y;
        for (int i = 0; i < 4; i++) {
            burstAngles[i] = RandomUtil.nextInt(360);
            burstSpeeds[i] = -30 + RandomUtil.nextInt(60);
        }
    }
    
    /**
     * Name text of the kind followed by the one-based level, so level 0 reads "(1)"; an unknown
     * kind gives "!?!".
     */
    public String getTitle() {
        switch (kind) {
            case 0:
                return world.getText(701) + " (" + (level + 1) + ")";
            case 1:
                return world.getText(702) + " (" + (level + 1) + ")";
            case 2:
                return world.getText(703) + " (" + (level + 1) + ")";
            case 3:
                return world.getText(704) + " (" + (level + 1) + ")";
            case 4:
                return world.getText(705) + " (" + (level + 1) + ")";
            case 5:
                return world.getText(706) + " (" + (level + 1) + ")";
            case 6:
                return world.getText(713) + " (" + (level + 1) + ")";
            case 7:
                return world.getText(714) + " (" + (level + 1) + ")";
            case 8:
                return world.getText(715) + " (" + (level + 1) + ")";
            case 9:
                return world.getText(716) + " (" + (level + 1) + ")";
            case 10:
                return world.getText(717) + " (" + (level + 1) + ")";
            case 11:
                return world.getText(718) + " (" + (level + 1) + ")";
            default:
                return "!?!";
        }
    }
    
    /**
     * Builds the description for this companion, where "^" breaks a line and "^^" leaves a blank
     * line after the title. Each kind lists values applyLevelStats derived, with the cost always
     * last.
     */
    public String getStatsText() {
        switch (kind) {
            case 0: {
                // Kind 0 shows the figure's base power scaled by damage as a percent: power 200
                // with damage 139 shows 278.
                int value = world.computePower(tower.pierce, tower.regen,
                    tower.crit, tower.armor, 0, 0, 0, 0) * damage / 100;
                return world.getText(701) + " (" + (level + 1) + ")^^"
                    + world.getText(651) + ": " + value + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 1: {
                // Power is raised by damage percent; damage starts at -9, so at level 0 a power of
                // 100 shows 91.
                int value = world.computePower(tower.pierce, tower.regen,
                    tower.crit, tower.armor, 0, 0, 0, 0);
                // Range ratio in hundredths: the reach of kind 1, clamped to screen width, over
                // half the frame height. A ratio of 150 prints as 1.50.
                int pct = Math.min(tower.attackReach
                    + tower.attackReach * bonusPercent / 100, world.screenWidth) * 100
                    / (world.state.sprite.getFrameHeight() >> 1);
                return world.getText(702) + " (" + (level + 1) + ")^^"
                    + world.getText(651) + ": " + (value + value * damage / 100) + "^"
                    + world.getText(656) + ": "
                    + pct / 100 + "." + pct % 100 + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 9: {
                return world.getText(716) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(730) + ": " + targetCount + "^"
                    + world.getText(740) + ": " + damage + "^"
                    + world.getText(741) + ": " + bonus + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 10: {
                return world.getText(717) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(740) + ": " + damage + "^"
                    + world.getText(742) + ": " + bonus + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 2: {
                return world.getText(703) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(651) + ": " + damage + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 3: {
                // Kind 3 scales attackReach by bonusPercent alone, clamped to screen width, before
                // taking the same ratio.
                int height = Math.min(
                    tower.attackReach * bonusPercent / 100, world.screenWidth);
                int pct = height * 100
                    / (tower.sprite.getFrameHeight() >> 1);
                return world.getText(704) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(656) + ": "
                    + pct / 100 + "." + pct % 100 + "^"
                    + world.getText(655) + ": " + (rate / 1000) + " "
                    + world.getText(732) + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 4: {
                // Kind 4 takes the ratio from the state figure's attackReach with no level bonus.
                int pct = world.state.attackReach * 100
                    / (world.state.sprite.getFrameHeight() >> 1);
                return world.getText(705) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(656) + ": "
                    + pct / 100 + "." + pct % 100 + "^"
                    + world.getText(655) + ": " + (rate / 1000) + " "
                    + world.getText(732) + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 5: {
                int pct = tower.attackReach * 100
                    / (tower.sprite.getFrameHeight() >> 1);
                return world.getText(706) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(651) + ": " + damage + " "
                    + world.getText(731) + "^"
                    + world.getText(656) + ": "
                    + pct / 100 + "." + pct % 100 + "^"
                    + world.getText(655) + ": " + (rate / 1000) + " "
                    + world.getText(732) + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 6: {
                return world.getText(713) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(741) + ": " + damage + "^"
                    + world.getText(742) + ": " + bonus + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 7: {
                // Kind 7 lists the four boosts applyLevelStats stored in stats.
                return world.getText(714) + " (" + (level + 1) + ")^^"
                    + world.getText(668) + ": " + stats[0] + "^"
                    + world.getText(671) + ": " + stats[1] + "^"
                    + world.getText(674) + ": " + stats[2] + "^"
                    + world.getText(672) + ": " + stats[3] + "^"
                    + world.getText(655) + ": " + (rate / 1000) + " "
                    + world.getText(732) + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 8: {
                return world.getText(715) + " (" + (level + 1) + ")^^"
                    + world.getText(655) + ": " + (rate / 1000) + " "
                    + world.getText(732) + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            case 11: {
                return world.getText(718) + " (" + (level + 1)
                    + ")^^"
                    + world.getText(1043) + ": " + damage + "^"
                    + world.getText(654) + ": " + cost + " "
                    + world.getText(732) + "^";
            }
            default:
                return "!?!";
        }
    }
     
    public String getKindName() {
        switch (kind) {
            case 0: return world.getText(707);
            case 1: return world.getText(708);
            case 2: return world.getText(709);
            case 3: return world.getText(710);
            case 4: return world.getText(711);
            case 5: return world.getText(712);
            case 6: return world.getText(719);
            case 7: return world.getText(720);
            case 8: return world.getText(721);
            case 9: return world.getText(722);
            case 10: return world.getText(723);
            case 11: return world.getText(724);
            default: return null;
        }
    }
     
     /**
      * Writes active, cooldownLeft and level, then the timers of the kinds that keep them:
      * timeLeft for kinds 3, 4, 5, 7 and 8, and shotCount then timeLeft for kind 9. load reads the
      * same fields in the same order for the same kind.
      */
     public void save(DataOutputStream out) throws IOException {
        out.writeBoolean(active);
        out.writeInt(cooldownLeft);
        out.writeInt(level);
        switch (kind) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                out.writeInt(timeLeft);
                break;
            case 9:
                out.writeInt(shotCount);
                out.writeInt(timeLeft);
                break;
            case 0:
            case 1:
            case 2:
            case 6:
            case 10:
            case 11:
                break;
        }
    }
     
     /**
      * Reads in save's order; applyLevelStats runs as soon as the level is known, so cost, rate
      * and the other derived values match the saved level.
      */
     public void load(DataInputStream in) throws IOException {
        active = in.readBoolean();
        cooldownLeft = in.readInt();
        level = in.readInt();
        applyLevelStats();
        switch (kind) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                timeLeft = in.readInt();
                break;
            case 9:
                shotCount = in.readInt();
                timeLeft = in.readInt();
                break;
            case 0:
            case 1:
            case 2:
            case 6:
            case 10:
            case 11:
                break;
        }
        // onCooldown is not stored; it is rebuilt from the restored cooldownLeft.
        onCooldown = false;
        if (cooldownLeft > 0) {
            onCooldown = true;
        }
    }
     
    /**
     * Sets the level-0 values of each kind and, from level 2 on, adds growth scaled by delta =
     * level - 1 in integer arithmetic, so fractional steps truncate. It also resets anim and sets
     * the bounds paint uses. Kind 0 at level 3: delta 2 gives damage 99 + 4008/100 = 139 and cost
     * 4 + 344/100 = 7.
     */
    public void applyLevelStats() {
        anim = 0;
        switch (kind) {
            case 0: {
                animSpeed = 64;
                animMax = 200;
                animMin = 0;
                damage = 99;
                cost = 4;
                if (level > 1) {
                    int delta = level - 1;
                    damage += 2004 * delta / 100;
                    cost += 172 * delta / 100;
                }
                break;
            }
            case 1: {
                animSpeed = 96;
                animMax = 192;
                animMin = 64;
                damage = -9;
                bonusPercent = 80;
                cost = 4;
                if (level > 1) {
                    int delta = level - 1;
                    damage += 997 * delta / 100;
                    bonusPercent += 20 * delta;
                    cost += 172 * delta / 100;
                }
                // Reach is attackReach enlarged by bonusPercent percent but never wider than the screen:
                // attackReach 40 and bonusPercent 80 give 40 + 32 = 72.
                radius = Math.min(tower.attackReach
                    + tower.attackReach * bonusPercent / 100, world.screenWidth);
                break;
            }
            case 2: {
                // Kind 2 bases bonusPercent on half the frame height, adding a tenth of it per
                // level step.
                int height = tower.sprite.getFrameHeight() >> 1;
                damage = 48;
                bonusPercent = height << 1;
                cost = 11;
                if (level > 1) {
                    int delta = level - 1;
                    damage += 18 * delta;
                    bonusPercent += 1 * delta * height / 10;
                    cost += 459 * delta / 100;
                }
                break;
            }
            case 3: {
                animSpeed = 64;
                animMax = 9999;
                animMin = 0;
                int height = tower.sprite.getFrameHeight() >> 1;
                // Push range starts at 112% of half the frame height and grows by 8% of it per
                // level step.
                baseRange = 112 * height / 100;
                bonusPercent = 160;
                rate = 3000;
                cost = 9;
                if (level > 1) {
                    int delta = level - 1;
                    baseRange += 8 * delta * height / 100;
                    bonusPercent += 10 * delta;
                    rate += 370 * delta;
                    cost += 345 * delta / 100;
                }
                radius = Math.min(baseRange, world.screenWidth);
                break;
            }
            case 4: {
                animSpeed = 16;
                animMax = 100;
                animMin = 0;
                int bonus = 70;
                rate = 40000;
                cost = 18;
                if (level > 1) {
                    int delta = level - 1;
                    bonus += 20 * delta;
                    rate += 500 * delta;
                    cost += 69 * delta / 10;
                }
                // Stats are read while the figure is recomputed in mode 1, and mode 0 is restored
                // afterwards; bonus is a percent of stats[6] and stats[7].
                tower.recalcStats(1);
                stats[0] = tower.stats[GameLevel.STAT_ACCURACY] * bonus / 100;
                stats[1] = tower.stats[GameLevel.STAT_EVASION] * bonus / 100;
                tower.recalcStats(0);
                break;
            }
            case 5: {
                animSpeed = 96;
                animMax = 255;
                animMin = 0;
                rate = 40000;
                damage = 10;
                cost = 36;
                radius = tower.attackReach;
                if (level > 1) {
                    int delta = level - 1;
                    rate += 500 * delta;
                    damage += 4 * delta;
                    cost += 1379 * delta / 100;
                }
                break;
            }
            case 6: {
                damage = 47;
                bonus = 23;
                cost = 4;
                if (level > 1) {
                    int delta = level - 1;
                    damage += delta * 189 / 10;
                    bonus += delta * 947 / 100;
                    cost += 152 * delta / 100;
                }
                break;
            }
            case 7: {
                animSpeed = 16;
                animMax = 192;
                animMin = 64;
                rate = 35000;
                int attackBonus = 65;
                int speedBonus = 65;
                int defenseBonus = 25;
                int hpBonus = 50;
                cost = 32;
                if (level > 1) {
                    int delta = level - 1;
                    rate += 1000 * delta;
                    attackBonus += 25 * delta;
                    speedBonus += 25 * delta;
                    defenseBonus += 10 * delta;
                    cost += 1227 * delta / 100;
                }
                // Mode 1 gives the base values the boosts are percents of, and mode 2 then applies
                // them; hpBonus stays 50 at every level.
                tower.recalcStats(1);
                stats[0] = hpBonus * tower.stats[GameLevel.STAT_EVASION] / 100;
                stats[1] = attackBonus * tower.attack / 100;
                stats[2] = speedBonus * tower.speed / 100;
                stats[3] = defenseBonus * tower.defense / 100;
                tower.recalcStats(2);
                break;
            }
            case 8: {
                animSpeed = 8;
                animMax = 255;
                animMin = 0;
                cost = 10;
                rate = 25000;
                if (level > 1) {
                    int delta = level - 1;
                    cost += 203 * delta / 100;
                    rate += 2000 * delta;
                }
                // The orbit radius of kind 8 is twice attackReach; paint scales its table values by it.
                radius = tower.attackReach << 1;
                break;
            }
            case 9: {
                rate = 8000;
                cost = 12;
                // targetCount grows by 38/100 per level step, so it rises by one only about every
                // third level: delta 3 adds 114/100 = 1.
                targetCount = 3;
                damage = 39;
                bonus = 4;
                if (level > 1) {
                    int delta = level - 1;
                    cost += 459 * delta / 100;
                    targetCount += 38 * delta / 100;
                    damage += 1576 * delta / 100;
                    bonus += 159 * delta / 100;
                }
                break;
            }
            case 10: {
                animSpeed = 64;
                animMax = 9999;
                animMin = 0;
                cost = 19;
                damage = 23;
                bonus = 47;
                if (level > 1) {
                    int delta = level - 1;
                    cost += 766 * delta / 100;
                    damage += 945 * delta / 100;
                    bonus += 189 * delta / 10;
                }
                break;
            }
            case 11: {
                cost = 6;
                damage = 44;
                if (level > 1) {
                    int delta = level - 1;
                    cost += 511 * delta / 100;
                    damage += 3362 * delta / 100;
                }
                break;
            }
        }
    }
     
    /**
     * Starts the effect unless a cooldown runs, then recomputes the figure's stats in mode 0 and
     * starts a cooldown of cost * 1000. anim restarts at 0 so the opening animations of kinds 3
     * and 10 start from their smallest size.
     */
    public void activate() {
        if (onCooldown) {
            return;
        }
        anim = 0;
        active = true;
        switch (kind) {
            case 1:
                // Kind 1 remembers the facing so update can restore it after turning the figure
                // through several directions.
                savedDir = tower.facing;
                stage = 0;
                break;
            case 2:
                // Kind 2 counts down from 1024 before its blast.
                elapsed = 1024;
                break;
            case 3:
                timeLeft = rate;
                break;
            case 4:
                // Kind 4 recomputes its stat bonus from the figure's current stats before its
                // timer starts.
                applyLevelStats();
                timeLeft = rate;
                break;
            case 5:
                timeLeft = rate;
                counter = 0;
                break;
            case 6: {
                // Kind 6 acts at once: it places a MapItem 6 above the figure, shifted 4 towards
                // its facing, registers it with world as actor and object, then ends through
                // onTouch.
                active = false;
                int x = tower.posX;
                int y = tower.posY - 6;
                switch (tower.facing) {
                    case 0:
                        x -= 4;
                        break;
                    case 1:
                        x += 4;
                        break;
                    case 2:
                        y -= 4;
                        break;
                    case 3:
                        y += 4;
                        break;
                }
                MapItem shield = new MapItem(world, x, y, 15, tower.facing,
                    8, 0, damage, 0, bonus, tower, (byte) 6);
                // The slot returned by addActor is kept on the item.
                shield.slot = world.addActor(shield);
                world.addObject(shield);
                onTouch(0);
                break;
            }
            case 7: {
                // The figure's stats are recomputed in mode 1 while this companion is marked
                // inactive, then in mode 2 once it is active again.
                timeLeft = rate;
                active = false;
                tower.recalcStats(1);
                active = true;
                tower.recalcStats(2);
                break;
            }
            case 8: {
                timeLeft = rate;
                // Kind 8 puts all monsters in fast mode with a chase range of 50; onTouch later clears
                // fastMode but leaves chaseRangeFast as set here.
                Monster.fastMode = true;
                Monster.chaseRangeFast = 50;
                break;
            }
            case 9: {
                timeLeft = rate;
                // Between 3 and 7 drops start at random points across the camera's width and up to
                // one screen height above its top, so they fall into view.
                int count = targetCount;
                if (count < 3) {
                    count = 3;
                } else if (count > 7) {
                    count = 7;
                }
                for (int i = 0; i < count; i++) {
                    drops[i][0] = world.cameraX
                        + RandomUtil.nextInt(world.screenWidth);
                    drops[i][1] = world.cameraY
                        - RandomUtil.nextInt(world.screenHeight);
                }
                // Kind 9 may strike targetCount enemies in total before its time runs out.
                shotCount = targetCount;
                break;
            }
            case 10: {
                // Kind 10 spawns around the figure and starts a 256-unit burst at its screen
                // position, with arcs at 0, 90, 180 and 270 degrees turning by -3 to +2 per
                // update.
                tower.spawnAround();
                burstTimer = 256;
                burstX = tower.screenPos[4];
                burstY = tower.screenPos[5];
                for (int i = 0; i < 4; i++) {
                    burstAngles[i] = 90 * i;
                    burstSpeeds[i] = -3 + RandomUtil.nextInt(6);
                }
                break;
            }
            case 11: {
                timeLeft = 0;
                // Kind 11 adds damage to the figure's health, capped at maxHealth.
                tower.health = Math.min(
                    tower.health + damage, tower.maxHealth);
            }
            case 0:
            default:
                break;
        }
        tower.recalcStats(0);
        onCooldown = true;
        // With cost 9 the cooldown is 9000, which update counts down by delta.
        cooldownLeft = cost * 1000;
    }
     
    /**
     * Same as activate.
     */
    public void fire() {
        activate();
    }
    
    /**
     * Same as startBurst.
     */
    public void triggerBurst(int x, int y) {
        startBurst(x, y);
    }
    
    /**
     * Same as drawBurst.
     */
    public void paintBurst(Graphics g) {
        drawBurst(g);
    }
    
    /**
     * Same as getKindName.
     */
    public String getKindLabel() {
        return getKindName();
    }
    
    /**
     * Same as getStatsText.
     */
    public String getDetails() {
        return getStatsText();
    }
    
    /**
     * Same as getProgress.
     */
    public int getProgressValue() {
        return getProgress();
    }
    
    /**
     * Leaves world, tower and kind unset and init does nothing, so these fields must be assigned
     * before activate, update or paint use them.
     */
    public Companion() {
        init();
    }
     
     /**
      * tower must be set before applyLevelStats, which reads its sprite and attackReach, and kinds 4 and
      * 7 need stats allocated because applyLevelStats writes into it. statIds holds a byte code
      * for each stats entry.
      */
     public Companion(byte kind, GameScreen world) {
        this.world = world;
        this.kind = kind;
        tower = world.state;
        if (kind == 7) {
            stats = new int[4];
            statIds = new byte[4];
            statIds[0] = 13;
            statIds[1] = 6;
            statIds[2] = 9;
            statIds[3] = 7;
        } else if (kind == 4) {
            stats = new int[2];
            statIds = new byte[2];
            statIds[0] = 12;
            statIds[1] = 13;
        } else {
            stats = null;
            statIds = null;
        }
        applyLevelStats();
    }
    
    /**
     * Advances one step by delta: turns the burst arcs, counts down the cooldown even while
     * inactive, then runs the effect of the kind while active.
     */
    public void update(long delta) {
         Monster target = null;
        if (burstTimer > 0) {
            burstTimer -= delta;
            for (int i = 0; i < 4; i++) {
                burstAngles[i] += burstSpeeds[i];
            }
        }
        if (onCooldown) {
            cooldownLeft -= delta;
            if (cooldownLeft <= 0) {
                onCooldown = false;
            }
        }
        if (!active) {
            return;
        }
        switch (kind) {
            case 0:
                // Kind 0 is a single strike: the nearest target the figure faces within attackReach
                // takes power * damage / 100 if world.rollHit agrees, and the effect ends in
                // the same update.
                target = world.findNearestNode(tower.facing, tower.attackReach);
                tower.state = GameLevel.STATE_MOVE;
                tower.animStep = 0;
                if (target != null && world.rollHit()) {
                    int power = world.computePower(
                        tower.pierce, tower.regen, tower.crit, tower.armor,
                        target.reach, target.burst, target.fleeDistance,
                        target.cooldown);
                    target.takeDamage(power * damage / 100, true);
                }
                onTouch(0);
                return;
            case 1:
                // The sweep ends once stage passes 3; the facing is restored and active is cleared
                // here directly, not through onTouch.
                active = stage <= 3;
                if (!active) {
                    tower.facing = savedDir;
                    return;
                }
                elapsed += delta;
                // Every 150 units of elapsed time, unless the figure is already in state 2, the
                // figure turns to the next direction and strikes the nearest target there within
                // the current reach.
                if (elapsed > 150 && tower.state != GameLevel.STATE_MOVE) {
                    elapsed = 0;
                    stage++;
                    shotCount = Math.min(tower.attackReach
                        + tower.attackReach * bonusPercent / 100, world.screenWidth);
                    // stage is raised before this switch, so after activate sets 0 the strikes go
                    // through stages 1, 2 and 3 with facings 0, 3 and 1; stage 4 matches no case
                    // and the next update ends the sweep.
                    switch (stage) {
                        case 0:
                            tower.facing = 2;
                            target = world.findNearestNode((byte) 2, shotCount);
                            break;
                        case 1:
                            tower.facing = 0;
                            target = world.findNearestNode((byte) 0, shotCount);
                            break;
                        case 2:
                            tower.facing = 3;
                            target = world.findNearestNode((byte) 3, shotCount);
                            break;
                        case 3:
                            tower.facing = 1;
                            target = world.findNearestNode((byte) 1, shotCount);
                            break;
                    }
                    if (target != null && world.rollHit()) {
                        int power = world.computePower(
                            tower.pierce, tower.regen, tower.crit,
                            tower.armor, target.reach, target.burst,
                            target.fleeDistance, target.cooldown);
                        tower.state = GameLevel.STATE_MOVE;
                        target.takeDamage(power + power * damage / 100, false);
                        tower.animStep = 0;
                    }
                }
                return;
            case 2:
                elapsed -= delta;
                // When the countdown from 1024 passes zero, every enemy within 60 on both axes
                // takes damage-based power and is stunned for 5000, and the effect ends.
                if (elapsed < 0) {
                    tower.moveFrame = 0;
                    world.shakeMillis = 300;
                    Enumeration enemies = world.enemies.elements();
                    while (enemies.hasMoreElements()) {
                        target = (Monster) enemies.nextElement();
                        int dx = tower.posX - target.x;
                        int dy = tower.posY - target.y;
                        if (Math.abs(dx) < 60 && Math.abs(dy) < 60) {
                            int power = world.computePower(
                                damage, 0, 0, 0, target.reach, 0, 0, 0);
                            target.takeDamage(power, false);
                            target.stunTimer = 5000;
                        }
                    }
                    onTouch(0);
                    return;
                }
                tower.state = GameLevel.STATE_MOVE;
                tower.animStep = 0;
                // Until then the figure is held in state 2 and offset by a world.sineTable
                // entry picked by elapsed / 8, multiplied by centerX and divided by 128.
                tower.moveFrame = -(world.sineTable[(int) elapsed >> 3
                    & 255] * tower.centerX >> 7);
                return;
            case 3: {
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                    return;
                }
                int radius = Math.min(tower.attackReach
                    * bonusPercent / 100, world.screenWidth);
                Enumeration enemies = world.enemies.elements();
                while (enemies.hasMoreElements()) {
                    target = (Monster) enemies.nextElement();
                    int dx = tower.posX - target.x;
                    int dy = tower.posY - target.y;
                    // Enemies within radius on both axes are pushed away from the figure by 10 on an
                    // axis where they are more than 10 off, by 5 when closer, and not at all where
                    // they line up: dx 25 becomes 10, and tryStep(-10, ...) moves the enemy
                    // further from the figure.
                    if (Math.abs(dx) <= radius && Math.abs(dy) <= radius) {
                        if (dx > 10) {
                            dx = 10;
                        } else if (dx < -10) {
                            dx = -10;
                        } else if (dx > 0) {
                            dx = 5;
                        } else if (dx < 0) {
                            dx = -5;
                        }
                        if (dy > 10) {
                            dy = 10;
                        } else if (dy < -10) {
                            dy = -10;
                        } else if (dy > 0) {
                            dy = 5;
                        } else if (dy < 0) {
                            dy = -5;
                        }
                        target.tryStep(-dx, -dy);
                    }
                }
                return;
            }
            case 4:
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                }
                return;
            case 5:
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                    return;
                }
                // While the timer runs, every update hits each enemy within 40 on both axes,
                // except those in state 7, and puts it into state 5 for 5000.
                Enumeration enemies = world.enemies.elements();
                while (enemies.hasMoreElements()) {
                    target = (Monster) enemies.nextElement();
                    if (Math.abs(tower.posX - target.x) > 40) {
                        continue;
                    }
                    if (Math.abs(tower.posY - target.y) > 40) {
                        continue;
                    }
                    int power = world.computePower(
                        damage, 0, 0, 0, target.reach, 0, 0, 0);
                    if (target.state != 7) {
                        target.takeDamage(power, false);
                        target.setStateTimed(5, 5000);
                    }
                }
                return;
            case 6:
                return;
            case 7:
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                }
                return;
            case 8:
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                }
                return;
            case 9:
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                    return;
                }
                Enumeration list = world.enemies.elements();
                // Strikes enemies in world.enemies order until shotCount runs out; an enemy in
                // state 7 takes no hit but still uses up a strike, and the count carries across
                // updates.
                while (list.hasMoreElements() && shotCount > 0) {
                    target = (Monster) list.nextElement();
                    int power = world.computePower(
                        damage, 0, bonus, 0, target.reach, 0, target.cooldown, 0);
                    if (target.state != 7) {
                        target.takeDamage(power, false);
                        target.setStateTimed(5, 5000);
                    }
                    shotCount--;
                }
                return;
            case 10:
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                }
                return;
            case 11:
                // Kind 11 emits particles at the figure on every update while active.
                world.spawnParticles(tower.posX, tower.posY, 11);
                timeLeft -= (int) delta;
                if (timeLeft <= 0) {
                    onTouch(0);
                }
                return;
        }
    }
     
    /**
     * Draws this companion for one layer. Only layer 0 draws the burst and moves anim, so the
     * animation advances only when layer 0 is painted.
     */
    public void paint(Graphics g, int layer) {
        int i;
        int size;
        if (layer == 0) {
            paintBurst(g);
            // anim bounces between its bounds: with speed 64 and max 200 it runs 0, 64, 128, 192,
            // then clamps to 200 and turns back.
            anim += animSpeed;
            if (anim > animMax) {
                animSpeed = -animSpeed;
                anim = animMax;
            } else if (anim < animMin) {
                animSpeed = -animSpeed;
                anim = animMin;
            }
        }
        switch (kind) {
            case 0:
                if (layer != 0) {
                    break;
                }
                // Kind 0 blinks a green ellipse under the figure while anim is above 127 and no
                // cooldown runs; during a cooldown the animation is held at 0, moving upward.
                if (getProgressValue() == 0) {
                    size = flameWidth;
                    g.setColor(65280);
                    if (anim > 127) {
                        g.fillArc(tower.screenPos[4] - size / 2,
                            tower.screenPos[5] + 12, size - 1, 10, 0, 360);
                    }
            } else {
                animSpeed = Math.abs(animSpeed);
                anim = 0;
            }
            break;
            case 1:
                int radius;
                // Kind 1 draws on layer 2 an arc as wide as shotCount whose sweep grows with both
                // stage and elapsed: stage 2 at elapsed 75 gives 180 + 750/150*9 = 225 degrees.
                if (active && layer == 2) {
                    radius = shotCount;
                    g.setColor(65280);
                    switch (stage) {
                        case 0:
                            g.fillArc(tower.screenPos[4] - radius / 2,
                                tower.screenPos[5] - 12, radius - 1, radius / 3,
                                90, (int) (elapsed * 10L) / 150 * 9);
                            break;
                        case 1:
                            g.fillArc(tower.screenPos[4] - radius / 2,
                                tower.screenPos[5] - 12, radius - 1, radius / 3,
                                90, 90 + (int) (elapsed * 10L) / 150 * 9);
                            break;
                        case 2:
                            g.fillArc(tower.screenPos[4] - radius / 2,
                                tower.screenPos[5] - 12, radius - 1, radius / 3,
                                90, 180 + (int) (elapsed * 10L) / 150 * 9);
                            break;
                        case 3:
                            g.fillArc(tower.screenPos[4] - radius / 2,
                                tower.screenPos[5] - 12, radius - 1, radius / 3,
                                90, 270 + (int) (elapsed * 10L) / 150 * 9);
                            break;
                    }
            } else {
                animSpeed = Math.abs(animSpeed);
                anim = 0;
            }
            break;
            case 2:
            case 6:
                break;
            case 3:
                // Kind 3 draws a ring whose radius is half of anim, capped at radius, while anim
                // is under 512; activate resets anim, so the ring regrows on every activation.
                if (active && layer == 0 && anim < 512) {
                    radius = Math.min(this.radius, anim >> 1);
                    g.setColor(65416);
                    g.fillArc(tower.screenPos[4] - radius,
                        tower.screenPos[5] + 12 - 2 * radius / 3, 2 * radius, radius, 0, 360);
                }
                break;
            case 4:
                if (layer != 1) {
                    break;
                }
                g.setColor(11184895);
                g.fillArc(tower.screenPos[4] - pulseWidth / 2,
                    tower.screenPos[5] - pulseHeight / 2, pulseWidth, pulseHeight, 0, 360);
                break;
            case 5:
                // Kind 5 flashes six yellow arcs, each between half and all of radius across,
                // while anim is above 127; their start angle turns as timeLeft falls.
                if (layer != 1 || timeLeft <= 0) {
                    break;
                }
                g.setColor(16776960);
                if (anim > 127) {
                    for (i = 0; i < 6; i++) {
                        size = (this.radius >> 1) + RandomUtil.nextInt(this.radius >> 1);
                        g.fillArc(tower.screenPos[4] - (size >> 1),
                            tower.screenPos[5] - (size >> 1), size, size, timeLeft / 10 % 360, 2 + RandomUtil.nextInt(5));
                    }
                }
                break;
            case 7:
                if (layer != 1) {
                    break;
                }
                g.setColor(8947848);
                g.fillArc(tower.screenPos[4] - outerWidth / 2,
                    tower.screenPos[5] - outerHeight / 2, outerWidth, outerHeight, 0, 360);
                g.setColor(13421772);
                g.fillArc(tower.screenPos[4] - innerWidth / 2,
                    tower.screenPos[5] - innerHeight / 2, innerWidth, innerHeight, 0, 360);
                break;
            case 8:
                if (active && layer == 0) {
                    // The colour is full red with anim / 2 added to green and blue, so it pales as
                    // anim rises.
                    g.setColor(16711680 + (anim / 2 << 8) + anim / 2);
                    size = RandomUtil.nextInt(8);
                    for (i = 0; i < 8; i++) {
                        // Eight points circle the figure: timeLeft / 4 sets the phase in
                        // world.sineTable, i * 32 spreads the points, the y lookup is 64
                        // entries further on, and each value is multiplied by radius and divided
                        // by 128.
                        int x = tower.screenPos[4] + (world.sineTable[(
                            (timeLeft >> 2) + i * 32) & 0xFF] * this.radius >> 7) - 7;
                        int y = tower.screenPos[5] + (world.sineTable[(
                            64 + (timeLeft >> 2) + i * 32) & 0xFF] * this.radius >> 7) + 4;
                        g.fillArc(x, y, 10, 5, 0, 360);
                        // One randomly chosen point also emits particles, at its world position.
                        if (i == size) {
                            world.spawnParticles(x + world.cameraX,
                                y + world.cameraY, 7);
                        }
                    }
                }
                break;
            case 9:
                if (layer != 1) {
                    break;
                }
                // Kind 9 moves each drop right 1 and down 5 per layer 1 paint; positions are in
                // world coordinates and become screen coordinates by subtracting the camera.
                if (active) {
                    i = targetCount;
                    if (i < 3) {
                        i = 3;
                    } else if (i > 7) {
                        i = 7;
                    }
                    for (int j = 0; j < i; j++) {
                        drops[j][0]++;
                        drops[j][1] += 5;
                        if (drops[j][0] <= world.cameraX + world.screenWidth
                                && drops[j][1] <= world.cameraY + world.screenHeight - 50) {
                            // A drop still in view has a 4 in 100 chance per paint (values 96 to
                            // 99) to splash: a wider light ellipse is drawn, shakeMillis is set
                            // to 200, and the drop restarts at the top at a random x.
                            if (RandomUtil.nextInt(100) > 95
                                    && drops[j][1] > world.cameraY) {
                                size = 4 + j;
                                world.shakeMillis = 200;
                                g.setColor(16777096);
                                g.fillArc(drops[j][0] - size / 2 + 3
                                    - world.cameraX, drops[j][1] - size / 2 + 5
                                    - world.cameraY, size * 2, size, 0, 360);
                                drops[j][0] = world.cameraX
                                    + RandomUtil.nextInt(world.screenWidth);
                                drops[j][1] = world.cameraY;
                            } else if (drops[j][0] > world.cameraX
                                    && drops[j][1] > world.cameraY) {
                                size = 4 + j;
                                world.spawnParticles(drops[j][0], drops[j][1], 8);
                                g.setColor(0);
                                g.fillArc(drops[j][0] - size / 2 + 3
                                    - world.cameraX, drops[j][1] - size / 2 + 5
                                    - world.cameraY, size, size, 0, 360);
                            }
                        } else {
                            drops[j][0] = world.cameraX
                                + RandomUtil.nextInt(world.screenWidth);
                            drops[j][1] = world.cameraY;
                        }
                    }
                }
                break;
            case 10:
                if (layer != 0 || !active) {
                    break;
                }
                if (anim < 512) {
                    // Kind 10 grows a flat ring from anim >> shiftBits while anim is under 512.
                    size = anim >> shiftBits;
                    g.setColor(7829503);
                    g.fillArc(tower.screenPos[4] - (size >> 1),
                        tower.screenPos[5] + 12 - size / 3, size, size >> 1, 0, 360);
                }
                break;
            case 11:
                break;
        }
    }
    
}
