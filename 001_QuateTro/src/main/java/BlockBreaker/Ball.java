/*
 * Moves one ball through a walled playfield in 8.8 fixed point, where positions and speeds are
 * scaled by 256, and reflects it off the side and top walls, blocks and the paddle. Each frame,
 * callers run update to pick the sprite animation and advance the position. They then use
 * collidesWith and deflectFromPaddle for the paddle and bounceOff for blocks. Every reflection
 * raises speed and ends in normalizeSpeed, which rescales the velocity vector to the current
 * speed. The ball reads and writes static state in Game and Racket, such as the level number,
 * hitFlag, the magnet timer and the caught ball whose animation mirrors this one.
 */
package BlockBreaker;

import javax.microedition.lcdui.Graphics;

class Ball
{
   /**
    * Centre position in 1/256 pixel; draw shifts it right by 8 to get pixels.
    */
   int posX;
   int posY;
   /**
    * Velocity added per update, in the same units; normalizeSpeed rescales its length to speed.
    */
   int velX;
   int velY;
   /**
    * Compared against 3072 and 3073, which get speed plus 256 in normalizeSpeed. 3073 also makes
    * bounceOff leave the ball untouched. The default 2304 also fixes the ball's size.
    */
   int type;
   /**
    * Half the type value, so the default 2304 gives 1152, which is 4.5 pixels from the centre to
    * each edge.
    */
   int halfSize;
   /**
    * Target velocity length in 1/256 pixel per update; normalizeSpeed keeps it at least 768, and
    * update caps it at 2048.
    */
   int speed;
   Sprite sprite;
   boolean active = false;
   boolean attached;
   int hitCooldown;
   /**
    * Countdown set to 6 on each bounce; update shows animation 4 at 6 and animation 3 at 3 while
    * counting down to 0.
    */
   int animState = 0;
   boolean held;
   int prevX;
   int prevY;

   Ball(int x, int y, int vx, int vy)
   {
      this.posX = x;
      this.prevX = x;
      this.posY = y;
      this.velX = vx;
      this.prevY = y;
      this.velY = vy;
      this.type = 2304;
      this.halfSize = this.type / 2;
      // Demo mode or BlockBoard.hasSpecial use a fixed 1408 (5.5 pixels). Otherwise a pending
      // resetSpeed gives 1024 plus 5 per level, for example 1074 on level 10, and clears the flag
      // so later balls use Game.ballSpeed.
      if(!Game.demoMode && !BlockBoard.hasSpecial)
      {
         if(Game.resetSpeed)
         {
            this.speed = 1024 + 5 * Game.levelNumber;
            Game.resetSpeed = false;
         }
         else
         {
            this.speed = Game.ballSpeed();
         }
      }
      else
      {
         this.speed = 5 * 256 + 128;
      }
      this.held = false;
      // A ball created at rest stays at rest, because normalizeSpeed would replace a zero velY
      // with 1024.
      if(this.velX != 0 || this.velY != 0)
      {
         this.normalizeSpeed();
      }
      this.sprite = new Sprite(Game.ballSheet);
   }

   /**
    * Copies position, velocity, type, size and speed from another ball and gives this one its own
    * sprite; the other flags keep their defaults.
    */
   Ball(Ball ball, int index)
   {
      this.posX = ball.posX;
      this.posY = ball.posY;
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.velX = ball.velX;
      this.velY = ball.velY;
      this.type = ball.type;
      this.halfSize = ball.halfSize;
      this.speed = ball.speed;
      this.sprite = new Sprite(Game.ballSheet);
   }

   public final int bottom()
   {
      return this.posY + this.halfSize;
   }

