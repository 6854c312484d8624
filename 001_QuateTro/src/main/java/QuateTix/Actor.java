package QuateTix;

// Actor
// Represents a movable entity on the map with animation, AI, and state machine
final class Actor {
	
	// View types
	static final int V_MAIN = 0;		// Main sprite view
	static final int V_BONUS = 1;		// Bonus sprite view
	static final int V_MENU = 2;		// Menu/special sprites
	static final int V_AUX = 3;			// Auxiliary sprites
	static final int V_HUD = 4;			// Health/status display
	static final int V_SCORE = 5;		// Score display
	
	static int[] dirMasks;											// Direction bitmasks
	static int[] dirDeltas = { 1, 0, 0, -1, -1, 0, 0, 1 };		// X,Y movement deltas
	static byte[] stepOffsets = {
		0, 0, 0, 0, 0, 0, 0, 0,
		112, 0, 0, -112, -112, 0, 0, 112,
		112, 112, 112, -112, -112, -112, -112, 112,
	};
	static final int E_POS_X = 0;
	static final int E_POS_Y = 1;
	static final int E_POS_WAIT = 2;
	static final int E_POS_COUNT = 3;
	
	static final int A_SIZE = 52;
	// Player index and actor list
	static int playerIndex = 0;		// Index of the player actor
	static Actor[] actors;			// All actors in the world
	static Actor pendingActor;
	static final int HIT_WIDTH = 12;
	static final int HIT_HEIGHT = 6;
	static final int COL_NONE = -1;

	static long windowStart;
	static long windowEnd;
	static boolean altFlag = false;
	static boolean suppressed;
	static int stepCounter = 0;

	// Event viewports filled in by main
	static byte[] rawData;		// Map/actor data
	static int[] viewTable1;	// View table for main sprite
	static int[] viewTable2;	// View table for bonus sprite
	static byte[] viewData1;	// View data
	static byte[] bufferBytes;	// Buffer for main view command data
	static int skipValue;
	static int screenFlag;
	static String label;
	static byte[] mapData;		// Palette of the player's skin colour
	static boolean isHud;
	static boolean hasOverlay;
	static boolean reverse;
	
	// Scratch buffer for temporary operations
	static byte[] scratch = new byte[4];
	
	// Views
	Sprite mainView;			// Primary sprite view
	Sprite bonusView;			// Bonus/special view
	Sprite menuView;			// Menu view
	Sprite auxView;				// Auxiliary view
	Sprite hudView;				// Health/status view
	Sprite scoreView;			// Score view
	
	final int[] stateStack = new int[3];
	int stackTop;			// Index of the current state in stateStack
	int flags;			// Status flags (bitmask)
	int posX, posY;					// Current position on screen
	int velX, velY;			// Velocity for interpolated movement
	int[] frameIds;				// Frame IDs for each view type
	byte[] palette;					// Color palette for sprites
	byte shade;						// Brightness/shade level
	int index;				// Actor index in actors[] array
	int savedState;			// Time slot value saved when entering state 1
	byte[] tileTypes;						// Values looked up by time slot
	private int reachedIndex;		// Last reached path waypoint index
	private int pathIndex;			// Current path waypoint index
	private int timer;			// Wait timer at current waypoint
	private int pathId = -1;		// Current path ID (-1 = none)
	private int diffX, diffY;		// Position difference to path target
	
	// Creates a new actor at the given index
	// Parameters:
	//   index - Unique identifier for this actor
	Actor(int index) {
		this.index = index;
	}
	
