package QuavoZa;

import javax.microedition.lcdui.Graphics;

/**
 * Game object: position, animation state and per-type behaviour.
 */
public final class Actor {

	static Actor[] pool;
	int type;
	int flags;
	int extra;
	int logId;
	int posX;
	int posY;
	int slot;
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
	int[] params;
	Actor target;
	static Actor hero;
	static Actor player;
	static Actor carried;
	static Actor helper;
	static Actor hintSprite;
	static Actor dinosaur;
	static Actor rival;
	static Actor dinoTwo;
	static Actor spare;
	static short[] animData;
	static boolean paused;
	static int cycle;

	/** Switches to animation anim, restarting it when it changes. */
	final void setAnim(int anim) {
		if ((anim >= 0) && (sprite != null) && (sprite.animations != null) && (anim < sprite.animations.length)) {
			if (anim != animId) {
				animId = anim;
				frame = 0;
				actionStep = 0;
				slot = 0;
				this.anim = 0;
			}

			if ((flags & 0x2000000) != 0) {
				clearDirty();
			}
		} else {
			Log.logTagged(type, logId, "ERROR: Anim out of range !");
		}
	}

	private final void spawnDebris(int chance) {
		int[] box = player.getHitBox();

		// Hit box is shrunk by 1024 (4 pixels) on each side, so debris near the edge does no
		// damage.
		box[0] += 1024;
		box[1] += 1024;
		box[2] -= 1024;
		box[3] -= 1024;

		int damage = 0;
		int cx = (box[0] + box[2]) >> 1;
		int cy = (box[1] + box[3]) >> 1;

		// Gives 2 or 3 debris actors: 2 + (2 * 0..99) / 100, so the extra one needs a roll of 50
		// or more.
		int count = 2 + (2 * randomPercent()) / 100;

		for (int i = 0; i < count; i++) {
			Actor a = acquireFromPool();

			if (a == null)
				break;

			// dx falls in subState - 2560 .. subState, and dy in -subState .. +subState; swapping
			// dx and dy below spreads debris on both axes.
			int dx = subState - ((2560 * randomPercent()) / 100);
			int dy = ((subState << 1) * randomPercent()) / 100 - subState;

			if (randomPercent() < 50) {
				dx = -dx;
			}

			a.sprite = getSprite(25);
			a.state = 0;

			if (randomPercent() < chance) {
				a.setAnim(8);
			} else {
				a.setAnim(7);
			}

			if (randomPercent() < 50) {
				a.flags |= 1;
			} else {
				a.flags &= ~1;
			}

			if (randomPercent() < 50) {
				a.posX = cx + dx;
				a.posY = cy + dy;
			} else {
				a.posX = cx + dy;
				a.posY = cy + dx;
			}

			// Damage adds up only while timer is negative, and timer is reset to 20 after a hit,
			// so the player is hurt at most once every 20 ticks.
			if ((timer < 0) && isInsideBox(a.posX, a.posY, box)) {
				damage += 15;
			}
		}

		if (damage > 0) {
			player.applyEffect(damage, 15);
			timer = 20;
		}
	}

	private final void updateSpecial() {
		if (state == 1) {
			boolean retreat = (player.state == 10) && (player.animId == 29);
			retreat |= (player.state == 15) && (player.subState == 0);

			int chance = 0;

			if (retreat) {
				// While retreating, subState shrinks by 256 per tick down to 2560, and the chance
				// of anim 8 rises, e.g. subState 10240 gives (20480 - 10240) >> 7 = 80.
				if (subState > 2560) {
					subState -= 256;
					chance += (20480 - subState) >> 7;
				}
			} else {
				subState = 20480;
			}
			spawnDebris(chance);
		} else if (state == 2) {

			// At health 22 the burst resets its spread to 11520; each tick after that narrows it
			// by 512 and uses up one health point.
			if (health == 22) {
				subState = 11520;
				timer = 10;
			}

			if ((health > 1) && (player.state != 1)) {
				if (subState > 2560) {
					subState -= 512;
				}
				spawnDebris(50);
				health--;
			} else {
				state = 0;

				if (player.state == 15) {
					player.params[27] = 0;
				}
			}
		}
	}

