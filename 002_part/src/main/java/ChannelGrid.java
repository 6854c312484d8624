/*
 * Draws a three-column grid of channel logos for one tab, with a header that shows the selected
 * channel's name and its current programme text, a divider line, a movable selection image and a
 * scroll bar. loadTab builds the logo list from the client's favourites, channels and icons tables
 * and resets all animation state. The move and scroll methods set animation flags and then call
 * refreshSelection, which reads the cursor's rowOffset and columnOffset and rebuilds the header
 * labels. draw advances both the slide and the row-scroll animation by one step per call, so
 * motion only happens while draw is called repeatedly.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The channel grid view.
 */
public final class ChannelGrid
{
    /**
     * Source of the fonts and of the favourites, channels, icons, EPG and category name tables
     * read by this grid.
     */
    private MobileTVClient client;

    /**
     * True while the selection image slides between cells; draw clears it once slideOffset reaches
     * a full cell step.
     */
    private boolean animating = false;

    /**
     * Static and reloaded by every constructor call, so all grids share the most recently loaded
     * image.
     */
    private static Image selectionImage;

    /**
     * The shadow image displayed below each channel logo.
     */
    private static Image shadowImage;

    /**
     * The line image displayed between the playback field and the grid.
     */
    public static Image lineImage;

    /**
     * The channel logo images.
     */
    private ImageList items;

    /**
     * A quarter of the grid width, e.g. width 176 gives 44; the column centres are placed at
     * multiples of it.
     */
    private int columnUnit = -1;

    /**
     * Distance between row centres and the length of one row scroll, e.g. height 200 gives 50 + 10
     * = 60.
     */
    private int rowHeight;

    private int height, width;

    /**
     * Top-left corner of the logo area; logos, selection and scroll bar are clipped to it.
     */
    private int originX, originY;

    /**
     * Horizontal centres of the three columns relative to originX; with columnUnit 44 they are 36,
     * 88 and 140.
     */
    private int[] columnX;

    /**
     * Vertical distance from originY to the centre of the first row.
     */
    private int headerOffset;

    /**
     * 1 starts one column left of the cursor and moves right, 2 starts one column right and moves
     * left, 3 starts one row above and moves down, 4 starts one row below and moves up.
     */
    private int slideDirection = 0;

    /**
     * Pixels the selection has travelled so far, slideDistance rounded to the nearest pixel.
     */
    private int slideOffset = 0;

    /**
     * Pixels added per frame; draw lowers it by 0.5 each frame down to a floor of 0.2, so the
     * slide eases out.
     */
    private float slideSpeed = 6.0f;

    private float slideDistance = 0.0f;

    /**
     * Supplies the selected row and column and the screen size used to reset the clip at the end
     * of draw.
     */
    public MainScreen cursor;

    /**
     * Top-left corner of the header text area, which is separate from the logo area.
     */
    private int left, top;

    private ImageTextLayout description = null;

    private TextFactory textFactory = null;

    private TextFactory labelFactory = null;

    private TextFactory programFactory = null;

    private ImageTextLayout programText = null;

    /**
     * When true the header shows the tab's category name, and neither the programme line nor the
     * selection image is drawn.
     */
    private boolean favoriteMode;

    /**
     * Channel under the cursor; null when the cursor's key has no entry in the channels table.
     */
    private Program selectedProgram;

    /**
     * Vertical distance from a logo's centre to the centre of its shadow.
     */
    private int markOffset;

    /**
     * Distance between two column centres, which ends a horizontal slide; with columnUnit 44 it is
     * 88 - 36 = 52.
     */
    private int columnSpacing;

    /**
     * True when there are more than nine logos, i.e. more than the three visible rows.
     */
    private boolean scrollable = false;

    /**
     * Zero or negative row scroll; the logos are shifted by rowHeight * scrollRow, e.g. -1 moves
     * them up one row.
     */
    private int scrollRow = 0;

    private int scrollPixel = 0;

    private int tabIndex;

    private boolean rowAnimating = false;

    /**
     * 1 after scrollDown and 2 after scrollUp; draw uses it to pick the sign and start position of
     * the row animation.
     */
    private int scrollDirection;