	// Loads actor data from byte array at specified offset
	// Data format: unused(4) + frame IDs + palette + shade + flag byte + time slot values
	// Parameters:
	//   b - Byte array containing actor data
	//   n - Offset in byte array
	// Returns: New offset after reading all data
	private final int loadFrom(byte[] b, int n) {
		// The first int is read and dropped; n still advances past it.
		ByteCodec.readBigEndianInt(b, n); n += 4;					// Skip unused value
		
		frameIds = new int[3];							// Read frame IDs
		for(int i = 0; i < frameIds.length; i++) {
			frameIds[i] = ByteCodec.readBigEndianInt(b, n); n += 4;
		}
		
		palette = new byte[3];					// Read palette
		System.arraycopy(b, n, palette, 0, palette.length); n += palette.length;
		
		shade = b[n++];							// Read shade value
		
		// The player's value comes from skipValue instead of the data byte; flag 16 is set when
		// that value is zero, and it selects sprite sets in createView and switchView.
		setFlagBit(16, (index == playerIndex ? skipValue : b[n]) == 0); n++;
		
		tileTypes = new byte[28];				// Read time slot values
		System.arraycopy(b, n, tileTypes, 0, tileTypes.length); n += tileTypes.length;

		if(index == playerIndex) {
			if(mainView == null) {				// Main view
				mainView = new Sprite();
				mainView.init(5044, viewTable1, null, viewData1, 0);
				mainView.refreshTiles(screenFlag);
			}
			if(bonusView == null) {				// Bonus view
				bonusView = new Sprite();
				bonusView.init(2776, viewTable2, null, viewData1, 0);
				bonusView.refreshTiles(screenFlag);
			}

			activeView = mainView;
		}

		// Resetting the top to 0 before setState makes the first state live at index 1.
		stackTop = 0;							// Assign initial state
		setState(2);

		return n;
	}
	
	// Switches between different views
	// Parameters:
	//   which - View type to switch to (V_MAIN, V_BONUS, V_MENU, etc.)
	final void switchView(int which) {
		switch(which) {
			case V_MAIN:
				activeView = mainView;
				break;
				
			case V_BONUS:
				activeView = bonusView;
				break;
				
			case V_MENU:
				menuView = new Sprite();
				menuView.init(4612, null, null, null, screenFlag);
				activeView = menuView;
				break;
				
			case V_AUX:
				auxView = new Sprite();
				auxView.init(8390128, null, null, null, screenFlag);
				activeView = auxView;
				break;
				
			case V_HUD:
				hudView = new Sprite();
				hudView.initBasic(8390224);
				SpriteSheet.releaseAll();
				break;
				
			case V_SCORE: {
				int[] views;
				if((flags & 0x10) == 0x10)
					views = new int[]{ 1049688, 5250396, 5249856 };
				else views = new int[]{ 1050864, 5250396, 5249856 };
				
				scoreView = new Sprite();
				scoreView.init(1049444, views, null, null, screenFlag);
				activeView = scoreView;
				break;
			}

			default:
				break;
		}
	}

	// Currently displayed view
	Sprite activeView;
	
	// Checks if actor is on a non-main view
	// Returns: true if not on main view
	final boolean isOnAltView() {
		return (activeView != mainView);
	}
	
	// Checks if this actor is the player
	// Returns: true if this actor is the player character
	private boolean isPlayer() {
		return (index == playerIndex);
	}
	
