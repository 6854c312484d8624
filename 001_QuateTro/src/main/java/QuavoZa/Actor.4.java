package QuavoZa;

import javax.microedition.lcdui.Graphics;

public final class Actor
{

	int[] frameTable = new int[]{9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};

	static Actor[] pool;
	int type;
	int flags;
	int flagBits;
	int logId;
	int posX;
	int posY;
	int attackType;
	int state;
	int subState;
	int health;
	int timer;
	AnimTable animTable;
	int animId;
	int frame;
	int actionStep;
	int[] params;
	Actor target;
	static Actor mainActor;
	static Actor player;
	static Actor carried;
	static Actor helper;
	static Actor hintSprite;
	static Actor dinosaur;
	static Actor rival;
	static Actor dinoTwo;

	private void updateStalk()
	{
		int i1;
		attackType = 4;
		switch (subState)
		{
			case 0:
				setAnim(9);
				if (player.state == 13 && player.subState == 5 && Math.abs(posY - player.posY) < 2048)
				{
					i1 = posX - player.posX;
					if ((player.flags & 1) == 0)
					{
						subState = 1;
					}
				}
				break;
			case 1:
				setAnim(10);
				if (isSolidTile(tileAt(posX >> 12, posY >> 12)))
				{
					timer = 20;
					subState = 2;
				}
				break;
			case 2:
				if (timer < 0)
				{
					setAnim(37);
				}
				else
				{
					setAnim(9);
				}
				if (!isSolidTile(tileAt(posX >> 12, posY >> 12)))
				{
					if (isAtFrameEnd())
					{
						subState = 3;
						timer = 10;
					}
					break;
				}
				if (player.subState == 6)
				{
					state = 8;
				}
				break;
			case 3:
				GameCanvas.scriptCue = -1;
				setAnim(10);
				break;
		}
	}

	private void flyAway()
	{
		setAnim(0);
		// Descends 768 units (3/16 tile) per tick until the flag 2 is gone or a wall tile is
		// reached.
		posY += 768;
		if (!hasFlag(2) || isWallTile(tileAt(posX >> 12, posY >> 12)))
		{
			GameCanvas.scriptPhase = 2;
			GameCanvas.showMessage(1, 3);
		}
	}

	private void turnToJack()
	{
		attackType = 2;
		if (player.posX < posX)
		{
			flags &= ~1;
		}
		else
		{
			flags |= 1;
		}
		setAnim(9);
	}

	private void syncWithPlayer()
	{
		flags &= ~0x00800000;
		if ((mainActor.flags & 1) == 0)
		{
			attackType = 4;
			flags &= ~1;
		}
		else
		{
			attackType = 2;
			flags |= 1;
		}
		posX = mainActor.posX;
		posY = mainActor.posY;
		frame = mainActor.frame;
		actionStep = mainActor.actionStep;
		params[8] = mainActor.params[8];
		int i1 = mainActor.animId;
		if (i1 == 3)
		{
			animId = 21;
		}
		else if (i1 == 4)
		{
			animId = 22;
		}
		else if (i1 == 5)
		{
			animId = 46;
		}
		else if (i1 == 6)
		{
			animId = 45;
		}
		else if (i1 == 13)
		{
			animId = 28;
		}
		else if (i1 == 7)
		{
			animId = 21;
		}
		else if (i1 == 8)
		{
			animId = 23;
		}
		else if (i1 == 9)
		{
			animId = 24;
		}
		else if (i1 == 10)
		{
			animId = 25;
		}
		else if (i1 == 11)
		{
			animId = 26;
		}
		else if (i1 == 12)
		{
			animId = 27;
		}
		else if (i1 == 29)
		{
			animId = 19;
		}
		else if (i1 == 28)
		{
			animId = 17;
		}
		else if (i1 == 27)
		{
			animId = 18;
		}
		else if (i1 == 30)
		{
			animId = 20;
		}
		else if (i1 == 15)
		{
			animId = 21;
		}
		else if (i1 == 16)
		{
			animId = 44;
		}
		else if (i1 == 1)
		{
			animId = 47;
		}
		else if (i1 == 60)
		{
			state = 8;
		}
		else if (i1 == 0)
		{
			// The timer is only reset when entering this branch from another animation, so it
			// counts down across ticks.
			if (animId != 21)
			{
				timer = 20;
			}
			animId = 43;
			if (timer < 0)
			{
				state = 8;
			}
		}
		else
		{
			GameCanvas.scriptPhase = 2;
			GameCanvas.showMessage(1, 3);
		}
	}

