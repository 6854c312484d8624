package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

	//sprite node
	int _spriteCount;
	byte[] _sprite_origin_x;
	byte[] _sprite_origin_y;
	byte[] _sprite_w;
	byte[] _sprite_h;

	//sprite animation	
	byte[] _sprite_patch_count;
	short[] _sprite_patch_index;
	byte[] _patch;

	//sequence animation	
	byte[] _sequence_frame_count;
	short[] _sequence_index;
	byte[] _sequence_frame_array;

	//color
	int _color_count; // number of palettes
	private int currentPalette;

	//alpha
	boolean _transparency;
	short pixelDataLen;

	//sprite data
	byte[] pixelData;
	int[] offsetToPixelData;
	Image[][] images;
	public static int[] scratchPixels = new int[ 128 * 256 ];

	//text
	static int textWidth, textHeight;
	private int lineGap = 0;
	byte[] charMap;
	static int textBegin = -1, textEnd = -1;

	//Palettes
	int[][] rgbPatch;

	SpriteSheet() {
	}

	final void load( final byte[] data, int offset ) {

		try {
			System.gc();
			// Multi-byte fields are little-endian: low byte first, then the high byte shifted by
			// 8.
			final short version = (short) ( ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 ) );
			final int options = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 ) + ( ( data[ offset++ ] & 0xFF ) << 16 ) + ( ( data[ offset++ ] & 0xFF ) << 24 );

			//sprite node
			_spriteCount = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 );
			if ( _spriteCount > 0 ) {
				// Option bit 2 means the file carries a signed origin byte pair before each
				// sprite's width and height; without it the origin arrays stay null.
				if ( ( options & 2 ) != 0 ) {
					_sprite_origin_x = new byte[ _spriteCount ];
					_sprite_origin_y = new byte[ _spriteCount ];
				}
				_sprite_w = new byte[ _spriteCount ];
				_sprite_h = new byte[ _spriteCount ];
				for ( int i = 0; i < _spriteCount; ++i ) {
					if ( ( options & 2 ) != 0 ) {
						_sprite_origin_x[ i ] = data[ offset++ ];
						_sprite_origin_y[ i ] = data[ offset++ ];
					}
					_sprite_w[ i ] = data[ offset++ ];
					_sprite_h[ i ] = data[ offset++ ];
				}
			}
			final int size_patch = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 );
			if ( size_patch > 0 ) {
				// Each patch record is 4 bytes: sprite index, signed X offset, signed Y offset,
				// and flags in the low nibble of the last byte.
				_patch = new byte[ size_patch << 2 ];
				System.arraycopy( data, offset, _patch, 0, _patch.length );
				offset += _patch.length;
			}
			final int size_sprite = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 );
			if ( size_sprite > 0 ) {
				_sprite_patch_count = new byte[ size_sprite ];
				_sprite_patch_index = new short[ size_sprite ];
				for ( int i = 0; i < size_sprite; ++i ) {
					_sprite_patch_count[ i ] = data[ offset++ ];
					// One byte after the patch count is skipped; each sprite record is 4 bytes in
					// all.
					offset++;
					_sprite_patch_index[ i ] = (short) ( ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 ) );
				}
				// A further 4 bytes per sprite follow the records and are skipped, so the offset
				// stays aligned with the sequence block.
				offset += ( size_sprite << 2 );
			}

			//sequence animation
			final int size_frame_array = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 );
			if ( size_frame_array > 0 ) {
				// Each frame record is 5 bytes: sprite index, duration, signed X offset, signed Y
				// offset, and flags in the low nibble.
				_sequence_frame_array = new byte[ size_frame_array * 5 ];
				System.arraycopy( data, offset, _sequence_frame_array, 0, _sequence_frame_array.length );
				offset += _sequence_frame_array.length;
			}
			final int size_sequence = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 );
			if ( size_sequence > 0 ) {
				_sequence_frame_count = new byte[ size_sequence ];
				_sequence_index = new short[ size_sequence ];
				for ( int i = 0; i < size_sequence; ++i ) {
					_sequence_frame_count[ i ] = data[ offset++ ];
					_sequence_index[ i ] = (short) ( ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 ) );
				}
			}

			// A sheet with no sprites carries no palette or pixel section, so loading stops here.
			if ( _spriteCount <= 0 ) {
				System.gc();
				return;
			}

			// Read and decode color palettes
			final short size = (short) ( ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 ) );
			// Palette count is one unsigned byte, but rgbPatch has only 16 slots, so more than 16
			// palettes raise an exception that the catch swallows.
			_color_count = data[ offset++ ] & 0xFF;
			int colonNum = data[ offset++ ] & 0xFF;
			// A stored colour count of 0 means 256 entries.
			if ( colonNum == 0 ) {
				colonNum = 256;
			}

			rgbPatch = new int[ 16 ][];
			for ( int i = 0; i < _color_count; i++ ) {
				rgbPatch[ i ] = new int[ colonNum ];
				for ( int j = 0; j < colonNum; j++ ) {
					int rgb444 = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 );
					// If any alpha components exist, mark whether pixel is opaque or transparent
					if ( ( rgb444 & 0xF000 ) != 0xF000 ) {
						_transparency = true;
					}
					// Each 4-bit channel is copied into both nibbles of an 8-bit channel, e.g.
					// 0xF84C becomes 0xFF8844CC.
					rgbPatch[ i ][ j ] =
					//AARRGGBB
					( ( rgb444 & 0xF000 ) << 16 )
							| ( ( rgb444 & 0xF000 ) << 12 ) | ( ( rgb444 & 0xF00 ) << 12 ) | ( ( rgb444 & 0xF00 ) << 8 ) | ( ( rgb444 & 0xF0 ) << 8 ) | ( ( rgb444 & 0xF0 ) << 4 ) | ( ( rgb444 & 0xF ) << 4 ) | ( rgb444 & 0xF );
				}
			}
			pixelDataLen = (short) ( ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 ) );

			// read size of all pixel data and prepare pixel data buffer
			if ( _spriteCount > 0 ) {
				offsetToPixelData = new int[ _spriteCount ];
				int len = 0;
				// The first pass only sums the 2-byte length prefixes, so pixelData can be
				// allocated once at its exact total size.
				int tempOffset = offset;
				for ( int i = 0; i < _spriteCount; ++i ) {
					final int size1 = ( data[ tempOffset++ ] & 0xFF ) + ( ( data[ tempOffset++ ] & 0xFF ) << 8 );
					offsetToPixelData[ i ] = len;
					tempOffset += size1;
					len += size1;
				}

				//read pixel data
				pixelData = new byte[ len ];
				for ( int i = 0; i < _spriteCount; ++i ) {
					final int size2 = ( data[ offset++ ] & 0xFF ) + ( ( data[ offset++ ] & 0xFF ) << 8 );
					System.arraycopy( data, offset, pixelData, offsetToPixelData[ i ], size2 );
					offset += size2;
				}
			}
			System.gc();
		}
		catch ( final Exception e ) {
			// malformed data leaves the sheet partly loaded
		}
	}

	/**
	 * Builds images for sprites fstFrame..lastFrame under the given palette; lastFrame -1 means
	 * through the last sprite. A base of 0 or more copies references from that palette's images
	 * and does not decode; base must already be cached for that range.
	 */
	final void cacheImages( final int palette, final int fstFrame, int lastFrame, final int base ) {
		if ( _spriteCount == 0 ) {
			return;
		}
		if ( lastFrame == -1 ) {
			lastFrame = _spriteCount - 1;
		}
		if ( images == null ) {
			// The outer array is sized from _color_count on first use, so palette must be below
			// that count.
			images = new Image[ _color_count ][];
		}
		if ( images[ palette ] == null ) {
			images[ palette ] = new Image[ _spriteCount ];
		}
		if ( base >= 0 )

		{
			for ( int i = fstFrame; i <= lastFrame; i++ ) {
				images[ palette ][ i ] = images[ base ][ i ];
			}

		}
		else {
			// currentPalette is switched only so renderSprite decodes with the requested palette,
			// then restored.
			final int currentPalette = this.currentPalette;
			setPalette( palette );
			System.gc();
			for ( int i = fstFrame; i <= lastFrame; i++ ) {
				final int width = _sprite_w[ i ] & 0xFF;
				final int height = _sprite_h[ i ] & 0xFF;
				if ( width > 0 && height > 0 ) {
					// renderSprite is passed 0 for the flags; mirroring is left to drawRegion at
					// draw time.
					final int[] idata = renderSprite( i, 0 );
					if ( idata != null ) {
						// check alpha (for image)
						boolean alpha = false;
						// renderSprite returns the shared scratchPixels buffer, so only the first
						// width*height entries belong to this sprite.
						final int total = width * height;
						for ( int j = 0; j < total; j++ ) {
							if ( ( idata[ j ] & 0xFF000000 ) != 0xFF000000 ) {
								alpha = true;
								break;
							}
						}
						// createRGBImage copies the pixels, so the scratch buffer can be reused by
						// the next sprite.
						images[ palette ][ i ] = Image.createRGBImage( idata, width, height, alpha );
					}
				}
			}
			System.gc();
			setPalette( currentPalette );
		}
		System.gc();
	}

	// returns the duration of a frame within a sequence's animation
	final int getFrameIndex( final int sequenceIndex, final int animationFrame ) {
		// Despite the name, this returns byte 1 of the frame record, which is the frame duration
		// in ticks.
		return _sequence_frame_array[ ( ( _sequence_index[ sequenceIndex ] + animationFrame ) * 5 ) + 1 ] & 0xFF;
	}

	// returns animation's sequence length
	final int getSeqLength( final int sequenceIndex ) {
		return _sequence_frame_count[ sequenceIndex ] & 0xFF;
	}

	// Renders sequence frame.
	// Draws the sprite referenced by the specified frame of a sequence
	// animation. The frame offset is mirrored together with the sprite.
	//
	// \param spriteNum sequence index
	// \param frameIndex frame index within sequence
	// \param renderFlags flags to use in render (1 = mirror X, 2 = mirror Y)
	// \param posX position in pixels
	// \param posY position in pixels
	final void drawSeqFrame( final Graphics g, final int spriteNum, final int frameIndex, final int posX, final int posY, final int renderFlags, final int moveToX, final int moveToY ) {
		final int offset = ( _sequence_index[ spriteNum ] + frameIndex ) * 5;
		final int sprite = _sequence_frame_array[ offset ] & 0xFF;
		int targetX, targetY;

		// if flag for mirroring by X is set
		if ( ( renderFlags & 1 ) != 0 ) {
			// mirrored: the frame offset is added
			targetX = moveToX + _sequence_frame_array[ offset + 2 ];
		}
		else {
			// not mirrored: the frame offset is subtracted
			targetX = moveToX - _sequence_frame_array[ offset + 2 ];
		}

		// if flag for mirroring by Y is set
		if ( ( renderFlags & 2 ) != 0 ) {
			// mirrored: the frame offset is added
			targetY = moveToY + _sequence_frame_array[ offset + 3 ];
		}
		else {
			// not mirrored: the frame offset is subtracted
			targetY = moveToY - _sequence_frame_array[ offset + 3 ];
		}

		// The sprite is drawn at the position minus the frame offset, and the frame's own flags
		// are XORed in, so a mirrored frame inside a mirrored sequence is drawn unmirrored.
		drawSprite( g, sprite, posX - targetX, posY - targetY, renderFlags ^ ( _sequence_frame_array[ offset + 4 ] & 0xF ), targetX, targetY );
	}

	// Renders sprite by drawing all of its parts.
	//
	// \param spriteIndex sprite index
	// \param renderFlags flags to use in render
	// \param posX position in pixels
	// \param posY position in pixels
	final void drawSprite( final Graphics g, final int spriteIndex, final int posX, final int posY, final int renderFlags, final int moveToX, final int moveToY ) {
		final int count = _sprite_patch_count[ spriteIndex ] & 0xFF;
		for ( int i = 0; i < count; ++i ) {
			drawPart( g, spriteIndex, i, posX, posY, renderFlags, moveToX, moveToY );
		}
	}

	// Renders sprite part.
	// Draws the requested part of the specified sprite relative to posX and
	// posY. If renderFlags mirror the sprite, the part offset and the part
	// size are mirrored as well.
	//
	// \param sprite sprite index
	// \param pi sprite part index
	// \param renderFlags flags to use in render
	// \param posX position in pixels
	// \param posY position in pixels
	private final void drawPart( final Graphics g, final int sprite, final int pi, final int posX, final int posY, final int renderFlags, final int moveToX, final int moveToY ) {

		// Patch records for one sprite are contiguous, starting at _sprite_patch_index[sprite].
		final int offset = ( _sprite_patch_index[ sprite ] + pi ) << 2;
		final int tegimas = _patch[ offset + 3 ] & 0xFF;

		int x = _patch[ offset ] & 0xFF;

		// posiciniu nustatymas
		int targetX = ( renderFlags & 1 ) != 0 ? posX - _patch[ offset + 1 ] : posX + _patch[ offset + 1 ];
		int targetY = ( renderFlags & 2 ) != 0 ? posY - _patch[ offset + 2 ] : posY + _patch[ offset + 2 ];

		// When mirrored, the part's far edge lands where its near edge was, so its own width (or
		// height) is subtracted.
		if ( ( renderFlags & 1 ) != 0 ) {
			targetX -= _sprite_w[ x ] & 0xFF;
		}

		if ( ( renderFlags & 2 ) != 0 ) {
			targetY -= _sprite_h[ x ] & 0xFF;
		}

		drawFrame( g, x, targetX, targetY, renderFlags ^ ( tegimas & 0xF ) );
	}

	// Renders specified frame.
	final void drawFrame( final Graphics g, final int sprite, final int x, final int y, final int flags ) {

		final int width = _sprite_w[ sprite ] & 0xFF;
		final int height = _sprite_h[ sprite ] & 0xFF;

		if ( width <= 0 || height <= 0 ) {
			return;
		}

		Image i = null;
		// A cached image for the active palette is preferred; otherwise the sprite is decoded on
		// each call.
		if ( images != null && images[ currentPalette ] != null ) {
			i = images[ currentPalette ][ sprite ];
		}
		if ( i == null ) {
			final int[] idata = renderSprite( sprite, flags );
			if ( idata == null ) {
				return;

			}
			i = Image.createRGBImage( idata, width, height, _transparency );
		}

		final int w = i.getWidth();
		final int h = i.getHeight();
		// Flag bit 1 mirrors X and bit 2 mirrors Y; both together equal a 180-degree rotation.
		if ( ( flags & 1 ) != 0 ) // Mirror X
		{
			if ( ( flags & 2 ) != 0 ) {
				g.drawRegion( i, 0, 0, w, h, Sprite.TRANS_ROT180, x, y, 0 );
			}
			else {
				g.drawRegion( i, 0, 0, w, h, Sprite.TRANS_MIRROR, x, y, 0 );
			}
		}
		else if ( ( flags & 2 ) != 0 ) {
			// A vertical flip is a horizontal mirror rotated by 180 degrees.
			g.drawRegion( i, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, 0 );
		}
		else {
			g.drawRegion( i, 0, 0, w, h, Sprite.TRANS_NONE, x, y, 0 );
		}
	}

	// Unpacks specified sprite to pixel buffer.
	private final int[] renderSprite( final int sprite, final int flags ) {
		if ( pixelData == null || offsetToPixelData == null ) {
			return null;
		}

		final int width = _sprite_w[ sprite ] & 0xFF;
		final int height = _sprite_h[ sprite ] & 0xFF;
		// Output goes into the shared static buffer of 128*256 pixels, so a sprite's width*height
		// must not exceed 32768 and the result is overwritten by the next decode.
		final int[] outPixels = scratchPixels;
		final int[] rgbPaletteData = rgbPatch[ currentPalette ];

		// palette not loaded
		if ( rgbPaletteData == null ) {
			return null;
		}

		// Run decompressor
		final byte[] src = pixelData;
		int srcPos = offsetToPixelData[ sprite ];
		int dstPos = 0;
		int palEntry, m8;
		final int totalPixels = width * height;

		// pixelDataLen selects the pixel encoding; any other value leaves the buffer undecoded and
		// still returns it.
		if ( pixelDataLen == (short) 10225 ) {

			while ( dstPos < totalPixels ) {
				palEntry = src[ srcPos++ ] & 0xff;

				// Run!
				if ( palEntry > 127 ) {
					// A byte above 127 gives a run length of byte-128, followed by one palette
					// index repeated that many times.
					m8 = palEntry - 128;
					palEntry = rgbPaletteData[ src[ srcPos++ ] & 0xff ];
					while ( m8-- > 0 ) {
						outPixels[ dstPos++ ] = palEntry;
					}
				}
				else // No run.
				{
					outPixels[ dstPos++ ] = rgbPaletteData[ palEntry ];
				}
			}
		}
		else if ( pixelDataLen == (short) 5632 ) {
			// Two 4-bit palette indices per byte, high nibble first; an odd pixel count writes one
			// pixel past totalPixels.
			while ( dstPos < totalPixels ) {
				outPixels[ dstPos++ ] = rgbPaletteData[ ( src[ srcPos ] >> 4 ) & 0xf ];
				outPixels[ dstPos++ ] = rgbPaletteData[ src[ srcPos ] & 0xf ];
				srcPos++;
			}
		}

		else if ( pixelDataLen == (short) 22258 ) {

			while ( dstPos < totalPixels ) {
				palEntry = src[ srcPos++ ] & 0xff;

				// Literal pixels follow.
				if ( palEntry > 127 ) {

					// Here the meaning is reversed: a byte above 127 is followed by byte-128
					// literal indices, and a byte of 127 or less repeats the next index that many
					// times.
					m8 = palEntry - 128;
					while ( m8-- > 0 ) {
						outPixels[ dstPos++ ] = rgbPaletteData[ src[ srcPos++ ] & 0xff ];
					}
				}
				else {
					m8 = rgbPaletteData[ src[ srcPos++ ] & 0xff ];
					// Run of one color.
					while ( palEntry-- > 0 ) {
						outPixels[ dstPos++ ] = m8;
					}
				}
			}
		}

		return outPixels;
	}

	final void setPalette( final int index ) {
		currentPalette = index;
	}

	final void computeLineGap() {
		// Line gap is half the height of sprite 0, which serves as the reference glyph.
		lineGap = ( _sprite_h[ 0 ] & 0xFF ) >> 1;
	}

	private final void measureText( final String text ) {
		textWidth = 0;
		textHeight = _sprite_h[ 0 ] & 0xFF;
		int tmp = 0;

		// textBegin and textEnd are static, so drawTextMultiline can limit one line without a copy
		// of the string; -1 means the whole string.
		final int firstChar = ( textBegin >= 0 ) ? textBegin : 0;
		final int lastChar = ( textEnd >= 0 ) ? textEnd : text.length();

		for ( int i = firstChar; i < lastChar; ++i ) {
			int c = text.charAt( i );

			// is it a regular character (hex value > 0x20),
			if ( c > 0x20 ) {
				// map unicode char value to character index
				if ( c > 0xFF ) {
					System.out.println( "Unknown char: " + c );
					c = 0;
				}
				if ( charMap == null ) {
					System.out.println( "ERROR: _map_char is null !!!" );
					break;
				}
				c = charMap[ c ] & 0xFF;
			}
			else if ( c == 0x20 ) // white space only advances the position
			{
				// _patch[1] is the X offset of the first patch, used as the spacing between
				// letters.
				tmp += ( _sprite_w[ 0 ] & 0xFF ) + _patch[ 1 ]; // _patch[ 1 ] = dif, tarp raidziu
				continue;
			}
			// is it a newline
			else if ( c == '\n' ) {
				if ( tmp > textWidth ) {
					textWidth = tmp;
				}

				tmp = 0;
				textHeight += lineGap + ( _sprite_h[ 0 ] & 0xFF );
				continue;
			}
			// is it "change font palette" command (followed by a palette index),
			else if ( c == 1 ) {
				// Code 1 is followed by a palette index character, which is skipped when
				// measuring.
				++i; // ...but do not add the palette index to the length
				continue;
			}
			else if ( c == 2 ) {
				// Code 2 is followed by a raw glyph index, which bypasses charMap.
				c = text.charAt( ++i );
			}
			else {
				continue;
			}

			final int idx = ( ( _patch[ c << 2 ] ) & 0xFF );

			tmp += ( _sprite_w[ idx ] & 0xFF ) - _patch[ ( c << 2 ) + 1 ] + _patch[ 1 ];
		}

		if ( tmp > textWidth ) {
			textWidth = tmp;
		}
		if ( textWidth > 0 ) {
			// The spacing after the last glyph is removed from the width.
			textWidth -= _patch[ 1 ];
		}
	}

	public final void drawText( final Graphics g, final String text, int x, int y, final int anchorFlags ) {

		// Text is upper-cased before mapping, so the font only needs capital letters.
		final String uText = text.toUpperCase();

		y -= _patch[ 2 ];
		final int testAnchorFlags = Graphics.HCENTER | Graphics.VCENTER | Graphics.BOTTOM | Graphics.RIGHT;
		if ( ( anchorFlags & testAnchorFlags ) != 0 ) {
			measureText( uText );

			final int alignRight = 8;
			final int alignHCenter = Graphics.HCENTER;
			final int alignVBottom = Graphics.BOTTOM;
			final int alignVCenter = Graphics.VCENTER;

			if ( ( anchorFlags & alignRight ) != 0 ) {
				x -= textWidth;
			}
			else if ( ( anchorFlags & alignHCenter ) != 0 ) {
				x -= textWidth >> 1;
			}

			if ( ( anchorFlags & alignVBottom ) != 0 ) {
				y -= textHeight;
			}
			else if ( ( anchorFlags & alignVCenter ) != 0 ) {
				y -= textHeight >> 1;
			}
		}

		int posX = x;
		int posY = y;
		final int savedPalette = currentPalette;

		final int firstChar = ( textBegin >= 0 ) ? textBegin : 0;
		final int lastChar = ( textEnd >= 0 ) ? textEnd : uText.length();

		for ( int i = firstChar; i < lastChar; ++i ) {
			char c = uText.charAt( i );

			// is it a regular character (hex value > 0x20),
			if ( c > 0x20 ) {
				// Unlike measureText, there is no 0xFF limit or null check here; charMap must be
				// loaded and cover every code that is used.
				c = (char) ( charMap[ c ] & 0xFF );

			}
			else if ( c == 0x20 ) // white space only advances the position
			{
				posX += ( _sprite_w[ 0 ] & 0xFF ) + _patch[ 1 ];
				continue;
			}
			// is it a newline
			else if ( c == '\n' ) {
				posX = x;
				posY += lineGap + ( _sprite_h[ 0 ] & 0xFF );
				continue;
			}
			// is it "change font palette" command (followed by a palette index),
			else if ( c == 1 ) {
				// The palette change lasts only until the end of this call; savedPalette is
				// restored below.
				setPalette( (char) uText.charAt( ++i ) );
				continue;
			}
			else if ( c == 2 ) {
				c = (char) uText.charAt( ++i );
			}
			else {
				continue;
			}

			final int idx = c << 2;
			final int c1 = _patch[ idx ] & 0xFF;

			// Each glyph is a patch of sprite 0, indexed by its mapped character code.
			drawPart( g, 0, c, posX, posY, 0, 0, 0 );

			posX += ( _sprite_w[ c1 ] & 0xFF ) - _patch[ idx + 1 ] + _patch[ 1 ];
		}

		currentPalette = savedPalette;
	}

	// Draws text composed of several lines.
	// Lines are delimited by the 0x0A (newline) character. The lines are
	// stacked below each other from the anchor point using the specified
	// align (horizontal and vertical).
	//
	// \param x position of anchor point in canvas coordinates
	// \param y position of anchor point in canvas coordinates
	// \param anchorFlags anchor point alignment flags
	final void drawTextMultiline( final Graphics g, final String text, final int x, int y, final int anchorFlags ) {
		int lineCount = 0;
		final int textLen = text.length();
		// Room for 100 entries, so text with more than 99 newlines throws an index exception.
		final int[] c = new int[ 100 ]; // maximum number of lines
		for ( int i = 0; i < textLen; i++ ) {
			if ( text.charAt( i ) == 10 ) {
				c[ lineCount++ ] = i;
			}
		}
		c[ lineCount++ ] = textLen;

		final int alignVCenter = Graphics.VCENTER;
		final int alignVBottom = Graphics.BOTTOM;
		final int lineHeight = lineGap + ( _sprite_h[ 0 ] & 0xFF );

		if ( ( anchorFlags & alignVBottom ) != 0 ) {
			// Only the extra lines move the block; drawText still anchors each single line itself.
			y -= lineHeight * ( lineCount - 1 );
		}
		else if ( ( anchorFlags & alignVCenter ) != 0 ) {
			y -= ( lineHeight * ( lineCount - 1 ) ) >> 1;
		}

		for ( int i = 0; i < lineCount; i++ ) {
			textBegin = ( i > 0 ) ? ( c[ i - 1 ] + 1 ) : 0;
			textEnd = c[ i ];
			drawText( g, text, x, y + ( i * lineHeight ), anchorFlags );
		}

		// The static range is reset so later single-line calls measure and draw the whole string.
		textBegin = textEnd = -1;
	}

	public final int getTextWidth( final String text ) {
		measureText( text.toUpperCase() );
		return textWidth;
	}
}