   /**
    * Reflects the ball off a block using blockSide and the travel quadrant from direction. Codes 1
    * to 15 are handled, and any other code still adds speed. Where the code alone does not fix the
    * axis, the offset inside the cell decides, and X is reversed when the horizontal offset is at
    * least the vertical one. For example, left()%cellWidth of 300 against top()%cellHeight of 100
    * reverses velX.
    */
   final void bounceOff(int blockSide, int cellWidth, int cellHeight)
   {
      if(this.type == 3073)
      {
         return;
      }

      byte horizontalDir = this.direction();
      // work in coordinates relative to the playfield origin
      this.posX = this.posX - 2816;
      this.posY = this.posY - 5632;
      this.hitCooldown = 0;
      this.animState = 6;
      if(Game.hitFlag == 0)
      {
         Game.hitFlag = 1;
      }

      // Each block hit adds 16 plus half the level number, for example 21 on level 10, before
      // normalizeSpeed rescales the velocity to the new speed.
      this.speed += 16 + Game.levelNumber / 2;
      switch(blockSide)
      {
      case 1: // '\001'
         switch(horizontalDir)
         {
         case 1: // '\001'
            if(this.left() % cellWidth >= this.top() % cellHeight)
            {
               this.velX = -this.velX;
            }
            else
            {
               this.velY = -this.velY;
            }
            break;
         case 2: // '\002'
            this.velY = -this.velY;
            break;
         case 4: // '\004'
            this.velX = -this.velX;
            break;
         }
         break;
      case 2: // '\002'
         switch(horizontalDir)
         {
         case 1: // '\001'
            this.velY = -this.velY;
            break;
         case 2: // '\002'
            if(this.right() % cellWidth >= this.top() % cellHeight)
            {
               this.velX = -this.velX;
            }
            else
            {
               this.velY = -this.velY;
            }
            break;
         case 8: // '\b'
            this.velX = -this.velX;
            break;
         }
         break;
      case 3: // '\003'
         switch(horizontalDir)
         {
         case 2: // '\002'
         case 1: // '\001'
            this.velY = -this.velY;
            break;
         case 4: // '\004'
         case 8: // '\b'
            this.velX = -this.velX;
            break;
         }
         break;
      case 4: // '\004'
         switch(horizontalDir)
         {
         case 1: // '\001'
            this.velX = -this.velX;
            break;
         case 4: // '\004'
            if(this.left() % cellWidth >= this.bottom() % cellHeight)
            {
               this.velX = -this.velX;
            }
            else
            {
               this.velY = -this.velY;
            }
            break;
         case 8: // '\b'
            this.velY = -this.velY;
            break;
         }
         break;
      case 5: // '\005'
         switch(horizontalDir)
         {
         case 1: // '\001'
         case 4: // '\004'
            this.velX = -this.velX;
            break;
         case 2: // '\002'
         case 8: // '\b'
            this.velY = -this.velY;
            break;
         }
         break;
      // These codes reverse both axes whatever the direction.
      case 6: // '\006'
      case 7: // '\007'
      case 9: // '\t'
      case 11: // '\013'
      case 13: // '\r'
      case 14: // '\016'
      case 15: // '\017'
         this.velX = -this.velX;
         this.velY = -this.velY;
         break;
      case 8: // '\b'
         switch(horizontalDir)
         {
         case 2: // '\002'
            this.velX = -this.velX;
            break;
         case 4: // '\004'
            this.velY = -this.velY;
            break;
         case 8: // '\b'
            if(this.right() % cellWidth >= this.bottom() % cellHeight)
            {
               this.velX = -this.velX;
            }
            else
            {
               this.velY = -this.velY;
            }
            break;
         }
         break;
      case 10: // '\n'
         switch(horizontalDir)
         {
         case 1: // '\001'
         case 4: // '\004'
            this.velY = -this.velY;
            break;
         case 2: // '\002'
         case 8: // '\b'
            this.velX = -this.velX;
            break;
         }
         break;
      case 12: // '\f'
         switch(horizontalDir)
         {
         case 1: // '\001'
         case 2: // '\002'
            this.velX = -this.velX;
            break;
         case 4: // '\004'
         case 8: // '\b'
            this.velY = -this.velY;
            break;
         }
         break;
      }

      this.normalizeSpeed();
      // Restores absolute coordinates; the shift exists so the modulo tests above measure offsets
      // within a cell.
      this.posX = this.posX + 2816;
      this.posY = this.posY + 5632;
   }

