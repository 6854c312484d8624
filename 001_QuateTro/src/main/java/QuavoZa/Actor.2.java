package QuavoZa;

public final class Actor {
	static Actor[] pool;
	int type;
	int flags;
	int abs;
	int variant;
	int logId;
	int posX;
	int posY;
	int anim;
	int attackType;
	int state;
	int subState;
	int health;
	int timer;
	AnimTable sprite;
	int animId;
	int frame;
	int actionStep;
	int[] bounds = new int[4];
	int params[];
	Actor target;
	static Actor defaultTarget;
	static Actor player;
	static Actor carried;
	static Actor helper;
	static Actor hintSprite;
	static Actor dinosaur;
	static Actor rival;
	static Actor companion;
	static Actor dinoTwo;
	static boolean forced;
	static int attackCooldown;
	static short[] animData;
	static boolean paused;

    private boolean isClearRange(int x, int row) {
    	// Scans every tile column covered by the actor's half-width params[10] on each side of x;
    	// x is in the same 12-bit tile fixed point as posX.
    	int lo = x - params[10] >> 12;
    	int hi = x + params[10] >> 12;
    	// For type 1671174 on anim 2 the scan reaches 1536 units (three eighths of a tile) further
    	// on the side it faces, bit 0 of flags choosing the side.
    	if (type == 1671174 && animId == 2) {
    		if ((flags & 1) == 0)
    			hi = x + params[10] + 1536 >> 12;
    		else
    			lo = x - params[10] - 1536 >> 12;
    	}
    	// Returns true only if every column in the span is solid; a single non-solid tile fails
    	// the whole range.
    	for (int col = lo; col <= hi; col++) {
    		int tile = tileAt(col, row);
    		if (!isSolidTile(tile))
    			return false;
    	}
    	return true;
    }

	/**
	 * On failure posX is restored from params[0], so the caller must have saved the old X there
	 * before moving; posY is not restored.
	 */
	private boolean moveAndCheck(int animIndex) {
		setAnim(animIndex);
		if (!canStand()) {
			posX = params[0];
			return false;
		}
		return true;
	}

	/**
	 * State 0 is a wait state: awaitAnim moves to params[5]/params[6] once the current animation
	 * ends, so those two slots must be free for this use.
	 */
	private void setNextState(int animId, int nextState, int nextSubState) {
		setAnim(animId);
		params[5] = nextState;
		params[6] = nextSubState;
		state = 0;
	}

