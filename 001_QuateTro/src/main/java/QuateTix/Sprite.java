/*
 * Sprite is a tile-based animated object that gets its SpriteSheet and TileCache array from
 * SpriteSheet.acquire, steps through the frames of a sequence on each update, and paints each
 * frame as a set of tile parts. It also works as a bitmap font: each character from '!' upward is
 * drawn as frame (ch - 33) of the sheet, with helpers that measure, align and word-wrap strings.
 * Sprites are chained into five static layer lists sorted by zOrder, and updateAll and paintAll
 * walk those lists. One of the init methods must run before update, since only paint and
 * setSequence check for a missing sheet.
 */
package QuateTix;

import javax.microedition.lcdui.Graphics;

final class Sprite {
   /**
    * Sheet id passed to SpriteSheet.acquire; reinit reuses it.
    */
   int format;
   int posX;
   int posY;
   int zOrder;
   /**
    * Link to the next sprite in the same layer list; only addToLayer sets it.
    */
   private Sprite nextSprite;
   SpriteSheet tileSet;
   int sequence;
   int frameIndex;
   /**
    * Bit set: 1 hides the sprite in paint, 2 marks a held frame, 4 marks the end of the sequence,
    * 8 freezes frame advance, 32 and 64 request horizontal and vertical flip.
    */
   private int stateFlags;
   /**
    * Update ticks left before the next frame; reloaded from getTileType(sequence).
    */
   private int drawDelay;
   int[] tileIndex;
   byte[] tileLength;
   byte[] tileMin;
   /**
    * Four cache entries per tile slot, so slot s owns entries s*4 to s*4+3.
    */
   TileCache[] tileCaches;
   /**
    * Head of each layer list, in ascending zOrder.
    */
   private static Sprite[] layerHeads;
   int spareS;
   int subtype;
   int extraValue;
   byte[] gridBounds;
   byte[] spareH;

   Sprite() {
   }

   Sprite(int format) {
      this.initBasic(format);
   }

   Sprite(int format, int[] tileIndex, byte[] tileLength, byte[] tileMin) {
      this.initDefaults(format, tileIndex, tileLength, tileMin);
   }

   final void reinit() {
      // init clears the flags, so they are saved first and restored after the sheet is reacquired
      // with the same arrays and mode 15.
      int savedFlags = this.stateFlags;
      this.init(this.format, this.tileIndex, this.tileLength, this.tileMin, 15);
      this.stateFlags = savedFlags;
   }

   final void init(int format, int[] tileIndex, byte[] tileLength, byte[] tileMin, int mode) {
      // The old sheet and caches are released before new ones are acquired, so repeated init calls
      // do not keep old resources.
      this.release();
      this.format = format;
      Object[] loaded = SpriteSheet.acquire(format, tileIndex, tileLength, tileMin, mode);
      this.tileSet = (SpriteSheet)loaded[0];
      this.tileCaches = (TileCache[])loaded[1];
      this.tileIndex = tileIndex;
      this.tileLength = tileLength;
      this.tileMin = tileMin;
      // A null argument falls back to the sheet's own array for that role.
      if (this.tileIndex == null) {
         this.tileIndex = this.tileSet.offsets;
      }

      if (this.tileLength == null) {
         this.tileLength = this.tileSet.masks;
      }

      if (this.tileMin == null) {
         this.tileMin = this.tileSet.extras;
      }

      this.sequence = 0;
      this.frameIndex = 0;
      this.stateFlags = 0;
      this.drawDelay = 0;
   }

   final void initDefaults(int format, int[] tileIndex, byte[] tileLength, byte[] tileMin) {
      this.init(format, tileIndex, tileLength, tileMin, 15);
   }

   final void initBasic(int format) {
      this.init(format, (int[])null, (byte[])null, (byte[])null, 15);
   }

