/*
 * Draws the channel bar along the bottom of the player screen: a background strip, a scrolling
 * channel name and programme title, and a small icon box. The box shows the channel logo, the
 * volume image or one of two EPG images. The select and startSlide methods only set state and
 * restart a ten-second timer. paint, called once per frame, moves the slide and scroll counters
 * on, ends each animation, and when the timer runs out returns the bar to the player's channel and
 * to the logo. The images are static and loaded by the constructor, so getControllerHeight needs
 * an instance to exist first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChannelController {
   /**
    * One thumbnail per entry of the player's channel code list, filled by loadLogos. An entry
    * stays null when its channel or icon is unknown, and drawLogo then draws nothing.
    */
   private static Image[] channelLogos;
   /**
    * Index of the channel whose logo is shown. It is -1 until the first paint copies in the
    * caller's index, and during a channel slide it keeps the old index until the slide ends.
    */
   public int selectedIndex = -1;
   /**
    * Target of a channel slide; copied into selectedIndex once slideOffset reaches 30.
    */
   private int pendingIndex;
   /**
    * Slide easing: each frame slidePosition grows by slideSpeed, slideSpeed shrinks by 0.4 down to
    * a floor of 0.5, and slideOffset is slidePosition rounded to the nearest pixel.
    */
   private int slideOffset = 0;
   private float slideSpeed = 8.0F;
   private float slidePosition = 0.0F;
   private boolean animating = false;
   /**
    * Direction of a channel slide: true moves the old logo down and brings the new one in from
    * above.
    */
   private boolean slideDown;
   /**
    * Icon drawn when idle: 0 the channel logo, 1 the volume image, 2 the epgs image, 3 the epga
    * image.
    */
   private int iconState = 0;
   /**
    * Target icon of an icon slide, copied into iconState when the slide ends.
    */
   private int slideStep = 0;
   private boolean slideReverse;
   /**
    * True for icon-slide mode, false for channel-slide mode; it also picks which branch the
    * ten-second revert takes.
    */
   private boolean switching;
   private ImageTextLayout currentLabel = null;
   private TextFactory labelFont = null;
   private ImageTextLayout nextLabel = null;
   private TextFactory secondaryFont = null;
   private MobileTVClient client = null;
   private TvPlayer state;
   /**
    * Channel code whose labels are shown. It changes at the start of a slide, before selectedIndex
    * does.
    */
   public String currentChannel;
   /**
    * Time of the last change. paint compares it with the clock for the ten-second revert, and
    * setVolumeMuted also refreshes it.
    */
   public long lastChangeTime = 0L;
   private boolean pendingRefresh;
   /**
    * Scroll state for labels wider than 110 pixels. Both rows start one second after
    * scrollStartTime and stop once their offset comes back round to 0.
    */
   private boolean scrollingTitle = true;
   private long scrollStartTime;
   private int scrollOffset;
   private boolean scrollingSubtitle;
   private int subtitleOffset;
   /**
    * Shared by all instances and set in the constructor; if a load throws IOException, the images
    * after it stay null.
    */
   private static Image controllerBg;
   private static Image volumeUpIcon;
   private static Image volumeMutedIcon;
   private static Image volumeIcon;
   private static Image epgsIcon;
   private static Image epgaIcon;

   public ChannelController(MobileTVClient client, TvPlayer state) {
      try {
         controllerBg = Image.createImage("/controller.png");
         volumeUpIcon = Image.createImage("/vol.png");
         volumeMutedIcon = Image.createImage("/vol_m.png");
         epgsIcon = Image.createImage("/epgs.png");
         epgaIcon = Image.createImage("/epga.png");
         volumeIcon = volumeUpIcon;
      } catch (IOException e) {
      }

      this.labelFont = client.fontBlack;
      this.secondaryFont = client.fontBoldBlack;
      this.state = state;
      this.client = client;
   }

   private void setTitleLabel(String text) {
      this.currentLabel = this.labelFont.createLabel(text);
   }

   private void setSubtitleLabel(String text) {
      this.nextLabel = this.secondaryFont.createLabel(text);
   }

   /**
    * Fills the array in the same order as state.channelCodes, so one index serves both. It must
    * run before the first paint, because drawLogo indexes the array directly.
    */
   public final void loadLogos() {
      channelLogos = new Image[this.state.channelCodes.length];

      for(int i = 0; i < this.state.channelCodes.length; ++i) {
         String code = this.state.channelCodes[i];
         Program channel = MobileTVClient.getChannel(code);
         PackedMessage icon;
         // The icon table is keyed by the channel's logo id, and the thumbnail of that entry is
         // the image kept.
         if (channel != null && (icon = (PackedMessage)this.client.getIcons().get(channel.channelLogo)) != null) {
            channelLogos[i] = icon.thumbnail;
         }
      }

   }

   /**
    * Anchor 3 centres the image on (x, y).
    */
   private static void drawLogo(Graphics g, int index, int x, int y) {
      if (channelLogos[index] != null) {
         g.drawImage(channelLogos[index], x, y, 3);
      }
   }

   public final void paint(TvPlayer player, Graphics g, int channelIndex) {
      // Title row position, 49 pixels above the screen bottom. The channel name sits 12 pixels
      // higher, and the icon box is clipped from 13 above to 14 below this line.
      int y = player.canvas.getHeight() - 49;
      // First paint only: adopt the caller's channel, build its labels and start the revert timer.
      if (this.selectedIndex == -1) {
         this.selectedIndex = channelIndex;
         this.currentChannel = this.state.channelCodes[channelIndex];
         this.updateChannelInfo();
         this.lastChangeTime = System.currentTimeMillis();
         this.pendingRefresh = true;
      }

      // Anchor 36 is bottom-left, so the strip's bottom edge sits 24 pixels above the screen
      // bottom.
      g.drawImage(controllerBg, 0, player.canvas.getHeight() - 24, 36);
      // Moves the clip's left edge to 73, so scrolled text vanishes at the label column instead of
      // running over the icon box.
      g.setClip(73, g.getClipY(), g.getClipWidth(), g.getClipHeight());
      if (this.currentLabel != null) {
         // Scrolls one pixel per frame after a one-second pause. Example: a 150-pixel title moves
         // left until offset 151, jumps to -110 to re-enter from x 183, and stops when the offset
         // climbs back to 0 at x 73.
         if (this.scrollingTitle && this.currentLabel.maxLineWidth > 110 && this.scrollStartTime + 1000L < System.currentTimeMillis()) {
            this.scrollOffset++;
            this.currentLabel.draw(73 - this.scrollOffset, y, g);
            if (this.scrollOffset > this.currentLabel.maxLineWidth) {
               this.scrollOffset = -110;
            }

            if (this.scrollOffset == 0) {
               this.scrollingTitle = false;
            }
         } else {
            this.currentLabel.draw(73, y, g);
         }
      }

      // The channel name row, 12 pixels above the title, follows the same scrolling rule with its
      // own offset.
      if (this.nextLabel != null) {
         if (this.scrollingSubtitle && this.nextLabel.maxLineWidth > 110 && this.scrollStartTime + 1000L < System.currentTimeMillis()) {
            this.subtitleOffset++;
            this.nextLabel.draw(73 - this.subtitleOffset, y - 12, g);
            if (this.subtitleOffset > this.nextLabel.maxLineWidth) {
               this.subtitleOffset = -110;
            }

            if (this.subtitleOffset == 0) {
               this.scrollingSubtitle = false;
            }
         } else {
            this.nextLabel.draw(73, y - 12, g);
         }
      }

      // Runs once, ten seconds after the last change. In channel mode it slides back to the
      // player's channel if that differs from the shown one. In icon mode it syncs the shown
      // channel without animation, slides the icons forward to the logo and resets the player's
      // menuState.
      if (this.pendingRefresh && this.lastChangeTime + 10000L < System.currentTimeMillis()) {
         this.pendingRefresh = false;
         if (!this.switching) {
            if (this.state.pendingChannel != this.selectedIndex) {
               this.pendingIndex = this.state.getChannelIndex();
               this.animating = true;
               this.slideDown = false;
               this.switching = false;
               this.currentChannel = this.state.channelCodes[this.pendingIndex];
               this.updateChannelInfo();
            }
         } else {
            if (this.state.pendingChannel != this.selectedIndex) {
               this.pendingIndex = this.state.getChannelIndex();
               this.selectedIndex = this.pendingIndex;
               this.currentChannel = this.state.channelCodes[this.pendingIndex];
               this.updateChannelInfo();
            }

            // Step 0 makes the icon slide end on the channel logo.
            this.slideStep = 0;
            this.slideReverse = false;
            this.animating = true;
            this.switching = true;
            this.state.menuState = 0;
         }
      }

      // Idle: draw the icon picked by iconState, centred at x 33 in the 36x27 box.
      if (!this.animating) {
         g.setClip(15, y - 13, 36, 27);
         switch(this.iconState) {
         case 0:
            drawLogo(g, this.selectedIndex, 33, y);
            break;
         case 1:
            g.drawImage(volumeIcon, 33, y, 3);
            break;
         case 2:
            g.drawImage(epgsIcon, 33, y, 3);
            break;
         case 3:
            g.drawImage(epgaIcon, 33, y, 3);
         }
      } else {
         g.setClip(15, y - 13, 36, 27);
         // Icon slide: the outgoing image and the slideStep target move together, 30 pixels apart.
         // Forward slides move right to left through logo, volume, epga, epgs; reverse slides go
         // back through that cycle. The outgoing image depends on slideStep alone, not on
         // iconState.
         if (this.switching) {
            if (this.slideReverse) {
               switch(this.slideStep) {
               case 0:
                  g.drawImage(volumeIcon, 33 + this.slideOffset, y, 3);
                  drawLogo(g, this.selectedIndex, 3 + this.slideOffset, y);
                  break;
               case 1:
                  g.drawImage(epgaIcon, 33 + this.slideOffset, y, 3);
                  g.drawImage(volumeIcon, 3 + this.slideOffset, y, 3);
                  break;
               case 2:
                  drawLogo(g, this.selectedIndex, 33 + this.slideOffset, y);
                  g.drawImage(epgsIcon, 3 + this.slideOffset, y, 3);
                  break;
               case 3:
                  g.drawImage(epgsIcon, 33 + this.slideOffset, y, 3);
                  g.drawImage(epgaIcon, 3 + this.slideOffset, y, 3);
               }
            } else {
               switch(this.slideStep) {
               case 0:
                  g.drawImage(epgsIcon, 33 - this.slideOffset, y, 3);
                  drawLogo(g, this.selectedIndex, 63 - this.slideOffset, y);
                  break;
               case 1:
                  drawLogo(g, this.selectedIndex, 33 - this.slideOffset, y);
                  g.drawImage(volumeIcon, 63 - this.slideOffset, y, 3);
                  break;
               case 2:
                  g.drawImage(epgaIcon, 33 - this.slideOffset, y, 3);
                  g.drawImage(epgsIcon, 63 - this.slideOffset, y, 3);
                  break;
               case 3:
                  g.drawImage(volumeIcon, 33 - this.slideOffset, y, 3);
                  g.drawImage(epgaIcon, 63 - this.slideOffset, y, 3);
               }
            }

            // Offsets run 8, 16, 23, 30 as the step shrinks from 8 by 0.4, so a slide ends on its
            // fourth frame.
            this.slidePosition += this.slideSpeed;
            this.slideSpeed = (float)((double)this.slideSpeed - 0.4D);
            if (this.slideSpeed < 0.5D) {
               this.slideSpeed = 0.5F;
            }

            this.slideOffset = (int)Math.floor((double)(this.slidePosition + 0.5F));
            // Make the target icon the idle one and reset the easing for the next slide.
            if (this.slideOffset >= 30) {
               this.animating = false;
               this.iconState = this.slideStep;
               this.slideOffset = 0;
               this.slideSpeed = 8.0F;
               this.slidePosition = 0.0F;
            }
         } else {
            // Channel slide: the old and new logos stay 30 pixels apart vertically. Down brings
            // the new one in from above, otherwise it comes from below.
            if (this.slideDown) {
               drawLogo(g, this.selectedIndex, 33, y + this.slideOffset);
               drawLogo(g, this.pendingIndex, 33, y - 30 + this.slideOffset);
            } else {
               drawLogo(g, this.pendingIndex, 33, y + 30 - this.slideOffset);
               drawLogo(g, this.selectedIndex, 33, y - this.slideOffset);
            }

            this.slidePosition += this.slideSpeed;
            this.slideSpeed = (float)((double)this.slideSpeed - 0.4D);
            if (this.slideSpeed < 0.5D) {
               this.slideSpeed = 0.5F;
            }

            this.slideOffset = (int)Math.floor((double)(this.slidePosition + 0.5F));
            // Only here does selectedIndex change, so the idle branch shows the new logo from the
            // next frame on.
            if (this.slideOffset >= 30) {
               this.animating = false;
               this.selectedIndex = this.pendingIndex;
               this.slideOffset = 0;
               this.slideSpeed = 8.0F;
               this.slidePosition = 0.0F;
            }
         }
      }

      // Restores a full-screen clip so the caller's later drawing is not cut to the icon box.
      g.setClip(0, 0, player.canvas.getWidth(), player.canvas.getHeight());
   }

   /**
    * Starts an upward slide to index. The labels switch at once, the logo only when the slide
    * ends, and the revert timer restarts.
    */
   public final void selectChannel(int index) {
      this.pendingIndex = index;
      this.animating = true;
      this.slideDown = false;
      this.switching = false;
      this.currentChannel = this.state.channelCodes[this.pendingIndex];
      this.updateChannelInfo();
      this.lastChangeTime = System.currentTimeMillis();
      this.pendingRefresh = true;
   }

   /**
    * Same as selectChannel, but the new logo enters from above.
    */
   public final void selectChannelReverse(int index) {
      this.pendingIndex = index;
      this.animating = true;
      this.slideDown = true;
      this.switching = false;
      this.currentChannel = this.state.channelCodes[this.pendingIndex];
      this.updateChannelInfo();
      this.lastChangeTime = System.currentTimeMillis();
      this.pendingRefresh = true;
   }

   /**
    * Starts a forward icon slide that ends on icon step and restarts the revert timer.
    */
   public final void startSlideIcons(int step) {
      this.slideStep = step;
      this.slideReverse = false;
      this.animating = true;
      this.switching = true;
      this.lastChangeTime = System.currentTimeMillis();
      this.pendingRefresh = true;
   }

   /**
    * Reverse counterpart of startSlideIcons.
    */
   public final void startSlideIconsReverse(int step) {
      this.slideStep = step;
      this.slideReverse = true;
      this.animating = true;
      this.switching = true;
      this.lastChangeTime = System.currentTimeMillis();
      this.pendingRefresh = true;
   }

   /**
    * The upper row gets the channel name and the lower row the current EPG entry's title, or an
    * empty title when there is none. An unknown code shows "???". Both rows restart scrolling
    * after a fresh one-second pause.
    */
   private void updateChannelInfo() {
      Program channel;
      if ((channel = MobileTVClient.getChannel(this.currentChannel)) != null) {
         this.setSubtitleLabel(channel.channelName);
         TimedEntry entry;
         if ((entry = this.client.getEpg().findEntry(this.currentChannel)) != null) {
            this.setTitleLabel(entry.title);
         } else {
            this.setTitleLabel("");
         }
      } else {
         this.setSubtitleLabel("???");
         this.setTitleLabel("");
      }

      this.scrollStartTime = System.currentTimeMillis();
      this.scrollingTitle = true;
      this.scrollOffset = 0;
      this.scrollingSubtitle = true;
      this.subtitleOffset = 0;
   }

   /**
    * Reads the static background, so a constructor must have loaded it.
    */
   public static int getControllerHeight() {
      return controllerBg.getHeight();
   }

   /**
    * Swaps the shared volume image, which every instance sees, and postpones the ten-second
    * revert.
    */
   public final void setVolumeMuted(boolean muted) {
      this.lastChangeTime = System.currentTimeMillis();
      if (muted) {
         volumeIcon = volumeMutedIcon;
      } else {
         volumeIcon = volumeUpIcon;
      }

   }
}