	/**
	 * Returns false only for states it does not own, letting callers such as updateAi3 fall
	 * through to their own switch.
	 */
	private boolean updateState() {
		switch (state) {
		case 0:
			awaitAnim();
			break;
		case 1:
			updateDescent();
			break;
		case 2:
			finishJump();
			break;
		case 3:
			updateRest();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * While resting, health is forced to 0 each tick and the action returns to 0 only when timer
	 * reaches 0; a timer of -1, as set by the 1671174 constructor, never reaches 0 here.
	 */
	private void updateRest() {
		health = 0;
		setAnim(params[12]);
		if ((type & 0x100000) != 0) {
			// For types with bit 0x100000, flag 0x8000 caps the remaining rest at 5 ticks, and at
			// tick 4 params[8] is set to 4.
			if ((flags & 0x8000) != 0
					&& timer > 5)
				timer = 5;
			if (timer == 4)
				params[8] = 4;
		}
		if (timer == 0)
			setAction(0, 0);
	}

	private void finishJump() {
		if (isAtFrameEnd()) {
			state = 3;
			// params[13] holds the rest length; a value of 0 skips state 3 entirely.
			timer = params[13];
			if (timer == 0)
				setAction(0, 0);
		}
	}

	private void updateDescent() {
		// Bit 0x40000000 is set for the whole fall; updateAi3 clears it only while flag 0x8000 is
		// unset and health is positive.
		flags |= 0x40000000;
		setAnim(0);
		// params[4] is horizontal speed in 1/256 tile units; shifting by 8 brings it to the 12-bit
		// position scale.
		posX += params[4] << 8;
		// Vertical speed in params[3] grows by 512 per tick up to 3072; for example starting from
		// 0 it reaches the cap after six ticks.
		posY += clampParam(3, 3072, 512);
		fixEdges();
		int tileY = posY >> 12;
		// Positions are fixed-point with 12 fractional bits per tile, so posY >> 12 is the tile
		// row; being three rows past the map height means the actor has left the level, and it is
		// sent to action 1000 instead of continuing to fall.
		if (tileY - 3 >= GameCanvas.mapHeight) {
			Log.logTagged(type, logId, "Below Level...");
			flags &= ~0xc00;
			setAction(1000, 0);
			return;
		}
		int tileX = posX >> 12;
		if (health > 0) {
			if (type == 196608) {
				// params[27] is a grace countdown before ledge grabbing is allowed; onHit sets it
				// to 17.
				if (params[27] > 0) {
					params[27]--;
				} else {
					flags &= ~0xc00;
					if (params[18] > 5) {
						flags |= 0x800;
						Log.logTagged(type, logId, "Camera down....");
					}
					// 999 marks no grab found. Facing left (flag bit 0 set) three columns are
					// tried from farthest to nearest, facing right only two, and the first match
					// wins.
					int dropOffset = 999;
					if ((flags & 1) != 0) {
						if (isBlockedArea(tileX - 3, tileX - 2, tileY - 3, tileY - 4))
							dropOffset = 0;
						else if (isBlockedArea(tileX - 2, tileX - 1, tileY - 3, tileY - 4))
							dropOffset = 1;
						else if (isBlockedArea(tileX - 1, tileX - 0, tileY - 3, tileY - 4))
							dropOffset = 2;
					} else if (isBlockedArea(tileX + 2, tileX + 1, tileY - 3, tileY - 4)) {
						dropOffset = 0;
					} else if (isBlockedArea(tileX + 1, tileX + 0, tileY - 3, tileY - 4)) {
						dropOffset = -1;
					}
					if (dropOffset != 999) {
						posX = tileX + dropOffset << 12;
						// Places the actor one tile plus 3840 units below the grab row's top, that
						// is just under 2 tiles below it, matching the hanging pose that state 8
						// starts from.
						posY = (tileY << 12) + 4096 + 3840;
						state = 8;
						subState = 1;
						flags &= ~0xc00;
						updateSpinUp();
						return;
					} else if (tryJump(true)) {
						return;
					} else if (isClearBelow(posX, posY)) {
						state = 15;
						subState = 0;
						params[3] = 0;
						return;
					}
				}
			} else if (type == 458754) {
				if (tryClimbWall(false))
					return;
			}
		}
		// The landing check runs after the grab checks, so a grab found on the same tick takes
		// priority over landing.
		if (isClearRange(posX, tileY)) {
			Log.logTagged(type, logId, "Landing...");
			flags &= ~0xc00;
			snapToFloor();
			checkLanding();
			return;
		}
	}

	private void awaitAnim() {
		if (isAtFrameEnd()) {
			state = params[5];
			subState = params[6];
		}
	}

	/**
	 * delta's sign selects the direction: a positive delta caps the value at limit, a zero or
	 * negative one floors it there. The result is stored back as well as returned.
	 */
	private int clampParam(int index, int limit, int delta) {
		int value = params[index] + delta;
		if (delta > 0) {
			if (value > limit)
				value = limit;
		} else if (value < limit) {
			value = limit;
		}
		params[index] = value;
		return value;
	}

	/**
	 * A grab spot needs support at (x1,y1) and no blocking tile at the other three corners of the
	 * 2x2 area.
	 */
	private static boolean isBlockedArea(int x1, int x2, int y1, int y2) {
		return isSupportTile(tileAt(x1, y1))
				&& !isBlockingTile(tileAt(x1, y2))
				&& !isBlockingTile(tileAt(x2, y1))
				&& !isBlockingTile(tileAt(x2, y2));
	}

	private static boolean isBlockedSide(int x1, int x2, int y1, int y2) {
		return isBlockedArea(x1, x2, y1, y2)
				&& !isBlockingTile(tileAt(x2, y1 + 1))
				&& !isBlockingTile(tileAt(x2, y1 + 2));
	}

	/**
	 * Bit 0 of flags picks which key mask counts as forward, so this and checkTerrain read the
	 * same masks with opposite facing.
	 */
	private boolean hasSurfaceFlag(boolean flag) {
		int keys = flag ? GameCanvas.keyHeld : GameCanvas.keyPressed;
		if ((flags & 1) == 0)
			return (keys & 0x1010) != 0;
		else
			return (keys & 0x2040) != 0;
	}

	private boolean isHazard() {
		return (GameCanvas.keyPressed & 0x4020) != 0;
	}

	private boolean hasSpecialTerrain() {
		return (GameCanvas.keyPressed & 0x900) != 0;
	}

	private boolean checkTerrain(boolean flag) {
		int keys = flag ? GameCanvas.keyHeld : GameCanvas.keyPressed;
		if ((flags & 1) != 0)
			return (keys & 0x1010) != 0;
		else
			return (keys & 0x2040) != 0;
	}

	private static boolean checkSpecialTerrain(boolean flag, int flags) {
		int keys = flag ? GameCanvas.keyHeld : GameCanvas.keyPressed;
		return (keys & 0x404) != 0
				|| ((keys & 8) != 0 && (flags & 1) == 0)
				|| ((keys & 2) != 0 && (flags & 1) != 0);
	}

	private boolean isOnLadder() {
		return (GameCanvas.keyPressed & 0x404) != 0;
	}

	private static boolean hasCeilingBlock(int x, int y) {
		// Checks the tile at y and the two rows above it.
		for (int k = 0; k < 3; k++) {
			if (isBlockingTile(tileAt(x, y - k)))
				return true;
		}
		return false;
	}

	Actor(int type, int spriteId, int x, int y, int[] data) {
		// Spawn coordinates come in 1/16 tile units; shifting by 8 gives the 12-bit tile fixed
		// point used by posX and posY.
		posX = x << 8;
		posY = y << 8;
		attackType = 4;
		this.type = type;
		sprite = getSprite(spriteId);
		switch (type) {
		default:
			break;
		case 8: // '\b'
			params = new int[7];
			variant = data[0];
			state = 0;
			subState = data[1];
			health = data[2];
			for (int i = 0; i < 7; i++)
				params[0+i] = data[i+3];
			flags |= 0x40000000;
			break;
		case 9: // '\t'
			attackType = 3;
			flags |= 0x42000000;
			params = new int[2];
			health = 1;
			state = data[0];
			variant = data[1];
			setAnim(state);
			break;
		case 26: // '\032'
			flags = 0x2000000;
			params = new int[3];
			params[0] = posX;
			params[1] = posY;
			state = 1;
			setAnim(0);
			// Only this case tolerates null data, and it returns without being added through
			// GameCanvas.addObject.
			if (data == null)
				return;
			break;

		case 36: // '$'
			params = new int[8];
			flags = 0x40800000;
			variant = data[0];
			animId = -1;
			frame = 0;
			actionStep = -1;
			params[0] = data[2];
			break;

		case 37: // '%'
			variant = data[0];
			state = 0;
			health = 1;
			setAnim(0);
			break;

		case 38: // '&'
			params = new int[2];
			params[0] = data[1];
			params[1] = data[2];
			if (data[0] == 1)
				flags |= 1;
			setAnim(0);
			break;

		case 39: // '\''
			params = new int[2];
			setAnim(data[0]);
			break;

		case 40: // '('
			// This case keeps the caller's array as params, so params[7] -= offset changes the
			// caller's data too.
			params = data;
			flags |= 0x40000000;
			abs = 2;
			int offset = 0;
			switch (params[6]) {
			case 0: // '\0'
				offset = 8;
				break;
			case 1: // '\001'
				offset = 12;
				break;

			case 3: // '\003'
				offset = 7;
				animId = -1;
				frame = 2;
				actionStep = -1;
				break;

			case 5: // '\005'
				animId = -1;
				frame = 2;
				actionStep = -1;
				offset = 6;
				break;
			}
			params[7] -= offset;
			if (params[6] == 1) {
				animId = -1;
				frame = 0;
				actionStep = -1;
			}
			attackType = 3;
			break;

		case 52: // '4'
            flags |= 0x40000000;
            variant = data[0];
            state = data[1];
			subState = 0x5000;
			break;

		case 65537:
			params = new int[16];
			health = 1;
			params[15] = data[0];
			params[10] = 768;
			flags = 0x42800000;
			state = 4;
			snapToFloor();
			setAnim(9);
			switch (data[0]) {
			case 0: // '\0'
				rival = this;
				variant = 199;
				break;
			case 2: // '\002'
				dinosaur = this;
				break;
			default:
				break;
			}
			break;

		case 196608:
			variant = 197;
			attackType = 3;
			params = new int[29];
			params[10] = 2048;
			params[26] = 0;
			player = this;
			break;

		case 458754:
			variant = 198;
			attackType = 3;
			params = new int[29];
			params[9] = 0;
			params[10] = 768;
			params[14] = -1;
			dinosaur = this;
			break;

		case 327683:
			variant = 199;
			params = new int[20];
			params[10] = 768;
			params[9] = -1;
			params[15] = 144;
			params[16] = 144;
			health = 100;
			state = 4;
			subState = 0;
			timer = 8;
			flags = 0x2000000;
			rival = this;
			if (data[0] == 1)
				flags |= 1;
			setAnim(3);
			snapToFloor();
			break;

		case 524334:
			params = new int[14];
			setAnim(24);
			state = 0;
			health = 45;
			if ((data[0] & 1) == 1)
				flags |= 1;
			attackType = 2;
			// This case adds itself and returns early, skipping the area bounds and the shared
			// addObject at the end.
			GameCanvas.addObject(this);
			initState();
			return;

		case 557090:
			params = new int[6];
			setAnim(0);
			attackType = 4;
			health = 10;
			if (data[0] == 0) {
				flags = 0xC2000000;
				params[0] = data[1];
				params[3] = data[2];
				params[4] = data[3];
				params[5] = data[4];
				break;
			}
			variant = data[1];
			params[1] = 0;
			params[2] = 0;
			state = 4;
			break;

		case 622635:
			params = new int[16];
			flags = 0x2000000;
			if ((data[0] & 1) == 1)
				flags |= 1;
			if (data[1] == 0) {
				health = 2;
				setAnim(2);
				state = 4;
				break;
			}
			health = 1;
			setAnim(3);
			state = 5;
			initAlternateState();
			break;

		case 622639:
			params = new int[18];
			health = 1;
			setAnim(26);
			state = 4;
			flags = 0x2000000;
			if ((data[2] & 1) == 1)
				flags |= 1;
			params[14] = data[0] * 1 / 1 << 8;
			params[15] = data[1] * 1 / 1 << 8;
			params[17] = data[3];
			params[10] = 2560;
			snapToFloor();
			break;

		case 851972:
			params = new int[22];
			params[9] = 1;
			params[10] = 768;
			params[15] = (data[0] << 8) * 1 / 1;
			params[16] = (data[1] << 8) * 1 / 1;
			params[17] = data[2];
			params[18] = data[3];
			params[20] = data[5];
			params[21] = data[6];
			// Swaps the range ends so that params[15] is never greater than params[16].
			if (params[15] > params[16]) {
				int tmp = params[15];
				params[15] = params[16];
				params[16] = tmp;
			}
			flags = 0x2000000;
			if ((data[4] & 1) != 0)
				flags |= 1;
			state = 10;
			subState = 4;
			health = 1;
			setAnim(39);
			snapToFloor();
			params[19] = posY;
			break;

		case 1671173:
			variant = 195;
			params = new int[34];
			params[14] = (data[0] << 8) * 1 / 1;
			params[15] = (data[1] << 8) * 1 / 1;
			params[16] = data[2];
			params[17] = data[3];
			flags = 0x42000000;
			if ((data[4] & 1) != 0)
				flags |= 1;
			params[32] = data[5];
			params[33] = data[6];
			params[21] = 45056;
			params[22] = 16384;
			params[25] = 14336;
			params[26] = 10;
			params[30] = 5;
			params[10] = 4096;
			state = 10;
			if (GameCanvas.levelIndex == 5)
				health = 500;
			else
				health = 700;
			setAnim(10);
			snapToFloor();
			params[18] = posY;
			break;

		case 1671174:
			params = new int[35];
			params[14] = (data[0] << 8) * 1 / 1;
			params[15] = (data[1] << 8) * 1 / 1;
			params[16] = data[2];
			params[17] = data[3];
			params[26] = data[5] + 10;
			params[24] = data[8];
			if (params[14] > params[15]) {
				int tmp = params[14];
				params[14] = params[15];
				params[15] = tmp;
			}
			flags = 0x2000000;
			if ((data[4] & 1) != 0)
				flags |= 1;
			params[10] = 3072;
			snapToFloor();
			// A direction value above 1 spawns the actor already at rest: state 3 with timer -1
			// keeps it there for good.
			if (data[4] > 1) {
				params[12] = 2;
				state = 3;
				health = 0;
				timer = -1;
				setAnim(2);
				break;
			}
			// data[6] and data[7] each pack two decimal values; for example data[6] = 307 gives
			// params[30] = 7 and params[31] = 3.
			params[30] = data[6] % 100;
			params[31] = data[6] / 100;
			params[32] = data[7] / 100;
			params[33] = data[7] % 100;
			if (params[26] == 10) {
				params[21] = 36864;
			} else {
				params[21] = 16384;
			}
			params[22] = 24576;
			params[25] = 10240;
			if (params[31] == 0) {
				params[34] = 0;
			} else {
				params[34] = 1;
			}
			state = 4;
			subState = 4;
			health = 50;
			setAnim(params[26]);
			params[18] = posY;
			break;

		case 1671175:
			params = new int[32];
			params[14] = (data[0] << 8) * 1 / 1;
			params[15] = (data[1] << 8) * 1 / 1;
			params[16] = data[2];
			params[17] = data[3];
			params[30] = data[5];
			params[24] = data[6];
			flags = 0x2000000;
			if (data[4] == 1)
				flags |= 1;
			state = 4;
			subState = 4;
			setAnim(10);
			params[10] = 3072;
			snapToFloor();
			params[21] = 28672;
			params[22] = 14336;
			params[25] = 5120;
			params[26] = 10;
			health = 20;
			params[18] = posY;
			break;

		case 2097175:
			variant = 196;
			params = new int[9];
			params[4] = (data[0] << 8) * 1 / 1;
			params[5] = (data[1] << 8) * 1 / 1;
			params[6] = (data[0] + data[2] << 8) * 1 / 1;
			params[7] = (data[1] + data[3] << 8) * 1 / 1;
			params[8] = data[4];
			setAnim(58);
			break;

		case 4194325:
			attackType = 0;
			// The array length grows with data[1]; params[0] is its width at 16 units per step, so
			// data[1] = 3 gives width 48 and height 16 for the solid area.
			params = new int[5 + data[1]];
			params[2] = data[1];
			params[3] = data[2];
			params[0] = 16 * params[2];
			params[1] = 16;
			setAnim(data[0]);
			GameCanvas.markTilesSolid(posX, posY, params[0], params[1]);
			break;

		case 4194318:
			attackType = 3;
			params = new int[9];
			params[0] = 10;
			params[1] = 10;
			variant = data[0];
			actionStep = -1;
			animId = -1;
			frame = data[1];
			if (data[2] == 0)
				flags = 0x20800000;
			break;

		case 4194354:
			params = new int[10];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			variant = data[2];
			state = (data[3] & 2) == 0 ? 0 : 1;
			params[4] = data[3] & 1;
			params[2] = data[4];
			params[3] = data[5];
			params[5] = data[6] * 1 / 1;
			params[6] = data[7] * 1 / 1;
			params[7] = data[8];
			// data[9] packs two decimal digits; for example 42 gives params[8] = 4 and params[9] =
			// 2.
			params[8] = data[9] / 10;
			params[9] = data[9] % 10;
			health = params[7] + 1;
			break;

		case 4194355:
			params = new int[9];
			state = 1;
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[2] = data[2];
			params[3] = data[3];
			params[4] = (data[4] * 1 / 1 << 8);
			params[5] = (data[5] * 1 / 1 << 8) - params[4];
			params[6] = data[6];
			params[7] = data[7];
			params[8] = data[8];
			health = params[6];
			break;

		case 6291467:
			variant = data[5];
			params = new int[6];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[4] = data[2];
			params[5] = data[3];
			params[2] = data[4] & 1;
			target = GameCanvas.findObjectById(data[6]);
			// params[2] comes from data[4] & 1 and can only be 0 or 1, so this branch never runs.
			if (params[2] == 2)
				params[2] = 1;
			if ((data[4] & 2) != 0)
				health = -1;
			else
				health = data[7];
			break;

		case 6291468:
			params = new int[8];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[4] = data[2] * 1 / 1;
			params[5] = data[3] * 1 / 1;
			params[2] = 1;
			params[6] = data[5];
			params[7] = data[6];
			target = defaultTarget;
			break;

		case 6291469:
			params = new int[9];
			params[0] = data[0] * 1 / 1;
			params[1] = data[1] * 1 / 1;
			params[2] = data[2];
			params[4] = data[3];
			params[5] = data[4];
			params[6] = (data[5] << 8) * 1 / 1;
			params[7] = (data[6] << 8) * 1 / 1;
			params[8] = data[7];
			target = defaultTarget;
			break;

		case 8388618:
			sprite = getSprite(data[0]);
			if (data[1] < 0 && data[2] < 0) {
				setAnim(data[3]);
				frame = data[4];
				if ((data[5] & 1) == 0)
					flags |= 0x20000000;
			} else {
				animId = data[1];
				frame = data[2];
				actionStep = -1;
			}
			if ((data[5] & 2) != 0)
				flags |= 1;
			if ((data[5] & 4) != 0)
				flags |= 2;
			if ((data[5] & 8) != 0) {
				attackType = 4;
			} else {
				attackType = 2;
			}
			break;

		case 8388633:
			params = new int[7];
			params[0] = data[0];
			params[1] = 7;
			params[2] = 0;
			params[3] = data[1] << 8;
			if ((data[2] & 1) != 0)
				flags |= 0x400000;
			params[6] = data[3];
			state = 0;
			attackType = 2;
			subState = 1;
			actionStep = -1;
			break;

		case 8388637:
			attackType = 2;
			flags |= 0x2000000;
			params = new int[1];
			state = data[0];
			variant = data[1];
			health = 1;
			setAnim(data[0]);
			break;

		case 8388639:
			params = new int[3];
			params[0] = data[0];
			params[1] = data[1];
			params[2] = data[2];
			attackType = 2;
			state = 0;
			setAnim((params[2] != -1) ? 0 : 4);
			break;

		case 8454176:
			variant = data[0];
			params = new int[15];
			params[10] = 0;
			// Snaps X to the tile's left edge and then adds half a tile, centring the actor in its
			// column.
			posX = posX & ~0xFFF;
			posX += 0x800;
			snapToFloor();
			if(data[1] == 0) {
				setAnim(0);
				state = 4;
			} else {
				setAnim(2);
				state = 6;
				GameCanvas.markTileUsed(posX >> 12, (posY >> 12)+1, 6);
				params[2] = posY;
			}
			attackType = 2;
			health = 1;
			// Dividing by 16 turns the data values into whole tile units.
			params[5] = data[2] * 1 / 1 / 16;
			params[6] = data[3] * 1 / 1 / 16;
			params[14] = 0;
			break;

		}
		// Area objects keep their rectangle: top-left and bottom-right corners
		if((type & 0x400000) != 0) {
			bounds[0] = posX;
			bounds[1] = posY;
			bounds[2] = posX + (params[0] << 8);
			bounds[3] = posY + (params[1] << 8);
		}
		GameCanvas.addObject(this);
	}

	Actor(int spriteId, int x, int y, int mode) {
		posX = x << 8;
		posY = y << 8;
		attackType = mode;
		type = 20;
		subState = -1;
		sprite = getSprite(spriteId);
		health = -1;
		flags = 0x20;
	}

	private void onHit(int type) {
		switch (type) {
		case 1:
		case 2:
			startMove(2, 2, 100);
			break;
		case 6:
		case 7:
			setNextState(9, 7, 0);
			timer = 5;
			break;
		case 8:
			setNextState(9, 7, 0);
			timer = 5;
			break;
		case 9:
		case 10:
		case 11:
			GameCanvas.playSound(13);
			state = 8;
			params[27] = 17;
			break;
		case 14:
			state = 10;
			break;
		default:
			break;
		}
		// This runs after the per-type handling, so a fatal hit still applies its reaction first;
		// it only starts the death move if the actor was waiting in state 0.
		if (health <= 0) {
			flags |= 0x40000000;
			if (state == 0)
				startMove(animId, 2, 100);
		}
	}

	private void approachPlayer() {
		flipIfBlocked(player);
		// Only the companion does this, only while the player stands in state 4 substate 0, and
		// only with probability params[30] percent.
		if (randomPercent() < params[30] && player.state == 4
				&& player.subState == 0 && this == companion) {
			int savePosX = posX;
			int savePosY = posY;
			posY = player.posY;
			if (posX < player.posX)
				posX = player.posX - 12288;
			else
				posX = player.posX + 12288;
			if (!canStand()) {
				posX = savePosX;
				posY = savePosY;
			} else {
				if (startFalling())
					return;
				player.state = 4;
				player.subState = 10;
				player.target = this;
				player.params[22] = 31;
				player.setAnim(31);
				subState = 3;
			}
		}
	}

	private void updateAi3() {
		if ((flags & 0x8000) == 0 && health > 0)
			flags &= 0x3fffffff;
		attackType = 4;
		if (updateState())
			return;
		if (updateBehavior())
			return;
		resolveKongOverlap();
		switch (state) {
		case 6:
			updateFollow2();
			break;
		case 9:
			params[31] = 0;
			// 40960 units is ten tiles.
			if (Math.abs(posX - player.posX) <= 40960
					&& checkGroundAhead(3, 1, true))
				setAnim(18);
			else {
				setAnim(params[26]);
				flags ^= 1;
				state = 4;
				subState = 4;
			}
			break;
		case 10:
			flags |= 0x40000004;
			setAnim(14);
			if (isAtFrameEnd())
				if (tryClimbLedge())
					return;
				else if (startFalling())
					return;
				else {
					GameCanvas.playSound(22);
					if (health <= 0) {
						params[12] = 2;
						state = 3;
						timer = 100;
					} else {
						timer = 7;
						state = 7;
					}
				}
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
		default:
			break;
		}
	}

	private void updateFollow2() {
		int distX = Math.abs(player.posX - posX) >> 8;
		switch (subState) {
		case 0:
			flipIfBlocked(player);
			if (player.isBehind(this)) {
				setAnim(11);
				if (isAtFrameEnd()
						&& distX < 72) {
					params[31]++;
					// Only the first completed cycle in range, with ground ahead, triggers the
					// swipe; later cycles turn the actor around instead.
					if (params[31] == 1
							&& checkGroundAhead(2, 1, false)) {
						subState = 2;
						GameCanvas.playSound(15);
					} else {
						if (checkGroundAhead(2, 1, false)) {
							flags ^= 1;
							state = 9;
						}
						break;
					}
				}
			} else {
				params[31] = 0;
				if (distX < 56) {
					setAnim(11);
					approachPlayer();
				} else if (checkGroundAhead(2, 1, true)) {
							flags |= 4;
							setAnim(6);
				} else {
					setAnim(11);
					state = 4;
					subState = 4;
				}
			}
			break;
		case 2:
			setAnim(15);
			if (isAtFrameEnd()) {
				if (distX < 112) {
					subState = 0;
				} else {
					params[31] = 0;
					state = 4;
					subState = 4;
				}
			}
			break;
		case 3:
			setAnim(12);
			if (isAtFrameEnd()) {
				player.state = 4;
				player.subState = 11;
				subState = 4;
			}
			break;
		case 4:
			setAnim(16);
			break;
		case 5:
			setAnim(13);
			// Damage lands only on frames 6 and 11 at the start of an action step.
			if(actionStep == 0 && (frame == 6 || frame == 11))
				player.setAction(20, 8);
			if (isAtFrameEnd()) {
				player.subState = 11;
				subState = 4;
			}
			break;
		}
	}
}
