import javax.microedition.lcdui.Graphics;

/**
 * A menu screen which holds a single ImageTextLayout title and capable of showing
 * numerous text props.
 */
public final class MenuScreen extends ScrollPanel
{
	/**
	 * All menu items.
	 */
	private StringHolder[] items;

	/**
	 * The current selected item.
	 */
	private int selectedIndex = 0;

	/**
	 * The sub entries of all items.
	 */
	public ImageTextLayout[][] itemViews;

	/**
	 * The text factory used by all menu items.
	 */
	public TextFactory viewFactory;

	/**
	 * The header view, optional and can be null
	 */
	private ImageTextLayout headerView = null;

	/**
	 * The hint label, optional and can be null
	 */
	private ImageTextLayout hintView = null;

	/**
	 * The selection top.
	 */
	private int selectionTop;

	/**
	 * The selection height.
	 */
	private int selectionHeight;

	/**
	 * The top edge of the next item.
	 */
	private int nextItemTop;

	/**
	 * The title of the extra item.
	 */
	private String extraItemLabel;

	/**
	 * The item count.
	 */
	private int itemCount;

	/**
	 * The footer view.
	 */
	private ImageTextLayout bottomView = null;

	/**
	 * Whether an extra item is present.
	 */
	private boolean hasExtraItem = false;

	/**
	 * Initializes a new instance.
	 *
	 * @param skipFirstLine skip the first line
	 * @param items the items
	 * @param itemFactory the item factory
	 * @param titleFactory the title factory
	 * @param viewFactory the view factory
	 * @param width the width
	 * @param paddingX the horizontal padding
	 * @param header the header, optional and can be null
	 * @param hint the hint label, optional and can be null
	 * @param extraItemLabel the extra item text, optional and can be null
	 * @param footer the footer, optional and can be null
	 */
	public MenuScreen(boolean skipFirstLine,
	                  StringHolder[] items,
	                  TextFactory itemFactory,
	                  TextFactory titleFactory,
	                  TextFactory viewFactory,
	                  int width,
	                  int paddingX,
	                  String header,
	                  String hint,
	                  String extraItemLabel,
	                  String footer)
	{
		// base constructor
		super(skipFirstLine);

		// fields
		this.font = itemFactory;
		this.viewFactory = viewFactory;
		this.items = items;
		this.margin = paddingX;
		// The content is filled with a single character, as this screen draws its items itself in
		// paint.
		super.setContent("?");
		this.extraItemLabel = extraItemLabel;

		// the header
		if(header != null)
		{
			headerView = titleFactory.createLabel(header);
			headerView.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
		}

		// hints
		if(hint != null)
		{
			hintView = itemFactory.createLabel(hint);
			hintView.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
		}

		// the footer
		if(footer != null)
		{
			bottomView = itemFactory.createLabel(footer);
			bottomView.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
		}

		// build the item views
		if(items != null)
		{
			// One more row holds the terms entry at the end. With an extra label there are two
			// more rows: the extra item comes first, then the terms. itemCount counts these rows
			// too.
			if(extraItemLabel != null)
			{
				itemViews = new ImageTextLayout[items.length + 2][3];
				hasExtraItem = true;
			}
			else
			{
				itemViews = new ImageTextLayout[items.length + 1][3];
			}

			for(int i = 0; i < items.length; i++)
			{
				StringHolder item = items[i];

				ImageTextLayout view;
				// Each item row has three views: label, code and extra text. paint uses them for
				// spacing even for rows it creates again.
				view = viewFactory.createLabel(item.label);
				view.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
				itemViews[i][0] = view;

				view = viewFactory.createLabel(item.code);
				view.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
				itemViews[i][1] = view;

				view = viewFactory.createLabel(item.extra);
				view.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
				itemViews[i][2] = view;
			}

			// the trailing entries
			if(hasExtraItem)
			{
				ImageTextLayout view;
				view = viewFactory.createLabel(extraItemLabel);
				view.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
				itemViews[items.length][0] = view;

				view = viewFactory.createLabel(MobileTVClient.termsTitle);
				view.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
				itemViews[items.length + 1][0] = view;
			}
			else
			{
				ImageTextLayout view;
				view = viewFactory.createLabel(MobileTVClient.termsTitle);
				view.layout(width - paddingX - paddingX, width - paddingX - paddingX, 3, 4);
				itemViews[items.length][0] = view;
			}

			this.itemCount = itemViews.length;
		}
		else
		{
			// With no items, isOnExtra reports true, so the whole menu counts as its last entry.
			this.itemCount = 0;
		}
	}