	private void faceJackAndWait()
	{
		if (GameCanvas.stageId == 10)
		{
			attackType = 2;
		}
		if (player.posX < posX)
		{
			flags &= ~1;
		}
		else
		{
			flags |= 1;
		}
		setAnim(9);
	}

	private void walkForward()
	{
		posY += 0x1600;
		posX += (flags & 1) == 0 ? -0x300 : 0x300;
		if (!startFalling())
		{
			state = 4;
			subState = 0;
			setAnim(3);
			fixEdges();
		}
	}

	private void leapAhead()
	{
		int i1 = params[10] + 2048;
		// Probe one tile plus params[10] ahead; the shift applies to the whole sum, giving a tile
		// column.
		int i2 = posX + ((flags & 1) == 0 ? i1 : -i1) >> 12;
		int i3 = posY >> 12;
		if (!tryClimbWall(true))
		{
			if (hasCeilingBlock(i2, i3))
			{
				state = 4;
				subState = 0;
				setAnim(3);
				return;
			}
			state = 7;
			subState = 0;
			updateJump();
		}
		// Leaping always drops the push flag 0x00100000.
		if ((flags & 0x00100000) != 0)
		{
			flags &= ~0x00100000;
		}
	}

	private void updateIdle()
	{
		switch (subState)
		{
			case 0:
				setAnim(73);
				if (isAtFrameEnd())
				{
					subState = 1;
				}
				break;
			case 1:
				setAnim(25);
				if (isAtFrameEnd())
				{
					state = 4;
					subState = 0;
				}
				break;
		}
	}

	/* Jump: each sub-state plays animation 28 + subState and moves on to the
	 * next one when its clip has ended. */
	private void updateJump()
	{
		setAnim(28 + subState);
		if (subState == 3)
		{
			posX += clampParam(4, 0, (flags & 1) == 0 ? -64 : 64);
			posY += clampParam(3, 2048, 128);
		}
		if (subState != 4 && tryClimbWall(false))
		{
			// Clearing bit 0x02000000 on a successful wall grab; the same bit is cleared when the
			// actor is placed beside a block.
			flags &= 0xFDFFFFFF;
			target = null;
			return;
		}
		if (hasContact(2))
		{
			target = null;
			// Wall grab is rechecked after contact so a landing next to a wall still catches it.
			if (subState != 4 && tryClimbWall(false))
			{
				flags &= 0xFDFFFFFF;
				return;
			}
			if (!startFalling())
			{
				// Records the landing height before the landing check.
				params[2] = posY;
				checkLanding();
			}
			return;
		}
		if (isAtFrameEnd())
		{
			switch (subState)
			{
				case 0:
				case 1:
					break;
				case 2:
				{
					params[2] = posY;
					// Sets up the fall phase: start height, a small upward vertical speed and a
					// horizontal speed of half a tile per tick against the facing.
					params[3] = -0x80;
					params[4] = (flags & 1) == 0 ? 0x800 : -0x800;
					break;
				}
				case 3:
				{
					int i1 = (flags & 1) == 0 ? 2048 : -2048;
					// Checks the tile row just below the feet, one tile ahead in the facing
					// direction.
					int i2 = (posY + 0x800 >> 12) + 1;
					if (isClearRange(posX + i1, i2))
					{
						checkLanding();
						return;
					}
					// Slow horizontal motion stops the jump and falls straight down.
					if (Math.abs(params[4]) < 1280)
					{
						Log.logTagged(type, logId, "Start Falling After Jump...");
						params[4] = 0;
						state = 1;
						updateDescent();
					}
					return;
				}
				case 4:
				{
					if (tryDropOnPlatform())
					{
						return;
					}
					state = 4;
					subState = 0;
					return;
				}
				default:
					return;
			}
			subState++;
		}
	}