   /**
    * Reads one record: a count byte, that many min bytes, a 4-byte big-endian id, then x, y,
    * flipH, flipV and sequence bytes. Returns the offset after the record, or the offset reached
    * when a read throws.
    */
   final int readFrom(byte[] data, int offset) {
      try {
         short minCount = (short)(ByteCodec.readUByte(data, offset++) & 255);
         byte[] mins;
         // A count of zero leaves mins null, so init uses the sheet's extras.
         if (minCount == 0) {
            mins = null;
         } else {
            mins = new byte[minCount];
         }

         for(int j = 0; j < minCount; ++j) {
            mins[j] = data[offset++];
         }

         int id = ByteCodec.readBigEndianInt(data, offset);
         offset += 4;
         int x = ByteCodec.readUByte(data, offset++);
         int y = ByteCodec.readUByte(data, offset++);
         boolean flipH = ByteCodec.readUByte(data, offset++) != 0;
         boolean flipV = ByteCodec.readUByte(data, offset++) != 0;
         byte[] lengths = new byte[8];

         for(int j = 0; j < lengths.length; ++j) {
            // Addition binds tighter than the shift, so each entry is 1 << (h + 2v): 1 with no
            // flip, 2 for H, 4 for V, 8 for both.
            lengths[j] = (byte)(1 << (flipH ? 1 : 0) + (flipV ? 2 : 0));
         }

         this.initDefaults(id, (int[])null, lengths, mins);
         this.posX = x;
         this.posY = y;
         this.setFlag(32, flipH);
         this.setFlag(64, flipV);
         // Set after init, because init resets the sequence and frame to 0.
         this.setSequence(ByteCodec.readUByte(data, offset++));
      } catch (Exception e) {
      }

      return offset;
   }

   final void setAttr(int format, int min) {
      // The single value becomes a one-element array that init keeps as tileMin.
      this.tileMin = new byte[]{(byte)min};
      this.initDefaults(format, (int[])null, (byte[])null, this.tileMin);
   }

   final void setTile(int slot, int index, int mode) {
      this.tileIndex[slot] = index;
      this.updateTile(slot, this.tileMin[slot], mode);
   }

   /**
    * Releases the slot's four cache entries, loads four new ones for that slot's index, length and
    * min, and copies them into the same places; for slot 2 these are entries 8 to 11.
    */
   final void updateTile(int slot, int min, int mode) {
      TileCache[] loaded = null;

      try {
         this.tileMin[slot] = (byte)min;
         byte[] table = ByteCodec.palettes[mode];

         for(int j = 0; j < 4; ++j) {
            TileCache cache = this.tileCaches[slot * 4 + j];
            if (cache != null) {
               cache.release();
            }
         }

         loaded = TileCache.loadTiles(new int[]{this.tileIndex[slot]}, new byte[]{this.tileLength[slot]}, new byte[]{this.tileMin[slot]}, mode);
         System.arraycopy(loaded, 0, this.tileCaches, slot * 4, 4);
      } catch (Exception e) {
      }

   }

   final void refreshTiles(int mode) {
      // Refreshes slots 0 to 2, so tileIndex, tileLength, tileMin and tileCaches must cover at
      // least three slots.
      for(int slot = 0; slot < 3; ++slot) {
         this.updateTile(slot, this.tileMin[slot], mode);
      }

   }

   final void release() {
      int i;
      if (this.tileSet != null) {
         this.tileSet.release();
         // References are cleared so a second release does not release them again.
         this.tileSet = null;
      }

      if (this.tileCaches != null) {
         for(i = 0; i < this.tileCaches.length; ++i) {
            if (this.tileCaches[i] != null) {
               this.tileCaches[i].release();
            }
         }

         this.tileCaches = null;
      }

   }

   final void paint(Graphics g) {
      if (this.tileSet != null) {
         if (!this.hasFlag(1)) {
            // Frame numbers are read from index 1 of the sequence row; element 0 is not a frame.
            int frame = this.tileSet.tileInfo[this.sequence][this.frameIndex + 1];
            this.paintFrame(g, frame, this.posX, this.posY, (this.hasFlag(32) ? 1 : 0) + (this.hasFlag(64) ? 2 : 0));
         }

      }
   }

   final void paintFrame(Graphics g, int frame, int x, int y, int transform) {
      // Parts are painted from last to first, and only those whose getTileAttr is 1.
      int part = this.tileSet.tileAttrs[frame].length;

      while(--part >= 0) {
         if (this.tileSet.getTileAttr(frame, part) == 1) {
            this.tileSet.paint(this.tileCaches, this.tileSet.tileAttrs[frame][part], g, x, y, this.tileMin, transform);
         }
      }

   }