	private boolean canReach(int maxDx, boolean wantBehind) {
		if (Actor.player.health <= 0) {
			return false;
		}

		// Reach is limited to 8192 vertically (32 pixels at 8.8 fixed point) and maxDx
		// horizontally.
		if (Math.abs(Actor.player.posY - posY) > 8192) {
			return false;
		}

		if (Math.abs(Actor.player.posX - posX) > maxDx) {
			return false;
		}

		// The XOR returns true when the behind test matches wantBehind: wantBehind true needs
		// isBehind true, and wantBehind false needs it false.
		return !wantBehind ^ isBehind(Actor.player);
	}

	/** Moves by params[0]/params[1] and runs the appear/remove state machine. */
	private void updateState2() {
		if (params != null) {
			posX += params[0];
			posY += params[1];
		}

		switch (state) {
			case 0:
				flags &= ~0x00800000;

				if (isAtFrameEnd()) {
					// A negative health removes the actor once its animation ends; otherwise
					// health is how many ticks it stays in state 2 before replaying.
					if (health < 0) {
						state = 1;
						break;
					}

					state = 2;
					timer = health;
				}
				break;

			case 1:

				if (this == hintSprite) {
					hintSprite = null;
				}

				// State 3 is not handled in the switch, so the actor stays idle after removal.
				GameCanvas.removeObject(this);
				state = 3;
				break;

			case 2:
				flags |= 0x00800000;
				if (timer < 0) {
					state = 0;
					frame = 0;
					actionStep = 0;
				}
				break;

		}
	}

	private void updateGrabZone() {
		if ((Actor.hero.posX < params[4])
				|| (Actor.hero.posX > params[6])
				|| (Actor.hero.posY < params[5])
				|| (Actor.hero.posY > params[7])) {

			if (state == 1) {
				Log.logTagged(type, logId, "MC Goes Away");

				// A negative params[8] means no target is set on enter or cleared on exit.
				if (params[8] >= 0) {
					GameCanvas.clearTarget();
				}

				carried = null;
			}

			state = 0;
			return;
		}

		if (state == 0) {
			Log.logTagged(type, logId, "MC Can Grab");

			if (params[8] >= 0) {
				GameCanvas.setTarget(params[8], -1);
			}
		}

		// Hero is carried only while it is behind this zone; carried is not cleared here when the
		// hero turns round inside the zone.
		if (Actor.hero.isBehind(this)) {
			carried = this;
		}

		state = 1;
	}

	private void setAttackHeight() {
		switch (params[31]) {
			case 1:
				subState = 11;
				break;

			case 2:
				subState = 4;
				break;

			case 3:
				subState = 3;
				break;
		}
	}

	private void onDamaged(int dmg) {
		switch (dmg) {
			case 9:
			case 10:
			case 11:
				GameCanvas.playSound(13);
				setNextState(14, 6, 0);
				timer = 8;
				break;

			case 15:
				GameCanvas.playSound(13);
				setNextState(24, 9, 0);
				timer = 16;
				break;
		}

		if (health <= 0) {
			GameCanvas.playSound(-1);

			// A params[32] of 251 keeps the current animation for the death state; any other value
			// plays anim 37.
			if (params[32] == 251) {
				setActionState(animId, 2, 15);
			} else {
				setActionState(37, 2, 30);
			}
		}
	}

	private void chooseAttack2() {
		flipIfBlocked(Actor.player);

		int r = randomPercent();
		int dist = Math.abs(Actor.player.posX - posX);

		// Player in state 4 with subState 17 makes this actor jump 20480 (80 pixels) to the near
		// side of the player.
		if ((Actor.player.state == 4) && (Actor.player.subState == 17)) {
			subState = 5;

			if (posX < Actor.player.posX) {
				posX = Actor.player.posX - 20480;
			} else {
				posX = Actor.player.posX + 20480;
			}

			if (params[31] != 0) {
				params[31] = 3;
			}
		} else {
			if ((Actor.player.state == 4) && (Actor.player.subState == 16)) {
				subState = 0;
				timer = 2;
			} else {
				// params[31] cycles 0 -> 1 -> 2 -> 3 -> 0; on return to 0 the player gets
				// params[23] = 1, a timer of at least 50, and a rest of 20 ticks.
				if (params[31] == 0) {
					subState = 12;
					params[31] = 1;
				} else if (params[31] == 1) {
					params[31] = 2;
					setAttackHeight();
				} else if (params[31] == 2) {
					params[31] = 3;
					setAttackHeight();
				} else if (params[31] == 3) {
					params[31] = 0;
					Actor.player.params[23] = 1;
					if (Actor.player.timer < 50) {
						Actor.player.timer = 50;
					}
					subState = 0;
					timer = 20;
				}
			}
		}

		Log.logTaggedValue(type, logId, " Choose Attack -> %d", subState);
	}

