package QuavoZa;

import javax.microedition.lcdui.Graphics;

// This file is one section of the Actor class. It covers per-frame behaviour: overlap
// resolution, drawing, attack selection, state transitions, message handling, and
// save and load of actor state. Members declared in other sections that this code uses:
//   Actor(int, int, int, int, int[])
//   private void updateDone()
//   final void setAction(int, int)
//   final void setAnim(int)
//   final boolean hasFlag(int)
//   final boolean isAtFrameEnd()
//   private boolean tryClimbLedge()
//   private boolean updateBehavior()
//   private boolean updateState()
//   private void resolveKongOverlap()
//   private boolean startFalling()
//   private void checkLanding()
//   private void updateSpecial2()
//   private void drawFrames(Graphics graphics)
//   private void paint2(Graphics graphics)
//   private void paintSparks(Graphics graphics)
//   private void faceTowards(Actor other)
//   private boolean isInRange(Actor other, int range)
//   private boolean canReach(int a, int b, boolean flag)
//   private void spawnObject(int a, int b, int c)
//   private void spawnEffect(int a, int b, int c)
//   private void tryHurtKong(int a, int b, int c, int d)
//   private static final boolean isSolidTile(int tile)
//   private static final int tileAt(int x, int y)
//   static final int sin(int angle)
//   private static final int randomPercent()
//   final int[] getHitBox()
//   private boolean isBehind(Actor other)
//   private void addDust(int kind, Actor other)
//   private static boolean isInsideBox(int x, int y, int[] box)
//   private static boolean boxesOverlap(int[] first, int[] second)
public final class Actor {
	int[] pointTable = {9, 36, 13, 32, 18, 23, 19, 16, 18, 10, 9, 32, 13, 24, 20, 14, 19, 8, 18, 3};
	static Actor[] actorPool;
	int objectId;
	int flags;
	int visibility;
	int obeyCode;
	int posX;
	int posY;
	int slot;
	int anim;
	int extra;
	int state;
	int subState;
	int hp;
	int timer;
	AnimTable animTable;
	int animId;
	int frame;
	int actionStep;
	int[] scratchBox = new int[4];
	int[] params;
	Actor target;
	static Actor kong;
	static Actor player;
	static Actor helper;
	static Actor hintSprite;
	static Actor dinosaur;
	static Actor rival;
	static Actor focusActor;
	static boolean forced;
	static int count;
	static int tally;
	static int attackCooldown;
	static short[] lookupTable;
	static boolean paused;
	static int cycle;

	// Pushes the other actor out to dist from this one when their boxes overlap.
	// For type 8454176 an actor falling onto it is placed on top instead.
	public final boolean resolveOverlap(Actor other, int dist) {
		if (other == null) return false;
		if (other.hp <= 0) return false;
		
		int offset = dist;
		
		int[] boxA = getHitBox();
		int[] boxB = other.getHitBox();

		// For this type the falling check runs before the push-back, so an actor landing on it is
		// placed on top and is never pushed sideways.
		if (objectId == 8454176) {
			// Flag 0x100000 marks an actor already standing on this one, so the landing runs only
			// once per contact.
			if ((other.flags & 0x100000) != 0) return false;
			if ((other.state == 1) || (other.state == 7 && other.subState != 0)) {
				if (isInsideBox(other.posX, other.posY, boxA)) {
					Log.logTaggedPair(objectId, obeyCode, "Falling on object (type = %d, uid = %d)", other.objectId, other.obeyCode);
					other.state = 1;
					other.flags |= 0x100000;
					// Positions are 8.8 fixed point, so 0x1000 puts the faller 16 pixels above
					// this actor's origin.
					other.posY = posY - 0x1000;
					other.target = this;
					target = other;
					other.checkLanding();
					return false;
				}
			}
			// The top of the box is lowered to just under 0xf00 above posY, so only side contact
			// below the standing area is pushed back.
			boxA[1] = posY - 0xf00 + 1;
		}
		
		boolean andrBelow = other.posX < posX;
		if (other.state == 7) {
			if (subState == 3 && other.params[4] != 0) {
				andrBelow = other.params[4] > 0;
			}
		}
		
		// The box is rebuilt as dist minus one pixel (256) on each side of posX, and the other box
		// shrinks to a vertical line at its posX. Overlap then means the other origin is closer
		// than dist horizontally.
		boxA[0] = posX - offset + 256;
		boxA[2] = posX + offset - 256;

		boxB[0] = other.posX;
		boxB[2] = other.posX;

		// The push goes to the side the other actor is already on. In state 7 with this actor in
		// subState 3, the sign of params[4] decides the side instead of position.
		offset = andrBelow ? -offset : offset;
		
		if (boxesOverlap(boxA, boxB)) {
			Log.logTaggedPair(objectId, obeyCode, "Overlap object (type = %d, uid = %d) - Move Back", other.objectId, other.obeyCode);
			other.posX = posX + offset;
			// Only an actor still on the ground after the push has bit 25 cleared on this actor
			// and a state 7 cut back to state 4.
			if (!other.startFalling()) {
				flags &= ~(1 << 25);
				if (other.state == 7) {
					other.state = 4;
					other.subState = 0;
					other.setAnim(3);
				}
			}
			return true;
		}
		return false;
	}
	