   /**
    * Returns false and changes nothing when velY is negative with fromAbove set, or positive with
    * it clear. Otherwise velX becomes 5/4 of hitOffset, so an offset of 400 gives 500 before
    * normalizeSpeed rescales the vector.
    */
   final boolean deflectFromPaddle(int hitOffset, int paddleWidth, boolean fromAbove)
   {
      if(this.velY < 0 && fromAbove)
      {
         return false;
      }
      if(this.velY > 0 && !fromAbove)
      {
         return false;
      }
      this.velX = hitOffset * 5 / 4;
      this.velY = -this.velY;
      if(Game.hitFlag == 0)
      {
         Game.hitFlag = 1;
      }

      this.speed += 12 + Game.levelNumber / 2;
      // While the magnet is active, the speed increase above is discarded and replaced by
      // Game.ballSpeed.
      if(Racket.magnetTimer > 0)
      {
         this.speed = Game.ballSpeed();
      }

      this.normalizeSpeed();
      return true;
   }

   /**
    * Rescales the velocity to length speed while keeping its direction, using speed plus 256 for
    * types 3072 and 3073. First it forces a minimum speed of 768 and a nonzero velY, so the slope
    * test below cannot divide by zero.
    */
   final void normalizeSpeed()
   {
      if(this.speed < 3 * 256)
      {
         this.speed = 3 * 256;
      }
      if(this.velY == 0)
      {
         this.velY = 4 * 256;
      }
      // limit how flat the trajectory may become
      if(Math.abs((this.velX << 8) / this.velY) > 4 * 256)
      {
         // The ratio is in 8.8 fixed point, so 1024 lets |velX| be at most four times |velY|. For
         // example, velX 5000 and velY 1000 give 1280, and velX is cut to 4000 with its sign kept.
         this.velX = Game.sign(this.velX)
                 * (Math.abs(this.velY) * 4 * 256 >> 8);
      }

      // Divides by Game.sqrt of the squared length. For example, velX 768, velY 1024 and speed
      // 1280 stay unchanged if it returns 1280.
      int magnitude = Game.sqrt(this.velX * this.velX + this.velY * this.velY);
      if(this.type == 3072 || this.type == 3073)
      {
         this.velX = (this.speed + (1 << 8)) * this.velX / magnitude;
         this.velY = (this.speed + (1 << 8)) * this.velY / magnitude;
      }
      else
      {
         this.velX = this.speed * this.velX / magnitude;
         this.velY = this.speed * this.velY / magnitude;
      }
   }

   /**
    * Draws only while the pixel row is below 178 plus type/256, which is 187 for the default type
    * 2304. Each draw also advances the sprite's animation.
    */
   final void draw(Graphics g)
   {
      if(this.posY >> 8 < 178 + (this.type >> 8))
      {
         this.sprite.setPosition(this.posX, this.posY);
         this.sprite.draw(0, 0, 0, true, false);
      }
   }

   /**
    * Encodes the travel quadrant as one bit: 1 when both components are positive, 2 for velX at
    * most 0 with positive velY, 4 for positive velX with velY at most 0, and 8 when both are at
    * most 0.
    */
   public final byte direction()
   {
      if(this.velX > 0)
      {
         if(this.velY > 0)
         {
            return 1;
         }
         else
         {
            return 4;
         }
      }
      else if(this.velY > 0)
      {
         return 2;
      }
      else
      {
         return 8;
      }
   }

   /**
    * Overlap test between the ball's square and the paddle rectangle spanning getLeft to getRight
    * and getY to getTop; edges that only touch count as a hit. A hit also plays sound 4, so the
    * call has a side effect.
    */
   public final boolean collidesWith(Racket paddle)
   {
      int cx1 = Math.max(this.left(), paddle.getLeft());
      int cy1 = Math.max(this.top(), paddle.getY());
      int cx2 = Math.min(this.right(), paddle.getRight());
      int cy2 = Math.min(this.bottom(), paddle.getTop());
      if(cx1 > cx2)
      {
         return false;
      }
      if(cy1 > cy2)
      {
         return false;
      }
      Game.playSound(4, 1);
      return true;
   }

   public final int left()
   {
      return this.posX - this.halfSize;
   }

   public final int right()
   {
      return this.posX + this.halfSize;
   }

   public final int top()
   {
      return this.posY - this.halfSize;
   }