	/** Shared per-frame update for hostile AI actors. */
	private void updateAi() {
		if (state == 10) {
			setAnim(10);
			return;
		}

		// Below an HP threshold, hand over to scripted task 4.
		if (
				(GameCanvas.gameState == 8)
				&& (this.health > 0)
				&& ((this.health < 466) && (this.params[30] == 4) || (this.health < 233) && (this.params[30] == 2))
				&& (this.params[23] <= 0) && (Actor.player.animId == 31)) {
			GameCanvas.startTask(4, false);
			return;
		}

		if ((state == 3) && (timer <= 4)) {
			GameCanvas.triggerEvent(params[32], params[33]);
			return;
		}

		// Set flag bit 2, then run the state and behaviour updates.
		flags |= 0x00000004;

		if (updateState()) {
			return;
		}

		attackType = 4;

		if (updateBehavior()) {
			return;
		}

		if (state == 9) {
			if (timer > 0) {
				setAnim(2);
			} else {
				setAnim(7);
				state = 7;
				timer = -1;
			}
			return;
		}

		resolveKongOverlap();

		if (state == 6) {
			runAttack();
		}
	}

	private void runAttack() {
		switch (subState) {
			case 0:
				if ((timer > 0) || (Actor.player.params[23] > 0)) {
					setAnim(39);
				} else {
					chooseAttack2();
				}
				break;

			case 1:
				setAnim(11);
				subState = 0;
				timer = 3;
				break;

			case 2:
				setAnim(13);
				if (isAtFrameEnd()) {
					subState = 0;
					timer = 5;
				}
				break;

			case 3:
				tryHurtKong(34, 4, 10, 11);
				break;

			case 4:
				tryHurtKong(32, 2, 10, 9);
				break;

			case 5:
				tryHurtKong(19, 16, 15, 10);
				break;

			case 6:
				attackType = 2;
				setAnim(21);
				if (isAtFrameEnd()) {
					subState = 7;
				}
				// Cases 6 and 7 return early so the combo check below cannot cut short the grab
				// animation.
				return;

			case 7:
				attackType = 2;
				setAnim(23);
				return;

			case 10:
				setAnim(29);
				if (isAtFrameEnd()) {
					subState = 0;
				}
				break;

			case 11:
				tryHurtKong(33, 4, 10, 14);
				break;

			case 12:
				setAnim(38);
				if (isAtFrameEnd()) {
					setAttackHeight();
					return;
				}
				break;
		}

		// While a combo is running (params[31] > 0), each finished attack animation picks the next
		// step straight away.
		if ((params[31] > 0) && isAtFrameEnd()) {
			chooseAttack2();
		}
	}

	/** Trigger volume: on entry pushes the hero out or fires the level event. */
	private void updateHold2() {
		if (health < 0) {
			return;
		}

		updateContact();

		// params[4] of 600 marks a push-out blocker: on entry the hero is set 6400 (25 pixels)
		// outside the nearer edge.
		if (params[4] == 600) {
			if (subState == 1) {
				int[] box = getHitBox();
				int mid = (box[0] + box[2]) >> 1;
				boolean negate = false;

				if (Actor.player.posX < mid) {
					Actor.hero.posX = box[0] - 6400;
					negate = (Actor.hero.flags & 1) != 0;
				} else {
					Actor.hero.posX = box[2] + 6400;
					negate = (Actor.hero.flags & 1) == 0;
				}

				Actor.hero.applyEffect(1, negate ? 5 : 4);
			}
		} else if (subState == 1) {
			// Health counts how many entries are ignored before the event fires; a negative health
			// disables the volume (see the top of this method).
			if (health == 0) {
				if (params[4] != 0) {
					GameCanvas.triggerEvent(params[4], params[5]);
				}
			} else {
				if (health > 0) {
					health--;
				}
				state = 0;
			}
		}
	}

