/*
 * Holds one item or projectile on behalf of a GameScreen and its GameLevel state. As an inventory
 * item it is filled by load from a text record or by readFrom from a save stream, written back
 * with writeTo, described by getDescription and getInfo, priced by computeValue and applied by use
 * and adjustCount. As a projectile, made by the second constructor, update moves it each tick,
 * hits monsters or the player and calls removeFromMap. writeTo and readFrom must keep the same
 * field order, and readFrom must run on an object whose game is already set, because it rebuilds
 * the sprite from game.iconImages.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapItem {
   public static byte fillChar = 32;
   public static byte fillCharAlt = 32;
   public byte kind;
   public byte subKind;
   /**
    * For items these four are summed into one line by getInfo; for projectiles they hold the
    * constructor's harm and res arguments, passed to computePower in the order A, D, C, B.
    */
   public int costA;
   public int costB;
   public int costC;
   public int costD;
   /**
    * Summed into their own line by getInfo; writeTo and readFrom store them in the order D, A, B,
    * C.
    */
   public int valueA;
   public int valueB;
   public int valueC;
   public int valueD;
   public int baseValue;
   public int level;
   public boolean marked;
   public boolean built;
   /**
    * costBytes holds codes and costInts holds amounts; getInfo pairs them by index, so costInts
    * needs at least as many entries as costBytes, and a null costBytes means no entries.
    */
   byte[] costBytes;
   public int[] costInts;
   Image sprite;
   GameScreen game;
   String label;
   public int groundX;
   public int groundY;
   public boolean active;
   public int hopHeight;
   public int tileX;
   public int tileY;
   public int range;
   public int stage;
   public byte facing;
   public byte width;
   public byte halfWidth;
   public byte owner;
   public int dx;
   public int dy;
   /**
    * Filled by game.computeCoords: entries 2 and 3 are read as a map cell and entries 4 and 5 are
    * compared against the screen size.
    */
   public int[] tileInfo;
   public byte slot;
   public Object source;

   /**
    * Takes only game from its argument; all other fields get defaults, including one-element cost
    * arrays and -1 in the projectile fields.
    */
   public MapItem(GameScreen game) {
      this.kind = 0;
      this.subKind = 0;
      this.marked = false;
      this.built = false;
      this.costBytes = new byte[1];
      this.costInts = new int[1];
      this.sprite = null;
      this.game = null;
      this.active = false;
      this.hopHeight = 0;
      this.tileX = -1;
      this.tileY = -1;
      this.range = -1;
      this.stage = 0;
      this.facing = -1;
      this.width = -1;
      this.halfWidth = -1;
      this.owner = -1;
      this.dx = 0;
      this.dy = 0;
      this.tileInfo = new int[6];
      this.slot = -1;
      this.active = false;
      this.hopHeight = 0;
      this.game = game;
   }

   /**
    * Reads a record from game.getText(which) through nextString and nextInt, whose order must
    * match the record: label, kind, a value, a subKind for kinds 1 and 6 only, then for kinds
    * other than 6 a count followed by that many codes. If the text is null, only active and
    * hopHeight are reset.
    */
   void load(int which) {
      this.game.parseBuffer = this.game.getText(which);
      this.active = false;
      this.hopHeight = 0;
      if (this.game.parseBuffer != null) {
         this.label = this.game.nextString();
         this.kind = (byte)this.game.nextInt();
         int value = this.game.nextInt();
         if (this.kind == 1 || this.kind == 6) {
            this.subKind = (byte)this.game.nextInt();
         }

         // Example: playerLevel 3 and a record value of 2 give setupWeapon a level of 5 and set
         // level to 4; kind 6 resets level to 0.
         this.level = this.game.playerLevel + 1;
         this.built = true;
         switch (this.kind) {
            case 1:
               this.game.setupWeapon(this, this.subKind, this.game.playerLevel + value);
               break;
            case 2:
               this.game.setupAmulet(this, this.game.playerLevel);
               break;
            case 3:
               this.game.setupArmour(this, this.game.playerLevel + value);
               break;
            case 4:
               this.game.setupShield(this, this.game.playerLevel + value);
               break;
            case 5:
               this.game.setupBoots(this, this.game.playerLevel + value);
               break;
            case 6:
               this.level = 0;
               this.sprite = this.game.iconImages[10];
         }

         // Both arrays start null, so kind 6 or a count of zero leaves the item with no entries,
         // which getInfo and writeTo both accept.
         this.costBytes = null;
         this.costInts = null;
         if (this.kind != 6) {
            // value is reused here as the count of codes that follow.
            value = this.game.nextInt();
            if (value > 0) {
               this.costBytes = new byte[value];

               for(int j = 0; j < value; ++j) {
                  this.costBytes[j] = (byte)this.game.nextInt();
               }

               // Called only when codes were read, with two above playerLevel.
               this.game.assignValues(this, this.game.playerLevel + 2, true);
            }
         }

      }
   }

   /**
    * Writes a fixed layout: kind, subKind, baseValue, level as one byte, the eight cost and value
    * fields, then each array as a one-byte length and its entries, with 0 standing for null.
    * label, sprite and built are not written, so readFrom rebuilds the sprite from kind and leaves
    * built unchanged.
    */
   public void writeTo(DataOutputStream out) throws IOException {
      out.writeByte(this.kind);
      out.writeByte(this.subKind);
      out.writeInt(this.baseValue);
      out.writeByte(this.level);
      out.writeInt(this.costA);
      out.writeInt(this.costD);
      out.writeInt(this.costC);
      out.writeInt(this.costB);
      out.writeInt(this.valueD);
      out.writeInt(this.valueA);
      out.writeInt(this.valueB);
      out.writeInt(this.valueC);
      int i;
      if (this.costBytes != null) {
         out.writeByte(this.costBytes.length);

         for(i = 0; i < this.costBytes.length; ++i) {
            out.writeByte(this.costBytes[i]);
         }
      } else {
         out.writeByte(0);
      }

      if (this.costInts != null) {
         out.writeByte(this.costInts.length);

         for(i = 0; i < this.costInts.length; ++i) {
            out.writeInt(this.costInts[i]);
         }
      } else {
         out.writeByte(0);
      }

   }

   /**
    * Reads exactly what writeTo wrote, in the same order; a stored length of 0 gives a null array,
    * matching how writeTo writes null.
    */
   public void readFrom(DataInputStream in) throws IOException {
      this.kind = in.readByte();
      this.subKind = in.readByte();
      this.baseValue = in.readInt();
      this.level = in.readByte();
      this.costA = in.readInt();
      this.costD = in.readInt();
      this.costC = in.readInt();
      this.costB = in.readInt();
      this.valueD = in.readInt();
      this.valueA = in.readInt();
      this.valueB = in.readInt();
      this.valueC = in.readInt();
      byte length = in.readByte();
      int i;
      if (length != 0) {
         this.costBytes = new byte[length];

         for(i = 0; i < this.costBytes.length; ++i) {
            this.costBytes[i] = in.readByte();
         }
      } else {
         this.costBytes = null;
      }

      length = in.readByte();
      if (length != 0) {
         this.costInts = new int[length];

         for(i = 0; i < this.costInts.length; ++i) {
            this.costInts[i] = in.readInt();
         }
      } else {
         this.costInts = null;
      }

      // Picks the icon from kind, and for weapons from subKind, where subKinds 3 and 4 map to
      // icons 4 and 3. Kinds without a case, such as 0 or 7, keep the current sprite.
      switch (this.kind) {
         case 1:
            switch (this.subKind) {
               case 0:
                  this.sprite = this.game.iconImages[0];
                  break;
               case 1:
                  this.sprite = this.game.iconImages[1];
                  break;
               case 2:
                  this.sprite = this.game.iconImages[2];
                  break;
               case 3:
                  this.sprite = this.game.iconImages[4];
                  break;
               case 4:
                  this.sprite = this.game.iconImages[3];
            }
            break;
         case 2:
            this.sprite = this.game.iconImages[7];
            break;
         case 3:
            this.sprite = this.game.iconImages[6];
            break;
         case 4:
            this.sprite = this.game.iconImages[8];
            break;
         case 5:
            this.sprite = this.game.iconImages[9];
            break;
         case 6:
            this.sprite = this.game.iconImages[10];
            break;
         default:
            break;
         case 8:
            this.sprite = this.game.iconImages[11];
            break;
         case 9:
            this.sprite = this.game.iconImages[12];
      }

   }

   /**
    * Draws the sprite at the given anchor; with showBadge, items of kind 8 or 9 also show the
    * shared count from state when it is above 1.
    */
   public void draw(Graphics g, int px, int py, int anchor, boolean showBadge) {
      g.drawImage(this.sprite, px, py, anchor);
      if (showBadge) {
         if (this.kind == 8 && this.game.state.potions > 1) {
            this.game.drawText(g, "" + this.game.state.potions, px, py, true);
         } else if (this.kind == 9 && this.game.state.powerups > 1) {
            this.game.drawText(g, "" + this.game.state.powerups, px, py, true);
         }
      }

   }

   /**
    * Items marked built by load return their parsed label. Others get a text id from kind and
    * subKind; kind 6 offsets from 760, so subKind 2 gives 762. Kinds with no case leave the id at
    * 0 and return an empty string.
    */
   public String getDescription() {
      int i = 0;
      if (this.built) {
         return this.label;
      } else {
         switch (this.kind) {
            case 1:
               switch (this.subKind) {
                  case 0:
                     i = 754;
                     break;
                  case 1:
                     i = 755;
                     break;
                  case 2:
                     i = 757;
                     break;
                  case 3:
                     i = 756;
                     break;
                  case 4:
                     i = 607;
               }
               break;
            case 2:
               i = 750;
               break;
            case 3:
               i = 751;
               break;
            case 4:
               i = 752;
               break;
            case 5:
               i = 753;
               break;
            case 6:
               i = 760 + this.subKind;
               break;
            default:
               break;
            case 8:
               i = 758;
               break;
            case 9:
               i = 759;
         }

         return i != 0 ? this.game.getText(i) : "";
      }
   }

   /**
    * Builds '^'-separated text: a line for the cost total and one for the value total, each only
    * when positive, then one line per code, the level when above 0, and the price last, all after
    * getDescription. Example: costs 3, 0, 2, 0 give a total of 5.
    */
   public String getInfo(boolean forSell) {
      String s = "";
      int total = this.costA + this.costD + this.costB + this.costC;
      if (total > 0) {
         s = s + "" + this.game.getText(651) + " " + total + "^";
      }

      total = this.valueD + this.valueA + this.valueC + this.valueB;
      if (total > 0) {
         s = s + "" + this.game.getText(650) + " " + total + "^";
      }

      int idx;
      if (this.costBytes != null) {
         s = s + "" + "^";

         for(idx = 0; idx < this.costBytes.length; ++idx) {
            // Codes without a case add no label, only the amount.
            switch (this.costBytes[idx]) {
               case 2:
                  s = s + this.game.getText(740);
                  break;
               case 3:
                  s = s + this.game.getText(741);
                  break;
               case 4:
                  s = s + this.game.getText(742);
                  break;
               case 5:
                  s = s + this.game.getText(743);
                  break;
               case 6:
                  s = s + this.game.getText(671);
                  break;
               case 7:
                  s = s + this.game.getText(672);
                  break;
               case 8:
                  s = s + this.game.getText(673);
                  break;
               case 9:
                  s = s + this.game.getText(674);
                  break;
               case 12:
                  s = s + this.game.getText(667);
                  break;
               case 13:
                  s = s + this.game.getText(668);
                  break;
               case 14:
                  s = s + this.game.getText(666);
                  break;
               case 15:
                  s = s + this.game.getText(664);
                  break;
               case 16:
                  s = s + this.game.getText(661);
                  break;
               case 17:
                  s = s + this.game.getText(663);
                  break;
               case 18:
                  s = s + this.game.getText(1042);
            }

            // Reads costInts at the same index as the code.
            s = s + " " + this.costInts[idx] + "^";
         }
      }

      if (this.level > 0) {
         s = s + "" + "^" + this.game.getText(652) + " " + this.level;
      }

      s = s + "" + "^" + this.game.getText(653) + " " + this.computeValue(forSell);

      return "" + this.getDescription() + "^" + s;
   }

   /**
    * Uses integer percentages of baseValue based on the haggle stat s. With forSell the result is
    * (100 - s)% while s is below 90 and a flat 10% from 90 up; otherwise it is (50 + s)%. Example:
    * baseValue 200 and s 20 give 160 with forSell and 140 without; s 95 with forSell gives 20.
    */
   int computeValue(boolean forSell) {
      int price = 0;
      int stat = this.game.state.stats[GameLevel.STAT_HAGGLE];
      if (forSell) {
         if (stat < 90) {
            price = (100 - stat) * this.baseValue / 100;
         } else {
            price = this.baseValue / 10;
         }
      } else {
         price = (50 + stat) * this.baseValue / 100;
      }

      return price;
   }

   /**
    * If the item's level is above the player's, it only shows message text 1038 and changes
    * nothing else. Otherwise kinds 1 to 5 are swapped with the equipped piece in their own slot,
    * kinds 8 and 9 are consumed through adjustCount, and recalcStats runs last so the stats
    * reflect the change.
    */
   public void use(int slot) {
      if (this.level > this.game.state.level) {
         this.game.flashAge = 0;
         this.game.currentText = this.game.getText(1038);
         this.game.wrapFlashMessage();
         this.game.flashLetters = 0;
      } else {
         // Stack items stay in the list; adjustCount removes them when their count reaches zero.
         if (this.kind != 8 && this.kind != 9) {
            this.game.state.units.removeElementAt(slot);
         }

         // equipping puts the previously equipped piece back into the freed slot
         switch (this.kind) {
            // Each kind has its own piece index: 1 to 0, 2 to 1, 3 to 4, 4 to 2 and 5 to 3.
            // Inserting at the slot just freed keeps the old piece in the same list position.
            case 1:
               if (this.game.state.pieces[0] != null) {
                  this.game.state.units.insertElementAt(this.game.state.pieces[0], slot);
               }

               this.game.state.pieces[0] = this;
               break;
            case 2:
               if (this.game.state.pieces[1] != null) {
                  this.game.state.units.insertElementAt(this.game.state.pieces[1], slot);
               }

               this.game.state.pieces[1] = this;
               break;
            case 3:
               if (this.game.state.pieces[4] != null) {
                  this.game.state.units.insertElementAt(this.game.state.pieces[4], slot);
               }

               this.game.state.pieces[4] = this;
               break;
            case 4:
               if (this.game.state.pieces[2] != null) {
                  this.game.state.units.insertElementAt(this.game.state.pieces[2], slot);
               }

               this.game.state.pieces[2] = this;
               break;
            case 5:
               if (this.game.state.pieces[3] != null) {
                  this.game.state.units.insertElementAt(this.game.state.pieces[3], slot);
               }

               this.game.state.pieces[3] = this;
               break;
            case 8:
               // Restores health to maximum before taking one from the stack.
               this.game.state.health = this.game.state.maxHealth;
               this.adjustCount(true);
               this.game.playSound(1, 226, 1, false);
               break;
            case 9:
               if (this.game.state.hero != null) {
                  this.game.state.hero.stop();
               }

               this.adjustCount(true);
               this.game.playSound(1, 226, 1, false);
         }

         this.game.state.recalcStats(0);
      }
   }

   /**
    * Changes the shared count for kind 9 (powerups) or kind 8 (potions). up == true takes one
    * away, clamps at 0 and removes this item from units when the count reaches 0. up == false adds
    * one, up to 99, and adds this item to units when the count was 0 or when no item of that kind
    * is in the list. Returns 1 when applied, 0 when an add hits the cap of 99, and 2 for any other
    * kind.
    */
   public byte adjustCount(boolean up) {
      int result = 0;
      GameLevel state = this.game.state;
      int found = 0;
      if (this.kind == 9) {
         if (up) {
            if (state.powerups <= 0) {
               result = 1;
               state.powerups = 0;
            } else {
               result = 1;
               --state.powerups;
               if (state.powerups == 0) {
                  state.units.removeElement(this);
               }
            }
         } else {
            result = 1;
            if (state.powerups < 99) {
               if (state.powerups == 0) {
                  state.units.addElement(this);
               }

               ++state.powerups;
            } else {
               result = 0;
            }

            // Runs even at the cap, so the list always holds an entry for the stack after an add.
            // When the count was 0 the item was just added, so the scan finds it and does not add
            // it again.
            found = 0;

            for(int k = 0; k < state.units.size(); ++k) {
               if (((MapItem)state.units.elementAt(k)).kind == 9) {
                  found = 1;
                  break;
               }
            }

            if (found == 0) {
               state.units.addElement(this);
            }
         }
      } else if (this.kind == 8) {
         if (up) {
            if (state.potions <= 0) {
               result = 1;
               state.potions = 0;
            } else {
               result = 1;
               --state.potions;
               if (state.potions == 0) {
                  state.units.removeElement(this);
               }
            }
         } else {
            result = 1;
            if (state.potions < 99) {
               if (state.potions == 0) {
                  state.units.addElement(this);
               }

               ++state.potions;
            } else {
               result = 0;
            }

            found = 0;

            for(int l = 0; l < state.units.size(); ++l) {
               if (((MapItem)state.units.elementAt(l)).kind == 8) {
                  found = 1;
                  break;
               }
            }

            if (found == 0) {
               state.units.addElement(this);
            }
         }
      } else {
         result = 2;
      }

      return (byte)result;
   }

   /**
    * Builds a projectile: x and y are map pixel coordinates, rng is the distance moved per update,
    * orientation picks the direction 0 to 3, and halfWidth is size >> 1 (7 gives 3). source is
    * never hit by its own projectile, and side selects drawing and particles.
    */
   public MapItem(GameScreen game, int x, int y, int rng, int orientation, int size, int harmA, int resA, int harmB, int resB, Object source, byte side) {
      this.kind = 0;
      this.subKind = 0;
      this.marked = false;
      this.built = false;
      this.costBytes = new byte[1];
      this.costInts = new int[1];
      this.sprite = null;
      this.game = null;
      this.active = false;
      this.hopHeight = 0;
      this.tileX = -1;
      this.tileY = -1;
      this.range = -1;
      this.stage = 0;
      this.facing = -1;
      this.width = -1;
      this.halfWidth = -1;
      this.owner = -1;
      this.dx = 0;
      this.dy = 0;
      this.tileInfo = new int[6];
      this.slot = -1;
      this.game = game;
      this.tileX = x;
      this.tileY = y;
      this.range = rng;
      this.facing = (byte)orientation;
      this.width = (byte)size;
      this.halfWidth = (byte)(size >> 1);
      this.costA = harmA;
      this.costD = resA;
      this.costC = harmB;
      this.costB = resB;
      this.source = source;
      this.owner = side;
   }

   /**
    * Draws only when owner is -1: facings 0 and 1 give a horizontal bar 2*halfWidth long, two
    * pixels thick in two shades; facings 2 and 3 give the same bar vertically.
    */
   public void drawProjectile(Graphics g, int px, int py) {
      if (this.owner == -1) {
         switch (this.facing) {
            case 0:
            case 1:
               g.setColor(140, 80, 40);
               g.drawLine(px - this.halfWidth, py - 1, px + this.halfWidth, py - 1);
               g.setColor(120, 60, 20);
               g.drawLine(px - this.halfWidth, py, px + this.halfWidth, py);
               g.setColor(100, 40, 5);
               break;
            case 2:
            case 3:
               g.setColor(140, 80, 40);
               g.drawLine(px - 1, py - this.halfWidth, px - 1, py + this.halfWidth);
               g.setColor(120, 60, 20);
               g.drawLine(px, py - this.halfWidth, px, py + this.halfWidth);
               g.setColor(100, 40, 5);
               break;
         }

      }
   }

   /**
    * Moves range pixels in the facing direction, clamped to the map, so tileX 5 with range 8 and
    * facing 0 ends at 0. A blocking cell removes the projectile. Otherwise it takes the new
    * position, is removed if its screen position reaches the edge, then checks monsters and the
    * player for a hit.
    */
   public void update(long now) {
      this.dx = 0;
      this.dy = 0;
      switch (this.facing) {
         case 0:
            this.dx = -this.range;
            break;
         case 1:
            this.dx = this.range;
            break;
         case 2:
            this.dy = -this.range;
            break;
         case 3:
            this.dy = this.range;
      }

      int i = Math.max(Math.min(this.tileX + this.dx, GameScreen.mapPixelWidth - 1), 0);
      int j = Math.max(Math.min(this.tileY + this.dy, GameScreen.mapPixelHeight - 1), 0);
      this.tileInfo = this.game.computeCoords(i, j, false, null);
      // bit 0x80 of a map cell marks it as blocking
      if ((this.game.frontMap.getRawCell(this.tileInfo[2], this.tileInfo[3]) & 128) == 0) {
         this.tileX = i;
         this.tileY = j;
         // Uses screen coordinates from computeCoords, so leaving the visible area also ends the
         // projectile.
         if (this.tileInfo[4] <= 0 || this.tileInfo[4] >= this.game.screenWidth - 1 || this.tileInfo[5] <= 0 || this.tileInfo[5] > this.game.screenHeight - 1) {
            this.removeFromMap();
         }

         Enumeration enemies = this.game.enemies.elements();

         while(enemies.hasMoreElements()) {
            Monster monster = (Monster)enemies.nextElement();
            // A hit means being within half the monster's frame width and height of its centre.
            // The first such monster ends the check for this tick; if it is the source, no damage
            // is done and the projectile carries on.
            if (Math.abs(this.tileX - monster.x) <= monster.sprite.getFrameWidth() >> 1 && Math.abs(this.tileY - monster.y) <= monster.sprite.getFrameHeight() >> 1) {
               if (!monster.equals(this.source)) {
                  monster.takeDamage(this.game.computePower(this.costA, this.costD, this.costC, this.costB, monster.reach, monster.burst, monster.fleeDistance, monster.cooldown), false);
                  this.removeFromMap();
               }
               return;
            }
         }

         // Uses the same half-frame test against the player; damage becomes a delay on the state.
         if (Math.abs(this.tileX - this.game.state.posX) <= this.game.state.sprite.getFrameWidth() >> 1 && Math.abs(this.tileY - this.game.state.posY) <= this.game.state.sprite.getFrameHeight() >> 1) {
            if (!this.game.state.equals(this.source)) {
               int k = this.game.computePower(this.costA, this.costD, this.costC, this.costB, this.game.state.attack, this.game.state.range, this.game.state.speed, this.game.state.defense);
               this.game.state.delay(k);
               this.removeFromMap();
            }
         } else {
            // Position is recomputed only when nothing was hit; sides 6 and 10 then leave
            // particles at the new position.
            this.tileInfo = this.game.computeCoords(this.tileX, this.tileY, false, null);
            if (this.owner == 6) {
               this.game.spawnParticles(this.tileX, this.tileY, 7);
            } else if (this.owner == 10) {
               this.game.spawnParticles(this.tileX, this.tileY, 10);
            }
         }
      } else {
         this.removeFromMap();
      }

   }

   /**
    * Clears the actor slot before removing the object, so slot must already be set to a valid
    * index; both constructors start it at -1.
    */
   public void removeFromMap() {
      this.game.actorSlots[this.slot] = null;
      this.game.removeObject(this);
   }
}