	public final void paint(Graphics graphics,
	                           int left,
	                           int top,
	                           int width,
	                           int height)
	{
		super.drawBackground(graphics, left, top, width, height);

		int y = 10;

		super.applyScrollTranslate(graphics);

		// the footer is drawn first
		if(bottomView != null)
		{
			bottomView.draw(left + margin, y, graphics);
			y += bottomView.totalHeight + 10;
		}

		if(headerView != null && this.hasItems())
		{
			headerView.draw(left + margin, y, graphics);
			y += headerView.totalHeight + 10;
		}

		boolean hintDrawed = false;

		if(items != null)
		{
			for(int i = 0; i < itemViews.length; i++)
			{
				if(i == selectedIndex)
				{
					// Rows past items.length are the trailing entries. The hint and a separator
					// are drawn once, in front of the first of them.
					if(i >= items.length)
					{
						// draw the hint
						if(hintView != null && this.hasItems() && !hintDrawed && hintView.maxLineWidth > 1)
						{
							hintView.draw(left + margin, y, graphics);
							y += hintView.totalHeight + 3;
							hintDrawed = true;
							y += 3;
							graphics.drawLine(left + margin, y, width - margin - margin, y);
							y += 2;
						}

						// draw the terms entry
						if((i == items.length && !hasExtraItem) || (i == items.length + 1 && hasExtraItem))
						{
							ImageTextLayout view;
							view = viewFactory.createLabel(MobileTVClient.termsTitle);
							view.layout(width - margin - margin, width - margin - margin, 3, 4);
							view.draw(left + margin, y, graphics);

							y += itemViews[i][0].totalHeight + 3;
							// Records where the selected row ends, in screen coordinates.
							// selectPrevious and selectNext use it to decide between moving and
							// scrolling.
							selectionTop = y + graphics.getTranslateY();
							selectionHeight = view.totalHeight + 3;
						}
						else if(hasExtraItem)
						{
							if(i == items.length)
							{
								ImageTextLayout view;
								view = viewFactory.createLabel(extraItemLabel);
								view.layout(width - margin - margin, width - margin - margin, 3, 4);
								view.draw(left + margin, y, graphics);
								y += itemViews[i][0].totalHeight + 3;
								selectionTop = y + graphics.getTranslateY();
								selectionHeight = view.totalHeight + 3;
							}
						}
					}
					else
					{
						// draw the item
						ImageTextLayout view;
						view = viewFactory.createLabel(items[i].label);

						if(view.maxLineWidth > 1)
						{
							view.layout(width - margin - margin, width - margin - margin, 3, 4);
							view.draw(left + margin, y, graphics);
							y += itemViews[i][0].totalHeight + 3;
						}

						view = viewFactory.createLabel(items[i].code);
						boolean codeUsed = false;

						if(view.maxLineWidth > 1)
						{
							view.layout(width - margin - margin, width - margin - margin, 3, 4);
							view.draw(left + margin, y, graphics);
							codeUsed = true;
						}

						// The extra line sits below the code line and shares its position with it.
						// selectionHeight then comes from whichever view was created last.
						if(itemViews[i][2].maxLineWidth > 1)
						{
							y += itemViews[i][1].totalHeight + 3;
							view = viewFactory.createLabel(items[i].extra);
							view.layout(width - margin - margin, width - margin - margin, 3, 4);
							view.draw(left + margin, y, graphics);
						}

						selectionTop = y + graphics.getTranslateY();
						selectionHeight = view.totalHeight + 3;

						if(codeUsed || itemViews[i][2].maxLineWidth > 1)
						{
							y += view.totalHeight + 3;
						}
					}
				}
				else if(i >= items.length)
				{
					// draw the hint
					if(hintView != null && this.hasItems() && !hintDrawed && hintView.maxLineWidth > 1)
					{
						hintView.draw(left + margin, y, graphics);
						y += hintView.totalHeight + 3;
						hintDrawed = true;
						y += 3;
						graphics.drawLine(left + margin, y, width - margin - margin, y);
						y += 2;
					}

					// remember the top of the next item
					if(i == selectedIndex + 1)
					{
						nextItemTop = y + graphics.getTranslateY();
					}

					itemViews[i][0].draw(left + margin, y, graphics);
					y += itemViews[i][0].totalHeight + 3;
				}
				else
				{
					if(itemViews[i][0].maxLineWidth > 1)
					{
						itemViews[i][0].draw(left + margin, y, graphics);
						y += itemViews[i][0].totalHeight + 3;
					}

					if(itemViews[i][1].maxLineWidth > 1)
					{
						itemViews[i][1].draw(left + margin, y, graphics);
					}

					if(itemViews[i][2].maxLineWidth > 1)
					{
						y += itemViews[i][1].totalHeight + 3;
						itemViews[i][2].draw(left + margin, y, graphics);

						// Records the top of the row after the selection so selectNext can check
						// whether it is on screen.
						if(i == selectedIndex + 1)
						{
							nextItemTop = y + graphics.getTranslateY();
						}

						y += itemViews[i][2].totalHeight + 3;
					}
					else
					{
						// remember the top of the next item
						if(i == selectedIndex + 1)
						{
							nextItemTop = y + graphics.getTranslateY();
						}

						if(itemViews[i][1].maxLineWidth > 1)
						{
							y = y + itemViews[i][1].totalHeight + 3;
						}
					}
				}

				// separator line
				y += 3;
				graphics.drawLine(left + margin, y, width - margin - margin, y);
				y += 2;
			}
		}

		graphics.setColor(0x000000);

		// Total drawn height including the scroll offset, used for the scrollbar and for scroll
		// limits.
		contentHeight = y;
		graphics.translate(0, -graphics.getTranslateY());

		if(y > height - 10)
		{
			super.drawScrollbar(graphics, top, width, height, y);
		}
	}