	// Pushes the player out to at least dist horizontally when it is vertically close.
	private void avoidTarget(int dist) {
		// 12288 is 48 pixels in 8.8 fixed point, so a player further away vertically is not
		// pushed.
		if (Math.abs(player.posY - posY) > 12288) return;
		if (Math.abs(player.posX - posX) < dist) {
			if (player.posX < posX) {
				player.posX = posX - dist;
			} else {
				player.posX = posX + dist;
			}
		}
	}

	// Sets visibility to 3 when the hit box is on screen, to 1 when the actor is near
	// the kong (or the rival when levelIndex is 1), otherwise to 0.
	final void updateVisibility() {
		visibility = 0;
		
		int a = GameCanvas.cameraX;
		int b = GameCanvas.cameraY;
		int[] box = getHitBox();
		// 45056 is 176 pixels, the visible width and height. Camera values are offsets added to
		// world positions, so the check is on the box in screen terms.
		if (
				box[0] < 45056 - a &&
				box[2] >= -a && 
				box[1] < 45056 - b &&
				box[3] >= -b
		){
			visibility = 3;
		} else {
			if (GameCanvas.levelIndex == 1 && rival != null) {
				// Near means within 176 pixels horizontally and 88 pixels (22528) vertically; the
				// kong check runs last and can also set 1.
				if (Math.abs(rival.posX - posX) < 45056) {
					if (Math.abs(rival.posY - posY) < 22528) {
						visibility = 1;
					}
				}
			}
			if (kong != null) {
				if (Math.abs(kong.posX - posX) < 45056) {
					if (Math.abs(kong.posY - posY) < 22528) {
						visibility = 1;
					}
				}			
			}
		}
	}

