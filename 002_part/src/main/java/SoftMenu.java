/*
 * Pop-up list menu drawn on a Widget. addItem and clear change the items and mark the cached size
 * stale; getHeight and getWidth measure it again with the font on their next call. expand shows
 * the menu at index 0 and starts an animation in which each drawMenu call grows the box toward the
 * requested size. selectNext and selectPrevious move the highlight with wrap-around, and drawMenu
 * uses renderer for the selected item and font for the others.
 */
import javax.microedition.lcdui.Graphics;

public final class SoftMenu extends Widget
{
   public int                   selectedIndex = -1;
   public boolean               shown = false;
   public boolean               animating = false;
   private int                  lineHeight;
   private int                  animHeight = 0;
   private int                  animWidth = 0;
   private int                  animY = 0;

   /**
    * The popup reaches full size in about eight steps; with a height of 100 it grows 12 pixels per
    * call and finishes on the ninth.
    */
   private static int           animStep = 8;
   public ImageList             items;
   private int                  backColor = 0xFFAAAAFF;
   private TextFactory          renderer;
   private boolean              gradient = false;
   
   private int                  gradientColor;
   
   /**
    * Set by addItem and clear so the next getHeight or getWidth measures again instead of
    * returning the cached value.
    */
   private boolean              widthDirty = true, heightDirty = true;
   private int                  cachedHeight = 0, cachedWidth = 0;
   
   public SoftMenu( int baseColor, TextFactory renderer, int lineSpacing, int borderMarginX, 
                    int borderMarginY, int backColor, boolean gradient )
   {
      // init vars
      lineHeight           = -1;
      this.fillColor       = baseColor;
      this.renderer        = renderer;
      this.lineSpacing     = lineSpacing;
      this.margin          = borderMarginX;
      this.marginY         = borderMarginY;
      this.backColor       = backColor;
      
      this.items = new ImageList();
      
      this.gradient = gradient;
   }
   
   public final void addItem( String text )
   {
      this.items.add( text );

      // Forces getHeight and getWidth to recount on their next call.
      this.heightDirty = true;
      this.widthDirty = true;
   }

   public final void clear()
   {
      this.items.clear();
      
      this.heightDirty = true;
      this.widthDirty = true;
   }
   
   public final void expand()
   {
      shown = true;
      selectedIndex = 0;
      animating = true;
   }
   
   public final int getHeight()
   {
      // While the popup animates, both size getters return the current animated size instead of
      // the measured one.
      if( !animating )
      {
         if( heightDirty )
         {
            // lineHeight uses -1 to mean not yet measured; it is taken once from an empty label of
            // the font.
            if( lineHeight == -1 )
               this.lineHeight = font.createLabel("").lineHeight;

            cachedHeight = items.count * (lineHeight + lineSpacing);
         }
         this.heightDirty = false;

         return cachedHeight;
      }
      else
         return animHeight;
   }

   public final int getWidth()
   {
      if( !animating )
      {
         if( widthDirty )
         {
            if( lineHeight == -1 )
               this.lineHeight = font.createLabel("").lineHeight;
            
            ImageTextLayout layout;
            int w, max = 0;
            for( int i = 0; i < this.items.count; i++ )
            {
               layout = font.createLabel( (String) this.items.get(i) );
               if( (w = layout.maxLineWidth) > max ) max = w;
            }
            // Adds marginY, not margin, plus 10 pixels of slack to the widest item.
            cachedWidth = max + marginY + 10;
         }
         this.widthDirty = false;
         
         return cachedWidth;
      }
      else
         return animWidth;
   }

   public final void close()
   {
      this.shown = false;
      this.animating = false;
      this.animHeight = 0;
      this.animWidth = 0;
   }
   
