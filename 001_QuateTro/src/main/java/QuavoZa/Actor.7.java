package QuavoZa;

import javax.microedition.lcdui.Graphics;

public final class Actor {

  int[] frameTable = {
    9, 36, 13, 32, 18, 23, 19, 16, 18, 10,
    9, 32, 13, 24, 20, 14, 19, 8, 18, 3
  };
  static Actor[] pool;
  int type;
  int flags;
  int auxValue;
  int logId;
  int posX;
  int posY;
  int anim;
  int attackType;
  int state;
  int subState;
  int health;
  int timer;
  AnimTable animTable;
  int animId;
  int frame;
  int actionStep;
  int[] tempBox = new int[4];
  int[] params;
  Actor target;
  static Actor mainActor;
  static Actor player;
  static Actor carried;
  static Actor helper;
  static Actor dinosaur;
  static Actor companion;
  static Actor dinoTwo;
  static Actor sideTarget;
  static boolean forced;
  static int difficulty;
  static short[] animData;

  private void updateIdle2() {
    setAnim(39);
    // Restores 5 health every third tick, capped at 100.
    if (this.timer % 3 == 0) {
      this.health = (this.health + 5);
      if (this.health > 100) {
        this.health = 100;
      }
    }
    // Hits on frame 9, only at the first action step, so it fires once per cycle.
    if ((this.frame == 9) && (this.actionStep == 0)) {
      if ((this.target.type == 1671173) && (this.target.health > 0)) {
        this.target.setFrameRange(20, 16);
      }
      GameCanvas.playSound(11);
    }
    if (this.timer < 0) {
      this.state = 4;
      this.subState = 0;
      this.target = null;
    }
  }

  private void updateJumping() {
    // -13 clears flag bits 2 and 3 each tick.
    this.flags &= -13;
    // Snaps posX to its tile and then adds a quarter (1024) or three quarters (3072) of a 4096
    // tile, depending on facing bit 0.
    this.posX = ((this.posX & 0xFFFFF000) + (((this.flags & 0x1) == 0) ? 1024 : 3072));
    boolean jumpInput = (GameCanvas.keyHeld & 0x404) != 0;
    boolean down = (GameCanvas.keyHeld & 0x900) != 0;
    boolean special = checkSpecialTerrain(false, this.flags ^ 0x1);
    if (jumpInput) {
      this.flags |= 1024;
      this.flags &= -2049;
      if ((this.animId != 27) || (isAtFrameEnd())) {
        setAnim(28);
      }
      this.params[3] = 0;
    } else if (down) {
      this.flags |= 2048;
      this.flags &= -1025;
      setAnim(30);
      this.params[3] = 0;
    } else if (special) {
      this.posY += 5888;
      this.posX = ((this.posX & 0xFFFFF000) + 2048);
      this.flags ^= 1;
      this.flags &= -3073;
      this.state = 7;
      this.subState = 1;
      updateAirborne();
      return;
    } else if (((this.animId != 28) && (this.animId != 30) && (this.animId != 27)) || (isAtFrameEnd())) {
      setAnim(29);
      if (this.timer <= 0) {
        this.flags &= -1025;
        this.flags |= 2048;
        // Falls with speed from params[3], limited to 2048 and growing by 64 per tick, and only
        // once the timer runs out.
        this.posY += clampParam(3, 2048, 64);
        // Dust every sixth tick of the negative timer.
        if (-this.timer % 6 == 0) {
          addDust(4, this);
        }
      }
    }
    int j = this.posX >> 12;
    int i = this.posY >> 12;
    int tXOff = j + ((this.flags & 0x1) == 0 ? -1 : 1);
    int tXFar = j + ((this.flags & 0x1) == 0 ? -2 : 2);
    // A ledge two tiles up while jump is held: the actor moves two tiles forward and one tile plus
    // 3840 below the tile top, then starts the climb.
    if ((isBlockedArea(j, tXOff, i - 3, i - 4)) && (jumpInput)) {
      this.posX = (tXFar << 12);
      this.posY = ((i << 12) + 4096 + 3840);
      this.state = 8;
      this.subState = 1;
      this.flags &= -3073;
      updateSpinUp();
    } else {
      // A solid wall three tiles high with an open tile at the feet makes the actor step down and
      // out; facing left moves it back a full tile, facing right only half a tile.
      if ((isSolidTile(tileAt(j, i - 1))) && (isSolidTile(tileAt(j, i - 2))) && (isSolidTile(tileAt(j, i - 3)))) {
        if (!isSolidTile(tileAt(j, i))) {
          if ((this.flags & 0x1) == 0) {
            this.posX -= 4096;
          } else {
            this.posX += 2048;
          }
          this.posY += 10240;
          if (!startFalling()) {
            this.params[2] = this.posY;
            checkLanding();
          }
          this.flags &= -3073;
        }
      } else {
        this.posY += 2048;
        setAnim(27);
      }
    }
  }