	// Draws the actor; some object types use their own drawing.
	final void paint(Graphics g) {
		if ((flags & (1 << 23)) != 0) return;
		// While params[8] counts down, every odd value skips drawing, which makes the actor blink.
		if ((objectId & 0x10000) != 0 && params[8] > 0) {
			params[8]--;
			if ((params[8] & 1) == 1) return;
		}
		
		switch (objectId) {
		case 9:
			{
			if (this.state == 0) {
				AnimTable spr = GameCanvas.sprites[26];
				  int xx;
				  int yy;
				  xx = 0;
				  xx += (this.posX>>8) + (GameCanvas.cameraX >> 8) * 1 / 1;
				  yy = 0;
				  yy += (timer % 6);
				  // timer % 6 gives 0..5 and is folded to 0,1,2,3,2,1, a bobbing offset of up to 3
				  // pixels.
				  if(yy>3) yy = 6 - yy;
				  
				  spr.drawFrame(g, 8 + (timer&1), xx, 3 + yy, 0, 0, 0);
				  return;
				
			}
			} break;
			
		case 20:
			{

				if (subState >= 0) {
					animTable.setFrame(subState);
				}
				if (this == hintSprite && !GameCanvas.musicOn) return;
			} break;
			
			case 40:
			{
			if (animTable == null) {
				int xx, yy;
				xx = 0;
				xx += (posX >> 8) * 1/1;
				xx += (GameCanvas.cameraX >> 8) * 1/1;
				yy = 0;
				yy += (posY >> 8) * 1/1;
				yy += (GameCanvas.cameraY >> 8) * 1/1;
				g.setColor(255 << 16 | 0 << 8 | 0<<0);
				g.fillRect(xx, yy, 2, 2);
			} else {
				drawSprite(g);				
			}
			return;
			
			} 
			
		case 41:
			{
			animTable.setFrame(0);
			} break;

		case 65537:
			{
				animTable.setFrame(params[15]);
			} break;
			
		// The sprite is drawn one pixel lower (256 = 1 pixel), and posY is restored straight after
		// so the offset never reaches logic.
		case 196608:
			{
			posY += 256;
			drawSprite(g);
			posY -= 256;
			return;
			}

		// Cases fall through on purpose: 458754 may add sparks, 851972 sets the frame, and all
		// three draw one pixel lower.
		case 458754:
			if ((flags & (1 << 19)) != 0 && state == 4 && subState == 0 && params[26] == 0) {
				paintSparks(g);
			}
			// falls through
		case 851972:
			animTable.setFrame(params[9]);
			// falls through
		case 327683:
			posY += 256;
			drawSprite(g);
			posY -= 256;
			return;

		case 557090:
			{
			if (this.state == 0) {
				AnimTable spr = GameCanvas.sprites[26];
				int bob = timer % 6;
				if (bob > 3) bob = 6 - bob;
				int xx;
				if (params[0] == 0) {
					xx = 174 + bob;
				} else {
					xx = 2 + bob;
				}
				int yy = 0 + ((GameCanvas.cameraY + params[3]) >> 8) * 1 / 1;
				spr.drawFrame(g, 10 + (timer & 1), xx, yy, params[0], 0, 0);
				return;
			}
			} break;

		case 1671174:
			{
			animTable.setFrame(params[34]);
			} break;

		case 4194318:
			{
			// A negative timer restarts at 30, and drawing happens only while timer is at least
			// 20, giving a blink cycle.
			if (timer < 0) timer = 30;
			if (timer < 20) return;
			} break;
			
			case 4194325:
			{
			drawFrames(g);
			return;
			}
				
			case 6291467:
			case 6291468:
				return;

		case 8388633:
		{
			paint2(g);
			return;
		}
		}

		drawSprite(g);
	}
	
	private void drawSprite(Graphics g) {
		if (animTable == null) return;
		int x =0, y = 0;
		  x += ((posX >> 8) + (GameCanvas.cameraX >> 8)) * 1 / 1;
		  y += ((posY >> 8) + (GameCanvas.cameraY >> 8)) * 1 / 1;
		 // A non-negative actionStep draws one frame of animId; otherwise a negative actionStep
		 // with animId >= 0 plays the whole animation, and with both negative a single frame is
		 // drawn if frame >= 0.
		 if (actionStep >= 0) {
			 animTable.drawAnimFrame(g, animId, frame, x, y, flags, 0, 0);
		  } else if (animId >= 0) {
			animTable.drawAnim(g, animId, x, y, flags);
		  } else if (frame >= 0) {
			  animTable.drawFrame(g, frame, x, y, flags, 0, 0);
		  }
		Log.logLayer(g, this);
	}
	
	// While the player is inside the hit box, spawns a new actor each time the timer
	// runs out, until hp is used up.
	private final void tryFire() {
		if (state == 0) return;

		if (isInsideBox(player.posX, player.posY, getHitBox())) {
			if (timer <= 0) {
				
				int delay = params[4];
				delay += (randomPercent() * params[5]/100);
				int v = randomPercent() & 1;
				int[] args = new int[]{0, v, delay, -1, 0};
				// Only the last shot (hp 1) carries params[7] and params[8] into the spawned
				// actor's args.
				if (hp == 1) {args[3] = params[7]; args[4] = params[8];}
				target = new Actor(557090, 9, 0, 0, args);
				target.timer = 15;
				hp--;
				// The next delay is params[2] plus a random share of params[3] percent; with 20
				// and 50 it falls between 20 and about 70.
				timer = params[2] + (randomPercent() * params[3]/100);
				if (hp <= 0) {
					state = 0;
				}
			}
		}
		
	}

	private void startStunned(int dir) {
		state = 3;
		timer = 10;
		flags |= (1<<23);
		
		addDust(5, this);
	}

