/*
 * Draws one channel's program guide: a header with the channel logo, name and current program,
 * then a five-row window onto the channel's upcoming entries with a selection frame and a
 * scrollbar. loadChannel must run before drawEpg, because it fills the channel, labels, entries
 * and rowLabels that drawing reads, and it resets the selection and scroll state. drawEpg is
 * called once per frame and advances every marquee and animation by one step per call. moveUp and
 * moveDown only change selectedRow or topIndex and start an animation; drawEpg then plays it out
 * over the following frames.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FavoritePanel
{
   private MainScreen header;
   private ImageTextLayout rowText;
   /**
    * Slot of the selection inside the visible window, 0 to 4; the list row it points at is
    * selectedRow - topIndex.
    */
   public int selectedRow;
   private Image channelLogo;
   private boolean visible = true;
   private MobileTVClient client;
   private ImageTextLayout currentTitle, programText;
   private Program channel;
   private Image leftImage;
   private Calendar calendar;
   /**
    * True when there are more than five rows, which is also what keeps the scrollbar divisor
    * (entryCount - 5) above zero.
    */
   private boolean scrollable = false;
   private int entryCount;
   /**
    * Time of the last load or key move; every marquee waits one second after it before it starts
    * moving.
    */
   private long lastScrollTime;
   private int scrollX;
   private int titleScroll = 0, descScroll = 0;
   /**
    * Formatted row texts, filled from index 0 up to entryCount - 1; any slots after that stay
    * null.
    */
   private String[] rowLabels;

   // scrolling stuff
   private boolean moving = false;
   /**
    * 1 while the list slides up after moveDown, 2 while it slides down after moveUp.
    */
   private int direction = 0;
   private float speed = 6.0f;
   private float offset = 0.0f;
   private int offsetPx = 0;
   /**
    * Zero or negative: its negation is the list row shown in the top slot, so moveDown decrements
    * it.
    */
   private int topIndex = 0;
   private TimedEntry[] entries = null;
   
   // selection move stuff
   private boolean slideAnimating = false;
   private boolean noProgram = false;
   /**
    * 3 when the frame slides down after moveDown, 4 when it slides up after moveUp.
    */
   private int slideDirection = 0;
   private int slideOffset = 0;
   private float slideSpeed = 6.0f;
   private float slideDistance = 0.0f;

   public FavoritePanel( MobileTVClient client, MainScreen header )
   {
      this.client = client;
      this.header = header;
      
      try
      {
         this.leftImage       = Image.createImage("/s_epg_left.png");
      }
      catch(IOException ex) { }
      
      // Fixed to UTC, so the hour and minute read after adding client.timeZoneOffset are the start
      // time shifted by exactly that offset.
      this.calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
   }

   public final String getChannelName()
   {
      // Returns the programId field of the loaded channel, so loadChannel must have run first.
      return channel.programId;
   }

   public final void loadChannel( String pChannelKey )
   {
      // The logo is optional: when the icon table has no entry for channelLogo, the previous logo
      // stays in place.
      channel = MobileTVClient.getChannel( pChannelKey );
      
      PackedMessage packed;
      if( (packed = (PackedMessage) this.client.getIcons().get( channel.channelLogo )) != null )
         channelLogo = packed.preview;

      currentTitle = EpgScreen.channelTexts.createLabel( channel.channelName );

      // get the current program
      entries = client.getEpg().getEntries( pChannelKey );
      TimedEntry current = this.client.getEpg().findEntry( pChannelKey );
      // Stays -1 when no current entry is found, which makes the loop below keep every entry.
      int offset = -1;

      if( current != null )
      {
         String programTitle = current.title;
         if( programTitle != null )
         {
            programText = EpgScreen.programTexts.createLabel( programTitle );
            noProgram = false;
         }
         else
         {
            programText = EpgScreen.programTexts.createLabel( "                                Leider " +
                          "ist zur Zeit kein Programmeintrag verf\u00fcgbar..." );
            noProgram = true;
         }
         
         offset = current.rowIndex;
      }
      else
      {
         programText = EpgScreen.programTexts.createLabel( "                                Leider " +
         "ist zur Zeit kein Programmeintrag verf\u00fcgbar..." );
         noProgram = true;
      }      

      // add rows
      if( entries != null )
      {
         this.entryCount = entries.length;
         
         int rowIndex = 0;
         
         this.rowLabels = new String[entries.length];
         
         for( int i = 0; i < entries.length; i++ )
         {
            // Skips the entries before the current program's rowIndex, so the first row is the
            // program now on air.
            if( offset == -1 || (offset <= i) )
            {
               StringBuffer text = new StringBuffer();
   
               if( entries[i] != null )
               {
                  // For example, a start that falls at 9:05 after the offset gives "9:05  "
                  // followed by the title; the hour is not padded, while minutes under 10 get a
                  // leading zero.
                  calendar.setTime(new Date(entries[i].startTime + client.timeZoneOffset));
                  
                  text.append( calendar.get(Calendar.HOUR_OF_DAY) );
                  text.append( ":" );
                  
                  if( calendar.get(Calendar.MINUTE) < 10 )
                     text.append( "0" );
   
                  text.append( calendar.get(Calendar.MINUTE) );
                  text.append( "  " );
                  text.append( entries[i].title );
                  
                  rowLabels[rowIndex++] = text.toString();
               }
               else
                  rowLabels[rowIndex++] = "";
            }
         }
         
         // Counts only the rows actually written, which can be fewer than entries.length when
         // earlier entries were skipped.
         this.entryCount = rowIndex;
      }
      else
         this.entryCount = 0;

      this.scrollable = (this.entryCount > 5) ? true : false;
      this.lastScrollTime = System.currentTimeMillis();
     
      this.scrollX = 0;
      this.selectedRow = 0;
      this.topIndex = 0;
      this.titleScroll = 0;
      this.descScroll = 0;
   }

   public final void drawEpg( Graphics pGraphics )
   {
      if( visible == false ) return;

      int posX = 0;
      int posY = 0;

      // paint left part
      pGraphics.drawImage( header.backgroundImage, leftImage.getWidth() - 2, 0, Graphics.LEFT | Graphics.TOP );
      pGraphics.drawImage( leftImage, posX, posY, Graphics.LEFT | Graphics.TOP );         

      pGraphics.drawImage( EpgScreen.redArrowUp, posX + 40, posY + 5, Graphics.VCENTER|Graphics.HCENTER );
      pGraphics.drawImage( EpgScreen.redArrowDown, posX + 40, posY + 190, Graphics.VCENTER|Graphics.HCENTER );
      
      if(channelLogo!=null)
      {
         pGraphics.drawImage(channelLogo,posX + 15, posY + 27, Graphics.VCENTER|Graphics.HCENTER);
      }
      
      pGraphics.setClip( posX + 36, posY + 18, 136, pGraphics.getClipHeight() );
      // The title only scrolls when it is wider than the 136-pixel column; it moves one pixel per
      // frame to the left.
      if(currentTitle.maxLineWidth>136&&lastScrollTime+1000<System.currentTimeMillis())
      {
         titleScroll++;
         currentTitle.draw( posX + 36 - titleScroll, posY + 18, pGraphics );
         if( titleScroll > posX + 36 + currentTitle.maxLineWidth + 4 )
         {
            // Once the title has left the column, the next pass starts at -140, so it is drawn at
            // 176 and re-enters from just past the column's right edge.
            titleScroll = 140;
            titleScroll = -titleScroll;
         }
      }
      else
         currentTitle.draw( posX + 36, posY + 18, pGraphics );

      EpgScreen.nowLabel.draw( posX + 36, posY + 33, pGraphics );

      pGraphics.setClip( pGraphics.getClipX() + EpgScreen.nowLabel.maxLineWidth - 2, pGraphics.getClipY(),
                         pGraphics.getClipWidth() - EpgScreen.nowLabel.maxLineWidth, pGraphics.getClipHeight() );
      // Only the placeholder text scrolls; a real program title wider than the column is drawn
      // still and clipped.
      if(noProgram==true&&programText.maxLineWidth>136&&lastScrollTime+1000<System.currentTimeMillis())
      {
         descScroll++;
         programText.draw( posX + 36 + EpgScreen.nowLabel.maxLineWidth - descScroll, posY + 33, pGraphics );
         if( descScroll > programText.maxLineWidth )
         {
            descScroll = 140;
            descScroll = -descScroll;
         }
      }
      else
         programText.draw( posX + 36 + EpgScreen.nowLabel.maxLineWidth, posY + 33, pGraphics );

      pGraphics.setClip( posX + 36, posY + 18, 136, pGraphics.getClipHeight() );
      //////////////////////////////////////////SCROLLING///////////////////////////////

      if( moving == true )
      {
         if( direction == 1 )
         {
            // Each frame moves the list by the current speed, then the speed drops by 0.5 down to
            // a floor of 0.2.
            offset += speed;
         }
         else if( direction == 2 )
         {
            offset -= speed;
         }

         speed = speed - 0.5f;
         if( speed < 0.2f )
            speed = 0.2f;

         // Traced from rest, the offset goes 6, 11.5, 16.5, 21, 25, so the fifth frame passes one
         // 24-pixel row height and the slide ends.
         offsetPx = (int) Math.floor( offset + 0.5f );
         if( offsetPx > 24 || offsetPx < -24 )
         {
            moving = false;
            offsetPx = 0;
            speed = 6.0f;
            offset = 0.0f;
         }
      }

      // topIndex already holds the new position while a slide runs, so drawing starts one row away
      // and offsetPx carries it toward 24 * topIndex.
      int top = 0;
      if( moving == true )
      {
         if( direction == 2 )
            top = (24 * (topIndex - 1)) - offsetPx;
         else
            top = (24 * (topIndex + 1)) - offsetPx;
      }
      else
         top = 24 * topIndex;

      pGraphics.setClip( 33, 56, pGraphics.getClipWidth()-2, 122 );
      pGraphics.translate( 0, top );
      
      // iterate the rows
      int endRow;
      int startRow;
      if( entries != null )
      {
         // Draws one row above and one below the five visible slots so that rows slide in during
         // the animation; with topIndex -3 and enough entries, rows 2 to 8 are drawn.
         endRow = (-topIndex + 6 > entryCount) ? entryCount : -topIndex + 6;
         startRow = (-topIndex - 1 < 0) ? 0 : -topIndex - 1;
         
         int posYFix;
         for( int i = startRow; i < endRow; i++ )
         {
            posYFix = 60 + (i * 24);
            
            pGraphics.drawImage( EpgScreen.separatorLine, 33, posYFix - 2, Graphics.LEFT | Graphics.BOTTOM );
            rowText = EpgScreen.programTexts.createLabel( rowLabels[i] );
            
            // Only the selected row gets the marquee, and scrollX is reset by each move so a newly
            // selected row starts from the left.
            if( i == selectedRow + -topIndex )
            {
               if( rowText.maxLineWidth > 136 && lastScrollTime+1000<System.currentTimeMillis() )
               {
                  scrollX++;
                  rowText.draw( 36 - scrollX, posYFix + 1, pGraphics );
                  if( scrollX > rowText.maxLineWidth ) 
                  {
                     scrollX = 140;
                     scrollX = -scrollX;
                  }
               }
               else
                  rowText.draw( 36, posYFix + 1, pGraphics);
            }
            else
               rowText.draw( 36, posYFix + 1, pGraphics);
         }
      }

      // Translation is cumulative, so moving by the negated current Y puts the vertical
      // translation back to zero before the frame is drawn.
      pGraphics.translate( 0, -pGraphics.getTranslateY() );

      // draw selection frame
      pGraphics.setClip( pGraphics.getClipX(), pGraphics.getClipY(), 148, pGraphics.getClipHeight() );

      int frameY = 0;
      if( this.slideAnimating )
      {
         // Uses the same decay as the list slide: the frame reaches 25 pixels on the fifth frame
         // and then stops.
         this.slideDistance += this.slideSpeed;
         this.slideSpeed -= 0.5f;
         
         if( this.slideSpeed < 0.2f )
            this.slideSpeed = 0.2f; 

         this.slideOffset = (int) Math.floor(this.slideDistance + 0.5f);

         if( this.slideOffset > 24 )
         {
            this.slideAnimating = false;
            this.slideOffset = 0;
            this.slideSpeed = 6.0f;
            this.slideDistance = 0.0f;
         }

         switch( this.slideDirection )
         {
            case 3: // down
               // selectedRow has already changed, so the frame starts at the previous row's Y and
               // closes in on the new one.
               frameY = 60 + (24 * (this.selectedRow - 1)) + this.slideOffset;
               break;

            case 4: // up
               frameY = 60 + (24 * (this.selectedRow + 1)) - this.slideOffset;
               break;
         }
      }

      if( this.slideAnimating == false ) // no use for else because of possible change in animating
         frameY = 60 + (this.selectedRow * 24 );
      
      pGraphics.drawImage( EpgScreen.selectionFrame, 33, frameY - 3, Graphics.LEFT | Graphics.TOP );
      
      // draw scrollbar
      if( this.scrollable )
      {
         pGraphics.setColor( 255, 255, 255 );
         pGraphics.fillRect( 168, 60, 1, 47 + 47 + 24 );
         int y = 60;

         // Gives the percentage scrolled; with 10 entries and top at -120 it is 100, so y is 158
         // and the 20-pixel thumb ends at 178, the bottom of the 118-pixel track.
         float scrollStep = 100f / (24 * (entryCount - 5)) * -top;
         y += Math.floor( 98f / 100f * scrollStep );

         pGraphics.fillRect( 167, y, 3, 20 );
      }
   }

   public final void moveUp()
   {
      // A key press during an animation ends it at once, and the view jumps to the position that
      // was already set.
      if( moving )
      {
         offsetPx = 0;
         speed = 6.0f;
         offset = 0.0f;
         moving = false;
      }

      if( this.slideAnimating == true )
      {
         this.slideOffset = 0;
         this.slideSpeed = 6.0f;
         this.slideDistance = 0.0f;
         this.slideAnimating = false;
      }

      // The frame moves first; the list only scrolls when the frame is already in the top slot and
      // rows exist above.
      if( selectedRow > 0 )
      {
         selectedRow--;
         slideAnimating = true;
         slideDirection = 4;
      }
      else
      {
         if( topIndex < 0 )
         {
            topIndex++;
            moving = true;
            direction = 2;
         }
      }

      lastScrollTime = System.currentTimeMillis();
      scrollX = 0;
   }

   public final void moveDown()
   {
      if( moving )
      {
         offsetPx = 0;
         speed = 6.0f;
         offset = 0.0f;
         moving = false;
      }

      if( this.slideAnimating == true )
      {
         this.slideOffset = 0;
         this.slideSpeed = 6.0f;
         this.slideDistance = 0.0f;
         this.slideAnimating = false;
      }

      // The frame moves down through the five slots but never past the last row.
      if( selectedRow < 4 && selectedRow < entryCount - 1 )
      {
         selectedRow++;
         slideAnimating  = true;
         slideDirection = 3;
      }
      else
      {
         // With 8 rows, topIndex stops at -3, so rows 3 to 7 fill the window.
         if( topIndex > -(entryCount - 5) )
         {
            topIndex--;
            moving = true;
            direction = 1;
         }
      }
      
      lastScrollTime = System.currentTimeMillis();
      scrollX = 0;
   }
}
