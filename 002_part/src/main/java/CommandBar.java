/*
 * Draws the footer bar with left and right soft-key labels, and a highlight on whichever side is
 * pressed. The footer images are static, loaded by the first constructor that finds them missing
 * and shared by all bars. footer_act.png is cut into a left and a right half that serve as the
 * pressed highlights. Labels use leftSource normally and rightSource while their side is pressed,
 * and each press or release rebuilds the label.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandBar {
   public TextFactory leftSource = null;
   public TextFactory rightSource = null;
   private boolean leftActive = false;
   private boolean rightActive = false;
   public ImageTextLayout leftLabel = null;
   public ImageTextLayout rightLabel = null;
   private String leftText;
   private String rightText;
   private static Image footerIdle = null;
   private static Image footerActive = null;
   private static Image footerActiveRight = null;
   private static int footerHeight;

   public CommandBar(String leftText, String rightText, TextFactory leftSource, TextFactory rightSource) {
      try {
         synchronized(this) {
            // The null checks load each image once across all instances; a failed load leaves the
            // images after it null.
            if (footerIdle == null) {
               footerIdle = Image.createImage("/footer_non.png");
            }

            if (footerActive == null) {
               Image sheet;
               // The sheet's left half is the left key's highlight and its right half the right
               // key's; a 240-pixel sheet gives two 120-pixel images.
               footerActive = Image.createImage(sheet = Image.createImage("/footer_act.png"), 0, 0, sheet.getWidth() / 2, sheet.getHeight(), 0);
               footerActiveRight = Image.createImage(sheet, sheet.getWidth() / 2, 0, sheet.getWidth() / 2, sheet.getHeight(), 0);
            }

            // Set on each construction, so getHeight returns 0 before any bar exists.
            footerHeight = footerIdle.getHeight();
         }
      } catch (IOException e) {
      }

      this.leftSource = leftSource;
      this.rightSource = rightSource;
      this.leftText = leftText;
      this.rightText = rightText;
      this.leftLabel = leftSource.createLabel(leftText);
      this.leftLabel.layout(80, 80, 0, 1);
      // Both labels start in leftSource, the unpressed font.
      this.rightLabel = leftSource.createLabel(rightText);
      this.rightLabel.layout(80, 80, 0, 1);
   }

   public final void setLeftLabel(String text) {
      this.leftText = text;
      this.leftLabel = this.leftSource.createLabel(text);
      this.leftLabel.layout(80, 80, 0, 1);
   }

   public final void setRightLabel(String text) {
      this.rightText = text;
      this.rightLabel = this.leftSource.createLabel(text);
      this.rightLabel.layout(80, 80, 0, 1);
   }

   public static int getHeight() {
      return footerHeight;
   }

   public final void pressRight() {
      this.rightActive = true;
      this.rightLabel = this.rightSource.createLabel(this.rightText);
      this.rightLabel.layout(80, 80, 0, 1);
   }

   public final void releaseRight() {
      this.rightActive = false;
      this.rightLabel = this.leftSource.createLabel(this.rightText);
      this.rightLabel.layout(80, 80, 0, 1);
   }

   public final void pressLeft() {
      this.leftActive = true;
      this.leftLabel = this.rightSource.createLabel(this.leftText);
      this.leftLabel.layout(80, 80, 0, 1);
   }

   public final void releaseLeft() {
      this.leftActive = false;
      this.leftLabel = this.leftSource.createLabel(this.leftText);
      this.leftLabel.layout(80, 80, 0, 1);
   }

   /**
    * Anchor 20 is top-left, and the highlights overlay the idle strip. The right highlight starts
    * at footerActive's width without adding x. With 120-pixel halves, the left label is drawn at
    * 55 and the right at 185, both 6 pixels below y.
    */
   public final void paint(Graphics g, int x, int y) {
      g.drawImage(footerIdle, x, y, 20);
      if (this.leftActive) {
         g.drawImage(footerActive, x, y, 20);
      }

      if (this.rightActive) {
         g.drawImage(footerActiveRight, footerActive.getWidth(), y, 20);
      }

      this.leftLabel.draw(footerActive.getWidth() / 2 - 5, y + 6, g);
      this.rightLabel.draw(5 + footerActive.getWidth() + footerActive.getWidth() / 2, y + 6, g);
   }
}