	private boolean hasNearbyTarget()
	{
		if (!hasFlag(1))
		{
			return false;
		}
		if (GameCanvas.gameMode == 1)
		{
			flipIfBlocked(mainActor);
		}
		int i1 = mainActor.posY;
		// The target's vertical position is lowered temporarily while it is in state 9 so the
		// range test uses a different height; it is restored before returning, so callers never
		// see the change.
		if (mainActor.state == 9)
		{
			mainActor.posY += 8192;
		}
		// Horizontal reach 28672 is 7 tiles in 12-bit fixed point; vertical reach is fixed at 2
		// tiles inside isInRange.
		boolean z1 = isInRange(dinosaur, 28672) || isInRange(rival, 28672);
		mainActor.posY = i1;
		return z1;
	}

	private boolean isWithinReach(Actor e)
	{
		if (e != null && (e.flags & 0x00020000) != 0 && Math.abs(posY - e.posY) <= 512)
		{
			return isInRange(dinosaur, 16384);
		}
		return false;
	}

	private void avoidOverlap()
	{
		if (dinosaur.state == 8)
		{
			return;
		}
		if (dinosaur.animId == 24 || dinosaur.animId == 27)
		{
			return;
		}
		if (dinosaur.health <= 0)
		{
			return;
		}
		int i1 = 4096;
		// Overlap box is one tile wide each way and two tiles tall.
		if (Math.abs(dinosaur.posY - posY) < 8192 && Math.abs(posX - dinosaur.posX) < i1)
		{
			// A dinosaur standing or early in a jump is shoved one tile aside; one falling or late
			// in a jump lands on this actor instead.
			if (dinosaur.state != 1 && (dinosaur.state != 7 || dinosaur.subState <= 2))
			{
				Log.logTagged(type, logId, "Overlap Move Jack");
				if (dinosaur.posX < posX)
				{
					i1 = -i1;
				}
				// Pushed to the side it already stands on relative to this actor.
				dinosaur.posX = posX + i1;
				if (!dinosaur.startFalling())
				{
					dinosaur.state = 4;
					dinosaur.subState = 0;
				}
				return;
			}
			Log.logTagged(type, logId, "Jack falls over me");
			GameCanvas.removeObject(target);
			target = null;
			timer = 20;
			startAction(40, 15);
		}
	}

	private void onHit2(int i1)
	{
		switch (i1)
		{
			case 1:
			case 2:
				applyEffect(1, 2, 100);
				break;
			case 6:
			case 14:
			case 15:
				health = 0;
				applyEffect(113, 2, 100);
				GameCanvas.playSound(23);
				break;
		}
		if (health <= 0)
		{
			if (params[20] > 0)
			{
				GameCanvas.triggerEvent(params[20], params[21]);
				params[20] = -1;
			}
			if (target != null)
			{
				GameCanvas.removeObject(target);
			}
		}
	}

	private void beginHold()
	{
		GameCanvas.removeObject(target);
		target = spawnActor(83, this);
		timer = 2;
		state = 11;
		subState = 1;
	}

	private void releaseHold()
	{
		GameCanvas.removeObject(target);
		setAnim(3);
		target = spawnActor(82, this);
		timer = 2;
		state = 11;
		subState = 0;
		GameCanvas.playSound(16);
	}