	/**
	 * On entry sets the target named by {@code params[4]} and {@code params[5]},
	 * or shows a hint sprite; on exit or when the timer runs out, clears the
	 * target again.
	 */
	private void updateEnterExit() {
		// Sprite hints (params[4] < 0) only run while musicOn is set.
		if (!GameCanvas.musicOn && (params[4] < 0)) {
			return;
		}

		updateContact();
		Log.logTaggedValue(type, logId, "_timer = %d", timer);

		if (subState == 1) {
			Log.logTagged(type, logId, "Enter");

			if (params[4] >= 0) {
				// Set the target and arm the exit timer.
				GameCanvas.setTarget(params[4], params[5]);
				// Exit timer counts down from params[8]; exit runs at timer 0 even while the hero
				// is still inside.
				timer = params[8];
			} else {
				hintSprite = acquireFromPool();
				if (hintSprite != null) {
					hintSprite.sprite = getSprite(29);
					hintSprite.state = 0;
					hintSprite.posX = params[6];
					hintSprite.posY = params[7];
					hintSprite.flags = params[5];
					hintSprite.health = params[8];
					hintSprite.setAnim(-params[4]);

					Log.logTaggedValue(type, logId, "Show Sprite Hint - anim = %d", -params[4]);
				}
			}
		} else if ((subState == 2) || (timer == 0)) {
			Log.logTagged(type, logId, "Exit");

			if (params[4] >= 0) {
				GameCanvas.clearTarget();
			}

			if (params[2] == 2) {
				GameCanvas.removeObject(this);
			}
		}
	}

	private void updateSavePoint() {
		if (Actor.hero.state == 1) {
			return;
		}

		updateContact();

		if (subState == 1) {
			Log.logTagged(type, logId, "Enter Save Point");

			boolean facingLeft = false;

			if (params[6] == 0) {
				facingLeft = (Actor.hero.flags & 1) != 0;
			} else if (params[6] == 1) {
				facingLeft = true;
			}

			GameCanvas.saveState(params[4], params[5], facingLeft, params[7]);
		}
	}

	private void updateContact() {
		Actor t = target;

		// subState is 1 only on the tick of entry and 2 only on the tick of exit; it is 0
		// otherwise.
		subState = 0;

		// target must not be null here; a dead target, or one held by anything other than types
		// 8388633 or 8454176, counts as no contact.
		if ((t.health <= 0) || ((t.target != null)
				&& (t.target.type != 8388633)
				&& (t.target.type != 8454176))) {
			state = 0;
			return;
		}

		int[] box = t.getHitBox();

		if ((type == 6291467) && (params[4] == 600)) {
			box[0] = t.posX - 6144;
			box[2] = t.posX + 6144;
		} else if (state == 0) {
			// Before entry the test box is shrunk by 2048 on each side; once inside, the full box
			// is used, so the actor does not flicker between entered and exited at the edge.
			box[0] += 2048;
			box[1] += 2048;
			box[2] -= 2048;
			box[3] -= 2048;
		}

		boolean intersects = boxesOverlap(box, bounds);

		if (intersects) {
			if (state == 0) {
				// params[2] of 1 makes the volume one-shot: it is removed on first entry; 2
				// removes it on exit instead.
				if (params[2] == 1) {
					GameCanvas.removeObject(this);
				}

				subState = 1;
			}

			state = 1;
		} else {
			if (state == 1) {
				subState = 2;
			}

			state = 0;
		}
	}

	/** Picks the next movement state from the distance to the player. */
	private void updateChase4() {
		boolean behind = Actor.player.isBehind(this);
		int absDx = Math.abs(Actor.player.posX - posX);

		// Stop range is 12288..16383 in front and 18432..24575 from behind, with new random values
		// every tick.
		int range = 12288 + ((4096 * randomPercent()) / 100);

		if (behind) {
			range = 18432 + ((6144 * randomPercent()) / 100);
		}

		if (canReach(49152, true)) {
			// Player is reachable.
			if ((absDx <= 14336) && behind) {
				// params[16] keeps the chosen escape across ticks: 1 moves one way (state 8) and 2
				// the other (state 5); 0 means not chosen yet.
				if (params[16] == 0) {
					params[16] = randomPercent() < 50 ? 1 : 2;
					if ((params[16] == 2) && !hasRoom(12288 + absDx, true)) {
						params[16] = 1;
					}
				}

				if (params[16] == 1) {
					if (hasRoom(4096, false)) {
						state = 8;
					} else {
						params[16] = 0;
					}
				} else {
					if (hasRoom(4096, true)) {
						state = 5;
					} else {
						params[16] = 0;
					}
				}
			} else if (absDx <= range) {
				params[16] = 0;

				if (state == 6) {
					if ((timer < 0) && (Actor.player.target == null)) {
						state = 7;
					}
				} else {
					state = 6;
					timer = 4;
				}
			} else {
				params[16] = 0;

				if (hasRoom(4096, true)) {
					state = 5;
				} else {
					state = 4;
				}
			}
		} else {
			if (params[16] == 2) {
				if (absDx >= 4096) {
					flags ^= 1;
					setNextState(29, 4, 0);
					params[16] = 0;
				}
			} else {
				state = 4;
			}
		}
	}