	// Movement and behaviour tick for a walking actor that enters from the screen edge.
	private final void updateBehaviour() {
		boolean facing = params[0] == 1;
		
		switch (state) {
		
		case 0:
			// Bit 31 holds the actor inactive while it waits; on timer 0 it appears at the left or
			// right screen edge.
			flags |= (1 << 31);
			if (timer == 0) {
				flags &= ~(1 << 31);
				posX = -GameCanvas.cameraX;
				if (params[0] == 0) {
					posX += 45056;
				}
				// params[0] is ORed into flags, so it must be 0 or 1; bit 0 then sets the facing.
				flags |= params[0];
				posY = params[3];
				state = 1;
				timer = 6;
			}
			break;
			
		case 1:
			// Losing flag 1 sends the actor to hidden state 3 just as startStunned would.
			if (!hasFlag(1)) {
				state = 3;
				timer = 10;
				flags |= (1<<23);
				break;
			}
			setAnim(0);
			if (params[0] == 0) {
				posX -= 0x500;
			} else {
				posX += 0x500;
			}
			if (timer < 0) {
				state = 2;
				timer = 7;
			}
			break;
			
		case 2:
			setAnim(1);
			if (params[0] == 0) {
				posX -= 0x500;
			} else {
				posX += 0x500;
			}
			if (timer < 0) {
				state = 1;
				timer = 6;
			}
			// The projectile spawns only on the first step of frame 1, so once per walk cycle.
			if (frame == 1) {
				if (actionStep == 0) {
					int x = (posX >> 8);
					int y = (posY >> 8);
					x += (flags & 1) == 0 ? -5 : 5;
					int ang = sin(0);
					int[] args = new int[]{x, y, ang, 0, 0, 0, 3, 0};
					Actor obj = new Actor(0x28, 14, x, y, args);
					obj.flags |= (flags & 1);
				}
			}
			break;
			
		case 3:
			if (timer <= 0) {
				if (params[4] > 0) {
					if (kong.hp > 0) {
						GameCanvas.triggerEvent(params[4], params[5]);
						GameCanvas.eventDelay = 2;
						params[4] = -1;
					}
				}
			}
			
			// After the event fires, params[4] is -1 and the actor removes itself. When kong hp is
			// 0 and params[4] > 0, it stays.
			if (params[4] == -1) {
				GameCanvas.removeObject(this);
			}
			break;

		case 4:
			setAnim(0);
			posX += params[1];
			posY += params[2];
			return;
			
		}		
	}
	
	private void onStateChange(int event) {
		
		switch (event) {
		case 1:
		case 2: {
			spawnObject(2, 2, 100);
		} break;
		
		case 6: 
		case 8: 
		
		{
			spawnEffect(9, 7, 0);
			timer = 5;
		} break;
		
		case 7: {
			spawnEffect(0x14, 7, 0);
			timer = 5;
		} break;
		
		case 9: {
			GameCanvas.playSound(13);
			state = 12;
			params[28] = 0x1b;
		} break;
		
		case 10: {
			GameCanvas.playSound(13);
			state = 12;
			params[28] = 0x1c;
		} break;
		
		case 11: {
			state = 12;
			params[28] = 0x1e;
		} break;
		}
		// A dead actor gets bit 30, and when still in state 0 it spawns an object keyed by its
		// animId.
		if (hp <= 0) {
			flags |= (1 << 30);
			if (state == 0) {
				spawnObject(animId, 2, 100);
			}
		}
	}
	
	// Picks the next attack from the distance to the player, the cooldown and a random roll.
	private final void chooseAttack() {
		faceTowards(player);
		int v = randomPercent();
		
		int previous = this.subState;
		
		this.subState = 0;
		
		if (isInRange(player, 16384)) {
			if (attackCooldown <= 0) {
				if (v < params[32]) {
					this.subState = 5;
				}  else if (v < (params[32] + params[33])) {
					if (canReach(2, 1, false)) {
						this.subState = 2;
						GameCanvas.playSound(15);
					}
				}
			}
		} else if (isInRange(player, 24576)) {
			if (v < params[30]) {
				this.subState = 3;
			} else if (v < (params[30] + params[31])) {
				if (attackCooldown <= 0) {
					this.subState = 8;
				}
			}
		} else {
			// params[20] is refreshed every phase as twice params[21]; outside that range the
			// actor gives up and switches to state 4.
			if (isInRange(player, params[20])) {
				if (v < (params[30] + params[31])) {
					this.subState = 3;
				}
			} else {
				state = 4;
				this.subState = 4;
				return;
			}
		}
		// Picking the same sub-state again sets timer to 1, so the idle wait in sub-state 0 is
		// short.
		if (previous == this.subState) this.timer = 1;
		
		Log.logTaggedValue(objectId, obeyCode, " Choose Attack -> %d", this.subState);
	}
	