	/**
	 * Is the selection on the last item?
	 *
	 * @return	<code>true</code> if the selection is on the last item,
	 * 			<code>false</code> if not
	 */
	public final boolean isOnExtra()
	{
		if(items != null)
		{
			if(!hasExtraItem)
			{
				if(this.selectedIndex == this.items.length)
				{
					return true;
				}
			}
			else
			{
				if(this.selectedIndex == this.items.length + 1)
				{
					return true;
				}
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Has the menu items?
	 *
	 * @return	<code>true</code> if menu has items,
	 * 			<code>false</code> if not
	 */
	public final boolean hasItems()
	{
		if(items != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * Has the menu a selectable item?
	 *
	 * @return	<code>true</code> if menu has a selectable item,
	 * 			<code>false</code> if not
	 */
	public final boolean hasSelectableItem()
	{
		if(items != null)
		{
			if(this.selectedIndex < this.items.length)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the selected item.
	 *
	 * @return	the selected item if it is selectable,
	 * 			<code>null</code> if not
	 */
	public final StringHolder getSelectedItem()
	{
		if(items != null)
		{
			if(selectedIndex < items.length)
			{
				return items[selectedIndex];
			}
		}

		return null;
	}

	/**
	 * Moves the cursor one item up.
	 */
	public final void selectPrevious()
	{
		// Moves the selection up only when the selected row is near the bottom of the view or the
		// list is at the top. Otherwise the view just scrolls.
		if((selectionTop > viewHeight - selectionHeight - 70 || scrollOffset == 0) &&
		   selectedIndex > 0)
		{
			selectedIndex--;
		}

		super.scrollUp();
	}

	/**
	 * Moves the cursor one item down.
	 */
	public final void selectNext()
	{
		// Moves the selection down only when the selected row is near the top and the next row is
		// visible, when there is no scrollbar, or when the view is scrolled to the end. The scroll
		// always runs afterwards.
		if(((selectionTop < 70 && nextItemTop <= viewHeight) || !scrollbarShown || scrollOffset == -(contentHeight - viewHeight)) &&
		   selectedIndex < itemCount - 1)
		{
			selectedIndex++;
		}

		super.scrollDown();
	}
}