	private void updateByState()
	{
		if (updateState())
		{
			return;
		}
		switch (state)
		{
			case 10:
				updatePatrol();
				break;
			case 11:
				updateHang();
				break;
			case 12:
				updateLeap();
				break;
		}
	}

	private void updateLeap()
	{
		boolean z1 = (flags & 0x00020000) == 0;
		switch (subState)
		{
			case 0:
				setAnim(z1 ? 130 : 60);
				if (isWithinReach(dinosaur) || isWithinReach(rival))
				{
					if (z1)
					{
						flags |= 0x00020000;
						setNextState(11, 12, 0);
					}
				}
				else if (hasNearbyTarget())
				{
					if (!z1)
					{
						flags &= ~0x00020000;
						setNextState(12, 12, 0);
					}
				}
				else
				{
					flags &= ~0x00020000;
					state = 10;
					subState = 4;
				}
				if (timer <= 0)
				{
					if (dinosaur.state == 9 && posY - dinosaur.posY > 11008)
					{
						timer = 20;
						break;
					}
					subState = 1;
				}
				break;
			case 1:
			{
				setAnim(z1 ? 40 : 61);
				int i1 = z1 ? 6 : 3;
				if (frame == i1 && actionStep == 0)
				{
					int i2 = (flags & 0x00020000) != 0 ? 14 : 23;
					// Positions here are in pixels (posX >> 8), 26 pixels ahead of the actor.
					int i3 = (posX >> 8) + ((flags & 1) != 0 ? -26 : 26);
					int i4 = (posY >> 8) - i2;
					// Vertical speed is divided by the launch height, so lower launch points throw
					// faster.
					int i5 = ((flags & 0x00020000) != 0 ? 0x90000 : 0x190000) / i2;
					int[] is = new int[]{i3, i4, 256, 0, 112, i5, 0, 0};
					Actor e = new Actor(40, 15, i3, i4, is);
					e.flags |= flags & 1;
					e.setAnim(41);
				}
				if (isAtFrameEnd())
				{
					state = 12;
					subState = 0;
					timer = 20;
				}
				break;
			}
		}
		avoidOverlap();
	}

	private void updateHang()
	{
		setAnim(3);
		if (hasNearbyTarget())
		{
			if (subState == 1)
			{
				releaseHold();
			}
		}
		else if (subState == 0)
		{
			beginHold();
		}
		if (timer < 0)
		{
			if (subState == 0)
			{
				state = 12;
				subState = 0;
				timer = 1;
			}
			else
			{
				state = 10;
				subState = 4;
			}
			GameCanvas.removeObject(target);
			target = null;
		}
		avoidOverlap();
	}

	private void updatePatrol()
	{
		if (hasNearbyTarget())
		{
			releaseHold();
			return;
		}
		switch (subState)
		{
			case 0:
			case 1:
				if (subState == 1)
				{
					flags |= 1;
				}
				else
				{
					flags &= ~1;
				}
				setAnim(39);
				if (timer > 0)
				{
					break;
				}
				if (subState == 1)
				{
					flags &= ~1;
					params[6] = 2;
				}
				else
				{
					flags |= 1;
					params[6] = 3;
				}
				subState = 6;
				setAnim(81);
				break;
			case 2:
				// Patrol walks right to params[16] and left to params[15], pausing for params[18]
				// or params[17] ticks at each end.
				if (posX >= params[16])
				{
					subState = 0;
					timer = params[18];
				}
				else
				{
					flags &= ~1;
					setAnim(119);
				}
				break;
			case 3:
				if (posX <= params[15])
				{
					subState = 1;
					timer = params[17];
				}
				else
				{
					flags |= 1;
					setAnim(119);
				}
				break;
			case 4:
			{
				setAnim(39);
				// If the actor has moved to another height since the patrol was set up, the range
				// collapses to the current spot with no wait.
				if (params[19] != posY)
				{
					params[15] = posX;
					params[16] = posX;
					params[17] = -1;
					params[18] = -1;
				}
				if ((flags & 1) == 0)
				{
					if (posX < params[16])
					{
						subState = 2;
					}
					else
					{
						subState = 0;
						timer = params[18];
					}
				}
				else if (posX > params[15])
				{
					subState = 3;
				}
				else
				{
					subState = 1;
					timer = params[17];
				}
				break;
			}
			case 6:
				setAnim(81);
				if (isAtFrameEnd())
				{
					// After the turn animation, params[6] names the walk sub-state to continue
					// with.
					subState = params[6];
				}
				break;
		}
		avoidOverlap();
	}