	// Sets movement path for this actor
	// Parameters:
	//   path - Path ID to set
	final void setPath(int path) {
		pathId = path;
		pathIndex = reachedIndex = 0;
		// Path entries are unsigned bytes in triples of X, Y and wait, hence the & 0xff and the
		// stride of E_POS_COUNT.
		posX = ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_X] & 0xff;
		posY = ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_Y] & 0xff;
		timer = ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_WAIT] & 0xff;
	}
	
	// Sets or clears a flag
	// Parameters:
	//   which - Flag bit(s) to modify
	//   set - true to set flag, false to clear flag
	final void setFlagBit(int which, boolean set) {
		if(set) flags |= which;
		else flags &= ~which;
	}
	
	// Checks if a flag is set
	// Parameters:
	//   which - Flag bit(s) to check
	// Returns: true if flag is set
	final boolean hasFlag(int which) {
		return ((flags & which) == which);
	}
	
	// Updates actor state machine and animation
	// Called once per frame to process current state
	final void updateView() {
		if(stackTop < 0) stackTop = 0;
		runStep(stackTop, stateStack[stackTop], 0, null);
		
		if(activeView != null) {
			// The player on an alternate view is not repositioned, so a full-screen view stays
			// put.
			if(!isPlayer() || !isOnAltView()) {
				if(isHud || hasOverlay || reverse) {
					if(hudView != null) {
						hudView.posX = posX;
						hudView.posY = posY - 48;
					}
				}
				
				if(!altFlag) {
					activeView.posX = posX;
					// The sprite is drawn 6 pixels below the logical position, and the overlay
					// sits 48 pixels above it.
					activeView.posY = posY + 6;
				}
			}
		}
	}
	
	// Turns this actor towards another actor without moving it
	// Parameters:
	//   actor - Actor to face
	final void alignWith(Actor actor) {
		int dx = posX - actor.posX;
		int dy = posY - actor.posY;
		
		// Flag 128 makes the turn happen once: the actor steps toward the target to pick a facing,
		// then its position and velocity are restored.
		if(!hasFlag(128)) {
			int sx = posX, sy = posY;
			if(Math.abs(dx) > Math.abs(dy)) stepBy(dx > 0 ? -1 : 1, 0);
			else stepBy(0, dy > 0 ? -1 : 1);
			setFlagBit(128, true);
			posX = sx; posY = sy;
			velY = velX = 0;
		}
		stepBy(0, 0);
	}
	
	// Moves actor based on path, input, or AI
	// Updates position and walking animation
	private void moveActor() {
		int dx = 0, dy = 0;
		
		if(hasFlag(32) || isOnAltView()) stepBy(0, 0);
		else if(isPlayer()) {
			for(int i = 0; i < 4; i++) {
				if((ByteCodec.keyState & dirMasks[i]) != 0) {
					dx += dirDeltas[(i << 1) + 0];
					dy += dirDeltas[(i << 1) + 1];
				}
			}
			int mv = (reverse ? -1 : 1);
			stepBy(mv * dx, mv * dy);
		} else {
			if(hasFlag(4)) {
				alignWith(actors[playerIndex]);
				return;
			}
			
			if(pathId != -1) {
				timer -= ByteCodec.frameDelta;
				if(timer <= 0) {
					if(reachedIndex != pathIndex) {
						diffX = (ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_X] & 0xff) - posX;
						diffY = (ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_Y] & 0xff) - posY;
						if(diffX > 0) dx += dirDeltas[0];
						else if(diffX < 0) dx += dirDeltas[4];
						if(diffY > 0) dy += dirDeltas[7];
						else if(diffY < 0) dy += dirDeltas[3];
						// With flag 64 set, the first waypoint is accepted within 4 pixels, not
						// only an exact match.
						int e = (hasFlag(64) && pathIndex == 0 ? 4 : 0);	
						if(Math.abs(posX - (ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_X] & 0xff)) <= e && Math.abs(posY - (ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_Y] & 0xff)) <= e) {
							// The waypoint wait is stored in hundreds of time units: a byte of 5
							// gives a timer of 500.
							timer = (ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_WAIT] & 0xff) * 100;
							reachedIndex = pathIndex;
						}
						stepBy(dx, dy);
					} else {
						// The next waypoint wraps to 0 past the last triple; index 0 is only the
						// entry point, so wrapping returns to the loop start from pathLoops.
						int next = (pathIndex + 1) % (ByteCodec.paths[pathId].length / E_POS_COUNT);
						if(hasFlag(8)) {
							if(!hasFlag(64)) {
								// One-way walkers run until just past the loop start, then set
								// flag 64 and walk the path backwards to index 0, where flag 2 is
								// cleared.
								if(next == ByteCodec.pathLoops[pathId][0] + 1) {
									setFlagBit(64, true);
									reachedIndex = ByteCodec.pathLoops[pathId][0];
									pathIndex = (reachedIndex) - 1;
								} else if(next == 0) pathIndex = ByteCodec.pathLoops[pathId][0];
								else pathIndex = next;
							} else {
								if(pathIndex <= 0) setFlagBit(2, false);
								else pathIndex--;
							}
						} else {
							pathIndex = next;
							if(pathIndex == 0) pathIndex = ByteCodec.pathLoops[pathId][0];
						}
					}
				}
			}
		}
	}
	
	// Moves actor by delta X and Y, updating animation
	// Parameters:
	//   dx - Delta X movement
	//   dy - Delta Y movement
	private void stepBy(int dx, int dy) {
		int seq;
		
		if(dx == 0) {
			// With no input the actor keeps its current facing; sequences 0 to 3 are idle facings
			// and sequence % 4 maps a walking sequence back to one of them.
			if(dy == 0) seq = activeView.sequence % 4;
			else seq = (dy < 0 ? 5 : 7);
		} else if(dy == 0) seq = (dx < 0 ? 6 : 4);
		else if(dx < 0) {
			if(dy < 0) seq = 10;
			else seq = 11;
		} else if(dy < 0) seq = 9;
		else seq = 8;
		
		// Velocity and animation are reset only when the direction changes, so holding one
		// direction keeps the running animation.
		if(seq != activeView.sequence) {
			velX = stepOffsets[(seq << 1) + 0] << 12;
			velY = stepOffsets[(seq << 1) + 1] << 12;
			activeView.setSequence(seq);
		}
		
		// Velocity is 16.16 fixed point: a step offset of 112 shifted left 12 gives 458752, and
		// shifting right 16 gives 7 pixels per frame for the player.
		int ax = velX >> 16, ay = velY >> 16;
		
		if(!isPlayer()) {
			// Non-player actors move at half speed, so a path walker with offset 112 advances 3
			// pixels per frame.
			ax /= 2;
			ay /= 2;
		}
		
		// The step is clamped to the remaining distance to the waypoint so a path walker never
		// overshoots it; diffX and diffY hold that distance only until the next step reuses them.
		if(!isPlayer()) {
			if(diffX < 0) ax = ax < diffX ? diffX : ax;
			else ax = ax > diffX ? diffX : ax;
			if(diffY < 0) ay = ay < diffY ? diffY : ay;
			else ay = ay > diffY ? diffY : ay;
		}
		
		// Remember the position to detect whether the actor got stuck
		if(!isPlayer()) {
			// From here on diffX and diffY hold the position before the move, so the check after
			// moving can tell whether the actor made no progress.
			diffX = posX; diffY = posY;
		}
		
		// Equal nonzero X and Y steps are treated as a diagonal and routed through slide instead
		// of two separate axis moves.
		if(ax != 0 && Math.abs(ay) == Math.abs(ax)) slide(ax, ay);
		else {
			stepHorizontal(ax, 0);
			stepVertical(ay, 0);
		}
		
		// A walker that did not move drops to its idle facing, and while still heading for a
		// waypoint it waits 2000 time units before trying again.
		if(!isPlayer() && diffX == posX && diffY == posY) {		
			activeView.setSequence(activeView.sequence % 4);
			if(reachedIndex != pathIndex)
				timer = 2000;
		}
	}
	
	// Slides actor diagonally
	// Parameters:
	//   dx - Delta X movement
	//   dy - Delta Y movement
	private final void slide(int dx, int dy) {
		if(dx == 0 || dy == 0) return;
		int cx = posX, cy = posY;
		int sx = dx > 0 ? 2 : -2;
		int sy = dy > 0 ? 1 : -1;
		// A diagonal of more than one row is halved because each loop pass moves 2 pixels in X and
		// 1 in Y.
		if(Math.abs(dy) > 1) dy >>= 1;
		for(;;) {
			if(dy == 0) break;
			// Each pass checks the leading corner tiles and other actors before moving; the first
			// blocked probe ends the slide where it stands.
			boolean tL = ByteCodec.isPixelEmpty(dy < 0 ? 1 - 2 + cx + sx : cx + sx, dy < 0 ? -3 + cy + sy : 2 + cy + sy);
			if(!tL) break;
			boolean tR = ByteCodec.isPixelEmpty(dx > 0 ? 6 - 1 + cx + sx : -6 + cx + sx, dx > 0 ? cy + sy : cy + sy);
			if(!tR) break;
			int col = findCollision(cx - posX + sx, cy - posY + sy);
			if(col != COL_NONE) break;
			cx += sx;
			cy += sy;
			dy -= sy;
		}
		
		posX = cx;
		posY = cy;
	}
	
	// Moves actor horizontally with collision detection
	// Parameters:
	//   dx - Delta X movement
	//   tries - Recursion counter to prevent infinite loops
	private final void stepHorizontal(int dx, int tries) {		
		if(dx == 0) return;		
		int startX = posX;		
		boolean tA = true, tB = true, tC = true;
		int o = -1;
		int sx = (dx > 0 ? 1 : -1);
		int sx1 = posX;		
		while(dx != 0) {
			tB = true;
			tC = true;			
			tA = ByteCodec.isPixelEmpty(1 - 2 + sx1 + sx, -3 + posY);
			if(tA) tB = ByteCodec.isPixelEmpty(sx1 + sx, 2 + posY);
			if(tA && tB) tC = (dx < 0 ? ByteCodec.isPixelEmpty(-6 + sx1 + sx, posY) : ByteCodec.isPixelEmpty(6 - 1 + sx1 + sx, posY));			
			if(!tC || !tB || !tA) break;			
			o = findCollision(sx1 - posX + sx, 0);
			if(o != -1)
				break;
			
			sx1 += sx;
			dx -= sx;
		}		
		
		// This leaves startX equal to the furthest walkable X reached.
		startX += sx1 - startX;
		// Making no progress counts as a try; after 4 fruitless tries the recursive nudging below
		// gives up, which bounds the mutual recursion with stepVertical.
		if(startX == posX) {
			tries++;
			if(tries >= 4)
				return;
		} else tries = 0;		
		sx1 = startX;	
		posX = sx1;		
		// Only the player is nudged around obstacles: past another actor by a one-pixel sideways
		// step, or along a wall edge by sliding.
		if(isPlayer() && dx != 0) {
			if(o != -1) {
				// The player is pushed away from the blocking actor, up when above it and down
				// otherwise, passing 4 as tries so that nudge makes at most one attempt.
				int dy = (posY - actors[o].posY) < 0 ? -1 : 1;
				stepVertical(dy, 4);
				stepHorizontal(dx, tries);
			} else {
				int ny;
				if(!tC) {
					// Comparing the high bytes of two adjacent tiles tells whether the wall
					// continues; the slide direction is chosen from that.
					if(ByteCodec.pixelToTile((dx < 0 ? -6 + sx1 : 6 - 1 + sx1) + sx, dx < 0 ? posY : posY) >> 8 == ByteCodec.pixelToTile(dx < 0 ? -6 + sx1 : 6 - 1 + sx1, dx < 0 ? posY : posY) >> 8) ny = (dx > 0 ? -dx : -dx);
					else ny = (dx > 0 ? dx : dx);
				} else if(!tA) ny = Math.abs(dx);
				else ny = -Math.abs(dx);				
				slide(sx, ny);
			}
		}
	}
	
	// Moves actor vertically with collision detection
	// Parameters:
	//   dy - Delta Y movement
	//   tries - Recursion counter to prevent infinite loops
	private final void stepVertical(int dy, int tries) {		
		if(dy == 0) return;		
		int startY = posY;		
		boolean tA = true, tB = true, tC = true;
		int o = -1;
		int sy = (dy > 0 ? 1 : -1);
		int sy1 = posY;
		while(dy != 0) {
			tB = true;
			tC = true;
			tA = ByteCodec.isPixelEmpty(-6 + posX, sy1 + sy);
			if(tA) tB = ByteCodec.isPixelEmpty(5 + posX, sy1 + sy);
			if(tA && tB) tC = (dy < 0 ? ByteCodec.isPixelEmpty(-1 + posX, -3 + sy1 + sy) : ByteCodec.isPixelEmpty(posX, 2 + sy1 + sy));
			if(!tC || !tB || !tA) break;
			o = findCollision(0, sy1 - posY + sy);
			if(o != -1)
				break;
			
			sy1 += sy;
			dy -= sy;
		}
	
		startY += (sy1 - startY);
		if(startY == posY) {
			tries++;
			if(tries >= 4)
				return;
		} else tries = 0;
		
		sy1 = startY;
		posY = sy1;
	
		if(isPlayer() && dy != 0) {
			if(o != -1) {
				// This mirrors the horizontal case: step sideways away from the blocking actor,
				// then retry the vertical move.
				int dx = (posX - actors[o].posX) < 0 ? -1 : 1;
				stepHorizontal(dx, 4);
				stepVertical(dy, tries);
			} else {
				int nx;
				if(!tC) {
					if(ByteCodec.pixelToTile(dy < 0 ? -1 + posX : posX, (dy < 0 ? -3 + sy1 : 2 + sy1) + sy) >> 8 == ByteCodec.pixelToTile(dy < 0 ? -1 + posX : posX, dy < 0 ? -3 + sy1 : 2 + sy1) >> 8) nx = (dy > 0 ? -1 : 1);
					else nx = (dy > 0 ? 1 : -1);
				} else if(!tA) nx = 1;
				else nx = -1;				
				slide(nx, dy);
			}
		}
	}	
	
	// Creates a state-specific view for this actor
	// Returns: New sprite view with animation frames
	final Sprite createView() {
		int[] views = new int[4];
		// Actor index minus 1, and minus 4 more without flag 16, picks the sprite column; columns
		// 2 and 3 share a sequence entry.
		int f = index - 1;
		int seq;
		
		if(!hasFlag(16)) {
			f -= 4;
			seq = (f == 2 || f == 3 ? 0 : f);
		} else {
			seq = (f == 2 || f == 3 ? f - 1 : f);
		}
		
		views[0] = ByteCodec.partSprites[(hasFlag(16) ? 0 : 1)][0][f];
		views[1] = ByteCodec.partSprites[(hasFlag(16) ? 0 : 1)][1][f];
		views[2] = ByteCodec.partSprites[(hasFlag(16) ? 0 : 1)][2][seq];
		views[3] = 5250396;
		
		Sprite view = new Sprite();
		view.init(2776, views, null, palette, shade);
		return view;
	}
	
	// Swaps time slot values with another actor
	// Parameters:
	//   p - Actor to swap with
	final void swapTiles(Actor p) {
		byte[] t = tileTypes;
		tileTypes = p.tileTypes;
		p.tileTypes = t;
	}
	
	// Initializes all actors from file data
	// Parameters:
	//   fileId - File identifier for reading actor data
	//   n - Unused
	static final void initActors(int fileId, int n) {
		ByteCodec.acquire(fileId);
		ByteCodec.loadResources();
		byte[] c = ByteCodec.getBytes(A_SIZE);
		int off = 0;
		// The first byte is the actor count and the second the player index; each actor then reads
		// its record in turn from the same buffer.
		actors = new Actor[ByteCodec.readUByte(c, off++)];
		
		playerIndex = ByteCodec.readUByte(c, off++);
		
		for(int i = 0; i < actors.length; i++) {
			actors[i] = new Actor(i);
			off = actors[i].loadFrom(c, off);
		}
		
		ByteCodec.release(fileId);
		ByteCodec.loadResources();
	}
	
	// Finds collision with another actor at given offset
	// Parameters:
	//   x - X offset to check
	//   y - Y offset to check
	// Returns: Actor index if collision found, -1 if no collision
	private final int findCollision(int x, int y) {
		if(isPlayer()) {
			for(int i = 0; i < actors.length; i++)
				if(actors[i].hasFlag(2) && !isClear(i, x, y)) return i;
		} else if(!isClear(playerIndex, x, y)) return playerIndex;
		return -1;
	}
	
	// Checks if path to actor is clear
	// Parameters:
	//   i - Index of actor to check against
	//   x - X movement to check
	//   y - Y movement to check
	// Returns: true if path is clear, false if blocked
	private final boolean isClear(int i, int x, int y) {
		// An actor never blocks itself.
		if(this == actors[i])
			return true;
		
		int tx = posX + x - actors[i].posX;
		int ty = posY + y - actors[i].posY;
		
		// An actor moving away from another along an axis is never blocked on that axis, so
		// overlapping actors can still separate.
		boolean tI = (tx < 0 ? (x < 0 ? true : false) : (x > 0 ? true : false));
		boolean tJ = (ty < 0 ? (y < 0 ? true : false) : (y > 0 ? true : false));
		
		// Actors collide only inside a box of 12 pixels either side in X and 6 in Y.
		return (Math.abs(tx) > HIT_WIDTH || Math.abs(ty) > HIT_HEIGHT || tI || tJ);
	}
	
	// Checks if the actor's value for the current time slot matches
	// Parameters:
	//   tile - Value to check
	// Returns: true if the value matches or the slot accepts any value (-2)
	final boolean canEnter(int tile) {
		// The locked actor refuses any slot while game time is in the half-open window
		// [windowStart, windowEnd).
		if(ByteCodec.lockedActor == index && ByteCodec.gameTime >= windowStart && ByteCodec.gameTime < windowEnd) return false;
		boolean ret = false;
		// tileTypes holds 7 days of 4 slots each, 28 bytes; hour / 6 picks the slot, so hour 13 on
		// day 3 reads index 2*4 + 2 = 10.
		byte b = tileTypes[(ByteCodec.getCalendarField(0L, 7) - 1) * 4 + ByteCodec.getCalendarField(0L, 11) / 6];
		// A stored value of -2 matches any requested value.
		if(b == tile || b == -2) ret = true;
		return ret;
	}
	
	// Gets the value for the current time slot
	// Returns: Saved value while flag 2 is set, otherwise the current slot's value
	final int currentTile() {
		// While flag 2 is set the value saved on entering state 1 is returned, so a walker keeps
		// its slot after the clock moves on.
		return (hasFlag(2) ? savedState : tileTypes[(ByteCodec.getCalendarField(0L, 7) - 1) * 4 + ByteCodec.getCalendarField(0L, 11) / 6]);
	}
	
	// Loads text dialog for this actor
	// Returns: Text dialog content, or null if no dialog
	final String loadText() {
		String text = null;
		int n = ByteCodec.findText(index);
		
		if(n == -1) return null;
		
		int off = (ByteCodec.textOffsets[n] & 0xffff);
		try {
			text = ByteCodec.formatMessage(ByteCodec.readString(off), index, ByteCodec.textParams[n], 0);
			ByteCodec.markTextRead(n);
		} catch(Exception e) { return null; }
		
		return text;
	}
	
	// Releases all view resources
	final void releaseViews() {
		if(mainView != null) {
			if(activeView == mainView) activeView = null;
			mainView.release();
			mainView = null;
		}
		
		if(bonusView != null) {
			if(activeView == bonusView) activeView = null;
			bonusView.release();
			bonusView = null;
		}
		
		if(menuView != null) {
			if(activeView == menuView) activeView = null;
			menuView.release();
			menuView = null;
		}
		
		if(scoreView != null) {
			if(activeView == scoreView) activeView = null;
			scoreView.release();
			scoreView = null;
		}
		
		if(auxView != null) {
			if(activeView == auxView) activeView = null;
			auxView.release();
			auxView = null;
		}
		
		if(hudView != null) {
			if(activeView == hudView) activeView = null;
			hudView.release();
			hudView = null;
		}
		
		if(activeView != null) {
			activeView.release();
			activeView = null;
		}
	}
	
	// Sets actor state
	final void setState(int state) { pushState(state, null); }

	// Pushes new state onto stack
	private void pushState(int state, int[] args) {
		// The stack has 3 entries; loadFrom starts at top 0 and pushes to 1, so one more push uses
		// the last slot and a further push overflows.
		stackTop++;
		stateStack[stackTop] = state;
		runStep(stackTop, stateStack[stackTop], 2, args);
	}
	
	// Replaces the top state, optionally exiting the old one first
	private void pushStateFlag(int state, boolean flag, int[] args) {
		// The top state is replaced in place; passing true runs its exit handler first.
		if(flag) runStep(stackTop, stateStack[stackTop], 3, null);
		stateStack[stackTop] = state;
		runStep(stackTop, stateStack[stackTop], 2, args);
	}
	
	// Dispatches state function based on state and mode
	// Modes: 0 = update, 2 = enter, 3 = exit
	private void runStep(int n, int state, int mode, int[] args) {
		// Calls for stack levels that are not live are ignored; this also ends the recursive exit
		// chain at the top.
		if(!(n >= 0 && n <= stackTop)) return;
		// Exit runs deepest first: higher stacked states are exited before the level being exited.
		if(mode == 3 && n < stackTop) runStep(n + 1, stateStack[n + 1], mode, null);
		switch(stateStack[n]) {
			case 0: handleState(mode, n, args); break;
			case 1: handleStateB(mode, n, args); break;
			case 2: handleStateC(mode, n, args); break;
			case 3: handleStateD(mode, n, args); break;
		}
	}
	
	// Pops top state from stack
	// Parameters:
	//   flag - true to call state function with mode 3
	final void popState(boolean flag) {
		// Popping without a flag skips the exit handler, so that state's cleanup does not run.
		if(flag) runStep(stackTop, stateStack[stackTop], 3, null);
		stackTop--;
	}

	// Handles player input state
	private void handleState(int mode, int n, int[] args) {
		if(mode == 0) {
			moveActor();
			stepCounter -= ByteCodec.frameDelta;
			if(stepCounter < 0) {
				ByteCodec.recordPosition(posX, posY);
				stepCounter = 0xc8;
			}
			ByteCodec.actors[ByteCodec.actorCount++] = this;
			
			if(n == stackTop) {
				// Action input is ignored on map 720 and while suppressed; it reacts only to newly
				// pressed keys, the bits set now but not last frame.
				if((ByteCodec.currentMap() > 720 || ByteCodec.currentMap() < 720) && !suppressed) {
					if(ByteCodec.pendingAction != null && (ByteCodec.keyState & (~ByteCodec.prevKeys)
					& 0x208020)
					!= 0)
						pushState(3, args);
				}
			}
			
		} else if(mode == 2) setFlagBit(2, true);
		else if(mode == 3) setFlagBit(2, false);
	}

	// Handles auto-movement state
	private void handleStateB(int mode, int n, int[] args) {
		if(mode == 0) {
			moveActor();
			if(n == stackTop) {
				// A waiting actor hands over its path: this actor goes idle, releasing its path,
				// and the pending actor starts walking on a newly taken path.
				if(pendingActor != null && !ByteCodec.isSelected(index)) {
					pushStateFlag(2, true, args);
					int a = ByteCodec.takeFreePath();
					pendingActor.pushStateFlag(1, true, new int[]{a});
					pendingActor = null;
					return;
				}
				if(!hasFlag(2)) pushStateFlag(2, true, args);
				else {
					if(hasFlag(256));
					else if(hasFlag(8));
					else if(canEnter(ByteCodec.currentSlot));
					else if(ByteCodec.isSelected(index));
					else setFlagBit(8, true);
					
					ByteCodec.actors[ByteCodec.actorCount++] = this;
				}
			}
		} else if(mode == 2) {
			if(mainView != null);
			mainView = new Sprite();
			mainView.init(5044, frameIds, null, palette, shade);
			switchView(0);
			setFlagBit(2, true);
			setFlagBit(8, false);
			setFlagBit(64, false);
			setPath(args[0]);
			
			if(ByteCodec.fastStart || hasFlag(256)) {
				pathIndex = ByteCodec.pathLoops[pathId][0];
				posX = ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_X] & 0xff;
				posY = ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_Y] & 0xff;
				timer = ByteCodec.paths[pathId][pathIndex * E_POS_COUNT + E_POS_WAIT] & 0xff;
			}
			
			if(stateStack[stackTop] == 11 || stateStack[stackTop] == 12)
				setFlagBit(32, true);
			
			savedState = ByteCodec.currentSlot;
		} else if(mode == 3) {
			// Leaving the walk state gives the path back and frees this actor's views.
			ByteCodec.releasePath(pathId);
			releaseViews();
			setFlagBit(256, false);
		}
	}
	
	// Handles idle/waiting state
	private void handleStateC(int mode, int n, int[] args) {
		if(mode == 0) {
			if(n == stackTop) {
				if(hasFlag(256) || canEnter(ByteCodec.currentSlot)) {
					if(isPlayer()) pushStateFlag(0, true, args);
					else {
						if(!actors[playerIndex].isOnAltView()) {
							// takeFreePath returns a negative value when no path is free; an actor
							// with flag 256 then queues as pendingActor.
							int i = ByteCodec.takeFreePath();
							if(i >= 0) pushStateFlag(1, true, new int[]{i});
							else if(hasFlag(256)) pendingActor = this;
						}
					}
				}
			}
		} else if(mode == 2) setFlagBit(2, false);
	}

	// Handles special action state
	private void handleStateD(int mode, int n, int[] args) {
		if(mode == 0) {
			ByteCodec.actors[ByteCodec.actorCount++] = this;
			if(n == stackTop) {
			}
		} else if(mode == 2) {
			moveActor();
			ByteCodec.instance.replaceTop(11, true, null);
		}
	}
}