	/**
	 * Whether there is at least {@code distance} of room within
	 * {@code params[14]}..{@code params[15]}, ahead or behind depending on flag
	 * and the facing bit.
	 */
	private boolean hasRoom(int distance, boolean flag) {
		// Facing bit clear with flag false, or bit set with flag true, measures room up to
		// params[15] on the right; otherwise room down from params[14] on the left.
		if (flag ^ ((flags & 1) == 0)) {
			if ((params[15] - posX) >= distance) {
				return true;
			}
		} else if ((posX - params[14]) >= distance) {
			return true;
		}

		return false;
	}

	/** Reacts when the player lands on this actor. */
	private void checkFallOver() {
		if (health <= 0) {
			return;
		}

		if (Math.abs(posY - Actor.player.posY) >= 8192) {
			return;
		}

		if (Math.abs(posX - Actor.player.posX) >= 5120) {
			return;
		}

		if (Actor.player.animId == 1 || Actor.player.animId == 12) {
			Log.logTagged(type, logId, "KK falls over me");
			applyEffect(10, 14);
		}
	}

	/** Spawns a type-40 child actor in front of this one, facing the same way. */
	private void spawnChild() {
		// Offsets are in whole pixels (posX >> 8): 16 to the side the actor faces and 15 up.
		int px = (posX >> 8) + ((flags & 1) != 0 ? 16 : -16);
		int py = (posY >> 8) - 15;
		int[] info = { px, py, sin(0), 0, 0, 0, 5, 0 };

		Actor child = new Actor(40, 14, px, py, info);
		child.flags |= flags & 1;
	}

	private void handleHit(int r) {
		if (r == 14) {
			Actor.spawnEffect(posX, posY - 1024, 8);
			setActionState(31, 31, -1);
		} else {
			health = 1;
		}
	}

	/** With chance params[17], turns around or sets state 10 when there is room. */
	private void decideAttack(boolean close) {
		int roll = randomPercent();

		if (roll <= params[17]) {
			if (close) {

				if (isBehind(Actor.player)) {
					if (hasRoom(8192, false)) {
						state = 10;
						timer = 4;
					}
				} else {
					if (hasRoom(8192, true)) {
						flags ^= 1;
						setNextState(29, 4, 0);
					}
				}
			} else {
				int distanceToPlayer = Math.abs(Actor.player.posX - posX);

				if ((distanceToPlayer < 13312) && hasRoom(12288 + distanceToPlayer, true)) {
					params[16] = 2;
					updateChase4();
				} else {
					if (hasRoom(16384, false)) {
						state = 10;
						timer = 8;
					} else if (hasRoom(8192, false)) {
						state = 10;
						timer = 4;
					}
				}
			}
		}
	}

	/** Per-frame update for the chasing enemy. */
	private void updateBehaviour2() {
		if (updateState()) {
			return;
		}

		checkFallOver();

		switch (state) {
			case 4:
				if (canReach(49152, false)) {
					flags ^= 1;
					setNextState(29, 4, 0);
				} else {
					setAnim(26);
					updateChase4();
				}
				break;

			case 5:
				setAnim(27);
				updateChase4();
				break;

			case 6:
				setAnim(26);
				updateChase4();
				break;

			case 7:
				setAnim(28);
				if (isAtFrameEnd()) {
					spawnChild();
					updateChase4();
				}
				break;

			case 8:
				setAnim(33);
				updateChase4();
				break;

			case 10:
				setAnim(33);
				if (timer < 0) {
					setAnim(26);
					updateChase4();
				}
				break;
		}
	}