	final boolean isAtFrameEnd()
	{
		// Clip ends only on its last frame and, when that frame is timed, on its last tick.
		if (frame != animTable.frameCount(animId) - 1)
		{
			return false;
		}
		int i1 = animTable.frameDelay(animId, frame);
		// A delay of 0 marks a frame with no timing, which counts as ended at once.
		return i1 == 0 || actionStep == i1 - 1;
	}

	private final boolean isBehind(Actor e)
	{
		// Type bit 0x8000 inverts the result, so such actors count opponents in front of them as
		// "behind".
		boolean z1 = (type & 0x8000) == 0;
		if ((flags & 1) != 0)
		{
			if (e.posX <= posX)
			{
				return z1;
			}
		}
		else if (e.posX >= posX)
		{
			return z1;
		}
		return !z1;
	}

	private boolean isInRange(Actor e, int i1)
	{
		if (e == null)
		{
			return false;
		}
		if (Math.abs(posX - e.posX) > i1)
		{
			return false;
		}
		if (Math.abs(posY - e.posY) > 8192)
		{
			return false;
		}
		// The player is in range from either side; other actors must pass the facing test.
		if (e != player && !isBehind(e))
		{
			return false;
		}
		return true;
	}

	final boolean hasFlag(int i1)
	{
		return (flagBits & i1) != 0;
	}

	private static final boolean isInsideBox(int i1, int i2, int[] infoTable)
	{
		if (i1 < infoTable[0])
		{
			return false;
		}
		if (i1 > infoTable[2])
		{
			return false;
		}
		if (i2 < infoTable[1])
		{
			return false;
		}
		if (i2 > infoTable[3])
		{
			return false;
		}
		return true;
	}

	private static final boolean boxesOverlap(int[] a, int[] b)
	{
		if (a[0] > b[2])
		{
			return false;
		}
		if (a[2] < b[0])
		{
			return false;
		}
		if (a[1] > b[3])
		{
			return false;
		}
		if (a[3] < b[1])
		{
			return false;
		}
		return true;
	}

	private boolean canHop()
	{
		if (!hasSurfaceFlag(true))
		{
			return false;
		}
		int i1 = (target.posX >> 12) + ((flags & 1) == 0 ? -3 : 3);
		int i2 = (target.posX >> 12) + ((flags & 1) == 0 ? -1 : 1);
		int i3 = target.posY >> 12;
		if (hasCeilingBlock(i1, i3) || tileAt(i2, i3) == 5)
		{
			return false;
		}
		return !isBlockedAhead(~flags);
	}

	private boolean canLeapEdge()
	{
		if (!checkTerrain(true))
		{
			return false;
		}
		int i1 = (target.posX >> 12) + ((flags & 1) == 0 ? 1 : -1);
		int i2 = target.posY >> 12;
		if (isBlockingTile(tileAt(i1, i2)) || tileAt(i1, i2) == 5)
		{
			return false;
		}
		return !isBlockedAhead(flags);
	}

	private boolean isBlockedAhead(int i1)
	{
		if (rival != null)
		{
			if ((rival.flags & 0x00100000) != 0 && Math.abs(rival.posX - target.posX) < 4096)
			{
				return true;
			}
			int i2 = target.posX + ((i1 & 1) == 0 ? 4096 : -4096);
			return Math.abs(rival.posY - posY) < 2048 && Math.abs(rival.posX - i2) <= 6144;
		}
		return false;
	}

