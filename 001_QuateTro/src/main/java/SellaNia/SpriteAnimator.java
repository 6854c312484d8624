/*
 * Animates one sprite from a SpriteSheet at a position held in 8-bit fixed point, relative to a
 * chain of parent animators. draw adds up the offsets along that chain, converts the sum to pixels
 * and picks a drawing mode from the signs of delay, seq and frame. advance steps through a
 * sequence using the per-frame duration stored in the sheet, and wraps to frame 0 at the end.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;

class SpriteAnimator {
	int posX, posY;
	int tickX, tickY;
	int flags;

	SpriteSheet sprite;
	int seq;
	int frame;
	int delay;
	int[] counters;
	SpriteAnimator parent;

	SpriteAnimator( final SpriteSheet sheet, final SpriteAnimator parent ) {
		sprite = sheet;
		counters = new int[ 4 ];
		this.parent = parent;
	}

	final void setPosition( final int x, final int y ) {
		// Stored with 8 fractional bits, so x = 10 becomes 2560, and toPixelX shifts it back to
		// 10.
		posX = ( x << 8 );
		posY = ( y << 8 );
	}

	final void setSequence( final int seq ) {
		if ( seq != this.seq ) {
			this.seq = seq;
			frame = 0;
			delay = 0;
			tickX = 0;
			tickY = 0;
		}
	}

	final void draw( final Graphics g ) {
		if ( sprite == null ) {
			return;
		}
		int x = posX;
		int y = posY;
		SpriteAnimator p = parent;
		// Walks up to the root, so a child's position is an offset from its parent's.
		while ( p != null ) {
			x += p.posX;
			y += p.posY;
			p = p.parent;
		}
		final int offX = toPixelX( x ) + 0;
		final int offY = toPixelY( y ) + 0;

		// A negative delay turns off sequence playback; seq is then drawn as a sprite frame index,
		// or else frame is drawn as a whole sprite.
		if ( delay >= 0 ) {
			sprite.drawSeqFrame( g, seq, frame, offX, offY, flags, 0, 0 );
		}
		else if ( seq >= 0 ) {
			sprite.drawFrame( g, seq, offX, offY, flags );
		}
		else if ( frame >= 0 ) {
			sprite.drawSprite( g, frame, offX, offY, flags, 0, 0 );
		}
	}

	final void advance() {
		if ( sprite == null ) {
			return;
		}
		if ( delay < 0 ) {
			return;
		}
		final int duration = sprite.getFrameIndex( seq, frame );
		if ( duration == 0 ) {
			// duration is zero, this frame has no length
			return;
		}
		// nudge up frame counter
		delay++;
		// With duration 3, the first two ticks set delay to 1 and 2 and return; the third tick
		// reaches 3 and moves to the next frame.
		if ( duration > delay ) {
			return;
		}
		delay = 0;
		frame++;
		if ( frame >= sprite.getSeqLength( seq ) ) {
			frame = 0;
			tickX = 0;
			tickY = 0;
		}
	}

	private static final int toPixelX( final int fp16coord ) {
		return ( fp16coord >> 8 ) * 1 / 1;
	}

	private static final int toPixelY( final int fp16coord ) {
		return ( fp16coord >> 8 ) * 1 / 1;
	}

}
