/*
 * A Widget that draws a text block inside a filled box or a tiled popup image and scrolls it
 * vertically in steps of up to 60 px with an eased animation. paint calls drawBackground first,
 * which lays out the text, records viewHeight and contentHeight, advances the animation and draws
 * the scrollbar. paint then shifts the origin by the scroll amount and draws the text. scrollUp
 * and scrollDown set the final scrollOffset at once and start the animation, during which the
 * drawn position comes from animDistance and bounceOffset. scrollDown does nothing until a paint
 * has shown the scrollbar.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollPanel extends Widget
{

    /**
     * Length in pixels of the current scroll step.
     */
    private int animDistance = 0;
    public int contentHeight = 0;
    private int bounceOffset = 0;
    private float bounceSpeed = 10.0f;
    private float bouncePos = 0;
    /**
     * Zero or negative; the content is moved up by its magnitude, down to -(contentHeight -
     * viewHeight).
     */
    public int scrollOffset = 0;
    private float scrollbarScale;
    private int thumbY;
    private int thumbHeight = 10;
    /**
     * Static, so the popup image is loaded once and shared by all popup panels.
     */
    private static Image background = null;
    private boolean usesPopupImage = false;
    private int scrollDirection;
    private boolean bouncing = false;
    public ImageTextLayout content;
    public int viewHeight;
    public boolean scrollbarShown = false;
    public boolean centered = true;

    public ScrollPanel(boolean usePopupImage)
    {
        usesPopupImage = usePopupImage;
        if(usePopupImage)
        {
            synchronized(this)
            {
                if(background == null)
                {
                    try
                    {
                        background = Image.createImage("/popupbg.png");
                    }
                    catch(IOException e)
                    {
                    }
                }
            }
        }
    }

    public void paint(Graphics g, int x, int y, int width, int height)
    {
        drawBackground(g, x, y, width, height);
        applyScrollTranslate(g);
        if(centered)
        {
            // Centred content is drawn from the middle of the width, matching the layout mode
            // chosen in drawBackground.
            content.draw(x + width / 2, y + marginY, g);
        }
        else
        {
            content.draw(margin + x, y + marginY, g);
        }
        // Undoes the scroll translation so later drawing starts at y 0.
        g.translate(0, -g.getTranslateY());
    }

    public final void applyScrollTranslate(Graphics g)
    {
        // While animating, the drawn position starts at the old offset (scrollOffset ±
        // animDistance) and reaches the final one as bounceOffset grows. Example: scrollDown from
        // 0 sets -60, and drawing runs from 0 to -60.
        if(!bouncing)
        {
            g.translate(0, scrollOffset);
            return;
        }
        if(scrollDirection == 1)
        {
            g.translate(0, (scrollOffset + animDistance) - bounceOffset);
            return;
        }
        else
        {
            g.translate(0, (scrollOffset - animDistance) + bounceOffset);
            return;
        }
    }

    public final void drawBackground(Graphics g, int x, int y, int width, int height)
    {
        viewHeight = height;
        if(centered)
        {
            content.layout(width - 2 * margin, width - 2 * margin, lineSpacing, 1);
        }
        else
        {
            content.layout(width - 2 * margin, width - 2 * margin, lineSpacing, 4);
        }
        // Adds 40 px of padding above and below the text to the scrollable height.
        contentHeight = 40 + content.totalHeight + 40;
        if(!usesPopupImage)
        {
            // The buffer holds one row of fillColor and is rebuilt only when the width changes.
            if(buffered)
            {
                if(bufferWidth != width)
                {
                    bufferWidth = width;
                    int linebuffer[] = new int[width];
                    for(int imgidx = linebuffer.length - 1; imgidx >= 0; imgidx--)
                    {
                        linebuffer[imgidx] = fillColor;
                    }
                    pixelBuffer = linebuffer;
                }

                // scanlength 0 repeats the single buffered row for every line
                g.drawRGB(pixelBuffer, 0, 0, x, y, width, height, true);
            }
            else
            {
                g.setColor(fillColor);
                g.fillRect(x, y, width, height);
            }
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }
        else
        {
            // Tiles the popup image at x 0 once for every pixel row from 0 to height.
            for(int yi = 0; yi <= height; yi++)
            {
                g.drawImage(background, 0, yi, 20);
            }

        }
        // Speed starts at 10 and drops 0.3 per frame to a minimum of 2. For a 60 px step the
        // position runs 10, 19.7, 29.1, 38.2, 47.0, 55.5, 63.7, so the animation ends on the
        // seventh frame.
        if(bouncing)
        {
            bouncePos += bounceSpeed;
            bounceSpeed -= 0.3;
            if(bounceSpeed < 2.0D)
            {
                bounceSpeed = 2.0F;
            }
            bounceOffset = (int)Math.floor(bouncePos + 0.5F);
            if(bounceOffset > animDistance || bounceOffset < -animDistance)
            {
                bouncing = false;
                bounceOffset = 0;
                bounceSpeed = 10.0F;
                bouncePos = 0;
            }
        }
        // The scrollbar appears only when the text is taller than the view minus 10 px, and
        // drawing it is what enables scrollDown.
        if(content.totalHeight > height - 10)
        {
            drawScrollbar(g, y, width, height, contentHeight);
        }
        g.setClip(x, y, width, height);
    }

    /**
     * The thumb position is the scrolled percentage of (totalHeight - height) applied to a track
     * of height - 20 - thumbHeight. Example: height 100, total 300 and offset -100 give 50 %, so
     * thumbY is 35.
     */
    public final void drawScrollbar(Graphics g, int y, int width, int height, int totalHeight)
    {
        g.setColor(borderColor);
        scrollbarShown = true;
        g.fillRect(width - 2, y + 10, 1, height - 20);
        if(bouncing)
        {
            if(scrollDirection == 1)
            {
                scrollbarScale = (100F / (float)((totalHeight - height)) * (float)(-(scrollOffset + animDistance - bounceOffset)));
            }
            else
            {
                scrollbarScale = (100F / (float)((totalHeight - height)) * (float)(-(scrollOffset - animDistance + bounceOffset)));
            }
        }
        else
        {
            scrollbarScale = (100F / (float)((totalHeight - height)) * (float)(-scrollOffset));
        }
        thumbY = (int)Math.floor(scrollbarScale * (float)((float)(height - 20 - thumbHeight) / 100F));
        g.fillRect(width - 3, thumbY + thumbHeight / 2 + 5, 3, thumbHeight);
    }

    /**
     * Stops any animation. At the top it only clamps to 0; otherwise it moves up by 60 or by what
     * remains, so offset -40 moves by 40 to 0.
     */
    public final void scrollUp()
    {
        if(bouncing)
        {
            bouncing = false;
            bounceOffset = 0;
            bounceSpeed = 10.0F;
            bouncePos = 0;
        }
        if(scrollOffset >= 0)
        {
            scrollOffset = 0;
            return;
        }
        if(scrollOffset + 60 >= 0)
        {
            animDistance = -scrollOffset;
        }
        else
        {
            animDistance = 60;
        }
        scrollOffset += animDistance;
        scrollDirection = 2;
        bouncing = true;
    }

    /**
     * At or past the bottom it clamps without animating. Example: content 300 and view 100 step 0,
     * -60, -120, -180, then -200 by a 20 px remainder.
     */
    public final void scrollDown()
    {
        if(bouncing)
        {
            bouncing = false;
            bounceOffset = 0;
            bounceSpeed = 10.0F;
            bouncePos = 0;
        }
        if(!scrollbarShown)
        {
            return;
        }
        if(scrollOffset <= -(contentHeight - viewHeight))
        {
            scrollOffset = -(contentHeight - viewHeight);
        }
        else
        {
            if(scrollOffset - 60 <= -(contentHeight - viewHeight))
            {
                animDistance = ((contentHeight - viewHeight) - -scrollOffset);
            }
            else
            {
                animDistance = 60;
            }
            scrollOffset -= animDistance;
            bouncing = true;
        }
        scrollDirection = 1;
    }

    /**
     * The new text starts at the top, and the scrollbar stays hidden until the next paint measures
     * it.
     */
    public final void setContent(String content)
    {
        scrollOffset = 0;
        scrollbarShown = false;
        this.content = font.createLabel(content);
    }
}