	private boolean tryGrabBlock()
	{
		if (target != null && target.type == 8454176 && (flags & 0x00100000) == 0)
		{
			if (checkTerrain(params[14] == -1))
			{
				target.state = 5;
				target.target = this;
				params[28] = 120;
				params[14] = -1;
				// The grabbing actor is placed two tiles from the block on the side it faces from.
				posX = target.posX + ((flags & 1) == 0 ? -8192 : 8192);
				state = 14;
				subState = 0;
				flags &= 0xFDFFFFFF;
				return true;
			}
			if (params[14] != -1 && checkTerrain(true))
			{
				state = 4;
				subState = 0;
				return true;
			}
		}
		return false;
	}

	private boolean tryPushBlock()
	{
		if (target != null && target.type == 8454176 && (flags & 0x00100000) == 0 && facesObstacle(true, flags)
				&& !hasCeilingBlock(target.posX >> 12, (target.posY >> 12) - 1))
		{
			// For pushing, the actor stands 29 pixels from the block centre.
			posX = target.posX + ((flags & 1) == 0 ? -7424 : 7424);
			setNextState(86, 4, 0);
			flags |= 0x00100000;
			return true;
		}
		return false;
	}

	private boolean tryLeap(boolean z1)
	{
		boolean z3 = facesObstacle(false, flags) || z1;
		// With the way ahead blocked, the actor turns around and leaps the other way.
		boolean z2 = facesObstacle(false, flags ^ 1);
		if (z3)
		{
			leapAhead();
			return true;
		}
		if (z2)
		{
			flags ^= 1;
			leapAhead();
			Log.logTaggedSextet(type, logId, "JJ state = %d, sub_state = %d, anim=%d, _posX = %d, _posY = %d, _timer = %d", state, subState, animId, posX >> 8, posY >> 8, timer);
			return true;
		}
		return false;
	}

	private void dropCarried()
	{
		target.state = 0;
		target.target = null;
		posY -= 3072;
		state = 7;
		subState = 1;
		flags &= ~0x00040000;
		target = null;
		updateJump();
	}

	/* Draws the aiming arc as a row of dots whose colour cycles along it. */
	private void drawTrajectory(Graphics graphics)
	{
		// Screen-space start of the arc, from the launch point stored by computeTrajectory plus
		// the camera offset.
		int i1 = 0 + (GameCanvas.cameraX >> 8) * 1 / 1 + params[17] * 1 / 1;
		int i2 = 0 + (GameCanvas.cameraY >> 8) * 1 / 1 + params[18] * 1 / 1;
		if (params[24] > params[21])
		{
			int i3 = params[21];
		}
		if (params[24] - 30 < 3)
		{
			int i3 = 3;
		}
		// Only this assignment is used; dots are drawn from the arc end back to 3 in steps of 6.
		int i3 = params[21];
		int i4 = 3;
		for (int i5 = i3; i5 >= i4; i5 -= 6)
		{
			int i6 = i1;
			int i7;
			if ((flags & 1) != 0)
			{
				i7 = i6 - i5 * 1 / 1;
				int i8 = i7 + 3;
			}
			else
			{
				i7 = i6 + i5 * 1 / 1;
				int i8 = i7 - 3;
			}
			int i8 = i2 + arcHeight(i5, 17) * 1 / 1;
			int i9 = i2 + arcHeight(i5 - 3, 17) * 1 / 1;
			// params[24] advances each frame, so the colour gradient scrolls along the dots; a
			// negative offset wraps by the arc length.
			int i10 = i5 - params[24];
			if (i10 < 0)
			{
				i10 += i3;
			}
			graphics.setColor(AnimTable.blendColor(34816, 65280, i10, i3));
			graphics.fillRect(i7, i8, 2, 2);
		}
		params[24] += 6;
		// Once the sweep runs 30 past the end of the arc it restarts at 3.
		if (params[24] > params[21] + 30)
		{
			params[24] = 3;
		}
	}

