/*
 * Drives one map actor through per-update AI, movement, collision and drawing against the shared
 * GameScreen: a combat monster, a shopkeeper (kind 5) or a sign (kind 7). Combat monsters get
 * their stats from initStats. After that, update runs a timer-driven state machine each tick that
 * calls move, chooseDirection, attackPlayer and updateIdle. paint and updateAnimation turn the
 * resulting state, facing and animDir into sprite output. Kinds 5 and 7 are ticked by onFrame
 * instead, which opens a shop screen or shows a message when the player stands within 10 pixels.
 * Collision probes write into the shared blocked array, so checkBlocked must run before move or
 * chooseDirection reads it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Monster{
  GameScreen game;
  public AnimatedSprite sprite;
  int animDir=0;
  /**
   * Filled by game.computeCoords; paint and paintAlert treat index 4 and 5 as the sprite's
   * on-screen centre for culling and drawing.
   */
  public int[] screenPos=new int[6];
  public int x=0;
  public int y=0;
  int kind=0;
  /**
   * Vertical clip offset used while dying: set to the frame height on death and lowered by 2 per
   * update until 0. initStats sets it to -10, which paint treats as no clipping because only
   * values above -5 clip.
   */
  int dropOffset=0;
  boolean respawnable=true;
  /**
   * Makes the kill reward reach the score once; cleared on death and set to true only by the first
   * constructor.
   */
  boolean scorePending=true;


  int halfWidth=0;
   public int halfHeight=0;
  int detectRange=50;
  int moveSpeed=3;
   int health=0;
  int level=0;
 int maxHealth=0;
   int hurtTimer=0;
 int lastFrame=0;
  int idleTimer=0;

  public boolean alerted=false;
 public boolean canSee=false;
  public boolean carriesLoot=false;

  final int pulseUnit=64;
 /**
  * Ring pulse value that bounces between 0 and 3*pulseUnit in steps of pulseStep, advanced once
  * per painted frame while alerted.
  */
 int pulse=0;
 int pulseStep=pulseUnit;
  public int attack;
  public int attackBonus;
  public int defenseBonus;
  public int speedBonus;
  public int reach;
  public int burst;
  public int cooldown;
  public int fleeDistance;
  public int reward;

  MapItem weapon=null;
  /**
   * Other actors to collide with; entries are cast to Monster when probed, so addMonster must only
   * receive Monster objects.
   */
  public Vector monsters=new Vector();
  /**
   * Static, so shared by all monsters: each completed attack increments it, and from 3 upward
   * update makes any monster near the player break off.
   */
  public static int aggression=0;

 /**
  * Millisecond ranges for random timers: replanning interval, attack duration, break-off duration
  * and rest length.
  */
 int minWait=100,maxWait=600;
 int minAction=100,maxAction=600;
 int minFlee=1000,maxFlee=1500;
 int minRest=3000,maxRest=3000;
  /**
   * States -1 and 10 keep the monster parked; 0 to 9 are the states listed on update.
   */
  public int state=-1;
 int targetX=0;
 int targetY=0;
 int dx=0;
 int dy=0;
 /**
  * Countdown in milliseconds for the current state; a negative value forces a replan or transition
  * on the next tick.
  */
 long timer=0;
 int step=5;
  /**
   * Direction index shared with blocked and updateAnimation: 0 is -x, 1 is +x, 2 is -y, 3 is +y.
   */
  byte facing=0;
  /**
   * Probe result per direction in facing order; true means the probed spot is open, false means a
   * wall, map edge, active monster or the player is there.
   */
  boolean[] blocked=new boolean[4];
 public int stunTimer=0;
 boolean enraged=false;
 /**
  * Per-axis distance within which an approaching monster switches to attacking; a subKind-4 weapon
  * widens it.
  */
 int sightDist=0;
 /**
  * Offsets to the player, refreshed in states 1 to 4 and in chooseDirection; the break-off check
  * in update reads the values left from the previous tick.
  */
 int dxToPlayer=0;
 int dyToPlayer=0;
  static int chaseRange=30;
  public static boolean fastMode=false;
  public static int chaseRangeFast=30;
  /**
   * Latch for kinds 5 and 7 so their trigger fires once on entering the 10-pixel zone, not on
   * every frame while inside it.
   */
  private boolean reached=false;


  public int mode;
  String caption=null;
  public Vector items=null;
  public int color;
  int animTick=0;

  /**
   * Primary constructor. Initializes the monster by type `kind`.
   */
  public Monster(GameScreen gameRef,int kindVal,boolean respawn,AnimatedSprite sprite){
    game=gameRef;
    kind=kindVal;
    this.sprite=sprite;
    respawnable=respawn;
    scorePending=true;
    // initStats reads the sprite's frame size and game.playerLevel, so the sprite must be assigned
    // before this call.
    initStats();
  }

  /**
   * Constructor with an explicit spawn position.
   */
  public Monster(GameScreen gameRef,int kindVal,AnimatedSprite sprite,
                 int spawnX,int spawnY,MapItem ignoreItem){
    game=gameRef;
    kind=kindVal;
    this.sprite=sprite;
    // This constructor does not call initStats, so combat stats, health and sightDist stay at
    // their defaults.
    halfHeight=sprite.getFrameHeight()/2;
    mode=0;
    if(kindVal==5){
      // Kind 5 gets an item vector sized to GameLevel.maxUnits; other kinds keep items null.
      items=new Vector(GameLevel.maxUnits);
    }
    x=spawnX;
    y=spawnY;
    // Color-code special types
    switch(kindVal){
      case 5:color=0x0000FF;break;
      case 7:color=0xFF0000;break;
    }
    gameRef.markNpc(spawnX,spawnY);
  }

  /**
   * Constructor for a kind-7 object drawn with one of the game's button images.
   */
  public Monster(GameScreen gameRef,int subKind,int posX,int posY){
    x=posX;
    y=posY;
    game=gameRef;
    kind=7;
    // Frame size equals the whole image, so the sign sprite has exactly one frame.
    sprite=new AnimatedSprite(gameRef.signImages[subKind],
                       gameRef.signImages[subKind].getWidth(),
                       gameRef.signImages[subKind].getHeight());
    gameRef.markNpc(posX,posY);
 }

  /**
   * Initializes stats based on monster kind and current player level.
   * Computes attack/defense/speed stats, reward, and behavioral parameters.
   */
  public void initStats(){
    // Resets AI and movement defaults so the monster starts idle with normal speed, detection
    // range and sight distance.
    state=0;
    stunTimer=0;
    sightDist=game.collisionSize+5;
    halfWidth=sprite.getFrameWidth()/2;
    halfHeight=sprite.getFrameHeight()/2;
    dropOffset=-10;
    detectRange=50;
    moveSpeed=3;

    if(kind==4){
      // Kind 4 scales more steeply with the player level
      attack=4+(game.playerLevel<<4);
      attackBonus=0;
      defenseBonus=0;
      // A random factor of 10 to 23 times twice the player level, divided by 3; at player level 3
      // this gives 20 to 46.
      speedBonus=(RandomUtil.nextInt(14)+10)*(game.playerLevel<<1)/3;
    } else {
      attack=game.playerLevel<<1;
      attackBonus=0;
      speedBonus=0;
      defenseBonus=0;
    }

    // Level is derived from player level if not already set
    if(level==0) level=game.playerLevel;

    // Compute base reward from level using a lookup table
    if(game.state.goal>0 && level>=2){
      reward=0;
      int rangeMin=2;
      int spread=3;
      // Bands widen by two each step: levels 2-5, 6-11, 12-19, 20-29, 30-41, 42-55 use game values
      // 6061 to 6066. Level 7, for example, falls in the second band and gets 49 times
      // getInt(6062); levels above 55 fall through to 6066 below.
      for(int i=1;i<7;i++){
        if(level>=rangeMin && level<=rangeMin+spread){
          reward=level*level*game.getInt(6060+i);
          break;
        }
        rangeMin+=spread+1;
        spread+=2;
      }
      if(reward==0){
        reward=level*level*game.getInt(6066);
      }
    } else {
      // With no goal, or below level 2, the base is 100, so a kind-0 monster ends with 100/15 = 6.
      reward=100;
    }

    // Per-kind tuning scales reach and flee distance with level and divides the reward. Kind 0 at
    // level 10, for example, gets reach 64, cooldown 3 and flee distance 3. Kinds outside 0-4 keep
    // these fields unchanged.
    switch(kind){
      case 0:
        reach=4+level*6;
        burst=0;
        cooldown=2+level/10;
        fleeDistance=2+level/8;
        attack=attack+game.playerLevel;
        reward/=15;
        break;
      case 1:
        reach=4+level*6;
        burst=2+(level>>3);
        cooldown=0;
        fleeDistance=2+level/8;
        attack=attack+Math.max(game.playerLevel>>1,1);
        reward/=15;
        break;
      case 2:
        reach=2+level*5;
        burst=0;
        cooldown=2+level/10;
        fleeDistance=3+level/8;
        attack=attack+Math.max(game.playerLevel>>1,1);
        reward/=25;
        break;
      case 3:
        reach=4+(level<<2);
        burst=0;
        cooldown=2;
        fleeDistance=4;
        reward/=30;
        break;
      case 4:
        reach=4+level*6;
        burst=level/6;
        cooldown=0;
        fleeDistance=8+level*6;
        reward/=12;
        break;
    }

    screenPos=game.computeCoords(x,y,false,sprite);
  }

  public int sign(int value){
    return value<0?-1:value>0?1:0;
  }

  public int abs(int value){
    return value<0?-value:value;
  }

  /**
   * Weapon stats are added on top of the current values; a null weapon only clears the field.
   */
  public void setWeapon(MapItem weaponItem){
    weapon=weaponItem;
    if(weaponItem!=null){
      if(weaponItem.subKind==4){
        // Subkind 4 sets enraged, which routes the monster through the align-and-fire states 3 and
        // 4, and widens sightDist by 30 to 59.
        sightDist=game.collisionSize+30+RandomUtil.nextInt(30);
        enraged=true;
      } else {
        sightDist=game.collisionSize+5;
        enraged=false;
      }
      attack+=weaponItem.costA;
      attackBonus+=weaponItem.costD;
      defenseBonus+=weaponItem.costB;
      speedBonus+=weaponItem.costC;
    }
  }

  public void addMonster(Object m){
    monsters.addElement(m);
  }

  /**
   * AI update loop.
   * State 0=idle | 1=approach | 2=attack | 3=enraged approach | 4=hold and fire
   * 5=break off | 6=rest | 7=dying | 8=hurt | 9=removed
   */
  public void update(long deltaMs){
    if(state==9){
      return;
    }

    // Stun: skip all AI while stunTimer runs
    if(stunTimer>0){
      // The timer runs down by the elapsed milliseconds; the screen position is still refreshed so
      // the stunned monster keeps drawing in place.
      stunTimer=(int)(stunTimer-deltaMs);
      animTick=0;
      screenPos=game.computeCoords(x,y,false,sprite);
      return;
    }

    if(state==-1 || state==10){
      // Parked states only refresh the screen position and show the standing frame.
      animDir=-1;
      screenPos=game.computeCoords(x,y,false,sprite);
      return;
    }

    // Out of range and not engaged: respawn near the player
    if(!(alerted && canSee || game.isWithin(x,y,game.respawnMax))){
      respawn(game.state.facing);
      return;
    }

    screenPos=game.computeCoords(x,y,false,sprite);

    // Death is detected here rather than in takeDamage, so the reward, hunt count and drop happen
    // on the update after the fatal hit.
    if(state!=-1 && state!=7 && health<=0){
      state=7;
      timer=1000;
      if(scorePending){
        game.state.score+=reward;
        scorePending=false;
      }
      dropOffset=sprite.getFrameHeight();
      animTick=0;

      // When chapterData[4] is 0, the kill counts toward the hunt if it matches huntKind, where -1
      // accepts any kind. Otherwise a loot carrier drops an item of its level or one below, never
      // below 1; level 5, for example, yields level 4 or 5.
      if(game.state.chapterData[4]==0){
        if(game.state.huntKind==-1 || this.kind==game.state.huntKind){
          if(game.state.hunting) game.state.huntCount++;
        }
      } else if(carriesLoot){
        int lvl=Math.max(level-1+RandomUtil.nextInt(2),1);
        MapItem loot=game.createLoot(-1,lvl,false);
        loot.groundX=x;
        loot.groundY=y;
        loot.active=true;
        loot.hopHeight=10;
        game.addDrop(loot);
      }
    }

    // Any non-idle monster outside giveUpRange drops back to idle and skips the rest of the tick.
    if(state!=0 && !game.isInView(x,y,game.giveUpRange)){
      // Reset to idle when out of view range
      state=0;
      return;
    }

    targetX=game.state.posX;
    targetY=game.state.posY;

    // Break off when close to the player
    if(fastMode && state!=7 && state!=5 && abs(dxToPlayer)<chaseRangeFast && abs(dyToPlayer)<chaseRangeFast){
      timer=(minFlee+RandomUtil.nextInt(maxFlee-minFlee))/3;
      chooseDirection();
    } else if(aggression>=3 && state!=7 && state!=5 && abs(dxToPlayer)<chaseRange && abs(dyToPlayer)<chaseRange){
      timer=minFlee+RandomUtil.nextInt(maxFlee-minFlee);
      chooseDirection();
    }

    // Main state machine
    switch(state){
      case 0:
        // Idle: wake up once the player is in view range
        animDir=-1;
        if(game.isInView(x,y,game.wakeRange)){
          if(enraged) state=3; else state=1;
        }
        break;

      case 1:
        // Approach: move toward player; attack once close enough
        dxToPlayer=targetX-x;
        dyToPlayer=targetY-y;
        // When the timer expires the monster replans: it attacks if it is within sightDist on both
        // axes. Otherwise it steps along the larger offset with a -1 to +1 jitter, e.g. 4 to 6
        // pixels for step 5.
        if(timer<0){
          timer=minWait+RandomUtil.nextInt(maxWait-minWait);
          if(abs(dxToPlayer)<sightDist && abs(dyToPlayer)<sightDist){
            setState(2);
            animTick=0;
            timer=minAction+RandomUtil.nextInt(maxAction-minAction);
          } else if(abs(dxToPlayer)>abs(dyToPlayer)){
            dx=dxToPlayer<0?-step:step;
            dx+=-1+RandomUtil.nextInt(3);
            dy=0;
          } else {
            dx=0;
            dy=dyToPlayer<0?-step:step;
            dy+=-1+RandomUtil.nextInt(3);
          }
        } else {
          timer-=deltaMs;
          int sx=sign(dxToPlayer);
          int sy=sign(dyToPlayer);
          // Moves only while the step would not carry it past the player on either axis. An
          // overshoot, or a free move that crosses the player, sets timer to -1 for an immediate
          // replan.
          if(sign(targetX-(x+dx))==sx && sign(targetY-(y+dy))==sy){
            int result=move();
            if(result==0){
              dxToPlayer=targetX-x;
              dyToPlayer=targetY-y;
              if(sign(dxToPlayer)!=sx || sign(dyToPlayer)!=sy){
                timer=-1;
              }
            } else if(result==1){
              // A sidestep chosen by move is kept for three wait periods so the monster has time
              // to get around the obstacle.
              timer=3*(minWait+RandomUtil.nextInt(maxWait-minWait));
            }
          } else {
            timer=-1;
          }
        }
        // animDir 0 plays the walking sequence and -1 the standing frame.
        if(dx==0 && dy==0) animDir=-1; else animDir=0;
        break;

      case 2:
        // Attack: strike player periodically
        animDir=-1;
        // At maxHealth 100 this flees at health 1 to 24, picking a direction away from the player.
        if(health>0 && health<maxHealth/4){
          // desperate flee at low health
          timer=minFlee+RandomUtil.nextInt(maxFlee-minFlee);
          chooseDirection();
        } else {
          dxToPlayer=targetX-x;
          dyToPlayer=targetY-y;
          // Player retreat sends the monster to break off with its last dx and dy; drifting beyond
          // sightDist returns it to approach. attackPlayer still runs in this tick either way.
          if(game.state.state==GameLevel.STATE_RETREAT){
            timer=-1;
            state=5;
          } else if(abs(dxToPlayer)>sightDist || abs(dyToPlayer)>sightDist){
            timer=-1;
            state=1;
          }
          attackPlayer();
          timer-=deltaMs;
        }
        break;

      case 3:
        // Enraged approach: line up with the player, then hold position
        dxToPlayer=targetX-x;
        dyToPlayer=targetY-y;
        // Stops aligning once either axis offset is under 15, so the monster stands roughly in
        // line with the player, then holds and fires for twice an attack duration.
        if(abs(dxToPlayer)<15 || abs(dyToPlayer)<15){
          setState(4);
          animTick=0;
          timer=2*(minAction+RandomUtil.nextInt(maxAction-minAction));
        }
        if(timer<0){
          timer=minWait+RandomUtil.nextInt(maxWait-minWait);
          // Moves along the smaller offset to close it. With offsets 40 and 100, for example, it
          // moves in x until that offset drops under 15.
          if(abs(dxToPlayer)<abs(dyToPlayer)){
            dx=dxToPlayer<0?-step:step;
            dx+=-1+RandomUtil.nextInt(3);
            dy=0;
          } else {
            dx=0;
            dy=dyToPlayer<0?-step:step;
            dy+=-1+RandomUtil.nextInt(3);
          }
        } else {
          timer-=deltaMs;
          if(move()==1){
            timer=3*(minWait+RandomUtil.nextInt(maxWait-minWait));
          }
        }
        if(dx==0 && dy==0) animDir=-1; else animDir=0;
        break;

      case 4:
        // Hold position facing the player and fire periodically
        animDir=-1;
        dxToPlayer=targetX-x;
        dyToPlayer=targetY-y;
        if(game.state.state==GameLevel.STATE_RETREAT){
          timer=-1;
          state=5;
        } else if(abs(dxToPlayer)>16 && abs(dyToPlayer)>16){
          timer=-1;
          state=3;
        }
        // updateIdle turns the monster toward the player and fires a projectile every 2000 ms.
        updateIdle(deltaMs);
        timer-=deltaMs;
        if(timer<0) state=3;
        break;

      case 5:
        // Break off: move in the direction picked by chooseDirection
        animDir=0;
        // When the break-off timer ends the monster rests; in fast mode the rest is a fifth as
        // long.
        if(timer<0){
          // Rest before re-engaging
          state=6;
          if(fastMode){
            timer=(minRest+RandomUtil.nextInt(maxRest-minRest))/5;
          } else {
            timer=minRest+RandomUtil.nextInt(maxRest-minRest);
          }
        } else {
          timer-=deltaMs;
          move();
        }
        break;

      case 6:
        // Rest: wait before re-engaging
        animDir=-1;
        if(timer<0){
          if(enraged) state=3; else state=1;
        } else {
          timer-=deltaMs;
        }
        break;

      case 7:
        // Death: sink out then either respawn or remove from world
        animDir=0;
        // Sinks 2 pixels per tick with particles until dropOffset reaches 0, then either comes
        // back or is removed.
        if(dropOffset<=0){
          if(respawnable){
            state=0;
            // Coming back restores health, reseeds the shared random generator from the clock and
            // places the monster ahead of the player via respawn.
            game.createMonster(-1,-1,this,true);
            health=maxHealth;
            RandomUtil.setSeed(System.currentTimeMillis());
            respawn(game.state.facing);
          } else {
            game.playSound(1,227,1,false);
            state=9;
          }
        } else {
          game.spawnParticles(x,y,4);
          game.spawnParticles(x,y,2);
          dropOffset-=2;
        }
        break;

      case 8:
        // Hurt: wait, then resume attacking
        if(hurtTimer>0 && game.state.mode!=GameLevel.MODE_MELEE){
          hurtTimer=(int)(hurtTimer-deltaMs);
        } else {
          if(enraged) setState(4); else setState(2);
        }
        break;
    }
  }

  /**
   * Moves monster by (dx, dy). Blocks on terrain/monster collisions,
   * falling back to sliding axes. Returns:
   *   0=free, 1=blocked-nudge, 2=fully-stopped
   */
  public int move(){
    int result=0;
    if(stunTimer>0) return result;

    // Facing follows the move except while attacking, so an attacker keeps its facing; when both
    // axes change, the y direction wins.
    if(state!=2){
      if(dx<0) facing=0; else if(dx>0) facing=1;
      if(dy<0) facing=2; else if(dy>0) facing=3;
    }

    checkBlocked(Math.abs(dx),Math.abs(dy));
    // The full step is taken only if every direction it moves in was probed open.
    if((dx>=0 || blocked[0]) && (dx<=0 || blocked[1]) && (dy>=0 || blocked[2]) && (dy<=0 || blocked[3])){
      x+=dx;
      y+=dy;
    } else {
      // Primary move is blocked — try axis-aligned sliding
      result=2;
      // If a horizontal move is obstructed, it tries a vertical step toward the player, then away
      // from it; result 1 marks that a sidestep was chosen.
      if(dx!=0){
        dx=0;
        int dirA,dirB;
        if(dyToPlayer<0){ dirA=2; dirB=3; dy=-step; }
        else            { dirA=3; dirB=2; dy=step;  }
        if(blocked[dirA]){ result=1; }
        else if(blocked[dirB]){ result=1; dy=-dy; }
        else { dy=0; }
      }
      // Likewise, an obstructed vertical move tries a horizontal step toward or away from the
      // player.
      if(result!=1 && dy!=0){
        dy=0;
        int dirA,dirB;
        if(dxToPlayer<0){ dirA=0; dirB=1; dx=-step; }
        else            { dirA=1; dirB=0; dx=step;  }
        if(blocked[dirA]){ result=1; }
        else if(blocked[dirB]){ result=1; dx=-dx; }
        else { dx=0; }
      }
      // Still stuck — probe all 4 directions
      if(result!=1){
        // Re-probes one step each way and takes the first open direction in the order -x, +x, -y,
        // +y; if none is open, dx and dy stay as left above.
        checkBlocked(step,step);
        if(blocked[0]){ dx=-step; dy=0; result=1; }
        else if(blocked[1]){ dx=step; dy=0; result=1; }
        else if(blocked[2]){ dx=0; dy=-step; result=1; }
        else if(blocked[3]){ dx=0; dy=step; result=1; }
      }
      x+=dx;
      y+=dy;
    }
    // 0 means the requested step was taken, 1 means a sidestep was chosen, and 2 means no sidestep
    // was found.
    return result;
  }

  /**
   * Switches to state 5 and picks a free direction away from the player;
   * falls back to a random direction.
   */
  public void chooseDirection(){
    dxToPlayer=targetX-x;
    dyToPlayer=targetY-y;
    state=5;
    checkBlocked(step,step);
    // Along the larger offset it steps away from the player if that side is open; with the player
    // to the left, for example, it tries +x. A vertical offset of 0 falls to the downward check.
    if(abs(dxToPlayer)>abs(dyToPlayer)){
      if(dxToPlayer<0){
        if(blocked[1]){ dx=step; dy=0; return; }
      } else {
        if(blocked[0]){ dx=-step; dy=0; return; }
      }
    } else if(dyToPlayer>0){
      if(blocked[2]){ dx=0; dy=-step; return; }
    } else {
      if(blocked[3]){ dx=0; dy=step; return; }
    }
    // Fallback: random direction along one axis
    dx=RandomUtil.nextInt(100)<50?-step:step;
    dy=RandomUtil.nextInt(100)<50?-step:step;
    if(RandomUtil.nextInt(2)==0) dy=0; else dx=0;
  }

  public boolean checkBlocked(int expandX,int expandY){
    // All four directions start open; the monster and terrain probes then mark any that are
    // obstructed. Returns true if at least one direction is open.
    blocked[0]=blocked[1]=blocked[2]=blocked[3]=true;
    checkBlockedByMonsters(expandX,expandY);
    checkTerrain(expandX,expandY);
    return !blocked[0] || !blocked[1] || !blocked[2] || !blocked[3];
  }

  public boolean checkBlockedByMonsters(int expandX,int expandY){
    for(int i=0;i<monsters.size();i++){
      Monster m=(Monster)monsters.elementAt(i);
      // Only active monsters block; idle (0), parked (-1) and dying (7) ones are passed through.
      // Each test places the probe point expandX or expandY away and checks a collisionSize square
      // around the other monster.
      if(m.state!=0 && m.state!=-1 && m.state!=7){
        if(Math.abs(x-expandX-m.x)<game.collisionSize && Math.abs(y-m.y)<game.collisionSize) blocked[0]=false;
        if(Math.abs(x+expandX-m.x)<game.collisionSize && Math.abs(y-m.y)<game.collisionSize) blocked[1]=false;
        if(Math.abs(x-m.x)<game.collisionSize && Math.abs(y-expandY-m.y)<game.collisionSize) blocked[2]=false;
        if(Math.abs(x-m.x)<game.collisionSize && Math.abs(y+expandY-m.y)<game.collisionSize) blocked[3]=false;
      }
    }
    // Also block against player position
    if(Math.abs(x-expandX-game.state.posX)<game.collisionSize && Math.abs(y-game.state.posY)<game.collisionSize) blocked[0]=false;
    if(Math.abs(x+expandX-game.state.posX)<game.collisionSize && Math.abs(y-game.state.posY)<game.collisionSize) blocked[1]=false;
    if(Math.abs(x-game.state.posX)<game.collisionSize && Math.abs(y-expandY-game.state.posY)<game.collisionSize) blocked[2]=false;
    if(Math.abs(x-game.state.posX)<game.collisionSize && Math.abs(y+expandY-game.state.posY)<game.collisionSize) blocked[3]=false;
    return !blocked[0] || !blocked[1] || !blocked[2] || !blocked[3];
  }

  public void checkTerrain(int expandX,int expandY){
    // Positions below 0, or at or beyond frontMap's total size, count as obstructed.
    if(x-expandX<0 || game.isBlocked(x-expandX,y)) blocked[0]=false;
    if(x+expandX>=game.frontMap.totalWidth || game.isBlocked(x+expandX,y)) blocked[1]=false;
    if(y-expandY<0 || game.isBlocked(x,y-expandY)) blocked[2]=false;
    if(y+expandY>=game.frontMap.totalHeight || game.isBlocked(x,y+expandY)) blocked[3]=false;
  }

  public void tryStep(int ddx,int ddy){
    // Unlike move, this does not check the player; the step is skipped if the target is blocked or
    // overlaps an active monster.
    if(!game.isBlocked(x+ddx,y+ddy)){
      for(int i=0;i<monsters.size();i++){
        Monster other=(Monster)monsters.elementAt(i);
        if(other.state!=0 && other.state!=-1 && other.state!=7){
          if(Math.abs((x+ddx)-other.x)<game.collisionSize && Math.abs((y+ddy)-other.y)<game.collisionSize) return;
        }
      }
      x+=ddx;
      y+=ddy;
    }
  }

  /**
   * Renders the monster; skipped if off-screen using pre-computed screen coords.
   * Draws a small health bar when not alerted.
   * Returns the draw Y for depth sorting, or -29999 if no health bar was drawn.
   */
  public int paint(Graphics g,int textY,int screenOffsetX){
    int failResult=-29999;
    if(state==9) return -29999;
    // Culls when the centre lies more than half a frame outside the screen.
    if(screenPos[4]>-halfWidth && screenPos[5]>-halfHeight
       && screenPos[5]<game.screenHeight+halfHeight && screenPos[4]<game.screenWidth+halfWidth){

      // Drop shadow beneath the monster
      g.setColor(40,40,40);
      // The shadow ellipse is half the frame wide and a quarter high, placed near the feet and
      // shifted by the screen shake.
      if(kind==4){
        g.fillArc(screenPos[4]+game.shakeX-(sprite.getFrameWidth()/4),
                  screenPos[5]+(sprite.getFrameHeight()/8*3)+game.shakeY,
                  sprite.getFrameWidth()/2,sprite.getFrameHeight()/4,0,360);
      } else {
        g.fillArc(screenPos[4]+game.shakeX-(sprite.getFrameWidth()/4),
                  screenPos[5]+(sprite.getFrameHeight()/8*3)+game.shakeY,
                  sprite.getFrameWidth()/2,sprite.getFrameHeight()/4,0,360);
      }

      if(alerted){
        // Pulsing ring under the monster, sized by health
        pulse+=pulseStep;
        if(pulse>pulseUnit*3){ pulseStep=-pulseUnit; pulse=pulseUnit*3; }
        else if(pulse<0){ pulseStep=pulseUnit; pulse=0; }
        // Ring size follows remaining health. With health 50 of 100 and hpRingScale 1, for
        // example, scale is 100, giving an outer ellipse 29 by 10 pixels with a red ellipse drawn
        // 2 pixels inside it.
        int scale=200*health/(maxHealth*GameScreen.hpRingScale);
        g.setColor((pulse<<(7+16))+0);
        g.fillArc(screenPos[4]-scale/10-2,screenPos[5]+halfHeight-scale/30-2,scale/4+4,scale/16+4,0,360);
        g.setColor((pulse<<(8+16))+0xFF0000);
        g.fillArc(screenPos[4]-scale/10,screenPos[5]+halfHeight-scale/30,scale/4,scale/16,0,360);
      }

      if(dropOffset>-5){
        // Death animation: clip sprite vertically as it sinks
        g.setClip(0,0,game.screenWidth,screenPos[5]-sprite.getFrameHeight()/2+dropOffset);
      }

      if(state==7){
        // Cycle death flash frames cosmetically
        sprite.setSequence(game.frameCounter%4);
      }

      game.drawSprite(g,sprite,screenPos[4],screenPos[5]);

      if(dropOffset>-5){
        // Restores the full-screen clip for the next draw.
        g.setClip(0,0,game.screenWidth,game.getHeight());
      }

      if(!alerted && state!=0 && health>0){
        // Small health bar shown only when not in alert state
        int hpPct=100*health/maxHealth;
        g.setColor(0);
        g.drawRect(screenPos[4]-GameScreen.healthBarOffsetX-1,screenPos[5]-GameScreen.healthBarOffsetY-1,hpPct/GameScreen.healthBarScale+1,3);
        g.setColor(hpPct>66?0xE000:hpPct>33?0xFFE000:0xFF0000);
        g.fillRect(screenPos[4]-GameScreen.healthBarOffsetX,screenPos[5]-GameScreen.healthBarOffsetY,hpPct/GameScreen.healthBarScale,1);
        return screenPos[5];
      }
      return failResult;
    }
    return failResult;
  }

  public void updateAnimation(){
    // The sequence index is a facing base (+x 1, -x 3, -y 0, +y 2) plus animDir: walking adds 0
    // and attacking adds 4, so an attacker facing -x plays sequence 7.
    switch(facing){
      case 0:
        sprite.setSequence(animDir<0?3:animDir+3);
        break;
      case 1:
        sprite.setSequence(animDir<0?1:animDir+1);
        break;
      case 2:
        sprite.setSequence(animDir<0?0:animDir);
        break;
      case 3:
        sprite.setSequence(animDir<0?2:animDir+2);
        break;
    }
    if(animDir<0 || state==-1){
      sprite.setFrameInSequence(0);
    } else {
      // The frame advances on every second game frame.
      if(game.frameCounter%2==0) animTick++;
      sprite.setFrameInSequence(animTick%sprite.getSequenceLength());
    }
  }

  public void attackPlayer(){
    animDir=4;
    boolean animDone=true;
    // In melee mode every call strikes. Otherwise a strike happens only on the tick the attack
    // animation first shows its last frame, so once per cycle.
    if(game.state.mode!=GameLevel.MODE_MELEE){
      if(sprite.getFrameInSequence()+1==sprite.getSequenceLength() && lastFrame!=sprite.getFrameInSequence()){
        animDone=true;
      } else {
        animDone=false;
      }
    }
    if(animDone){
      aggression++;
      // A higher player evasion stat makes the hit roll fail more often; a hit spawns particles at
      // the player and applies computePower's result through state.delay.
      if(RandomUtil.nextInt(200)>=game.state.stats[GameLevel.STAT_EVASION]){
        game.spawnParticles(targetX,targetY,0);
        int power=game.computePower(attack,attackBonus,speedBonus,defenseBonus,game.state.attack,game.state.range,game.state.speed,game.state.defense);
        game.state.delay(power);
      }
      // Occasionally the attacker shuffles by up to one pixel per axis.
      if(RandomUtil.nextInt(100)>90){
        dx=-1+RandomUtil.nextInt(3);
        dy=-1+RandomUtil.nextInt(3);
        move();
      }
    }
    lastFrame=sprite.getFrameInSequence();
  }

  public void updateIdle(long deltaMs){
    animDir=-1;
    // Faces along the larger offset to the player; equal offsets with dy 0 keep the current
    // facing.
    if(abs(dxToPlayer)>abs(dyToPlayer)){
      if(dxToPlayer<0) facing=0; else facing=1;
    } else if(dyToPlayer<0){
      facing=2;
    } else if(dyToPlayer>0){
      facing=3;
    }
    idleTimer=(int)(idleTimer-deltaMs);
    if(idleTimer<0){
      // Fires one projectile every 2000 ms while holding.
      idleTimer=2000;
      dropProjectile();
    }
  }

  public void takeDamage(int damage,boolean isMagic){
    // Dying monsters ignore hits and negative damage counts as 0; the death transition itself
    // happens in update.
    if(state==7) return;
    if(damage<0) damage=0;
    health-=damage;
    setState(8);
    if(game.state.mode!=GameLevel.MODE_MELEE) hurtTimer=350;
    if(isMagic) game.spawnParticles(x,y,9); else game.spawnParticles(x,y,0);
  }

  public void setState(int stateVal){
    state=stateVal;
  }

  /**
   * Sets state together with a new timer value.
   */
  public void setStateTimed(int stateVal,int ticks){
    state=stateVal;
    timer=ticks;
  }

  public void respawn(int facing){
    // Health is restored before placing. Up to 51 candidates are tried, and if all fail the last
    // candidate is kept.
    int attempts=50;
    health=maxHealth;
    while(true){
      boolean valid=true;
      int offsetX,offsetY;
      // Facing 0 to 3 places the monster respawnMin to respawnMax away in that direction, with a
      // sideways spread of up to respawnMax either way; any other facing picks a random axis and
      // side.
      switch(facing){
        case 0:
          offsetX=-(game.respawnMin+RandomUtil.nextInt(game.respawnMax-game.respawnMin));
          offsetY=-game.respawnMax+2*RandomUtil.nextInt(game.respawnMax);
          break;
        case 1:
          offsetX=game.respawnMin+RandomUtil.nextInt(game.respawnMax-game.respawnMin);
          offsetY=-game.respawnMax+2*RandomUtil.nextInt(game.respawnMax);
          break;
        case 2:
          offsetY=-(game.respawnMin+RandomUtil.nextInt(game.respawnMax-game.respawnMin));
          offsetX=-game.respawnMax+2*RandomUtil.nextInt(game.respawnMax);
          break;
        case 3:
          offsetY=game.respawnMin+RandomUtil.nextInt(game.respawnMax-game.respawnMin);
          offsetX=-game.respawnMax+2*RandomUtil.nextInt(game.respawnMax);
          break;
        default:
          if(RandomUtil.nextInt(2)==0){
            offsetX=game.respawnMin+RandomUtil.nextInt(game.respawnMax-game.respawnMin);
            if(RandomUtil.nextInt(2)==0) offsetX=-offsetX;
            offsetY=-game.respawnMax+2*RandomUtil.nextInt(game.respawnMax);
          } else {
            offsetY=game.respawnMin+RandomUtil.nextInt(game.respawnMax-game.respawnMin);
            if(RandomUtil.nextInt(2)==0) offsetY=-offsetY;
            offsetX=-game.respawnMax+2*RandomUtil.nextInt(game.respawnMax);
          }
          break;
      }
      x=game.state.posX+offsetX;
      y=game.state.posY+offsetY;
      // Off-map candidates are mirrored to the other side of the player.
      if(x<0 || x>=game.mapPixelWidth) x=game.state.posX-offsetX;
      if(y<0 || y>=game.mapPixelHeight) y=game.state.posY-offsetY;
      if(game.isBlocked(x,y)){
        blocked[3]=blocked[2]=blocked[1]=blocked[0]=true;
        // On a blocked spot, the monster shifts one tile toward each open neighbour found by
        // checkTerrain.
        checkTerrain(game.tileWidth,game.tileHeight);
        if(blocked[0]) x-=game.tileWidth;
        if(blocked[1]) x+=game.tileWidth;
        if(blocked[2]) y-=game.tileHeight;
        if(blocked[3]) y+=game.tileHeight;
      }
      if(x<0 || x>=game.mapPixelWidth){
        valid=false;
      } else if(y<0 || y>=game.mapPixelHeight){
        valid=false;
      } else if(game.isBlocked(x,y)){
        valid=false;
      } else {
        blocked[3]=blocked[2]=blocked[1]=blocked[0]=true;
        // With zero expansion all four probes test the same point, so any active monster or the
        // player within collisionSize rejects the spot.
        if(checkBlockedByMonsters(0,0)) valid=false;
      }
      if(valid) break;
      // Later attempts ignore the player's facing and use the random default.
      facing=-1;
      if(attempts--<=0) break;
    }
    screenPos=game.computeCoords(x,y,false,sprite);
  }

  public void dropProjectile(){
    // The projectile carries this monster's facing and combat stats and is registered both as an
    // actor and as an object.
    MapItem projectile=new MapItem(game,x,y,15,facing,8,attack,attackBonus,speedBonus,defenseBonus,this,(byte)-1);
    projectile.slot=game.addActor(projectile);
    game.addObject(projectile);
  }

  /**
   * Per-frame update dispatch: routes to sub-mode updater by monster kind.
   */
  public void onFrame(long deltaMs,long tickCount){
    if(sprite!=null) sprite.setCellIndex(0);
    screenPos=game.computeCoords(x,y,false,sprite);
    // Only kinds 5 and 7 have per-frame handlers; other kinds only get their screen position
    // refreshed.
    switch(kind){
      case 5:
        updateShopkeeper(deltaMs,tickCount);
        break;
      case 7:
        updateSign(deltaMs);
        break;
    }
  }

  /**
   * kind==5 update: when the player steps close, switches the game screen
   * to the shop; re-arms once the player moves away.
   */
  public void updateShopkeeper(long deltaMs,long tickCount){
    switch(mode){
      case 0:
        if(!reached){
          // Fires within 10 pixels on both axes: sets the hint and menu cursor, hides the pack and
          // opens screen 26.
          if(Math.abs(game.state.posX-x)<=10 && Math.abs(game.state.posY-y)<=10){
            game.hintIndex=23;
            game.menuCursor=0;
            game.showPack=false;
            game.showScreen(26);
            reached=true;
          }
        } else {
          // Once reached, the latch holds until the player leaves the 10-pixel zone.
          reached=Math.abs(game.state.posX-x)<=10 && Math.abs(game.state.posY-y)<=10;
        }
        break;
    }
  }

  /**
   * kind==7 update: show the stored text when the player is near;
   * re-arms once the player moves away.
   */
  public void updateSign(long deltaMs){
    screenPos=game.computeCoords(x,y,false,sprite);
    if(!reached){
      if(Math.abs(game.state.posX-x)<=10 && Math.abs(game.state.posY-y)<=10){
        // Shows chapterTexts[2] as a flash message, resetting its age and letter count; the latch
        // is set even when there is no text.
        if(game.state.chapterTexts[2]!=null){
          game.flashAge=0;
          game.currentText=game.state.chapterTexts[2];
          game.wrapFlashMessage();
          game.flashLetters=0;
        }
        reached=true;
      }
    } else {
      reached=Math.abs(game.state.posX-x)<=10 && Math.abs(game.state.posY-y)<=10;
    }
  }

  /**
   * Draws the monster with a "!?" alert icon above it when within alert range.
   */
  public void paintAlert(Graphics g,int textY,int screenOffsetX){
    // Draws the shadow, the sprite placed by its top-left corner, and the text 35 pixels above the
    // centre, but only within alertRange.
    if(game.isInView(x,y,GameScreen.alertRange) && sprite!=null){
      g.setColor(40,40,40);
      g.fillArc(screenPos[4]+game.shakeX-(sprite.getFrameWidth()/4),
                screenPos[5]+(sprite.getFrameHeight()/8*3)+game.shakeY,
                sprite.getFrameWidth()/2,sprite.getFrameHeight()/4,0,360);
      sprite.setCellIndex(0);
      sprite.setOffset(screenPos[4]-sprite.getFrameWidth()/2,screenPos[5]-sprite.getFrameHeight()/2);
      sprite.paint(g);
      game.drawText(g,"!?",screenPos[4]-5,screenPos[5]-35,true);
    }
  }
}