    /**
     * draw paints nothing while this is false.
     */
    public boolean visible = true;

    private float rowSpeed = 6.0f;

    private float rowDistance = 0.0f;

    /**
     * Prefix drawn in front of the programme text; its width decides where that text starts and
     * where its clip begins.
     */
    private ImageTextLayout clockLabel;

    /**
     * Time of the last tab or selection change; long header texts start scrolling only 1000 ms
     * after it.
     */
    private long lastChangeTime = 0;

    private int titleScroll = 0;

    /**
     * True when the header holds the tab-0 prompt text, which happens when no channel is selected
     * on tab 0.
     */
    public boolean placeholderShown  = false;

    /**
     * Horizontal marquee offset of the programme text, handled the same way as titleScroll.
     */
    private int descriptionScroll;

    /**
     * Initializes a new channel grid.
     *
     * @param client   the MIDlet
     * @param cursor   the cursor
     * @param originX  the left edge
     * @param originY  the top edge
     * @param width    the width
     * @param height   the height
     */
    public ChannelGrid(MobileTVClient client,
                       MainScreen cursor,
                       int originX, int originY,
                       int width, int height,
                       int left, int top,
                       int paddingLeft, int paddingRight)
    {
        this.items = new ImageList();
        this.client = client;
        this.cursor = cursor;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.textFactory = client.fontBoldWhite;
        this.programFactory = client.fontWhite;
        this.labelFactory = client.fontRed;
        clockLabel = labelFactory.createLabel("Jetzt: ");
        // Example: width 176 gives columnUnit 44, columnX 36, 88, 140 and columnSpacing 52.
        columnUnit = width / 4;
        rowHeight = (height / 4) + 10;
        headerOffset = 15;
        markOffset = 17;
        columnX = new int[3];
        columnX[0] = columnUnit - 8;
        columnX[1] = columnUnit * 2;
        columnX[2] = (columnUnit * 3) + 8;

        columnSpacing = columnX[1] - columnX[0];

        try
        {
            // An IOException is ignored, so the failing image and any loaded after it keep their
            // previous value, which is null on the first construction.
            selectionImage = Image.createImage("/selection.png");
            shadowImage = Image.createImage("/shad.png");
            lineImage = Image.createImage("/line.png");
        }
        catch(IOException e)
        {

        }
    }

    /**
     * Loads the channel logos depending on the given tab index.
     *
     * @param tabIndex   the tab index
     */
    public synchronized void loadTab(int tabIndex)
    {
        this.tabIndex = tabIndex;
        lastChangeTime = System.currentTimeMillis();
        titleScroll = 0;

        // When either table is missing, items keeps the list from the previous call and only the
        // flags below are reset.
        if(client.getFavourites() != null && client.getChannels() != null)
        {
            // The favourites table maps a tab index to an array of channel keys in grid order.
            String[] keys = (String[]) client.getFavourites().get(tabIndex);
            ImageList imageList = new ImageList(keys.length);

            // Tab 0 keeps one slot per key, filled with the default logo first, so empty favourite
            // positions stay in place. Other tabs append a slot per channel they can find, empty
            // for a channel without a logo, so missing channels close up the grid.
            if(tabIndex == 0)
            {
                Image def = null;

                try
                {
                    // If the default logo cannot be loaded, the tab-0 slots stay null and draw
                    // skips them.
                    def = Image.createImage("/def_big.png");
                }
                catch(IOException e)
                {
                    
                }

                for(int i = 0; i < keys.length; i++)
                {
                    imageList.add(def);
                }
            }

            for(int i = 0; i < keys.length; i++)
            {
                // Keys that are null, empty or unknown to the channels table add nothing; on tab 0
                // their slot keeps the default logo.
                if(keys[i] != null && !keys[i].equals("") && client.getChannels().get(keys[i]) != null)
                {
                    // The channel's logo name is the key into the icons table, whose PackedMessage
                    // carries the thumbnail drawn here.
                    String logo = ((Program) client.getChannels().get(keys[i])).channelLogo;
                    PackedMessage message;

                    if((message = (PackedMessage) client.getIcons().get(logo)) != null && message.thumbnail != null)
                    {
                        if(this.tabIndex == 0)
                        {
                            imageList.set(i, message.thumbnail);
                        }
                        else
                        {
                            imageList.add(message.thumbnail);
                        }
                    }
                    else if(this.tabIndex != 0)
                    {
                        imageList.add(null);
                    }
                }
            }

            items = imageList;
        }

        // Example: ten logos need four rows, one more than fits, so the grid becomes scrollable.
        if(items.size > 9)
        {
            scrollable = true;
        }
        else
        {
            scrollable = false;
        }

        if(favoriteMode)
        {
            loadFavorite();
        }
        else
        {
            // refreshSelection needs the cursor offsets to fall inside the tab's channel array.
            refreshSelection();
        }

        // reset the animations
        rowAnimating = false;
        animating = false;
        scrollPixel = 0;
        scrollRow = 0;
        slideDistance = 0.0f;
        rowDistance = 0.0f;
        // Speeds restart at 8 after a tab load, while the other resets in this class use 6.
        rowSpeed = 8.0f;
        slideSpeed = 8.0f;
    }