	/* Sets up the throw from the aim angle in params[23] and shortens the arc
	 * where it hits a blocking tile, leaves the screen or meets a target. */
	private void computeTrajectory(boolean z1)
	{
		// The visible box extends 256 units (one pixel) past the camera on each side and spans
		// 45568 units, i.e. 178 pixels.
		int i1 = -GameCanvas.cameraX - 256;
		int i2 = -GameCanvas.cameraY - 256;
		int i3 = i1 + 45568;
		int i4 = i2 + 45568;
		Log.logTaggedValue(type, logId, "TRJ Alfa = %d", params[23]);
		// Aim angle is bucketed in steps of 25, two table entries per bucket; e.g. params[23] = 0
		// gives index 4, = 50 gives index 0, = -50 gives index 8. Angles outside -50..50 would
		// index past the first ten entries.
		int i5 = 2 - params[23] / 25 << 1;
		if ((flags & 0x00020000) != 0)
		{
			// The second half of frameTable, ten entries on, holds the offsets used while flag
			// 0x00020000 is set.
			i5 += 10;
		}
		// Entry pair is the launch point offset in pixels: horizontal (mirrored by facing bit 1)
		// and height above the feet.
		int i6 = frameTable[i5 + 0];
		int i7 = frameTable[i5 + 1];
		params[17] = (posX >> 8) + ((flags & 1) != 0 ? -i6 : i6);
		params[18] = (posY >> 8) - i7;
		params[19] = launchSpeedX(params[23]);
		params[20] = launchSpeedY(params[23]);
		params[22] = ((flags & 0x00020000) != 0 ? 0x90000 : 0x190000) / i7;
		if (z1)
		{
			params[24] = -9;
		}
		if (params[23] > 0)
		{
			// Positive angles scale the speed term down; e.g. params[23] = 25 gives 35/50 of the
			// base value.
			params[22] = params[22] * (60 - params[23]) / 50;
		}
		// The preview arc starts at 30 and is cut short at the first sample, taken every 6, that
		// hits a tile, leaves the view box or lands inside a live enemy hit box.
		params[21] = 30;
		for (int i8 = 0; i8 < params[21]; i8 += 6)
		{
			int i9 = params[17] + ((flags & 1) == 0 ? i8 : -i8);
			int i10 = params[18] + arcHeight(i8, 17);
			// Trajectory coordinates are in pixels here, so shifting by 4 gives a 16-pixel tile
			// index.
			if (isBlockingTile(tileAt(i9 >> 4, i10 >> 4)))
			{
				params[21] = i8;
				return;
			}
			// Converted back to the 8-bit fixed-point world units used by the camera bounds and
			// hit boxes.
			int i11 = i9 << 8;
			int i12 = i10 << 8;
			if (i11 < i1 || i12 < i2 || i11 > i3 || i12 > i4)
			{
				params[21] = i8;
				return;
			}
			for (int i13 = 0; i13 < GameCanvas.actorCount; i13++)
			{
				Actor e = GameCanvas.actors[i13];
				if ((e.flags & 0x00800000) == 0 && ((e.flags & 0x40000000) != 0 || e.hasFlag(1)) && e.health > 0
						&& (e.type == 851972 || e.type == 8388637 || e.type == 37) && isInsideBox(i11, i12, e.getHitBox()))
				{
					params[21] = i8;
					return;
				}
			}
		}
	}