   /**
    * Chooses this frame's animation, then moves the ball one step and bounces it off the left,
    * right or top wall. Priority runs magnet or sticky mode, then types 3072 and 3073, then a held
    * ball, then the bounce countdown. Every choice except the countdown frames is copied to
    * Game.session.caughtBall.
    */
   final void update()
   {
      if(Racket.magnetTimer > 0 || Racket.stickyMode)
      {
         if(Racket.unusedFlag)
         {
            this.sprite.setAnimation(5);
            if(Game.session.caughtBall != null)
            {
               Game.session.caughtBall.sprite.setAnimation(5);
            }
         }
         else
         {
            this.sprite.setAnimation(1);
            if(Game.session.caughtBall != null)
            {
               Game.session.caughtBall.sprite.setAnimation(1);
            }
         }
         this.animState = 0;
      }
      else
      {
         Racket.stickyMode = false;
         if(this.type == 3072 || this.type == 3073)
         {
            if(this.type == 3072)
            {
               this.sprite.setAnimation(2);
               if(Game.session.caughtBall != null)
               {
                  Game.session.caughtBall.sprite.setAnimation(2);
               }
            }
            else
            {
               this.sprite.setAnimation(6);
               if(Game.session.caughtBall != null)
               {
                  Game.session.caughtBall.sprite.setAnimation(6);
               }
            }
            this.animState = 0;
         }
         else if(this.held)
         {
            this.sprite.setAnimation(7);
            if(Game.session.caughtBall != null)
            {
               Game.session.caughtBall.sprite.setAnimation(7);
            }
            this.animState = 0;
         }
         else if(this.animState == 0)
         {
            this.sprite.setAnimation(0);
            if(Game.session.caughtBall != null)
            {
               Game.session.caughtBall.sprite.setAnimation(0);
            }
         }
         else
         {
            if(this.animState == 6)
            {
               this.sprite.setAnimation(4);
            }
            else if(this.animState == 3)
            {
               this.sprite.setAnimation(3);
            }
            // Counts 6 down to 0: animation 4 starts at 6 and animation 3 at 3, and the plain
            // animation returns once the count reaches 0.
            --this.animState;
         }
      }

      // Outside demo mode, a zero component gets a nudge of 10 and the ball skips moving this
      // frame; only one component is fixed per call.
      if(!Game.demoMode)
      {
         if(this.velY == 0)
         {
            this.velY += 10;
            return;
         }
         if(this.velX == 0)
         {
            this.velX += 10;
            return;
         }
      }

      // Speed is capped at 2048 (8 pixels). With the magnet active it is set to exactly 2048 and
      // the velocity is rescaled to match.
      if(this.speed > 8 * 256 || Racket.magnetTimer > 0)
      {
         this.speed = 8 * 256;
      }

      if(Racket.magnetTimer > 0)
      {
         this.normalizeSpeed();
      }

      this.posY = this.posY + Game.sign(this.posY) * this.velY;
      this.posX = this.posX + Game.sign(this.posX) * this.velX;
      // The walls sit at x 2816 and 42240 and y 5632, which are pixels 11, 165 and 22. An
      // overshoot is clamped so the ball's edge rests on the wall, the axis reverses and speed
      // rises by 12 plus half the level. Only one wall is handled per call, since the tests are
      // chained with else.
      if(this.posX - this.halfSize
              <= 11 * 256)
      {
         this.animState = 6;
         this.posX = this.halfSize + 11 * 256;
         this.velX = -this.velX;
         this.speed += 12 + Game.levelNumber / 2;
         if(!this.held)
         {
            // A held ball leaves the wall effect unchanged.
            Game.wallEffect = Game.wallEffects[Game.effectIndex];
         }
         this.normalizeSpeed();
      }
      else if(this.posX + this.halfSize
              >= 42240)
      {
         this.animState = 6;
         this.posX = 42240 - this.halfSize;
         this.velX = -this.velX;
         this.speed += 12 + Game.levelNumber / 2;
         if(Game.hitFlag == 0)
         {
            Game.hitFlag = 1;
         }
         if(!this.held)
         {
            Game.wallEffect = Game.wallEffects[Game.effectIndex];
         }
         this.normalizeSpeed();
      }
      else if(this.posY - this.halfSize
              <= 5632)
      {
         this.animState = 6;
         this.posY = this.halfSize + 5632;
         this.velY = -this.velY;
         this.speed += 12 + Game.levelNumber / 2;
         if(Game.hitFlag == 0)
         {
            Game.hitFlag = 1;
         }
         if(!this.held)
         {
            Game.wallEffect = Game.wallEffects[Game.effectIndex];
         }
         this.normalizeSpeed();
      }
   }
}
