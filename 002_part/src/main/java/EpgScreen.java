/*
 * Draws a programme-guide screen for one channel category: a header with the selected channel's
 * name and its current programme title, a list of channel rows with logo and programme text, an
 * animated selection marker and a scrollbar. paint is called once per frame. On its first call it
 * loads the channel list, and each call advances the row-scroll and selection animations with a
 * decaying speed. selectNext and selectPrevious either move the selection inside the five visible
 * rows or shift the list by one row. They then start the matching animation and call loadSelection
 * to rebuild the header labels, which paint reads and resets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EpgScreen
{

    private boolean visible = true;
    /**
     * Chooses which arrow colour is drawn on the left and whether the selection is drawn as the
     * bar or the frame image; toggled by flipArrows and swapArrows.
     */
    public boolean arrowsSwapped = true;
    private static Image background = null;
    public static Image redArrowUp = null;
    private static Image greenArrowUp = null;
    public static Image redArrowDown = null;
    private static Image greenArrowDown = null;
    public static Image separatorLine = null;
    private static Image selectionBar = null;
    public static Image selectionFrame = null;
    private MobileTVClient client;
    public static TextFactory channelTexts;
    public static TextFactory programTexts;
    private ImageTextLayout programText = null;
    /**
     * True while the list is sliding after rowOffset changed; paint clears it once the slide has
     * covered one 24-pixel row.
     */
    private boolean rowScrolling = false;
    /**
     * 1 when the list slides after selectNext, 2 after selectPrevious.
     */
    private int scrollDirection = 0;
    private float scrollSpeed = 6.0f;
    private float scrollPosition = 0.0f;
    private int scrollOffset = 0;
    /**
     * Number of rows the list is shifted up, stored as zero or a negative value down to
     * -(channelCount - 5).
     */
    private int rowOffset = 0;
    /**
     * Position of the selection inside the visible window, 0 to 4; the absolute channel index is
     * selectedRow - rowOffset.
     */
    private int selectedRow = 0;
    private boolean selectionMoving = false;
    private int selectionDirection = 0;
    private int selectionOffset = 0;
    private float selectionSpeed = 6.0f;
    private float selectionPosition = 0.0f;
    private int channelCount = 0;
    private String[] channelIds;
    public Program selectedChannel;
    /**
     * Time of the last selection change; marquee scrolling of long labels waits one second after
     * it.
     */
    private long lastChangeTime;
    private ImageTextLayout channelLabel = null;
    /**
     * Marquee pixel offset for the selected row's programme text.
     */
    private int titleScroll;
    public TextFactory textFactory;
    public static ImageTextLayout nowLabel;
    private ImageTextLayout nowTitle;
    /**
     * Marquee pixel offset for the channel name in the header.
     */
    private int channelScroll = 0;

    public EpgScreen(MobileTVClient midlet, TextFactory programs, TextFactory channels, TextFactory text)
    {
        EpgScreen.programTexts = programs;
        EpgScreen.channelTexts = channels;
        textFactory = text;
        EpgScreen.nowLabel = textFactory.createLabel("Jetzt: ");
        client = midlet;
        try
        {
            background = Image.createImage("/all_epg_bg.png");
            redArrowUp = Image.createImage("/red_arr_up.png");
            greenArrowUp = Image.createImage("/gr_arr_up.png");
            // transform 3: rotated by 180 degrees
            redArrowDown = Image.createImage(redArrowUp, 0, 0, redArrowUp.getWidth(), redArrowUp.getHeight(), 3);
            greenArrowDown = Image.createImage(greenArrowUp, 0, 0, greenArrowUp.getWidth(), greenArrowUp.getHeight(), 3);
            separatorLine = Image.createImage("/epg_line.png");
            selectionBar = Image.createImage("/epg_sel1.png");
            selectionFrame = Image.createImage("/epg_sel2.png");
        }
        catch (IOException ex)
        {
        }
    }

    public final void paint(Graphics g)
    {
        int xpos = 0;
        int ypos = 0;
        // A hidden screen draws nothing and does not advance any animation.
        if (!visible)
        {
            return;
        }
        // Loading here also runs loadSelection, which creates channelLabel before it is read
        // below.
        if (channelIds == null)
        {
            loadChannels();
        }
        // Anchor 20 is TOP|LEFT and anchor 3 is HCENTER|VCENTER in MIDP Graphics.
        g.drawImage(background, xpos, ypos, 20);
        if(arrowsSwapped)
        {
            g.drawImage(redArrowUp, 20, 5, 3);
            g.drawImage(greenArrowUp, 40, 5, 3);
            g.drawImage(redArrowDown, 20, 190, 3);
            g.drawImage(greenArrowDown, 40, 190, 3);
        }
        else
        {
            g.drawImage(greenArrowUp, 20, 5, 3);
            g.drawImage(redArrowUp, 40, 5, 3);
            g.drawImage(greenArrowDown, 20, 190, 3);
            g.drawImage(redArrowDown, 40, 190, 3);
        }
        g.setClip(4, g.getClipY(), 168, g.getClipHeight());
        // A name wider than 136 px moves one pixel left per frame, starting one second after the
        // last change. Once the offset passes 40 + width, it jumps to -140 so the text re-enters
        // from the right. For a 200 px name this happens after offset 240.
        if (channelLabel.maxLineWidth > 136 && lastChangeTime + 1000 < System.currentTimeMillis())
        {
            channelScroll++;
            channelLabel.draw(36 - channelScroll, 18, g);
            if (channelScroll > 36 + 4 + channelLabel.maxLineWidth)
            {
                channelScroll = -140;
            }
        }
        else
        {
            channelLabel.draw(36, 18, g);
        }
        g.setClip(36, g.getClipY(), 135, g.getClipHeight());
        if (nowTitle != null)
        {
            nowLabel.draw(36, 33, g);
            nowTitle.draw(36 + nowLabel.maxLineWidth, 33, g);
        }
        g.setClip(4, 56, 164, 122);
        // Each frame adds the speed to the position, and the speed drops by 0.5 down to 0.2. With
        // speeds 6, 5.5, 5, 4.5 and 4, the position runs 6, 11.5, 16.5, 21, 25, so the slide ends
        // on the fifth frame when the rounded offset exceeds 24 (or falls below -24 for direction
        // 2).
        if (rowScrolling)
        {
            if (scrollDirection == 0x01)
            {
                scrollPosition += scrollSpeed;
            }
            else
            {
                if (scrollDirection == 0x02)
                {
                    scrollPosition -= scrollSpeed;
                }
            }
            scrollSpeed = (float)(scrollSpeed - 0.5);
            if (scrollSpeed < 0.2)
            {
                scrollSpeed = 0.2f;
            }
            scrollOffset = (int)Math.floor(scrollPosition + 0.5f);
            if (scrollOffset > 24 || scrollOffset < -24)
            {
                rowScrolling = false;
                scrollOffset = 0;
                scrollSpeed = 6.0f;
                scrollPosition = 0.0f;
            }
        }
        // While sliding, rowOffset already holds the new value, so drawing starts from the old
        // offset (rowOffset + 1 or - 1, times 24) and moves toward the new one by scrollOffset.
        // When not sliding it is simply 24 * rowOffset.
        int rowScrollOffset = 0;
        if (this.rowScrolling)
        {
            if (this.scrollDirection == 0x02)
            {
                rowScrollOffset = (24 * (rowOffset - 1)) - scrollOffset;
            }
            else
            {
               rowScrollOffset = (24 * (rowOffset + 1)) - scrollOffset;
            }
        }
        else
        {
            rowScrollOffset = 24 * rowOffset;
        }

        g.translate(0, rowScrollOffset);

        // Draws one row above the window and up to five rows after it, clamped to the list. The
        // extra rows cover the row sliding in. Example: rowOffset -3 with 10 channels draws
        // indexes 2 to 8.
        int rowEnd = (-rowOffset) + 6 > channelIds.length ? channelIds.length : (-rowOffset) + 6;

        int rowStart = (-rowOffset) - 1 < 0 ? 0 : (-rowOffset) - 1;


        for (int i = rowStart; i < rowEnd; i++)
        {
            // Rows are 24 px apart starting at y 60 in list coordinates; the translate above moves
            // them into place.
            int currentRow = 60 + (i * 24 );
            // Anchor 36 is BOTTOM|LEFT, so the separator ends 2 px above the row.
            g.drawImage(separatorLine, 33, currentRow - 2, 36);
            Program channel = MobileTVClient.getChannel(channelIds[i]);
            // The logo comes from the client's icon table, keyed by the channel's logo field; a
            // missing channel or icon leaves the row without a logo.
            PackedMessage iconEntry = channel != null ? (PackedMessage)client.getIcons().get(channel.channelLogo) : null;
            Image icon = iconEntry != null ? iconEntry.preview : null;
            if (icon != null)
            {
                g.drawImage(icon, 18, currentRow + icon.getHeight() / 2, 3);
            }
            String programName = null;
            if ((programName = client.getEpg().getValue(channelIds[i])) != null)
            {
                // A new label is built for every row on every frame.
                programText = programTexts.createLabel(programName);
            }
            else
            {
                programText = programTexts.createLabel("                                Leider ist zur Zeit kein Programmeintrag verf\u00fcgbar...");
            }
            // Narrows the clip so programme text stays right of the logo column; the clip is
            // widened again after the row is drawn.
            g.setClip(33, g.getClipY(), g.getClipWidth() - 35, g.getClipHeight());
            // Only the selected row, at absolute index selectedRow - rowOffset, scrolls its text
            // when wider than 125 px, using the same one-second delay and -140 restart as the
            // header.
            if (i == selectedRow +- rowOffset)
            {
                if (programText.maxLineWidth > 125 && lastChangeTime + 1000 < System.currentTimeMillis())
                {
                    titleScroll++;
                    programText.draw(36 - titleScroll, currentRow + 1, g);

                    if (titleScroll > programText.maxLineWidth)
                    {
                        titleScroll = -140;
                    }
                }
                else
                {
                    programText.draw(36, currentRow + 1, g);
                }
            }
            else
            {
                programText.draw(36, currentRow + 1, g);
            }
            g.setClip(4, g.getClipY(), g.getClipWidth() + 35, g.getClipHeight());
        }
        // Translation is cumulative, so subtracting the current translateY returns the origin to y
        // 0.
        g.translate(0, -g.getTranslateY());
        g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth() + 10, g.getClipHeight());

        int selectPos = 0;
        // The marker uses the same easing as the list slide but only positive positions. Direction
        // 3 (next) moves it down from the row above, and direction 4 (previous) moves it up from
        // the row below. When the offset exceeds 24 the animation stops, and the code below places
        // it on selectedRow.
        if (selectionMoving)
        {
            selectionPosition += selectionSpeed;
            selectionSpeed = (float)(selectionSpeed - 0.5);
            if (selectionSpeed < 0.2)
            {
                selectionSpeed = 0.2f;
            }
            selectionOffset = (int)Math.floor(selectionPosition + 0.5f);
            if (selectionOffset > 24)
            {
                selectionMoving = false;
                selectionOffset = 0;
                selectionSpeed = 6.0f;
                selectionPosition = 0.0f;
            }
            switch (selectionDirection)
            {
                case 3:
                {
                    selectPos = 60 + ((selectedRow - 1) * 24 + selectionOffset);
                    break;
                }
                case 4:
                {
                    selectPos = 60 + ((selectedRow + 1) * 24 - selectionOffset);
                    break;
                }
            }
        }
        if(!selectionMoving)
        {
            selectPos = 60 + (selectedRow * 24);
        }
        if(arrowsSwapped)
        {
            g.drawImage(selectionBar, 18, selectPos + selectionBar.getHeight() / 2 - 1, 3);
        }
        else
        {
            g.drawImage(selectionFrame, 33, selectPos - 3, 20);
        }
        g.setColor(255, 255, 255);
        g.fillRect(168, 60, 1, 118);
        // pos is the scrolled fraction of the 24 * (length - 5) pixel range, in percent, and the
        // 20 px thumb travels 98 px. Example: 10 channels at rowOffset -3 gives 100/120 * 72 = 60
        // %, so the thumb's y offset is floor(58.8) = 58, drawn at y 118.
        float pos = (100f / (24 * (channelIds.length - 5))) * (-rowScrollOffset);
        g.fillRect(167, 60 + (int)Math.floor(pos * (98f / 100f)), 3, 20);
    }

    /**
     * Fetches the ids of category 6 and caches their count for the navigation limits; selectedRow
     * and rowOffset must index inside the new list.
     */
    private void loadChannels()
    {
        channelIds = MobileTVClient.getChannelsInCategory(6);
        channelCount = channelIds.length;
        loadSelection();
    }

    private void loadSelection()
    {
        // The selection index must lie inside channelIds. A null channel gets the label "unknown",
        // and no current programme title.
        selectedChannel = MobileTVClient.getChannel(channelIds[selectedRow +- rowOffset]);
        // Restarts the one-second marquee delay for both header and selected row.
        lastChangeTime = System.currentTimeMillis();
        if (selectedChannel != null)
        {
            channelLabel = channelTexts.createLabel(selectedChannel.channelName);
        }
        else
        {
            channelLabel = channelTexts.createLabel("unknown");
        }
        String epgText;
        // The current title is looked up in the EPG by the channel's programId, while list rows
        // use the channel id itself.
        if (selectedChannel != null && (epgText = client.getEpg().getValue(selectedChannel.programId)) != null)
        {
            nowTitle = EpgScreen.programTexts.createLabel(epgText);
        }
        else
        {
            nowTitle = null;
        }
        // Both marquees restart from their left edge for the new selection.
        titleScroll = 0;
        channelScroll = 0;
    }

    /**
     * Cancels any running animation so the new one starts from rest. It moves the marker up inside
     * the window, or at the top row slides the list down one row. At the first channel with
     * rowOffset 0 nothing changes.
     */
    public final void selectPrevious()
    {
        if (rowScrolling)
        {
            scrollOffset = 0;
            scrollSpeed = 6.0f;
            scrollPosition = 0.0f;
            rowScrolling = false;
        }
        if (selectionMoving)
        {
            selectionOffset = 0;
            selectionSpeed = 6.0f;
            selectionPosition = 0.0f;
            selectionMoving = false;
        }
        if (selectedRow > 0)
        {
            selectedRow--;
            selectionMoving = true;
            selectionDirection = 4;
            loadSelection();
        }
        else
        {
            if (rowOffset < 0)
            {
                rowOffset++;
                rowScrolling = true;
                scrollDirection = 2;
                loadSelection();
            }
        }
    }

    public final void selectNext()
    {
        if (rowScrolling)
        {
            scrollOffset = 0;
            scrollSpeed = 6.0f;
            scrollPosition = 0.0f;
            rowScrolling = false;
        }
        if (selectionMoving)
        {
            selectionOffset = 0;
            selectionSpeed = 6.0f;
            selectionPosition = 0.0f;
            selectionMoving = false;
        }
        // The marker moves down until visible row 4 or the last channel. After that the list
        // slides while rowOffset > -(channelCount - 5). Example: 8 channels let the marker reach
        // row 4, then rowOffset goes down to -3, showing channels 3 to 7.
        if (selectedRow < 4 && selectedRow < channelCount - 1)
        {
            selectedRow++;
            selectionMoving = true;
            selectionDirection = 3;
            loadSelection();
        }
        else
        {
            if (rowOffset > -(channelCount - 5))
            {
                rowOffset--;
                rowScrolling = true;
                scrollDirection = 0x01;
                loadSelection();
            }
        }
    }

    /**
     * Toggles arrowsSwapped, which swaps the arrow colours and switches between the selection bar
     * and frame.
     */
    public final void flipArrows()
    {
        arrowsSwapped = !arrowsSwapped;
    }

    /**
     * Toggles arrowsSwapped in the same way.
     */
    public final void swapArrows()
    {
        arrowsSwapped = !arrowsSwapped;
    }
}