	/** Tick actor: dispatch to per-type behaviour update. */
	final void tick2() {
		Log.logTaggedSextet(type, logId, "state = %d, sub_state = %d, anim=%d, _posX = %d, _posY = %d, _timer = %d", state,
						 subState, animId, posX >> 8, posY >> 8, timer);

		Log.logTaggedTriple(type, logId, "--anim=%d, frame = %d, time = %d", animId,
						 frame, actionStep);

		// Timer drops by one on every tick before dispatch, so a value set to N reaches 0 after N
		// ticks and goes negative after that; many checks test timer < 0.
		--timer;
		// Bits 2 and 3 are per-tick and are cleared before each update; updateAi sets bit 2 again.
		flags &= ~0x0000000C;

		switch (type) {
			case 8454176:
				updateRide();
				break;

			case 8388637:
				updateTarget();
				break;

			case 39:
				checkTargetAhead();
				break;

			case 26:
				updateFall();
				break;

			case 622639:
				updateBehaviour2();
				break;

			case 622635:
				updateRun();
				break;

			case 52:
				updateSpecial();
				break;

			case 37:
				updateGrabbing();
				break;

			case 40:
				updateWander();
				break;

			case 38:
				updateHold();
				break;

			case 36:
				updateFollow();
				break;

			case 41:
				updateDescent();
				break;

			case 65537:
				updateByState2();
				break;

			case 8:
				updateItem();
				break;

			case 196608:
				updatePickup();
				break;

			case 20:
				updateState2();
				break;

			case 9:
				updateFlying();
				break;

			case 6291467:
				updateHold2();
				break;

			case 2097175:
				updateGrabZone();
				break;

			case 851972:
				updateByState();
				break;

			case 327683:
				updateBlock();
				break;

			case 557090:
				updateDevice();
				break;

			case 458754:
				tick();
				break;

			case 1671173:
				updateAi();
				break;

			case 1671175:
				updateAi3();
				break;

			case 1671174:
				updateAttack();
				break;

			case 6291468:
				updateSavePoint();
				break;

			case 6291469:
				updateEnterExit();
				break;

			case 8388633:
				updatePhysics();
				break;

			case 4194354:
				updateTargeting();
				break;

			case 4194355:
				tryFire();
				break;

			case 524334:
				updateKick();
				break;

			case 8388639:
				updateChaseState();
				break;
		}

		// Types with bit 0x10000 mirror their position into params[0] and params[1] after the
		// update, so those slots hold the last position, not a velocity.
		if ((type & 0x00010000) != 0) {
			params[0] = posX;
			params[1] = posY;
		}
	}

	/** Advance animation frame by one tick. */
	final void advanceFrame() {
		if (sprite == null) {
			return;
		}

		if (actionStep < 0) {
			return;
		}

		if ((flags & 0x20000000) != 0) {
			return;
		}

		int frameLen = sprite.frameDuration(animId, frame);

		if (frameLen == 0) {
			return;
		}

		actionStep++;

		if (!(frameLen <= actionStep)) {
			return;
		}

		actionStep = 0;

		frame++;
		if (frame >= sprite.frameCount(animId)) {
			frame = 0;
			slot = 0;
			anim = 0;
		} else if ((flags & 0x02000000) != 0) {
			clearDirty();
		}
	}

	/** Draws params[2] tiles 16 pixels apart, each with its own frame counter in params[4 + i]. */
	private void drawFrames(Graphics g) {
		// sy follows posX and sx follows posY; the tiles are laid out 16 pixels apart along sy,
		// and those above -16 are skipped, with drawing stopping past 176.
		int sy = 0 + (((posX >> 8) + (GameCanvas.cameraX >> 8)) * 1) / 1;
		int sx = 0 + (((posY >> 8) + (GameCanvas.cameraY >> 8)) * 1) / 1;
		int i = 0;

		while (i < params[2]) {
			if (sy < -16) {
			} else if (sy > 176) {
				break;
			} else {
				int animToDraw = (i == params[3]) ? 2 : animId;

				int frameToDraw = params[4 + i];

				sprite.draw(g, animToDraw, params[4 + i], sy, sx, flags, 0, 0);

				// Tile frames do not advance while displayMode is 9, so they freeze.
				if (GameCanvas.displayMode != 9) {
					frameToDraw++;
					if (frameToDraw >= sprite.frameCount(animToDraw)) {
						frameToDraw = 0;
					}
				}

				params[4 + i] = frameToDraw;
			}

			i++;
			sy += 16;
		}
	}