   public final void drawMenu( Graphics pGraphics, int posX, int posY, int width, int height )
   {
      // init vars
      if( this.lineHeight == -1 && this.font != null )
         this.lineHeight = font.createLabel("").lineHeight;
      
      // handle popup animation
      if( this.animating )
      {
         // The box grows upward: animY keeps its bottom edge fixed at posY + height.
         animHeight += (height / animStep);
         animWidth += (width / animStep);
         animY = posY + (height - animHeight);
         
         // On the call that reaches the target the growth state is reset, and the full-size menu
         // is drawn in that same call.
         if( animHeight >= height || animWidth >= width ) 
         {
            animating = false;
            animHeight = 0;
            animWidth = 0;
            animY = posY + height;
         }
         else
         {
            // we are still in the middle of animating
            pGraphics.setClip( posX, animY, this.animWidth, this.animHeight );
            height = animHeight;
            width = animWidth;
            posY = animY;
         }
      }

      // draw the background
      if( this.buffered == false )
      {
         pGraphics.setColor( this.fillColor );
         pGraphics.fillRect( posX, posY, width, height );
      }
      else
      {
         if( this.gradient == false )
         {
            if( width != this.bufferWidth )
            {
               this.bufferWidth = width;
               int[] workBuffer = new int[width];
   
               for( int i = workBuffer.length - 1; i >= 0; i-- )
                  workBuffer[i] = fillColor;
   
               this.pixelBuffer = workBuffer;
            }
            
            // With a scan length of 0, every drawn row reads the same width-long array, so a
            // buffer of one row is enough for a flat fill.
            pGraphics.drawRGB( this.pixelBuffer, 0, 0, posX, posY, width, height, true );
         }
         else
         {
            if( width != this.bufferWidth || height != this.bufferHeight )
            {
               this.bufferWidth = width;
               this.bufferHeight = height;
   
               int[] workBuffer = new int[width * height];
               
               int gradient = this.fillColor;
               int lineNr;
               int row;
               for( lineNr = 0; lineNr < workBuffer.length; lineNr++ )
               {
                  workBuffer[lineNr] = gradient;
                  // From the first row below half the height, the colour drops by one step in each
                  // RGB channel at the start of each row; with a height of 100, rows 51 to 99 get
                  // darker one by one.
                  if( lineNr % width == 0 && (row = lineNr / width) > height / 2 )
                     gradient -= 0x10101;
               }
   
               this.pixelBuffer = workBuffer;
            }
            
            pGraphics.drawRGB( this.pixelBuffer, 0, width, posX, posY, width, height, true );
         }
      }
      
      // draw the "box around the whole menu"
      pGraphics.setColor( this.borderColor );
      pGraphics.drawRect( posX, posY, width - 0, height - 0 );

      // position of the selection bar
      int firstY = posY + this.marginY + (this.selectedIndex * (this.lineHeight + this.lineSpacing)) - 1;
      // Starts from backColor on every draw so the seven lighter shades below do not pile up
      // across frames.
      this.gradientColor = backColor;

      // draw selection gradient
      int tmp;
      for( tmp = 0; tmp < 7; tmp++ )
      {
         this.gradientColor += 0x111111;
         pGraphics.setColor( this.gradientColor );
         pGraphics.drawLine( posX, firstY + tmp, posX + width - 10, firstY + tmp);
      }
      // The rest of the line height below the seven gradient lines is filled with the last,
      // lightest shade.
      tmp = lineHeight + lineSpacing - 7;
      pGraphics.fillRect( posX, firstY + 7, width - 9, tmp );
      
      ImageTextLayout layout;
      String text;
      for( int i = 0; i < this.items.count; i++ )
      {
         // draw item text
         text = (String) this.items.get(i);
         if( this.font != null )
         {
            layout = null;
            
            // The selected item is drawn with renderer, all others with the widget's font.
            if( i == this.selectedIndex )
               layout = this.renderer.createLabel( text );
            else
               layout = font.createLabel( text );

            layout.draw( posX+this.margin,
                          posY+this.marginY+(i * (layout.lineHeight + this.lineSpacing)), pGraphics );

            // draw separator line under item
            pGraphics.setColor( this.borderColor );
            // The separator sits two pixels above the start of the next line.
            tmp = posY + this.marginY + (((i + 1) * (layout.lineHeight + this.lineSpacing)) - (0 + 2));
            pGraphics.drawLine( posX, tmp, posX + width - 10, tmp );
         }
         else
         {
            // Without a font, items are drawn as plain strings 14 pixels apart; anchor 20 is TOP |
            // LEFT.
            pGraphics.setColor( this.foregroundColor );
            pGraphics.drawString(text, posX+this.margin, posY+this.marginY+(i*14), 20 );
         }
      }
   }

   public final void selectNext()
   {
      // Wraps from the last item back to the first.
      if( this.selectedIndex == this.items.count - 1 )
      {
         this.selectedIndex = 0;
         return;
      }
      
      this.selectedIndex++;
   }

   public final void selectPrevious()
   {
      // Wraps from the first item to the last.
      if( this.selectedIndex == 0 )
      {
         this.selectedIndex = this.items.count - 1;
         return;
      }
      
      this.selectedIndex--;
   }
}