  private void updateHold() {
    if (this.timer > 0) {
      setAnim(66);
      if (tryRoll()) {
        return;
      }
      GameCanvas.setMessageIcon(3);
    } else {
      playAction(61, -1, 0);
    }
  }

  private void updateAirborne() {
    this.flags &= -3073;
    setAnim(8 + this.subState);
    int j = this.posX + 2048 >> 12;
    int i = this.posY >> 12;
    // Frame 2 of the landing (subState 4) is where the actor checks for a ledge to crawl onto; 999
    // marks "none found".
    if ((this.subState == 4) && (this.frame == 2)) {
      int targetTurn = 999;
      if ((this.flags & 0x1) == 0) {
        if (isBlockedArea(j + 0, j + 1, i + 1, i)) {
          targetTurn = 1;
        } else if (isBlockedArea(j - 1, j + 0, i + 1, i)) {
          targetTurn = 2;
        }
      } else if (isBlockedArea(j - 1, j - 2, i + 1, i)) {
        targetTurn = -1;
      } else if (isBlockedArea(j + 0, j - 1, i + 1, i)) {
        targetTurn = -2;
      }
      if (targetTurn != 999) {
        // targetTurn is the offset, ±1 or ±2, that was checked, so the actor is placed on the
        // matching tile column.
        this.posX = (j - targetTurn << 12);
        this.state = 9;
        this.subState = 0;
        updateCrawl();
        advanceFrame();
        advanceFrame();
        return;
      }
      GameCanvas.setShakeTicks(10);
      if (!tryClimbUp()) {
        addDust(1, this);
      }
    }
    int atEnd = isAtFrameEnd() ? 1 : 0;
    int x1 = j + ((this.flags & 0x1) == 0 ? 2 : -3);
    int x2 = j + ((this.flags & 0x1) == 0 ? 1 : -2);
    if ((this.flags & 0x1) != 0) {
      if ((this.subState == 0) && (isBlockedArea(x1 - 1, x1 - 0, i - 4, i - 5))) {
        this.posY = ((i << 12) + 3840);
        this.state = 8;
        this.subState = 1;
        this.flags &= -33554433;
        return;
      }
      if ((this.subState == 1) && (isBlockedArea(x1 - 0, x2, i - 3, i - 4))) {
        this.posY = ((i << 12) + 4096 + 3840);
        this.state = 8;
        this.subState = 1;
        updateSpinUp();
        return;
      }
    } else {
      if ((this.subState == 0) && (isBlockedArea(x1 + 0, x1 - 1, i - 4, i - 5))) {
        this.posY = ((i << 12) + 3840);
        this.state = 8;
        this.subState = 1;
        this.flags &= -33554433;
        return;
      }
      if ((this.subState == 1) && (isBlockedArea(x1 - 0, x1 - 1, i - 3, i - 4))) {
        this.posY = ((i << 12) + 4096 + 3840);
        this.state = 8;
        this.subState = 1;
        updateSpinUp();
        return;
      }
    }
    if ((this.subState != 4) && (tryJump(false))) {
      return;
    }
    if (isClearBelow(this.posX, this.posY)) {
      this.state = 15;
      if (GameCanvas.chapter == 0) {
        this.subState = 5;
        this.params[25] = 1;
      } else {
        this.subState = 1;
      }
      updateGrab();
      return;
    }
    boolean bB1 = isOpenTile(tileAt(x1, i));
    boolean bB2 = isOpenTile(tileAt(x1, i - 1));
    if ((bB1) || (bB2)) {
      this.posX = (j << 12);
      if (!startFalling()) {
        Log.logTagged(this.type, this.logId, "JUMP -> WAIT");
        setAnim(3);
        this.state = 4;
        this.subState = 0;
      }
      return;
    }
    if (atEnd != 0) {
      switch (this.subState) {
        case 0:
          this.subState = 1;
          break;
        case 1:
          this.subState = 2;
          break;
        case 2:
          this.subState = 3;
          this.params[2] = this.posY;
          this.params[3] = -128;
          this.params[4] = (((this.flags & 0x1) == 0) ? 2304 : -2304);
          this.params[18] = 0;
          break;
        case 3:
          this.posX += clampParam(4, 0, ((this.flags & 0x1) == 0) ? -128 : 128);
          this.posY += clampParam(3, 2048, 128);
          // 9984 is the offset from posY to the feet used for the landing test; k sits behind or
          // in front of the body depending on facing.
          i = this.posY + 9984 >> 12;
          int k = this.posX + (((this.flags & 0x1) != 0) ? -9728 : 5632);
          if ((isClearRange(k, i)) || (isClearRange(k, (this.posY >> 12) + 1))) {
            checkLanding();
          } else if (Math.abs(this.params[4]) < 1280) {
            Log.logTagged(this.type, this.logId, "Start Falling After Jump...");
            this.params[4] = 0;
            this.state = 1;
            updateDescent();
          } else if (this.params[18] > 3) {
            this.flags |= 2048;
            Log.logTagged(this.type, this.logId, "Camera down....");
          }
          break;
        case 4:
          if (this.health <= 0) {
            playAction(2, 2, 10);
            return;
          }
          if (tryClimbUp()) {
            return;
          }
          j = (this.posX + 2048 >> 12) + ((this.flags & 0x1) == 0 ? 0 : -1);
          int tLeft = j + ((this.flags & 0x1) == 0 ? -1 : 1);
          int tLeftFar = j + ((this.flags & 0x1) == 0 ? -2 : 2);
          i = this.posY >> 12;
          if ((isGroundTile(tileAt(j, i + 1))) && (!isGroundTile(tileAt(tLeft, i + 1)))) {
            setNextState(5, 4, 0);
          } else if ((isGroundTile(tileAt(tLeft, i + 1))) && (!isGroundTile(tileAt(tLeftFar, i + 1)))) {
            setNextState(4, 4, 0);
          } else {
            this.state = 4;
            this.subState = 0;
          }
          this.params[26] = (((this.flags & 0x1) == 0) ? 1536 : -1536);
      }
    }
  }