	/** Finds an actor on the same row that overlaps box horizontally and makes it the target. */
	private boolean findTarget(int[] box) {
		for (int k = 0; k < GameCanvas.objectCount; k++) {
			Actor other = GameCanvas.objects[k];
			boolean special = (other.type & 0x00040000) != 0;

			if ((special || (other.type == 8454176))
					&& ((other.flags & 0x00800000) == 0)
					&& (((other.flags & 0x40000000) != 0) || other.hasFlag(1))
					&& (other.health > 0)
					&& (Math.abs(posY - other.posY) <= 1024)
					&& (!special || (other.state != 7) || (other.subState == 4))) {
				// Type 8454176 gets 2048 extra width on each side; other types must have their
				// centre inside the box.
				int pad = (other.type == 8454176) ? 2048 : 0;
				if ((box[0] < (other.posX + pad)) && ((other.posX - pad) < box[2])) {
					target = other;
					return true;
				}
			}
		}

		return false;
	}

	/** Fires level events when an actor steps onto or off this object. */
	private void updateChaseState() {
		int base = (params[2] == -1) ? 4 : 0;
		int[] box = getHitBox();

		if (target != null) {
			// Target is lost once it moves 2048 or more vertically or its centre leaves the box's
			// x range; a new target is looked for before the release event fires.
			if ((Math.abs(posY - target.posY) >= 2048)
					|| !(box[0] < target.posX)
					|| target.posX >= box[2]) {
				target = null;

				if (!findTarget(box) && (params[1] >= 0)) {
					setAnim(base + 3);
					state = 2;
					subState = 0;

					GameCanvas.triggerEvent(params[0], params[2]);
				}
			}
		} else if (findTarget(box) && (params[1] >= 0)) {
			setAnim(base + 1);
			state = 2;
			subState = 1;

			GameCanvas.triggerEvent(params[0], params[1]);
			// A negative params[2] makes the press fire only once, since params[1] = -1 blocks all
			// later events.
			if (params[2] < 0) {
				params[1] = -1;
			}
		}

		switch (state) {
			case 0:
				setAnim(base + 0);
				break;

			case 1:
				setAnim(base + 2);
				break;

			case 2:
				if (isAtFrameEnd()) {
					state = subState;
				}
				break;
		}
	}

	/** Hurts a when it overlaps this actor's narrowed hit box. */
	private void attackNeighbour(Actor a) {
		if ((a == null) || (a.health <= 0)) {
			return;
		}

		int[] box = getHitBox();
		int[] boxB = a.getHitBox();

		// Box is narrowed by 2304 on each side so only close neighbours take the hit.
		box[0] += 2304;
		box[2] -= 2304;

		if (boxesOverlap(box, boxB)) {
			a.applyEffect(2, 8);
		}
	}

	/** Timed sequence: hits neighbours, releases the chain and spawns actors at set ticks. */
	private void updateGrabbing() {
		switch (state) {
			case 0:
				setAnim(0);
				resolveOverlap(dinosaur, 6144);
				break;

			case 1:
				setAnim(3);

				if (timer > 17) {
					resolveOverlap(dinosaur, 6144);
				} else {
					attackNeighbour(dinosaur);
					attackNeighbour(rival);
				}

				// Side offset of 0x800 points away from the rival; the spawns at ticks 62 and 77
				// are placed one on each side of this actor.
				int side = rival.posX < posX ? -0x800 : 0x800;

				switch (timer) {
					case 17:
						releaseChain(target);
						target = null;
						break;

					case 37:
						// Reaches three links down the target chain; target is cleared at timer
						// 17, which comes after 37 because timer counts down each tick, so it is
						// still set here.
						GameCanvas.removeObject(target.target.target);
						break;

					case 57:
						addChild(spawnAt(posX + 0, posY - 0x1000));
						break;

					case 62:
						addChild(spawnAt(posX - side, posY));
						break;

					case 77:
						addChild(spawnAt(posX + side, posY));
						break;

					case 0:
						state = 2;
						break;
				}

				break;

			case 2:
				setAnim(2);
				break;
		}
	}

}