	// Per-frame update of the attacking actor: hit, death and recovery states,
	// otherwise the attack phase.
	private void updateAttack() {
		// Unless bit 15 is set, a living actor has bits 30 and 31 cleared each frame.
		if ((flags & (1 << 15)) == 0) {
			if (hp > 0) flags &= ~(3 << 30);
		}

		if (updateState()) return;
		if (updateBehavior()) return;		
		
		switch (state)
		{		
		case 9:
			 {
			setAnim(23);
			return;
			}
		case 10:
		{
			hp = 0;
			setAnim(24);
			return;
		}

		case 11:
		{
			hp = 0;
			setAnim(0x1e);
			if (frame == 0x16) {
				if (actionStep == 0) {
					GameCanvas.playSound(22);
				}
			}
			if (isAtFrameEnd()) {
				if (!tryClimbLedge()) {
					flags |= (1 << 30);
					flags ^= 1;
					params[12] = 2;
					state = 3;
					timer = 100;
				}
			}
		}
		return;
		
		case 12:
		{
			flags |= 4;
			setAnim(params[28]);
			if (isAtFrameEnd()) {
				if (hp <= 0) {
					if (!startFalling() && !tryClimbLedge()) {
						flags |= (1 << 30);
						params[12] = 2;
						timer = 100;
						state = 3;
					}
				} else {
					state = 6;
					subState = 0;
					timer = 2;
				}
			}

		}
		return;
		}
		
		resolveKongOverlap();
		if (tryClimbLedge()) return;
		if (startFalling()) return;
		if (state == 6) {
		updateAttackPhase();
		}
	}
	
	// Runs the current attack sub-state and returns to choosing an attack when it ends.
	private void updateAttackPhase() {
		// params[20] is doubled from params[21] here, before chooseAttack reads it as the far
		// range.
		params[20] = params[21] << 1;
		switch (subState) {
		case 0:
			{
			if (timer > 0) {
				setAnim(0x16);
				
				
				return;
			}
			chooseAttack();
			} break;
		case 1:
			{
			setAnim(0x10);
			if (isAtFrameEnd()) {
				subState = 0;
				timer = 7;
			}
			} break;

		case 2:
			{
				flags |= 4;
				setAnim(0x15);
				if (isAtFrameEnd()) {
					subState = 0;
					timer = 7;
				}
			} break;
			
		case 3: 
			{
				if (canReach(1, 1, true)) {
					flags |= 4;
					setAnim(6);
					chooseAttack();
				} else {
					subState = 0;
					timer = 7;
					setAnim(0x16);
				}
				} break;
		case 4:
			{
			tryHurtKong(0x11, 6, 20, 7);
			} break;
		
		case 5:
			{
			tryHurtKong(0x12, 4, 15, 6);
			} break;
			
		case 6:
			{
			setAnim(0xb);
			if (frame == 2) {
				player.setAction(20, -1);
			}
			if (frame >= 6) {
				subState = 0;
				timer = 7;
			}
			} break;
		case 7:
			{
			setAnim(0x16);
			if (frame >= 3) {
				// The counter in sub-state 6 needs the player in animation 0x1a, behind this
				// actor, within 48 pixels horizontally and 8 pixels vertically.
				if (player.animId == 0x1a) {
					if (isBehind(player)) {
						if (Math.abs(player.posX - posX) < 12288) {
							if (Math.abs(player.posY - posY) < 2048) {
								subState = 6;
								break;
							}
						}
					}
				}
				
			}
			if (isAtFrameEnd()) {
				subState = 0;
				timer = 1;
			}
			} break;
			
		case 8:
			{
				setAnim(0x1f);
				if (frame == 4) {
					if (actionStep == 0) {
						addDust(0, this);
					}
				}
				if (isAtFrameEnd()) {
					subState = 4;
				}
			} break;
		}
		
	}