  private void updateGrab() {
    boolean left = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x1012) != 0);
    boolean right = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x2048) != 0);
    boolean jumpInput = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x404) != 0);
    boolean down = (this.params[27] == 0) && ((GameCanvas.keyHeld & 0x900) != 0);
    // Forward means the held direction matches facing bit 0; every input is ignored while
    // params[27] is nonzero.
    boolean forward = (this.params[27] == 0) && ((this.flags & 0x1) != 0) ? left : right;
    this.flags &= -3073;
    switch (this.subState) {
      case 0:
        setAnim(80);
        this.params[25] = 0;
        int j = this.posX >> 12;
        if ((jumpInput) && (isClearBelow(this.posX, this.posY))) {
          this.subState = 1;
        } else if (down) {
          this.subState = 2;
        } else {
          if (left) {
            if (canStep(1)) {
              this.flags |= 1;
              setNextState(77, 15, 5);
              return;
            }
          }
          if (right) {
            if (canStep(0)) {
              this.flags &= -2;
              setNextState(77, 15, 5);
              return;
            }
          }
          if (this.timer < 0) {
            if (this.timer < -5) {
              this.flags &= -1025;
              this.flags |= 2048;
            }
            this.posY += clampParam(3, 2048, 64);
            handleLanding();
          }
        }
        break;
      case 1:
        setAnim(71);
        if (isClearBelow(this.posX, this.posY)) {
          this.flags |= 1024;
          this.flags &= -2049;
          if (reachedTop()) {
            // Puts the actor 256 units above the top of its tile before it climbs off.
            this.posY = ((this.posY & 0xFFFFF000) - 256);
            setNextState(84, 4, 0);
          } else if (!jumpInput) {
            setNextState(80, 15, 0);
            this.timer = 11;
            this.params[3] = 0;
          }
        } else {
          this.timer = 15;
          this.flags &= -33554433;
          this.params[3] = 0;
          this.posY = this.params[1];
          setNextState(79, 15, 0);
        }
        break;
      case 2:
        setAnim(85);
        if (handleLanding()) {
          this.flags |= 2048;
          this.flags &= -1025;
          if (!down) {
            setNextState(80, 15, 0);
            this.timer = 11;
          }
        }
        break;
      // Case 5 falls through to 3 on purpose, after setting subState to 3 so the next tick runs
      // case 3 directly.
      case 5:
        this.subState = 3;
      case 3:
        if (canStep(this.flags)) {
          if (this.params[25] == 1) {
            forward |= jumpInput;
          }
          setAnim(17);
          if ((snapToWall()) || (!forward)) {
            setNextState(76, 15, 0);
            this.timer = 11;
            this.params[3] = 0;
          }
        } else if (snapToWall()) {
          setNextState(76, 15, 0);
          this.timer = 11;
          this.params[3] = 0;
        } else {
          this.flags &= -3073;
          this.state = 7;
          if ((GameCanvas.keyHeld & 0x404) != 0) {
            this.subState = 1;
          } else {
            this.subState = 3;
            this.params[2] = this.posY;
            this.params[3] = -128;
            this.params[4] = (((this.flags & 0x1) == 0) ? 2304 : -2304);
            this.params[18] = 0;
          }
          updateAirborne();
        }
    }
  }

  private void updateWalk() {
    if (checkTerrain(true)) {
      setAnim(6);
      moveHorizontally(true);
      if (tryClimbUp()) {
        return;
      }
      if (updateStandoff()) {
        return;
      }
      if ((this.frame == 0) || (this.frame == 2)) {
        GameCanvas.setShakeTicks(4);
        addDust(2, this);
      }
    } else {
      this.state = 4;
      this.subState = 0;
      chooseNextState();
    }
  }

  private void moveHorizontally(boolean speedUp) {
    if (GameCanvas.chapter != 2) {
      return;
    }
    // params[26] is the horizontal speed and is only used in chapter 2; it is capped at ±3072 and
    // changes by 128 per tick.
    int w = this.params[26];
    if (w != 0) {
      // turning is 1 when the speed sign points against facing bit 0.
      int turning = ((this.flags & 0x1) == 0) ? 1 : 0;
      turning ^= ((w > 0) ? 1 : 0);
      // The facing is flipped only while updateStandoff runs, so the standoff check looks in the
      // direction of motion.
      if (turning != 0) {
        this.flags ^= 1;
        boolean canStep = updateStandoff();
        this.flags ^= 1;
        if (canStep) {
          return;
        }
      } else if (updateStandoff()) {
        return;
      }
      // While turning under speed-up the position is held and only the speed changes.
      if ((turning == 0) || (!speedUp)) {
        this.posX += w;
      }
    }
    if (speedUp) {
      if ((this.flags & 0x1) == 0) {
        w += 128;
        if (w > 3072) {
          w = 3072;
        }
      } else {
        w -= 128;
        if (w < -3072) {
          w = -3072;
        }
      }
    } else if (w > 0) {
      w -= 128;
    } else if (w < 0) {
      w += 128;
    }
    this.params[26] = w;
  }

  private void chooseNextState() {
    if (this.subState != 0) {
      this.params[26] = 0;
      updateAi2();
      return;
    }
    if (this.params[21] > 0) {
      setNextState(18, 11, 0);
      GameCanvas.playSound(5);
      this.timer = 18;
      this.params[21] = 0;
      GameCanvas.setSpeedFast();
      return;
    }
    // Resets the shared difficulty every time the idle state is chosen.
    difficulty = 0;
    boolean tribe = (companion != null) || (dinoTwo != null);
    this.params[18] = 0;
    this.params[27] = 0;
    if (tribe) {
      setAnim(31);
    } else {
      setAnim(3);
    }
    if (this.params[26] != 0) {
      moveHorizontally(false);
    }
    if (startFalling()) {
      return;
    }
    if (chooseBehavior()) {
      return;
    }
    if (tryClimbUp()) {
      return;
    }
    if (tryRoll()) {
      return;
    }
    if (hasSurfaceFlag(true)) {
      this.flags ^= 1;
      setNextState(13, 4, 0);
    } else if (checkTerrain(true)) {
      if (GameCanvas.skipEvents) {
        this.state = 6;
      } else {
        this.params[19] = 4;
        this.state = 5;
      }
    }
  }

  private void updateFall() {
    setAnim(this.params[19]);
    if (this.animId != 7) {
      moveHorizontally(true);
    }
    if (tryRoll()) {
      return;
    }
    if (tryClimbUp()) {
      return;
    }
    if (this.animId == 4) {
      if (updateStandoff()) {
        return;
      }
      if ((checkTerrain(true)) &&
      (this.frame == 3)) {
        this.state = 6;
        return;
      }
    }
    if (isAtFrameEnd()) {
      this.state = 4;
      this.subState = 0;
    }
  }

  private void updateTargeting() {
    // Flag 0x800000 marks the cooldown after a cycle; while it is set, nothing happens until the
    // timer goes negative.
    if ((this.flags & 0x800000) == 0) {
      int[] hb = getHitBox();
      hb[0] = (this.posX - 512);
      hb[2] = (this.posX + 512);
      int[] hbD = dinosaur.getHitBox();
      if ((boxesOverlap(hb, hbD)) &&
      (dinosaur.health > 0)) {
        dinosaur.posX = this.posX;
        dinosaur.posY = this.posY;
        dinosaur.setFrameRange(0, 7);
      }

      if (isAtFrameEnd()) {
        // Switches between subStates 0 and 1, each with its own duration from params[0] or
        // params[1].
        this.subState = (1 - this.subState);
        this.timer = this.params[this.subState];
        this.flags |= 8388608;
      }
    } else if (this.timer < 0) {
      this.flags &= -8388609;
      this.frame = 0;
      this.actionStep = 0;
      if (hasFlag(2)) {
        GameCanvas.playSound(19);
      }
    }
  }

  private void positionPartner() {
    int angle = this.params[3];
    // The partner hangs params[1] segments of 2048 along the current angle, plus a fixed 10240
    // downward offset.
    int dist = this.params[1] * 2048;
    int dx = dist * cos(angle >> 8) >> 8;
    int dy = dist * sin(angle >> 8) >> 8;
    dinosaur.posX = (this.posX + dx);
    dinosaur.posY = (this.posY + dy + 10240);
  }

  // Returns the even segment index touched by the dinosaur, or -1.
  private int findStepIndex() {
    Actor d = dinosaur;
    // Cheap range checks first: the dinosaur must be at least 4096 below this actor and within
    // params[0] * 2048 sideways.
    if (d.posY < this.posY + 4096) {
      return -1;
    }
    int minDist = 2048 * this.params[0];
    if (d.posX > this.posX + minDist) {
      return -1;
    }
    if (d.posX < this.posX - minDist) {
      return -1;
    }
    if (d.posY > this.posY + minDist + 12288) {
      return -1;
    }
    // Fewer than four segments can never give a usable index, because the cap below would go
    // negative.
    if (this.params[0] < 4) {
      return -1;
    }
    int[] dHb = d.getHitBox();
    // With flag 0x400000 set the dinosaur's box is clipped to at most 8192 units above its feet,
    // and narrowed to 1024 each side while it is in state 7.
    if ((this.flags & 0x400000) != 0) {
      if (dHb[1] < d.posY - 8192) {
        dHb[1] = (d.posY - 8192);
      }
      if (d.state == 7) {
        dHb[0] = (d.posX - 1024);
        dHb[2] = (d.posX + 1024);
      }
    }
    int angle = this.params[3];
    int dx = 2048 * cos(angle >> 8) >> 8;
    int dy = 2048 * sin(angle >> 8) >> 8;
    int i = -1;
    // Walks the first params[1] segments along the angle; each test box spans one step of dx,
    // widened by 1024 on both sides.
    for (int j = 0; j < this.params[1]; j++) {
      if (dx > 0) {
        this.tempBox[0] = (this.posX + j * dx - 1024);
        this.tempBox[2] = (this.posX + j * dx + dx + 1024);
      } else {
        this.tempBox[0] = (this.posX + j * dx + dx - 1024);
        this.tempBox[2] = (this.posX + j * dx + 1024);
      }
      this.tempBox[1] = (this.posY + dy * j);
      this.tempBox[3] = (this.posY + dy * j + dy);
      if (boxesOverlap(dHb, this.tempBox)) {
        i = j;
        break;
      }
    }
    // No hit on the angled part, so the rest of the length is tested as a vertical column hanging
    // from the angled part's end, one 2048-unit step per segment.
    if (i == -1) {
      int v = this.params[1] * dx;
      if (dx > 0) {
        this.tempBox[0] = (this.posX + v - 1024);
        this.tempBox[2] = (this.posX + v + dx + 1024);
      } else {
        this.tempBox[0] = (this.posX + v + dx - 1024);
        this.tempBox[2] = (this.posX + v + 1024);
      }
      for (int j = this.params[1]; j < this.params[0]; j++) {
        this.tempBox[1] = (this.posY + j * dy);
        this.tempBox[3] = (this.posY + j * dy + dy);
        if (boxesOverlap(dHb, this.tempBox)) {
          i = j;
          break;
        }
      }
    }
    if (i == -1) {
      return -1;
    }
    // Caps the index to four segments short of params[0], so with params[0] = 10 any hit past 6
    // reports 6.
    if (i > this.params[0] - 4) {
      i = this.params[0] - 4;
    }
    // Clears bit 0 so only even segment indices are returned; e.g. a hit at 7 with params[0] = 12
    // is first capped to 8, then stays 8, and a hit at 5 becomes 4.
    i &= 0xfffe;
    return i;
  }

  private void paint2(Graphics g) {
    int xx = 0;
    int yy = 0;
    // Position and camera are in 1/256 pixel units; shifting by 8 gives screen pixels.
    int x = xx + (this.posX >> 8) * 1 / 1 + (GameCanvas.cameraX >> 8) * 1 / 1;
    int y = yy + (this.posY >> 8) * 1 / 1 + (GameCanvas.cameraY >> 8) * 1 / 1;
    int dx;
    if ((this.flags & 0x400000) != 0) {
      dx = this.params[0];
      for (int i = 1; i <= dx; i++) {
        // Stops once the column passes y = 176, since blocks further down are not drawn.
        if (y > 176) {
          return;
        }
        if (y > -4096) {
          this.animTable.drawBlock(g, 4, x, y, 0, 0, 0);
        }
        y += 8;
      }

      this.animTable.drawBlock(g, 10, x, y, 0, 0, 0);
    } else {
      dx = this.params[3];
      int dvx = 2048 * cos(dx >> 8) >> 8;
      int dvy = 2048 * sin(dx >> 8) >> 8;

      // Picks the drawn frame from the angle; adding 2880, half of 5760, rounds to the nearest
      // step, e.g. dx = 0 gives (0 + 25920) / 5760 = 4.
      int frame = dx + 23040 + 2880;
      frame /= 5760;

      int n1 = this.params[1];
      int n2 = this.params[0];
      // Positions are kept with 8 extra fraction bits so sub-pixel steps of dvx and dvy add up
      // across blocks.
      int xR = x << 8;
      int yR = y << 8;
      // A purely vertical angle draws one angled block only, and the rest are drawn as the
      // straight column below.
      if (dvx == 0) {
        n1 = 1;
      }
      for (int j = 1; j <= n1; j++) {
        this.animTable.drawBlock(g, frame, xR >> 8, yR >> 8, 0, 0, 0);
        xR += dvx;
        yR += dvy;
      }
      x = xR >> 8;
      y = yR >> 8;
      for (int i = n1 + 1; i <= n2; i++) {
        this.animTable.drawBlock(g, 4, x, y, 0, 0, 0);
        y += 8;
      }
    }
  }

  private final void clearSpeeds() {
    this.params[4] = 0;
    this.params[5] = 0;
  }

  private void updatePhysics() {
    int dx = this.params[2];
    int dy = this.params[3];
    if ((dx != 0) || (dy != 0)) {
      // Angular velocity (dx) and angle (dy) are integrated; the restoring term uses cos of the
      // angle, so it swings like a pendulum.
      dy += dx << 1;
      dx -= cos(dy >> 8) << 1;
      // When params[6] is 1, each change of side of the angle's sign costs an eighth of the speed,
      // which damps the swing.
      if (this.params[6] == 1) {
        int d = this.subState;
        this.subState = ((dy > 0) ? 1 : -1);
        if (d != this.subState) {
          dx -= (dx >> 3);
        }
      }

    }

    // While attached, the dinosaur's input may change the speed and angle, so params 2 and 3 are
    // written out before handleInput and read back after it.
    if (this.state == 1) {
      this.params[2] = dx;
      this.params[3] = dy;
      dinosaur.handleInput();
      dx = this.params[2];
      dy = this.params[3];
    }
    switch (this.state) {
      case 0:
        if (((dinosaur.state == 7) || ((dinosaur.state == 1) &&
          (dinosaur.isBehind(this)))) && (dinosaur.params[25] != this.logId) && ((dinosaur.flags & 0x40000) == 0) &&
          (dinosaur.health > 0)) {
          int h = findStepIndex();
          if (h >= 0) {
            this.params[1] = h;
            this.state = 1;
            dinosaur.target = this;
            if ((this.flags & 0x400000) == 0) {
              // An attachment index of 0 is moved to 2 so the partner never hangs at the pivot
              // itself.
              if (this.params[1] == 0) {
                this.params[1] = 2;
              }

              // Attaching gives a push in the dinosaur's facing direction: 512 on the angle and
              // 1280 on the speed.
              if (this.params[6] == 1) {
                if ((dinosaur.flags & 0x1) != 0) {
                  dy -= 512;
                  dx -= 1280;
                } else {
                  dy += 512;
                  dx += 1280;
                }
              }
              this.params[2] = dx;
              this.params[3] = dy;
            }
            positionPartner();
            dinosaur.flags |= 262144;
            dinosaur.state = 4;
            dinosaur.subState = 0;
            // Storing this logId stops the same dinosaur from reattaching at once, since the check
            // above skips a rope whose id matches.
            dinosaur.params[25] = this.logId;
            dinosaur.setAnim(37);
          }
        }
        break;
      case 1:
        positionPartner();
    }

    // The angle is clamped to ±20480, and the speed is dropped to 0 at the limit so it does not
    // keep pushing.
    if (dy < -20480) {
      dy = -20480;
      dx = 0;
    }
    if (dy > 20480) {
      dy = 20480;
      dx = 0;
    }
    // When both values are below 128 in magnitude, the swing is treated as stopped.
    if (((dy & 0xFFFFFF80) == 0) && ((dx & 0xFFFFFF80) == 0)) {
      dx = 0;
      dy = 0;
    }
    this.params[2] = dx;
    this.params[3] = dy;
  }

  private void scanNeighbours() {
    Actor rival = null;
    Actor enemy = null;
    boolean tall = (this == player) && (this.state == 15);
    companion = null;
    dinoTwo = null;
    sideTarget = null;
    // Player with a target keeps the lists cleared and leaves forced as it was.
    if ((this == player) && (this.target != null)) {
      return;
    }
    forced = false;
    for (int n = 0; n < GameCanvas.projectileCount; n++) {
      Actor t = GameCanvas.projectiles[n];
      // Skips hidden entries, and skips entries that lack both flag 0x40000000 and flag 1.
      if (((t.flags & 0x800000) != 0) || ((t.flags & 0x40000000) == 0) && (!t.hasFlag(1))) {
        continue;
      }

      if (t.health <= 0) {
        continue;
      }
      if (t.hasFlag(2)) {
        forced = true;
      }

      int tempY = Math.abs(this.posY - t.posY);
      // While player is in state 15, only entries 4096 to 16384 vertically away count; otherwise
      // any entry within 8192 counts.
      if (tall) {
        if ((tempY < 4096) ||
        (tempY > 16384)) {
          continue;
        }
      } else if (Math.abs(tempY) > 8192) {
        continue;
      }
      if (this.posX > t.posX) {
        if ((companion == null) ||
        (companion.posX < t.posX)) {
          companion = t;
        }
      } else if ((dinoTwo == null) ||
      (dinoTwo.posX > t.posX)) {
        dinoTwo = t;
      }
      if (t.type == 1671174) {
        if (this.posX > t.posX) {
          if ((rival == null) ||
          (rival.posX < t.posX)) {
            rival = t;
          }
        } else if ((enemy == null) ||
        (enemy.posX > t.posX)) {
          enemy = t;
        }
      }
    }

    if (tall) {
      return;
    }
    // Swaps the nearest left and right so that, with facing bit 0 set, companion is the one ahead.
    if ((this.flags & 0x1) != 0) {
      Actor tempek = companion;
      companion = dinoTwo;
      dinoTwo = tempek;
      sideTarget = rival;
    } else {
      sideTarget = enemy;
    }
  }

  final void initAsMain(int px, int py, boolean flipped) {
    Log.logTagged(this.type, this.logId, "Init Main Character...");
    mainActor = this;

    this.target = null;
    this.health = 100;
    this.params[14] = 0;
    // 33554432 is flag bit 25; every other flag is cleared and only the facing bit 0 may be set
    // again.
    this.flags = 33554432;
    if (flipped) {
      this.flags |= 1;
    }
    this.state = 4;
    this.subState = 0;
    setAnim(3);

    this.posX = px;
    // Starts 256 above the spawn point so snapToFloor can settle the actor onto the ground.
    this.posY = (py - 256);
    snapToFloor();
    // params 0 to 2 record the spawn position after snapping.
    this.params[0] = this.posX;
    this.params[1] = this.posY;
    this.params[2] = this.posY;

    Log.logTagged(this.type, this.logId, "...Init Main Character");
  }

  private static final Actor acquireFromPool() {
    for (int i = 0; i < pool.length; i++) {
      // State 3 marks a free pool slot; it is reset and registered again before being returned.
      // Returns null when every slot is in use.
      if (pool[i].state == 3) {
        pool[i].timer = -1;
        pool[i].health = -1;
        pool[i].flags &= -4097;
        GameCanvas.addObject(pool[i]);
        return pool[i];
      }
    }

    return null;
  }

  static final void initPool(int size) {
    pool = new Actor[size];
    for (int i = 0; i < size; i++) {
      pool[i] = new Actor(-1, 0, 0, 4);
      pool[i].state = 3;
      // Flag 0x40000000 marks pooled actors.
      pool[i].flags |= 1073741824;
    }
  }

  static final void releasePool() {
    if (pool != null) {
      for (int i = 0; i < pool.length; i++) {
        GameCanvas.removeObject(pool[i]);
      }

    }
  }
}