	private void updatePlayer()
	{
		GameCanvas.setMessageIcon(-1);
		updateCommon();
		// These high flag bits are set for the player every frame before state handling.
		flags |= 0xC2000000;
		if (updateState())
		{
			return;
		}
		switch (state)
		{
			case 4:
				updateGround();
				break;
			case 5:
				updateMove();
				break;
			case 6:
				updateClimb();
				break;
			case 7:
				updateJump();
				break;
			case 8:
				updateIdle();
				break;
			case 9:
				updateChase();
				break;
			case 10:
				updateStun();
				break;
			case 12:
				updateAttack2();
				break;
			case 13:
				updateAim();
				break;
			case 14:
				updatePush();
				break;
			default:
				Log.logTaggedValue(type, logId, "State Unknown  = %d", state);
				break;
		}
	}

	private void updateAttack()
	{
		boolean z1 = (flags & 0x00020000) != 0;
		switch (subState)
		{
			case 1:
			{
				int i2;
				if (params[23] > -25 && params[23] < 25)
				{
					i2 = z1 ? 18 : 17;
				}
				else
				{
					int i3;
					if (z1)
					{
						i3 = 108;
					}
					else
					{
						i3 = 98;
					}
					// Steep angles pick one animation per 25-degree bucket, offset from 98 or 108.
					i2 = i3 - params[23] / 25;
				}
				setAnim(i2);
				// Projectile spawns once, on the first tick of frame 1.
				if (frame == 1 && actionStep == 0)
				{
					int[] is = new int[]{params[17], params[18], params[19], params[20], params[21], params[22], 1, 0};
					new Actor(40, 14, params[17], params[18], is).flags |= flags & 1;
					params[26]++;
					GameCanvas.playSound(18);
				}
				break;
			}
			case 2:
				setAnim(77);
				if (frame == 2 && actionStep == 0 && dinoTwo != null && (dinoTwo.flags & 0x00020000) == 0 && isBehind(dinoTwo)
						&& Math.abs(posX - dinoTwo.posX) <= 12288)
				{
					setNextState(78, 4, 0);
					dinoTwo.startAction(17, 14);
				}
				break;
		}
		if (isAtFrameEnd())
		{
			subState = 0;
		}
	}

	private void updateChase()
	{
		setAnim(27);
		if ((GameCanvas.keyState & 0x404) != 0)
		{
			posX += (flags & 1) == 0 ? -0x700 : 0x700;
			posY += 4096;
			setNextState(25, 4, 0);
		}
		else if ((GameCanvas.keyState & 0x900) != 0)
		{
			for (int i1 = 0; i1 < GameCanvas.specialCount; i1++)
			{
				Actor e = GameCanvas.specialObjects[i1];
				if (e.state == 0 && isBehind(e) && Math.abs(posX - e.posX) < 8192 && posY - e.posY > 4096 && posY - e.posY < 12288)
				{
					state = 12;
					return;
				}
			}
			walkForward();
		}
	}

	private final void updateAttack2()
	{
		setAnim(35);
		if (isAtFrameEnd())
		{
			state = 4;
			for (int i1 = 0; i1 < GameCanvas.specialCount; i1++)
			{
				Actor e = GameCanvas.specialObjects[i1];
				if (e.state == 0 && Math.abs(posX - e.posX) < 8192 && Math.abs(posY - e.posY) < 16384)
				{
					// Grab height picks the carry mode: up to three tiles above gives mode 0,
					// higher gives mode 2.
					if (posY - e.posY <= 12288)
					{
						e.params[1] = 0;
					}
					else
					{
						e.params[1] = 2;
					}
					e.state = 1;
					e.target = this;
					target = e;
					state = 4;
					setAnim(37);
					target.clearSpeeds();
					// Bit 0x00040000 marks carrying; dropCarried clears it.
					flags |= 0x00040000;
				}
			}
		}
	}

	private void updateStun()
	{
		setAnim(52);
		GameCanvas.setMessageIcon(1);
		if ((GameCanvas.keyState & 0x4020) != 0)
		{
			GameCanvas.setMessageIcon(14);
			params[27] = 1;
		}
	}

	static short[] animData;
}