	// Handles a message sent to this actor; the reaction depends on the object type.
	final void receiveMessage(int param) {
		Log.logTaggedValue(objectId, obeyCode, "ReceiveMessage(param = %d)", param);
		switch (objectId) {
		case 8:
			if (state == 0) {
				state = param;
				count += hp;
				Log.logTaggedValue(objectId, obeyCode, " inc _noDinosaurSpawn = %d", count);
			}
			break;
			
			case 36:
			if (param == 100) {
				state = 1;
				flags &= ~(1 << 23);
				params[1] = 0;
				params[2] = 0;
				params[7] = 1;
				break;
			}
			if (param > 0) {
				if (state == 0) {
					// When one type-36 actor is activated, every type-36 actor, itself included,
					// is first reset through message 0. It then takes state 1 after the loop.
					for (int i = 0; (i < GameCanvas.objectCount); i++) {
						Actor p = GameCanvas.objects[i];
						if (p.objectId == 36) {
							p.receiveMessage(0);
						}
					}
					state = 1;
					flags &= ~(1 << 23);
					GameCanvas.prepareTask(param);
					params[1] = 0;
					params[2] = 0;
					params[7] = 0;
				}	
			} else {
				state = 0;
				flags |= (1 << 23);
			}
			break;
		
			case 37:
			if (param == 1) {
				state = 1;
				timer = 78;
			}
			break;
					
		case 52:
			state = param;
			hp = 22;
			break;
			
		case 65537:
			switch (param) {
			case 0: {
				state = 4;
			} break;
			
			case 1: {
				state = 5;
			} break;
			
			case 2: {
				state = 6;
				subState = 0;
			} break;
			case 3: {
				state = 7;
			} break;
			}
			break;
			
			case 196608:
			if (param == 1) {
				state = 4;
				subState = 0;
				timer = 50;
				target = null;
				params[23] = 1;
				params[14] = 0;
			}
			break;

	case 327683:
		if (param < 100) {
			state = 11;
			GameCanvas.stopTask();
			GameCanvas.prepareTask(param);
			updateDone();
		} else if (param < 200) {
			// Params 100..199 are object ids. findObjectById must find an object, since p is used
			// without a null check.
			Actor p = GameCanvas.findObjectById(param);
			target = p;
			p.state = 5;
			p.target = this;
		} else if (param == 200) {
			if (target != null) {
				target.state = 4;
				target.target = null;
			}
		} else if (param == 201) {
			state = 10;
		} else if (param == 202) {
			state = 4;
		} else if (param == 203) {
			if (forced || dinosaur.state == 13) {
				state = 10;
			}
		}
		break;
		
	case 1671173:
		if (param == 1) {
			state = 6;
			subState = 0;
			params[31] = 0;
			timer = 40;
			helper = this;
			if (params[30] == 3) {
				GameCanvas.triggerEvent(0x6D, 0);
			} else {
				GameCanvas.triggerEvent(0x6E, 0);
			}
		} else {
			state = 10;
			posX = -1;
			posY = -1;
			if (params[30] == 4) {
				GameCanvas.triggerEvent(0x6D, 1);
			} else {
				GameCanvas.triggerEvent(0x6E, 1);
			}
			
			helper = null;
		}
		// params[30] counts down on every message, so the 3 and 4 checks pick the event by how
		// many messages came before.
		params[30]--;
		break;
			
	case 4194354:
		state = param;
		cycle = 0;
		if (state == 0) {
			target = null;
		} else {
			if (params[4] == 1) {
				hp = params[7] + 1;
			}
		}
		break;
		
	case 458754:
		if (param == 1) {
			paused = false;
		} else {
			paused = true;
			state = 13;
			GameCanvas.prepareTask(param);
			updateSpecial2();
		}
		break;
		
		
	case 6291467:
		hp = -param;
		break;
		
	case 8388637:
		if (param > 0) {
			int anim = 0;
			switch (param) {
			case 5: {
				anim = 8;
				subState = 0;
			} break;
			case 4: {
				anim = 7;
				subState = 1;
			} break;
			
			case 3: {
				anim = 6;
				subState = 0;
			} break;
			
			case 2: {
				anim = 5;
				subState = 2;
			} break;
			case 1: {
				anim = 4;
				subState = 2;
			} break;
			case 0: {
				anim = 3;
				subState = 1;
			} break;
			
			}
			flags |= (1<<30);
			state = 3;
			setAnim(anim);
			GameCanvas.playSound(20);
		}
		break;	
		}
	}

	// Removes the actor and every actor chained after it through target.
	public static final void releaseChain(Actor parent) {
		if (parent == null) return;
		// The chain is released from the far end first, then each parent is removed and unlinked.
		// A cycle through target would recurse forever.
		releaseChain(parent.target);
		GameCanvas.removeObject(parent);
		parent.target = null;
	}

