/*
 * Loads a bitmap font from a resource on first use and turns strings into ImageTextLayout objects
 * of glyph indices. getFont keeps one instance per resource path in a static table. Once a load
 * succeeds, the font file is not read again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class TextFactory {
   private static Hashtable fontCache = new Hashtable();
   private String resourcePath;
   private Image sheet;
   /**
    * Read from the font file; when it is false, text is lower-cased before lookup.
    */
   private boolean caseInsensitive;
   private byte[] glyphWidths;
   /**
    * Each glyph's x position in the sheet, found as the running sum of the widths before it.
    */
   private short[] glyphOffsets;
   private String charset;
   private int glyphHeight;
   private int spaceIndex;

   private TextFactory(String resourcePath) {
      this.resourcePath = resourcePath;
   }

   /**
    * Expects the resource to hold a boolean, a UTF string of glyph characters, one width byte per
    * character, then the image data. Returns null if the resource is missing or reading fails, and
    * because sheet stays null the next call tries again.
    */
   public final ImageTextLayout createLabel(String text) {
      if (this.sheet == null) {
         InputStream stream = null;

         try {
            if ((stream = this.getClass().getResourceAsStream(this.resourcePath)) == null) {
               return null;
            }

            DataInputStream data = new DataInputStream(stream);
            this.caseInsensitive = data.readBoolean();
            String chars = data.readUTF();
            this.charset = chars;
            this.spaceIndex = chars.indexOf(32);
            int count = chars.length();
            this.glyphWidths = new byte[count];
            this.glyphOffsets = new short[count];
            short offset = 0;

            // Example: widths 3, 5, 4 give offsets 0, 3, 8.
            for(int i = 0; i < count; ++i) {
               byte width = data.readByte();
               this.glyphWidths[i] = width;
               this.glyphOffsets[i] = offset;
               offset += width;
            }

            // The image is read from the same stream, right after the width bytes.
            this.sheet = Image.createImage(stream);
            this.glyphHeight = this.sheet.getHeight();
            this.resourcePath = null;
         } catch (IOException e) {
            return null;
         } finally {
            try {
               if (stream != null) {
                  stream.close();
               }
            } catch (IOException ignored) {
            }

         }
      }

      if (!this.caseInsensitive) {
         text = text.toLowerCase();
      }

      int length = 0;
      int[] indices = new int[length = text.length()];

      // Each character maps to its charset index, to -1 when it is not in the charset, or to -2
      // for a newline.
      for(int i = length - 1; i >= 0; --i) {
         char ch;
         if ((ch = text.charAt(i)) == '\n') {
            indices[i] = -2;
         } else {
            indices[i] = this.charset.indexOf(ch);
         }
      }

      return new ImageTextLayout(this.sheet, indices, this.glyphOffsets, this.glyphWidths, this.glyphHeight, this.spaceIndex, 1);
   }

   /**
    * Creating an instance does not read the resource; that waits for the first createLabel.
    */
   public static TextFactory getFont(String path) {
      TextFactory font;
      if ((font = (TextFactory)fontCache.get(path)) == null) {
         font = new TextFactory(path);
         fontCache.put(path, font);
      }

      return font;
   }
}