    /**
     * Draw the grid.
     *
     * @param graphics   the graphics context
     */
    public synchronized void draw(Graphics graphics)
    {
        if(visible)
        {
            int index;

            // clip to the header area
            graphics.setClip(left, top, width, height);

            // paint the description text
            if(description.maxLineWidth > width - 2 && lastChangeTime + 1000 < System.currentTimeMillis())
            {
                // Moves the channel name one pixel left per frame; once it has moved past its own
                // width it restarts at -140, i.e. 140 pixels to the right of its normal start.
                titleScroll++;
                description.draw(left + 2 - titleScroll, 2 + top, graphics);

                if(titleScroll > description.maxLineWidth)
                {
                    titleScroll = -140;
                }
            }
            else
            {
                // Text that fits, or a change less than a second old, is drawn without scrolling.
                description.draw(left + 2, 2 + top, graphics);
            }

            if(!favoriteMode)
            {
                // An empty label, as built when nothing is selected, is not drawn at all.
                if(programText.maxLineWidth > 1)
                {
                    clockLabel.draw(left + 2, 2 + top + 15, graphics);
                    // Moves the clip's left edge past the clock label (with 2 pixels of overlap)
                    // so that the scrolling programme text disappears before it reaches the label.
                    graphics.setClip(graphics.getClipX() + clockLabel.maxLineWidth - 2,
                                           graphics.getClipY(),
                                           graphics.getClipWidth() - clockLabel.maxLineWidth,
                                           graphics.getClipHeight());

                    // Scrolls only when the text is wider than the space left after the clock
                    // label, and only a second after the last change.
                    if(programText.maxLineWidth > width - clockLabel.maxLineWidth &&
                            lastChangeTime + 1000 < System.currentTimeMillis())
                    {
                        descriptionScroll++;
                        programText.draw(left + 2 + clockLabel.maxLineWidth - descriptionScroll,
                                          2 + top + 15, graphics);

                        if(descriptionScroll > programText.maxLineWidth)
                        {
                            descriptionScroll = -140;
                        }
                    }
                    else
                    {
                        programText.draw(left + 2 + clockLabel.maxLineWidth,
                                          2 + top + 15, graphics);
                    }
                }
            }

            // draw the line
            graphics.setClip(originX, 53, width, 4);
            // The line is drawn at fixed screen coordinates independent of originY; the clip
            // limits it to the 4 pixel rows 53 to 56.
            graphics.drawImage(lineImage, originX + (width / 2), 55, Graphics.HCENTER | Graphics.TOP);

            // reset the clipping area
            graphics.setClip(originX, originY, width, height);

            // Advances the row scroll by rowSpeed, adding for scrollDown and subtracting for
            // scrollUp.
            if(rowAnimating)
            {
                if(scrollDirection == 1)
                {
                    rowDistance += rowSpeed;
                }
                else if(scrollDirection == 2)
                {
                    rowDistance -= rowSpeed;
                }

                // Easing: starting at 6 the steps are 6, 5.5, ... 0.5 (39 pixels in 12 frames),
                // then 0.2 per frame.
                rowSpeed -= 0.5;

                if(rowSpeed < 0.2)
                {
                    rowSpeed = 0.2f;
                }

                // Rounds to the nearest pixel, since the distance is a float.
                scrollPixel = (int) Math.floor(rowDistance + 0.5f);

                // Ends the scroll once it has passed a full row; with rowHeight 60 that is at 61
                // pixels, after which the resting position rowHeight * scrollRow is used.
                if(scrollPixel > rowHeight || scrollPixel < -rowHeight)
                {
                    rowAnimating = false;
                    scrollPixel = 0;
                    rowSpeed = 6.0f;
                    rowDistance = 0.0f;
                }
            }

            // reset the clipping area
            graphics.setClip(originX, originY, width, height);
            int translateY = 0;

            if(rowAnimating)
            {
                if(scrollDirection == 2)
                {
                    // scrollRow has already moved, so the animation starts one row back. For
                    // scrollUp with rowHeight 60 and scrollRow going from -2 to -1, it starts at
                    // -120 and, as scrollPixel falls to -30, reaches -90 on its way to -60.
                    translateY = (rowHeight * (scrollRow - 1)) - scrollPixel;
                }
                else
                {
                    // For scrollDown, scrollRow going from -1 to -2, it starts at -60 and a
                    // scrollPixel of 30 gives -90 on the way to -120.
                    translateY = (rowHeight * (scrollRow + 1)) - scrollPixel;
                }
            }
            else
            {
                translateY = rowHeight * scrollRow;
            }

            // Only the logos, numbers and shadows are shifted; the translation is removed before
            // the selection is drawn.
            graphics.translate(0, translateY);

            // draw the channel icons
            for(index = 0; index < items.size; index++)
            {
                // Null slots, e.g. channels without a thumbnail, leave a gap with neither logo nor
                // shadow.
                if(items.get(index) != null)
                {
                    // Index 4 lands in column 4 % 3 = 1 and row 4 / 3 = 1.
                    graphics.drawImage((Image) items.get(index),
                                        originX + columnX[index % 3],
                                        originY + headerOffset + rowHeight * ((index / 3) + 0),
                                        Graphics.HCENTER | Graphics.VCENTER);

                    // number the empty favourite slots
                    if(tabIndex == 0 && MobileTVClient.getChannelsInCategory(0)[index].equals(""))
                    {
                        // A new label is built on every frame for every empty favourite slot.
                        ImageTextLayout label = client.fontBoldBlack.createLabel(Integer.toString(index + 1));
                        label.draw(originX + columnX[index % 3] - 4,
                                    originY + headerOffset + rowHeight * ((index / 3) + 0) - 8,
                                    graphics);
                    }

                    // draw the shadow
                    graphics.drawImage(shadowImage,
                                        originX + columnX[index % 3],
                                        originY +
                                        		headerOffset + rowHeight * ((index / 3) + 0) +
                                        		markOffset,
                                        Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // Subtracts the full current translation, so the vertical translation ends at zero
            // even if the caller had set one.
            graphics.translate(0, -graphics.getTranslateY());

            // draw the selection
            if(!favoriteMode)
            {
                // Uses scrollRow directly, so during a row scroll the selection is already at its
                // final row while the logos are still moving.
                int selectY = originY + headerOffset + rowHeight * (cursor.rowOffset + scrollRow);

                if(animating)
                {
                    switch(slideDirection)
                    {
                        case 1:
                            // Indexes columnOffset - 1, so this case needs columnOffset of at
                            // least 1; case 2 likewise needs it to be at most 1.
                            graphics.drawImage(selectionImage,
                                                originX + columnX[cursor.columnOffset - 1] + slideOffset,
                                                selectY,
                                                Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 2:
                            graphics.drawImage(selectionImage,
                                                originX + columnX[cursor.columnOffset + 1] - slideOffset,
                                                selectY,
                                                Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 3:
                            // Starts one row above the cursor row and moves down by slideOffset.
                            graphics.drawImage(selectionImage,
                                                originX + columnX[cursor.columnOffset],
                                                originY + headerOffset + rowHeight * (cursor.rowOffset + scrollRow - 1) + slideOffset,
                                                Graphics.HCENTER | Graphics.VCENTER);
                            break;

                        case 4:
                            // Starts one row below the cursor row and moves up by slideOffset.
                            graphics.drawImage(selectionImage,
                                                originX + columnX[cursor.columnOffset],
                                                originY + headerOffset + rowHeight * (cursor.rowOffset + scrollRow + 1) - slideOffset,
                                                Graphics.HCENTER | Graphics.VCENTER);
                            break;
                    }

                    // Same easing as the row scroll: speed added first, then lowered by 0.5 down
                    // to 0.2.
                    slideDistance += slideSpeed;
                    slideSpeed -= 0.5;

                    if(slideSpeed < 0.2)
                    {
                        slideSpeed = 0.2f;
                    }

                    slideOffset = (int) Math.floor(slideDistance + 0.5f);

                    // A vertical slide ends after a full row, a horizontal one after
                    // columnSpacing; with 52 and a start speed of 6 that takes 12 frames to reach
                    // 39 pixels, then 65 more at 0.2 each.
                    if(((slideDirection == 3 || slideDirection == 4) && slideOffset >= rowHeight) ||
                        ((slideDirection == 2 || slideDirection == 1) && slideOffset >= columnSpacing))
                    {
                        animating = false;
                        slideOffset = 0;
                        slideSpeed = 6.0f;
                        slideDistance = 0.0f;
                    }
                }
                else
                {
                    graphics.drawImage(selectionImage,
                                        originX + columnX[cursor.columnOffset],
                                        selectY,
                                        Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // draw the scroll bar
            if(scrollable)
            {
                // A 1 pixel white track along the right edge of the grid.
                graphics.setColor(255, 255, 255);
                graphics.fillRect(originX + width - 2, originY, 1, height);

                // Percentage of the scroll range covered, where the range is rowHeight times the
                // rows beyond the visible three; 15 logos give (14 / 3 - 2) = 2 rows, i.e. 120
                // pixels with rowHeight 60, so translateY -60 is 50%.
                float fillMax = (float) 100 / (float) (rowHeight * ((items.size - 1) / 3 - 2)) * (float) -translateY;
                int yPixel = 0;

                // Maps the percentage onto the track minus the 20 pixel thumb; height 200 at 50%
                // puts the thumb 90 pixels down.
                yPixel = (int) Math.floor(((float) (height - 20) / (float) 100) * fillMax);
                yPixel = (int) Math.floor(((float) (height - 20) / (float) 100) * fillMax);
                graphics.fillRect(originX + width - 3, originY + yPixel, 3, 20);
            }

            // clean up
            graphics.setClip(0, 0, cursor.getWidth(), cursor.getHeight());
        }
    }

    /**
     * Get the number of channel logos.
     *
     * @return the number of items
     */
    public final int getItemCount()
    {
        // The count includes null slots, so it is the number of grid cells rather than visible
        // logos.
        return items.size;
    }

    /**
     * Selects the channel under the cursor and updates its texts.
     */
    private void refreshSelection()
    {
        // Restarts the one-second marquee delay and both marquee offsets for the new selection.
        lastChangeTime = System.currentTimeMillis();
        titleScroll = 0;
        descriptionScroll = 0;
        // The cell index is column plus three per row, e.g. rowOffset 2 and columnOffset 1 give
        // index 7 in the tab's channel array.
        selectedProgram = (Program) client.getChannels().get(MobileTVClient.getChannelsInCategory(tabIndex)[cursor.columnOffset + cursor.rowOffset * 3]);
        updateDescription();
        updateProgramText();
    }

    /**
     * Update the program description.
     */
    private void updateProgramText()
    {
        // The EPG lookup is keyed by the programme's programId; a missing value gives placeholder
        // text, and no selection gives an empty label that draw skips.
        if(selectedProgram != null)
        {
            String text;

            if((text = client.getEpg().getValue(selectedProgram.programId)) != null)
            {
                programText = programFactory.createLabel(text);
            }
            else
            {
                programText = programFactory.createLabel("                             Leider ist zur Zeit kein Programmeintrag verfügbar...");
            }
        }
        else
        {
            programText = programFactory.createLabel("");
        }
    }

    /**
     * Update the channel name.
     */
    private void updateDescription()
    {
        String text;

        // The default text depends on the tab and is used only when no channel is selected.
        if(tabIndex == 0)
        {
            text = "Bitte wählen Sie einen Kanal als Ihren Favoriten aus.";
        }
        else
        {
            text = "unknown";
        }

        try
        {
            // When selectedProgram is null the exception leaves the default text in place.
            text = selectedProgram.channelName;
        }
        catch(NullPointerException e)
        {
            
        }

        description = textFactory.createLabel(text);
        // Set from the resulting text so that callers can tell that the prompt is showing.
        placeholderShown = text.equals("Bitte wählen Sie einen Kanal als Ihren Favoriten aus.");
    }

    /**
     * Switches favorite mode on or off.
     *
     * @param mode   the mode
     */
    public final void setFavoriteMode(boolean mode)
    {
        // Favourite mode shows the category name; leaving it reselects the cursor's channel and
        // restores its name and programme text.
        favoriteMode = mode;

        if(favoriteMode)
        {
            loadFavorite();
        }
        else
        {
            refreshSelection();
        }
    }

    /**
     * Replaces only the header title; programText is kept but not drawn while favoriteMode is
     * true.
     */
    private void loadFavorite()
    {
        String category =
            client.getCategoryNames()[this.tabIndex];

        description = textFactory.createLabel(category);
    }

    /**
     * Scrolls one level up.
     */
    public final void scrollUp()
    {
        // Stops any running animation at once, so every key press starts a new animation from
        // rest.
        if(rowAnimating)
        {
            scrollPixel = 0;
            rowSpeed = 6.0f;
            rowDistance = 0.0f;
            rowAnimating = false;
        }

        if(animating)
        {
            slideOffset = 0;
            slideSpeed = 6.0f;
            slideDistance = 0.0f;
            animating = false;
        }

        // When the grid is scrolled and the cursor's row lies one above the first visible row, the
        // grid scrolls down by one row instead of sliding the selection. Example: scrollRow -1 and
        // rowOffset 0 give -1, so scrollRow becomes 0.
        if(scrollable && scrollRow < 0 && cursor.rowOffset + scrollRow == -1)
        {
            rowAnimating = true;
            scrollDirection = 2;
            scrollRow++;
        }
        else
        {
            animating = true;
            slideDirection = 4;
        }

        refreshSelection();
    }

    /**
     * Scrolls one level down.
     */
    public final void scrollDown()
    {
        if(rowAnimating)
        {
            scrollPixel = 0;
            rowSpeed = 6.0f;
            rowDistance = 0.0f;
            rowAnimating = false;
        }

        if(animating)
        {
            slideOffset = 0;
            slideSpeed = 6.0f;
            slideDistance = 0.0f;
            animating = false;
        }

        // Visible rows are 0 to 2, so a sum of 3 means the cursor row lies just below them.
        // Example: scrollRow 0 and rowOffset 3 make scrollRow -1 and start an upward scroll.
        if(scrollable && scrollRow < (items.size - 1) / 3 && cursor.rowOffset + scrollRow == 3)
        {
            rowAnimating = true;
            scrollDirection = 1;
            scrollRow--;
        }
        else
        {
            animating = true;
            slideDirection = 3;
        }

        refreshSelection();
    }

    /**
     * Moves the selection to the right.
     */
    public final void moveRight()
    {
        // Unlike the scroll methods, this leaves any row animation running and only restarts the
        // horizontal slide from zero.
        if(animating)
        {
            slideOffset = 0;
            slideSpeed = 6.0f;
            slideDistance = 0.0f;
        }

        animating = true;
        slideDirection = 2;
        refreshSelection();
    }

    /**
     * Moves the selection to the left.
     */
    public final void moveLeft()
    {
        if(animating)
        {
            slideOffset = 0;
            slideSpeed = 6.0f;
            slideDistance = 0.0f;
        }

        animating = true;
        slideDirection = 1;
        refreshSelection();
    }

    /**
     * Returns null when the cursor's cell has no channel.
     */
    public final String getSelectedProgramId()
    {
        if(selectedProgram != null)
        {
            return selectedProgram.programId;
        }

        return null;
    }
}