	// Loads actor state from a save-state integer array.
	final void loadState(int buffer[]) {
		// Index order must match saveState exactly: posX, posY, slot, anim, flags, state,
		// subState, hp, animId, frame, actionStep.
		posX = buffer[1];
		posY = buffer[2];
		
		slot = buffer[3];
	
		anim = buffer[4];
		
		flags = buffer[5];
		state = buffer[6];
		subState = buffer[7];
		hp = buffer[8];
		
		animId = buffer[9];
		frame = buffer[10];
		actionStep = buffer[11];
		
		// This copies buffer.length - 12 values into params, so the buffer must come from
		// saveState of an actor whose params array is at least that long. buffer[0] is never read
		// here.
		int offset = 12;
		int size = buffer.length - offset;
		for (int i=0; i < size; i++) {
			params[i] = buffer[offset+i];
		}
	}

	// Spawner actor update. Manages enemy spawn timing.
	private final void updateSpawner() {
		if (state == 2) {
			if (timer < 0) {
				GameCanvas.removeObject(target);
				state = 0;
				target = null;
				if (kong.hp > 0) {
					GameCanvas.triggerEvent(params[8], params[9]);
				}
			}
		} else if (state == 1)
		{
			if (isInsideBox(player.posX, player.posY, getHitBox())) {
				if (timer <= 0) {
					int posX = this.posX >> 8;
					if (params[4] == 0) {
						// Over a cycle of six shots, bits 0, 1 and 3 pick params[6] and the others
						// pick params[5]: positions 6,6,5,6,5,5.
						if (cycle >= 6) cycle = 0;
						int flag = (1 << cycle);
						flag &= (1<<3) | (1<<1) | (1<<0);
						if (flag == 0) {
							posX = params[5];
						} else {
							posX = params[6];
						}
						cycle++;
					} else {
						int offset;
						// The shot falls within 16 pixels either side of the kong (8192 = 32
						// pixels of spread in 8.8).
						offset = kong.posX + (randomPercent() * 8192 / 100) - 4096;
						offset >>= 8;
						posX = offset;
					}
					
					int[] args = new int[]{0,3};
					int _subType = GameCanvas.chapter == 0 ? 5 : 10;
					target = new Actor(9, _subType, posX, 0, args);
					target.timer = 15;
					if (params[4] == 1) {
						hp--;
						// The spawner stops at hp 1 rather than 0, then waits 40 ticks before
						// removing its last shot and firing the event.
						if (hp == 1) {
							state = 2;
							timer = 40;
							return;
						}
					}					
					
					timer = params[2] + (randomPercent() * params[3]/100);
				}
			}
		}
	}

	// Falling actor: drops from the top of the screen, lands on solid tiles and can
	// grab the player on the way down.
	private final void updateFlying() {
		boolean facing = params[0] == 1;
		switch (state) {
		case 0:
			flags |= (1 << 31);
			if (timer == 0) {
				flags &= ~(1 << 31);
				posY = -GameCanvas.cameraY;
				params[1] = 0;
				state = 1;
			}
			break;
			
		case 1:
			{
				if (facing) {
					setAnim(7);
				} else {
					setAnim(3);
				}
				
				// Tiles are 16 pixels (>> 12 in 8.8); x is rounded to the nearest tile edge, and
				// both tiles below must be solid to land.
				int x = (posX + 0x800) >> 12;
				int y = posY >> 12;
				
				{ 
					// Fall speed grows by 2 pixels a tick up to 12 pixels a tick.
					int dy = params[1] + 0x200;
					if (dy > 0xc00) dy = 0xc00;
					params[1] = dy;
					posY += dy;
				}

				y = posY >> 12;
				int t1 = tileAt(x-1, y+1);
				int t2 = tileAt(x, y+1);
				
				if (isSolidTile(t1))
				if (isSolidTile(t2))
				{
					Log.logTagged(objectId, obeyCode, "Landing...");
					posY = (y << 12);
					state = 2;					
				}
				// scratchBox is shrunk by 8 pixels each side; the code assumes it already holds
				// this actor's box from an earlier getHitBox call.
				scratchBox[0] += 2048;
				scratchBox[1] += 2048;
				scratchBox[2] -= 2048;
				scratchBox[3] -= 2048;
				
				if (player.state != 1)
				if (boxesOverlap(scratchBox, player.getHitBox()))
				if (params[0] == 0) 				
				{
					if (player.hp > 0) {
						params[0] = 1;
						player.setAction(0xf, 0xd);
						state = 4;
					}
				}
				
			}
			break;
			
		case 2: 
			{
				if (facing) {
					setAnim(8);
				} else {
					setAnim(4);
				}
				if (isAtFrameEnd()) {
					state = 3;
				} 
			}
			break;
			
		case 3:
			{
				setAnim(2);
				if (timer <= 0) {
					GameCanvas.removeObject(this);
				}
				return;
			}
			
		case 4:
			{
				setAnim(6);
				
				if (isAtFrameEnd()) {
					state = 1;
				}
			}
			break;
		}
		// Passing 176 pixels below the top of the screen ends the actor unless flag 2 is set.
		if (posY > -GameCanvas.cameraY + 45056) {
			if (!hasFlag(2)) {
				timer = 1;
				state = 3;
			}
		}
	}
	
