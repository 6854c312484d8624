/*
 * Plays frame animations from a SpriteSheet and draws the current frame at a fixed-point position.
 * setAnimation chooses the animation. Each draw either advances timing through advanceFrame or
 * reselects the stored frame, then asks the sheet to draw it. The sheet's animations table holds
 * two ints per animation, the frame count and then the first frame offset; animFrames holds four
 * bytes per frame, with the duration at byte 1.
 */
package BlockBreaker;

class Sprite
{
   SpriteSheet sheet;
   /**
    * Position in 1/256 pixel, shifted right by 8 when drawing.
    */
   int posX;
   int posY;
   int offsetY;
   int animIndex;
   int sheetIndex;
   int frameIndex;
   int tick;
   int currentFrame;
   int frameSpeed;
   int overrideColor;
   int flipSign;
   boolean looping;
   boolean finished;
   boolean visible;
   static int frameDuration;

   final void draw(int offsetX, int offsetY, int color, boolean advanceFrame,
           boolean mirrored)
   {
      if(advanceFrame)
      {
         this.advanceFrame(advanceFrame);
      }
      else
      {
         this.sheet.selectFrame(this.animIndex, this.frameIndex);
      }

      // Drawing is skipped only when visible and finished are both set, so a visible sprite
      // disappears once its animation wraps.
      if(!this.visible || !this.finished)
      {
         if(this.overrideColor != 0)
         {
            color = this.overrideColor;
         }

         this.sheet.drawFrame(-1, this.flipSign * (this.posX >> 8) - offsetX,
                 (this.posY + this.offsetY >> 8) - offsetY, color);
      }
   }

   /**
    * frameInfo holds 4 bytes per frame: width at offset 0 and height at offset 1, read as
    * unsigned.
    */
   final int frameHeight()
   {
      return this.sheet.frameInfo[(this.currentFrame << 2) + 1] & 255;
   }

   final int frameWidth()
   {
      return this.sheet.frameInfo[this.currentFrame << 2] & 255;
   }

   /**
    * animIndex is animId times 2 because each animation takes two table entries. A looping sprite
    * keeps its timing when the same id is set again, so a per-frame call does not restart it.
    * BlockBoard.sprites always restarts at frame 0.
    */
   final void setAnimation(int animId)
   {
      if(this.looping && animId * 2 != this.animIndex)
      {
         this.tick = 0;
         this.frameIndex = 0;
         this.finished = false;
      }

      if(this == BlockBoard.sprites)
      {
         this.frameIndex = 0;
      }

      this.animIndex = animId * 2;
      this.currentFrame = 0;
   }

   final void setPosition(int x, int y)
   {
      this.posX = x;
      this.posY = y;
   }

   Sprite(SpriteSheet sheet)
   {
      this.sheet = sheet;
      this.looping = true;
      this.frameSpeed = 1;
      this.flipSign = 1;
   }

   private final void advanceFrame(boolean advance)
   {
      try
      {
         this.sheet.selectFrame(this.animIndex, this.frameIndex);
         this.currentFrame = this.sheet.currentFrame;
         if(advance)
         {
            // frameDuration is static, so it holds the value last read by any sprite. A duration
            // of 0 holds the frame. Otherwise the frame advances when tick reaches the duration,
            // so a duration of 3 with frameSpeed 1 advances every third call.
            frameDuration = this.sheet.animFrames[(
                    this.sheet.animations[this.animIndex + 1]
                    + this.frameIndex) * 4 + 1] & 255;
            if(frameDuration == 0)
            {
               return;
            }

            this.tick += this.frameSpeed;
            if(this.tick < frameDuration)
            {
               return;
            }

            this.tick = 0;
            this.sheetIndex = (this.sheet.animations[this.animIndex + 1]
                    + this.frameIndex) * 4;
            ++this.frameIndex;
            if(this.frameIndex < this.sheet.animations[this.animIndex])
            {
               this.sheet.selectFrame(this.animIndex, this.frameIndex);
               this.currentFrame = this.sheet.currentFrame;
            }
            else
            {
               // Past the last frame it wraps to frame 0 and sets finished, which draw uses to
               // hide a visible sprite.
               this.frameIndex = 0;
               this.finished = true;
               this.sheet.selectFrame(this.animIndex, this.frameIndex);
               this.currentFrame = this.sheet.currentFrame;
            }
         }
      }
      catch(Exception ex)
      {
         int numberOfFrames = 3;
      }
   }
}