   final void update() {
      if (!this.hasFlag(8)) {
         // Once the delay runs out the frame advances and the delay is reloaded; otherwise the
         // delay counts down and the frame is marked held.
         if (this.drawDelay <= 0) {
            ++this.frameIndex;
            this.drawDelay = this.tileSet.getTileType(this.sequence);
            this.setFlag(2, false);
            // With a row of length 4, frames sit at indices 1 to 3, so frameIndex reaching 3 means
            // the last frame has passed.
            if (this.frameIndex >= this.tileSet.tileInfo[this.sequence].length - 1) {
               // When isAnimated is true the sprite stays on its last frame; otherwise it wraps to
               // frame 0.
               if (this.tileSet.isAnimated(this.sequence)) {
                  --this.frameIndex;
                  this.setFlag(2, true);
               } else {
                  this.restartSequence();
               }

               // Set after restartSequence, which clears flag 4, so the end is still reported
               // after a wrap.
               this.setFlag(4, true);
            }
         } else {
            --this.drawDelay;
            this.setFlag(2, true);
         }
      } else if (this.drawDelay <= 0) {
         // With flag 8 set the frame never advances; update only reports the end or a held frame.
         if (this.frameIndex >= this.tileSet.tileInfo[this.sequence].length - 1) {
            this.setFlag(4, true);
         }
      } else {
         this.setFlag(2, true);
      }

   }

   final void setFlag(int flag, boolean on) {
      if (on) {
         this.stateFlags |= flag;
      } else {
         this.stateFlags &= ~flag;
      }

   }

   final boolean hasFlag(int flag) {
      // True only when every bit of the mask is set.
      return (this.stateFlags & flag) == flag;
   }

   private final void restartSequence() {
      this.frameIndex = 0;
      this.drawDelay = this.tileSet.getTileType(this.sequence);
      this.setFlag(2, false);
      this.setFlag(4, false);
   }

   final void setSequence(int sequence) {
      if (this.tileSet != null) {
         this.sequence = sequence;
         this.restartSequence();
      }

   }

   final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   static final void clearAll() {
      // Only the list heads are cleared; the sprites' own links stay as they were.
      for(int layer = 0; layer < layerHeads.length; ++layer) {
         layerHeads[layer] = null;
      }

   }

   static final void updateAll() {
      for(int layer = 0; layer < layerHeads.length; ++layer) {
         for(Sprite sprite = layerHeads[layer]; sprite != null; sprite = sprite.nextSprite) {
            sprite.update();
         }
      }

   }

   static final void paintAll(Graphics g, int layer) {
      // Lists are in ascending zOrder, so higher zOrder sprites are painted later and end up on
      // top.
      for(Sprite sprite = layerHeads[layer]; sprite != null; sprite = sprite.nextSprite) {
         sprite.paint(g);
      }

   }

   // Inserts this sprite into the layer's list, kept sorted by zOrder.
   final void addToLayer(int layer) {
      Sprite current = layerHeads[layer];
      if (current == null) {
         this.nextSprite = null;
         layerHeads[layer] = this;
      } else if (current.nextSprite == null) {
         // With a one-element list an equal zOrder goes in front.
         if (this.zOrder <= current.zOrder) {
            this.nextSprite = current;
            layerHeads[layer] = this;
         } else {
            this.nextSprite = null;
            current.nextSprite = this;
         }
      } else {
         Sprite previous;
         // With longer lists an equal zOrder goes after the existing equal ones, keeping insertion
         // order among ties.
         for(previous = null; current != null && this.zOrder >= current.zOrder; current = current.nextSprite) {
            previous = current;
         }

         this.nextSprite = current;
         if (previous == null) {
            layerHeads[layer] = this;
         } else {
            previous.nextSprite = this;
         }
      }

   }

   final void drawText(Graphics g, String text, int x, int y, int spacing, int anchor) {
      // Fixed-pitch drawing: anchor 8 right-aligns, anchor 1 centres, and each character is
      // centred in its cell. For "AB" with spacing 10, anchor 1 and x 50, x becomes 40, then 45,
      // so A is centred at 45 and B at 55.
      int totalWidth = text.length() * spacing;
      if ((anchor & 8) != 0) {
         x -= totalWidth;
      } else if ((anchor & 1) != 0) {
         x -= totalWidth >> 1;
      }

      x += spacing >> 1;

      for(int i = 0; i < text.length(); ++i) {
         this.drawTextSpan(g, text, i, 1, x, y, 0, 1);
         x += spacing;
      }

   }