	// Serializes actor state to an int array for save-state mechanism.
	// Values: obeyCode, posX, posY, slot, anim, flags, state, subState, hp, animId,
	// frame, actionStep, then params.
	final int[] saveState() {
		int size = 0;
		if (params != null) {
			size += params.length;
		}
		
		// The buffer is 12 header values followed by every entry of params; a null params gives a
		// 12-entry buffer with no params.
		int buffer[] = new int[12 + size];
		
		buffer[0] = obeyCode;
		
		buffer[1] = posX;
		buffer[2] = posY;
		
		buffer[3] = slot;
		
		buffer[4] = anim;
		
		buffer[5] = flags;
		buffer[6] = state;
		buffer[7] = subState;
		buffer[8] = hp;
		
		buffer[9] = animId;
		buffer[10] = frame;
		buffer[11] = actionStep;
		
		// Type 37 in state 1 is saved as state 2, so a loaded copy resumes in state 2 rather than
		// repeating state 1.
		if (objectId == 37) {
			if (state == 1) {
				buffer[6] = 2;
			}
		}
		
		int offset = 12;
		for (int i=0; i < size; i++) {
			buffer[offset+i] = params[i];
		}
		
		return buffer;
	}
	
	// Checks whether a small box around this actor overlaps the kong's shrunk hit box.
	private boolean overlapsTarget() {
		scratchBox[0] = posX - 16;
		scratchBox[1] = posY - 16;
		scratchBox[2] = posX + 16;
		scratchBox[3] = posY + 16;
		int boxB[] = kong.getHitBox();
		
		// The kong box is shrunk by 4 pixels per side, and this actor's box is 16 units (1/16
		// pixel) around its origin, almost a point.
		boxB[0] += 1024;
		boxB[1] += 1024;
		boxB[2] -= 1024;
		boxB[3] -= 1024;
		
		if (boxesOverlap(scratchBox, boxB)) {
			return true;
		}
		return false;
	}
	
	// Moves by its velocity until it touches the kong, then triggers its event and
	// stays on the kong, blinking, for a while.
	private void updateFollow() {
		if (state == 0) {
			return;
		}
		
		// When params[7] is 0, the script runs with task looping on every tick in any active
		// state.
		if (params[7] == 0) {
			GameCanvas.taskLoops = true;
			GameCanvas.runScript();
		}
		
		switch(state) {
		case 1:
			posX += params[1];
			posY += params[2];
			if (overlapsTarget()) {
				state = 2;
				timer = 4;
			}
			
			break;
			
		case 2:
			if (overlapsTarget()) {
				if (timer == 0) {
					state = 3;
					GameCanvas.triggerEvent(params[0], 2);
					player.params[27] = 1;
					timer = 30;
					frame = 0;
					return;
				} else if ((timer & 0x1) == 0) {
					frame = 0;
				} else {
					frame = -1;
				}
				
			} else {
				frame = 0;
				state = 1;
			}
			break;
			
		case 3:
			if (timer > 15) {
				int[] box = kong.getHitBox();
				posX = (box[0] + box[2]) >> 1;
				posY = (box[1] + box[3]) >> 1;
				if ((timer & 0x1) == 0) {
					frame = 0;
				} else {
					frame = -1;					
				}
			} else {
				frame = 0;
			}
			if (timer < 0) {
				flags &= ~(1 << 23);
				state = 1;
			}
			break;
		}
	}

}