   final void drawString(Graphics g, String text, int x, int y, int lineHeight, int flags) {
      this.drawTextSpan(g, text, 0, text.length(), x, y, lineHeight, flags);
   }

   // '\\' is skipped, '_' toggles underline, '|' starts a new line, '¤' toggles bold.
   final void drawTextSpan(Graphics g, String text, int start, int count, int x, int y, int lineHeight, int flags) {
      if (count != 0) {
         int end = Math.min(start + count, text.length());
         int penX = x;
         int penY = y;
         int width = this.measureText(text, start, count);
         int bold = (flags & 16384) != 0 ? 1 : 0;
         char ch;
         // Flag 131072 means the span starts inside a longer string, so bold state is rebuilt from
         // the '¤' characters before start.
         if ((flags & 131072) != 0) {
            for(int j = 0; j < start; ++j) {
               ch = text.charAt(j);
               if (ch == 164) {
                  bold = bold == 0 ? 1 : 0;
               }
            }
         }

         int underline = 0;
         // Alignment uses the width of the first line only, since measureText stops at '|'.
         if ((flags & 8) != 0) {
            penX -= width;
         } else if ((flags & 1) != 0) {
            penX -= width >> 1;
         }

         for(int i = start; i < end; ++i) {
            int advance;
            ch = text.charAt(i);
            if (ch == '\\') {
               continue;
            }

            if (ch == '_') {
               underline = underline == 0 ? 1 : 0;
               continue;
            }

            label123: {
               if (ch != '¤') {
                  if (ch == '|') {
                     // Each new line is realigned using the width of the text up to the next '|'.
                     width = this.measureText(text, i + 1, end);
                     if ((flags & 8) != 0) {
                        penX = x - width;
                     } else if ((flags & 1) != 0) {
                        penX = x - (width >> 1);
                     } else {
                        penX = x;
                     }

                     penY += lineHeight;
                     continue;
                  }

                  // Characters below '!' or beyond the glyph count draw nothing but advance 4
                  // pixels.
                  if (ch - 33 >= this.tileSet.tileAttrs.length || ch < '!') {
                     advance = 4;
                     break label123;
                  }

                  advance = this.glyphWidth(ch);
                  this.paintFrame(g, ch - 33, penX, penY, 0);
                  if (bold != 0) {
                     // Bold draws the glyph a second time one pixel to the right and widens the
                     // advance by one.
                     this.paintFrame(g, ch - 33, penX + 1, penY, 0);
                     ++advance;
                  }
                  break label123;
               }

               bold = bold == 0 ? 1 : 0;
               continue;
            }

            if (underline != 0) {
               int savedColor = g.getColor();
               // The sequence value is used as the underline colour.
               g.setColor(this.sequence);
               g.drawLine(penX, penY + 1, penX + advance, penY + 1);
               g.setColor(savedColor);
            }

            // One pixel of spacing follows every glyph.
            penX += advance + 1;
         }

      }
   }

   final int drawWrapped(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int lineHeight, int flags) {
      return this.layoutText(g, text, 0, text.length(), x, y, maxWidth, maxHeight, lineHeight, flags);
   }

   // Word-wraps and draws the text; returns the line count when flag 0x10000 is set,
   // otherwise the index where drawing stopped, or -1 when all text fit.
   final int layoutText(Graphics g, String text, int start, int count, int x, int y, int maxWidth, int maxHeight, int lineHeight, int flags) {
      int end = Math.min(text.length(), start + count);
      int lineStart = start;
      int breakPos = 0;
      int lineWidth = 0;
      int wordWidth = 0;
      int spaceCount = 0;
      int lineCount = 0;
      // Drawing stops once the next baseline would reach this row.
      int bottom = y + maxHeight;
      int stopAfterLine = 0;
      boolean countOnly = (flags & 65536) != 0;
      int bold = (flags & 16384) != 0 ? 1 : 0;

      for(int j = 0; j < start; ++j) {
         char prev = text.charAt(j);
         if (prev == '¤') {
            bold = bold == 0 ? 1 : 0;
         }
      }

      // The first line is drawn one lineHeight below y.
      int lineY = y + lineHeight;

      for(int i = start; i < end; ++i) {
         char ch = text.charAt(i);
         boolean lineBreak = false;
         boolean skipDraw = (flags & 4 & 8) != 0;
         switch(ch) {
         case '\\':
         case '_':
            break;
         case ' ':
            // A space counts 4 pixels plus the 1-pixel gap, the same 5 that measureText uses.
            lineWidth += wordWidth + 4 + 1;
            breakPos = i;
            wordWidth = 0;
            ++spaceCount;
            break;
         case '/':
            lineBreak = true;
            breakPos = i;
            wordWidth = 0;
            skipDraw = false;
            // '/' ends the line and stops layout after that line is drawn.
            stopAfterLine = 1;
            break;
         case '|':
            lineBreak = true;
            breakPos = i;
            wordWidth = 0;
            skipDraw = false;
            break;
         default:
            wordWidth += this.glyphWidth(ch) + 1;
            if (bold != 0) {
               ++wordWidth;
            }
            break;
         case '¤':
            bold = bold == 0 ? 1 : 0;
         }

         // On overflow the line ends at the last space recorded in breakPos, so the word being
         // measured moves to the next line.
         if (lineWidth + wordWidth > maxWidth) {
            lineBreak = true;
         }

         // The last character always closes the final line and includes itself.
         if (i == end - 1) {
            breakPos = i + 1;
            lineBreak = true;
            skipDraw = false;
         }

         if (lineBreak) {
            ++lineCount;
            if (!skipDraw && breakPos - lineStart > 0 && !countOnly) {
               // Flag 131072 makes drawTextSpan rebuild bold state from the text before lineStart.
               this.drawTextSpan(g, text, lineStart, breakPos - lineStart, x, lineY, 0, flags | 131072);
            }

            // The separator character at breakPos is skipped. lineWidth resets, but wordWidth
            // carries over, so a partly measured word counts toward the next line.
            lineStart = breakPos + 1;
            lineWidth = 0;
            lineY += lineHeight;
            spaceCount = 0;
            // With y 0, lineHeight 10 and maxHeight 30, lineY becomes 20 after the first line and
            // 30 after the second, so two lines are drawn.
            if (lineY >= bottom || stopAfterLine != 0) {
               return countOnly ? lineCount : (lineStart < end ? lineStart : -1);
            }
         }
      }

      return countOnly ? lineCount : -1;
   }

   final int glyphWidth(int ch) {
      // The width is byte 2 of the packed id for the glyph's last part. Glyphs with no parts, and
      // characters outside the glyph range, are 4 pixels wide.
      if (ch >= '!' && ch - 33 < this.tileSet.tileAttrs.length) {
         if (this.tileSet.tileAttrs[ch - 33].length == 0) {
            return 4;
         } else {
            int lastPart = this.tileSet.tileAttrs[ch - 33][this.tileSet.tileAttrs[ch - 33].length - 1];
            int row = this.tileSet.extractField(lastPart, 2);
            int[] ids = this.tileSet.tileIds[row];
            int packed = ids[this.tileSet.extractField(lastPart, 5)];
            return this.tileSet.extractByte(packed, 2);
         }
      } else {
         return 4;
      }
   }

   final int textWidth(String text) {
      return this.measureText(text, 0, text.length());
   }

   // Width of the text up to the first '|' line break.
   final int measureText(String text, int start, int count) {
      int end = Math.min(text.length(), start + count);
      int width = 0;
      // Bold always starts off here, whatever flags a caller passes to the drawing methods.
      boolean bold = false;

      for(int i = start; i < end; ++i) {
         char ch = text.charAt(i);
         switch(ch) {
         case ' ':
            width += 5;
            break;
         case '\\':
         case '_':
            break;
         case '|':
            return width;
         case '¤':
            bold = !bold;
            break;
         default:
            width += this.glyphWidth(ch) + 1;
            if (bold) {
               ++width;
            }
         }
      }

      return width;
   }

   static {
      // Five layers, numbered 0 to 4.
      layerHeads = new Sprite[5];
   }
}
