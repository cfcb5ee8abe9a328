/*
 * Draws a framed text panel in one of three modes, each chosen by a show method and recorded in
 * state: word-wrapped list items with a moving highlight (2, or 0 with per-item status icons), a
 * two-column table under a label (1), or scrolling wrapped text with an optional pointer triangle
 * (3). Each show method first calls reset, then copies the caller's rectangles into area for the
 * frame and layout for the text region. It wraps the text with the FontRenderer and works out how
 * many lines fit. paint draws the current mode each frame, and moveCursor applies up (-1) and down
 * (-2) keys to the scroll position or the list cursor. getInstance hands out one shared panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel
{
	/**
	 * 1 and 3 draw the pointer triangle; 1 and 2 push the text region down by AppContext.pos[1] in
	 * updateBounds.
	 */
	private byte indicatorStyle = 0;
	
	/**
	 * In text mode 0 and 1 centre each line, 4 scrolls a single line sideways, and any other value
	 * draws at layout[0] plus textShift; in list mode 0 and 1 centre, others draw left-aligned.
	 */
	private byte alignment = 2;
	
	/**
	 * Horizontal text offset, moved by 2 each paint for alignment 4.
	 */
	private int textShift = 2;
	
	private String[] lines;
	
	private String[][] rows;
	

	/**
	 * Wrapped fragments per list item: wrappedLines[i] holds the screen lines of item i.
	 */
	private String[][] wrappedLines;
	
	private int lineCount;
	
	private int visibleLines; 
	
	/**
	 * Index of the first line or row shown in text and table modes, kept between 0 and lineCount -
	 * visibleLines.
	 */
	private int scrollTop; 

	private int totalWrapped;
	
	/**
	 * How many wrapped lines fit in the list region, later capped at totalWrapped.
	 */
	private int maxVisible;
	
	private int firstItem;
	
	/**
	 * Wrapped line count of items firstItem through lastItem, which can exceed maxVisible by
	 * partialOffset.
	 */
	private int accumulated;
	
	/**
	 * Wrapped lines belonging to items above firstItem, used as the scroll position for the list
	 * arrows.
	 */
	private int hiddenAbove;

	private int lastItem;
	
	public int cursor;
	
	/**
	 * -1 means the last visible item is cut off at the bottom, -2 means the first is cut off at
	 * the top; partialOffset counts the hidden fragments of that item.
	 */
	private int partialMode;
	
	private int partialOffset;
	
	/**
	 * Frame rectangle as x, y, width, height; layout uses the same order for the text region.
	 */
	public int[] area = null;
	
	private int[] layout = null;
	
	private int[] scrollbarArea;
	
	/**
	 * Arrow x position for list mode; scrollbarArea plays that role for text and table modes.
	 */
	private int[] pageMarks;
	
	/**
	 * Width and height of the highlight bar behind the selected item.
	 */
	private int[] highlightSize;
	
	private int highlightColor = 0;
	
	private String label = null;
	
	private int lineSpacing = 2; 
	
	private int[] arrowPoints = {0,0,0,0,0,0};
	
	/**
	 * With both selection fields unset, each item is checked using its own index as row and
	 * column.
	 */
	public static int unsetRow = -1; // nothing selected
	
	public static int unsetColumn = -1; // nothing selected
	
	private int selectedRow = 0;
	
	private int selectedColumn = 0;
	
	private static TextPanel instance;
	
	private FontRenderer renderer;
		
	/**
	 * -1 after reset, which makes paint draw nothing and return false.
	 */
	public byte state = -1;
	
	private int clipWidth;
	
	private AnimatedSprite highlighter = null;
	
	private AppContext context = null;
	
	private boolean visible = true;
	
	public TextPanel(FontRenderer renderer, int clipWidth, AppContext context)
	{
		this.context = context;
		this.renderer = renderer;
		this.clipWidth = clipWidth;
		highlightColor = AppContext.dialColors[0];
		lineSpacing = this.context.defaultLineSpacing;
	}
		
	
	public final boolean paint(Graphics graphic, boolean showArrows)
	{
		
		// States 0 and 2 share the list drawing; state 0 adds the status icons and a narrower
		// highlight bar.
		switch (state)
		{
			case 0:
			case 2:
			{
				// draw the frame first unless it was switched off
				if (visible && !AppContext.drawSlideFrame(graphic, area, 2, 0xD8FF81, 0x104108))
				{
					return false;
				}
				
				int origColor = graphic.getColor();
				int rowY = layout[1];
				// Every row advances by this height, which is also what maxVisible was divided by.
				int lineHeight = AppContext.textWidth + lineSpacing;
				
				for (int i = firstItem; i <= lastItem; i++)
				{
					int startFragment,endFragment;
					// -2: first item is partly hidden at the top
					if (i == firstItem && partialMode == -2)
					{
						startFragment = partialOffset;
						endFragment= wrappedLines[i].length;
					}
					else
					// -1: last item is partly hidden at the bottom
					if (i == lastItem && partialMode == -1)
					{
						startFragment = 0;
						endFragment = wrappedLines[i].length-partialOffset;
					}
					else
					{
						startFragment = 0;
						endFragment = wrappedLines[i].length; 
					}
					
					for (int j = startFragment; j < endFragment; j++)
					{
						
														
						// go into selected mode
						if (i == this.cursor)
						{
							// this is the selected item
							if (this.state == 0)
							{
								graphic.setColor(this.highlightColor);
								// Centres the bar vertically on the text; x subtracts half the
								// width difference, which centres a bar wider than the text
								// region. State 0 moves it 18 right and makes it 36 narrower,
								// keeping the same centre.
								int startShiftDown = ((highlightSize[1] - AppContext.textWidth))/2;
								graphic.fillRect(layout[0]-Math.abs(highlightSize[0]-layout[2])/2+18,
										rowY-startShiftDown, highlightSize[0]-36, highlightSize[1]);
								graphic.setColor(origColor);							
							}	
							else
							{
								graphic.setColor(this.highlightColor);
								int startShiftDown = ((highlightSize[1] - AppContext.textWidth))/2;
							
								graphic.fillRect(layout[0]-Math.abs(highlightSize[0]-layout[2])/2, rowY-startShiftDown, highlightSize[0], highlightSize[1]);
								graphic.setColor(origColor);
							}
						}
						
						// in list mode, draw the (selected/unselected) status indicator next to the first line of the item
						if (this.state == 0 && j == startFragment)
						{
							// highlight the item based on its value
							int row = i, col = i;
							if (this.selectedColumn != TextPanel.unsetColumn) // is -1 if not set
							{
								col = this.selectedColumn;
							}
							if (this.selectedRow != TextPanel.unsetRow) // is -1 if not set
							{
								row = this.selectedRow;
							}
							
							// The answer picks animation 7 or 6 of the highlighter before it is
							// drawn at this row.
							if (this.context.isLevelUnlocked(col,row))
							{
								// show selected status indicator			
								highlighter.play((byte)7,(byte)0,(byte)0);
							}
							else
							{
								// show unselected status indicator			
								highlighter.play((byte)6,(byte)0,(byte)0);
							}				
							highlighter.posY = rowY;
							
							highlighter.draw(graphic);
						}
						
						if (alignment != 0 && alignment != 1)
						{
							this.renderer.drawText(graphic, wrappedLines[i][j], layout[0], rowY);
						}
						else
						{
							// centered
							this.renderer.drawText(graphic, wrappedLines[i][j], layout[0] + layout[2]/2 - this.renderer.textWidth(wrappedLines[i][j])/2, rowY);
						}
							
						rowY += lineHeight;
					}
				}
					
				if (showArrows)
				{	
					// The top-clipped fragments count as scrolled past, so the up arrow shows
					// while part of the first item is hidden.
					this.drawScrollArrows(graphic,pageMarks,totalWrapped,maxVisible,hiddenAbove+(partialMode == -2 ? partialOffset : 0));
				}	
				return true;
			}
			
			case 1:
			{
				// draw the frame first unless it was switched off
				if (visible && !AppContext.drawSlideFrame(graphic, area, 2, 0xD8FF81, 0x104108))
				{
					return false;
				}
				
				int max = scrollTop + visibleLines;
				
				if (this.rows != null)
				{			
					this.renderer.drawText(graphic, label, layout[0]+(layout[2]-this.renderer.textWidth(label))/2,layout[1]);
					for (int i = scrollTop; i < max; i++)
					{
						this.renderer.drawText(graphic, rows[i][0], layout[0], layout[1] + (i-scrollTop+1)*(AppContext.textWidth+lineSpacing));
						// The second column is right-aligned to the region's right edge.
						this.renderer.drawText(graphic, rows[i][1], layout[0]+layout[2]-this.renderer.textWidth(rows[i][1]), layout[1] + (i-scrollTop+1)*(AppContext.textWidth+lineSpacing));
					}
				}
					
				if (showArrows)
				{		
					this.drawScrollArrows(graphic,scrollbarArea,lineCount,visibleLines,scrollTop);
				}	
				return true;
			}
			
			case 3:
			{
				// draw the frame first unless it was switched off
				if (visible && !AppContext.drawSlideFrame(graphic, area, 2, 0xD8FF81, 0x104108))
				{
					return false;
				}
				
				drawArrow(graphic);					
				drawLines(graphic,showArrows);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shows the up arrow when anything is scrolled past at the top, in either list or text mode,
	 * and the down arrow when more wrapped lines or rows remain below; both read only the counts
	 * passed in for the mode drawn.
	 */
	private void drawScrollArrows(Graphics graphic, int[] scrollbarArea, int lineCount, int visibleLines, int scrollTop)
	{
		// draw indicators if necessary
		if (scrollTop > 0)
		{
			context.upArrow.update();
			context.upArrow.posX = scrollbarArea[0];
			context.upArrow.posY = layout[1]; 
			context.upArrow.draw(graphic);
		}
		
		// Example: 10 lines, 4 visible, top at 6 shows the last line, so there is no down arrow.
		if (scrollTop+visibleLines < lineCount) // we can scroll down if there are more lines or rows hidden
		{
			context.downArrow.update();
			context.downArrow.posX = scrollbarArea[0];
			context.downArrow.posY = layout[1] + layout[3] - context.downArrow.getHeight(); 
			context.downArrow.draw(graphic);
		}
	}
	
	/**
	 * Uses the points set by showTextBox and the current graphics colour.
	 */
	private void drawArrow(Graphics graphic)
	{
			// draw an arrow
			if (indicatorStyle == 3 || indicatorStyle == 1)
			{
				graphic.fillTriangle(arrowPoints[0],arrowPoints[1],arrowPoints[2],arrowPoints[3],arrowPoints[4],arrowPoints[5]);
			}
	}
	
	private void drawLines(Graphics graphic, boolean showArrows)
	{
		int max = scrollTop + visibleLines;
		
		int middleShift = 0;
		// Alignments 0, 3 and 4 lift every line by half a line height.
		if (alignment == 0 || alignment == 3 || alignment == 4)
		{
			// center it
			middleShift = -AppContext.textWidth/2;
		}

		for (int i = scrollTop; i < max; i++)
		{
			if (lines[i] != null)
			{			
				if (alignment == 0 || alignment == 1)
				{
					// centered
					this.renderer.drawText(graphic, lines[i], layout[0]+(layout[2]-this.renderer.textWidth(lines[i]))/2 ,layout[1] + (i - scrollTop)*(AppContext.textWidth+lineSpacing) + middleShift);
				}
				else
				if (alignment == 4)
				{
					// scrolling
					if (textShift < -this.renderer.textWidth(lines[0]))
					{
						textShift = this.renderer.textWidth(lines[0]);
					}
					textShift-=2;

					// The clip narrows to the text region so the marquee stays inside it, then
					// returns to the full clipWidth.
					graphic.setClip(layout[0], 0, layout[2], graphic.getClipHeight()); 
					this.renderer.drawText(graphic, lines[i], layout[0] + textShift , layout[1] + (i - scrollTop)*(AppContext.textWidth+lineSpacing) + middleShift);
					graphic.setClip(0, 0, clipWidth, graphic.getClipHeight());
				}
				else
				{
					this.renderer.drawText(graphic, lines[i], layout[0] + textShift , layout[1] + (i - scrollTop)*(AppContext.textWidth+lineSpacing) + middleShift);
				}
									
			}
		}
		
		if (showArrows)
		{		
			this.drawScrollArrows(graphic,scrollbarArea,lineCount,visibleLines,scrollTop);
		}	
	}
	
	public final void moveCursor(int[] keys)
	{
		if (!this.context.inputEnabled)
		{
			return;
		}
		
		// The arrow animation plays on every key press, even when scrollTop is already at its
		// limit.
		if (state == 1 || state == 3) // scrolling
		{
			if (keys[0] == -1 && lineCount > visibleLines)
			{
				if (this.scrollTop > 0)
				{
					this.scrollTop--;
				}
				
				this.context.upArrow.play((byte)4,(byte)0,(byte)2); // change arrow	
			}
			else
			if (keys[0] == -2 && lineCount > visibleLines)
			{
				if (this.scrollTop < lineCount - visibleLines)
				{
					this.scrollTop++;
				}
				
				this.context.downArrow.play((byte)5,(byte)0,(byte)2); // change arrow
			}
		}
		else
		if (state == 2 || state == 0) // scrolling
		{
			if (keys[0] == -1)
			{
				// Inside the window the cursor just moves up. On reaching firstItem, items drop
				// off the bottom while the window stays full without them, and the last remaining
				// item is marked as cut off at the bottom.
				if (cursor > firstItem)
				{
					cursor--;
					if (cursor == firstItem)
					{
						while (accumulated > maxVisible && accumulated - wrappedLines[lastItem].length >= maxVisible)
						{
							accumulated -= wrappedLines[lastItem].length;
							lastItem--;
						}

						partialMode = -1;
						partialOffset = accumulated - maxVisible;
					}
				}
				else
				if (cursor == firstItem && firstItem > 0)
				{
					firstItem--;
					cursor--;
					accumulated += wrappedLines[firstItem].length;
					hiddenAbove -= wrappedLines[firstItem].length;
					while (accumulated > maxVisible && accumulated - wrappedLines[lastItem].length >= maxVisible)
					{
						accumulated -= wrappedLines[lastItem].length;
						lastItem--;
					}

					partialMode = -1;
					partialOffset = accumulated - maxVisible;
				}
				else // wrap around to the last item
				{
					int[] key = {-2};
					while (cursor < wrappedLines.length-1)
					{
						moveCursor(key);
					}
				}	
				
				this.context.upArrow.play((byte)4,(byte)0,(byte)2); // change arrow
			}
			else if (keys[0] == -2)
			{
				// Example moving down: items of 2 lines each, maxVisible 5, firstItem 0, lastItem
				// 2, accumulated 6. Reaching item 2 keeps item 0, because 6 - 2 < 5, and sets
				// partialMode -2 with offset 1, so item 0 shows one fragment.
				if (cursor < lastItem)
				{
					cursor++;
					if (cursor == lastItem)
					{
						while (accumulated > maxVisible && accumulated - wrappedLines[firstItem].length >= maxVisible)
						{
							accumulated -= wrappedLines[firstItem].length;
							hiddenAbove = hiddenAbove + wrappedLines[firstItem].length; 
							firstItem++;
						}

						partialMode = -2;
						partialOffset = accumulated - maxVisible;
					}
				}
				else
				if (cursor == lastItem && lastItem < wrappedLines.length-1)
				{
					lastItem++;
					cursor++;
					accumulated += wrappedLines[lastItem].length;
					while (accumulated > maxVisible && accumulated - wrappedLines[firstItem].length >= maxVisible)
					{
						accumulated -= wrappedLines[firstItem].length;
						hiddenAbove = hiddenAbove + wrappedLines[firstItem].length; 
						firstItem++;
					}

					partialMode = -2;
					partialOffset = accumulated - maxVisible;
				}
				else // wrap around to the first item
				{
					int[] key = {-1};
					while (cursor > 0)
					{
						moveCursor(key);
					}
				}
				
				this.context.downArrow.play((byte)5,(byte)0,(byte)2); // change arrow
			}
		}
	}
	
	/**
	 * Only the first call's arguments are used; later calls return the same panel unchanged.
	 */
	public static final TextPanel getInstance(FontRenderer renderer, int clipWidth, AppContext context)
	{
		if (instance == null)
		{
			instance = new TextPanel(renderer, clipWidth, context);
		}
		
		return instance;
	}
	
	// manages highlighting selections within the list / user interaction with text
	public final void selectCell(int col, int row)
	{
		this.selectedRow = row;
		this.selectedColumn = col;
	}
	
	/**
	 * Same as showList, but every item's status is checked against the given column and row
	 * instead of its own index.
	 */
	public final void showSelectableList(String[] lines, int[] area, int[] lineLayout, int[] highlightSize, int[] arrowPages, byte alignment, byte indicator, int selectedColumn, int selectedRow)
	{
		this.showList(lines, area, lineLayout, highlightSize, arrowPages, alignment, indicator);
		this.selectCell(selectedColumn,selectedRow);
	}
	
	public final void showList(String[] lines, int[] area, int[] lineLayout, int[] highlightSize, int[] arrowPages, byte alignment, byte indicator)
	{		
		this.showSimpleList(lines, area, highlightSize, arrowPages, alignment, indicator);
		// The status icon sprite exists only in state 0 and is released by reset.
		highlighter = new AnimatedSprite("0000", (byte)7, (byte)2, false, true);
		highlighter.posX = lineLayout[0];
		// After layout, the frame rectangle takes lineLayout's values while the text positions
		// keep those derived from area; lineLayout must be no longer than area.
		for (int i = 0; i < lineLayout.length; i++)
		{
			this.area[i] = lineLayout[i];
		}

		state = 0; 
	}
	
	public final void showSimpleList(String[] lines, int[] area, int[] highlightSize,
			int[] arrowPages, byte alignment, byte indicator)
	{
		this.layoutList(lines, null, area, highlightSize, arrowPages, alignment, indicator);
	}
	
	public final void layoutList(String[] lines, int[] lineLayout, int[] area, int[] highlightSize,
			int[] arrowPages, byte alignment, byte indicator)
	{
		this.reset();
		this.alignment = alignment;
		this.indicatorStyle = indicator;
		
		if (lineLayout == null)
		{
			lineLayout = area;
		}
		this.updateBounds(lineLayout,area);
		this.pageMarks = arrowPages;
		
		this.highlightSize = highlightSize;
		this.totalWrapped = 0; // total number of wrapped lines
		this.accumulated = 0;
		firstItem = 0;
		lastItem = 0;
		cursor = 0;

		// Uses the height after updateBounds, so an indicator style of 1 or 2 leaves fewer lines.
		maxVisible = layout[3]/(AppContext.textWidth+lineSpacing);

		this.wrappedLines = new String[lines.length][];

		if (this.layout != null && lines != null)
		{
			// fill up the wrappedLines
			for (int i = 0; i < lines.length; i++)
			{
				this.wrappedLines[i] = wrapText(lines[i], this.layout[2], false);
				this.totalWrapped += this.wrappedLines[i].length;
			}
			
			// compute the last visible item based on available space and nr. of items in list
			for (int i = 0; i < lines.length; i++)
			{

				if (accumulated < maxVisible)
				{
					accumulated += this.wrappedLines[i].length;
					lastItem++;
				}

				if (accumulated >= maxVisible)
				{
						partialMode = -1;
						partialOffset = accumulated - maxVisible;
						break;						
				}
			}
			
			lastItem--;			
		}

		maxVisible = Math.min(maxVisible,totalWrapped);

		context.upArrow.play((byte)4,(byte)0,(byte)2); 
		context.downArrow.play((byte)5,(byte)0,(byte)2);
		
		// Runs the arrow animations to completion at once instead of across frames.
		while (!context.upArrow.animDone)
		{
			context.upArrow.update();
			context.downArrow.update();
		}
		
		state = 2;
	}

	public final void showTable(String[][] rows, int[] area, int[] arrows, byte alignment, byte indicator, boolean lockupPlacement)
	{
		// rows is set before showText because reset does not clear it; layout is then rebuilt from
		// area inside showText.
		this.rows = rows;
		this.layout=area;
		this.scrollbarArea = arrows;
		this.showText("null",area,arrows,alignment,indicator, lockupPlacement);
		scrollTop = 0;
		lineCount = rows.length;
		computeVisibleLines();
		// The label takes the first line, so one line fewer is left for the rows.
		visibleLines = Math.min(visibleLines, Math.max(layout[3]/(AppContext.textWidth+lineSpacing) - 1, 1));

		// Chosen by array identity, not by content.
		if (rows == AppContext.scoreTable)
		{
			this.label = this.context.getLocalizedText("SYT");
		}
		else
		{
			this.label = this.context.getLocalizedText("SLT");
		}

		// Set after showText, which leaves state at 3.
		state = 1;
	}
	
	public final void hide()
	{
		// Only stops the frame being drawn; content is still painted, and reset restores the flag.
		visible = false;
	}
	
	public final void showText(String text, int[] area, int[] arrows, byte alignment, byte indicator, boolean lockupPlacement)
	{
		this.showTextWithTip(text,area,arrows,alignment,indicator, lockupPlacement, 0, null);
	}
	
	public final void showTextWithTip(String text, int[] area, int[] arrows, byte alignment, byte indicator, boolean lockupPlacement, int tipWidth, int[] arrowTip)
	{
		this.showTextBox(text,null,area,arrows,alignment,indicator, lockupPlacement, tipWidth, arrowTip);
	}
		
	public final void showTextBox(String text, int[] lineLayout, int[] area, int[] arrows, byte alignment, byte indicator, boolean lockupPlacement, int tipWidth, int[] arrowTip)
	{
		this.reset();
		this.alignment = alignment;
		this.indicatorStyle = indicator;
		this.updateBounds(lineLayout,area);
		
		this.scrollbarArea = arrows;

		// Alignment 4 keeps the text on one line for the marquee instead of wrapping it.
		if (this.alignment == 4)
		{
			lines = new String[]{text};
		}
		else
		{
			this.lines = this.wrapText(text, this.area[2], false);
		}
		scrollTop = 0;
		lineCount = this.lines.length;
		
		// Example: 3 lines at 20 pixels make the region 60 high, so visibleLines becomes 3 and
		// nothing scrolls.
		if (!lockupPlacement)
		{
			// Without a locked placement the box height follows the line count.
			layout[3] = lines.length*(AppContext.textWidth+this.lineSpacing);
		}
		computeVisibleLines();
		
		context.upArrow.play((byte)4,(byte)0,(byte)2);
		context.downArrow.play((byte)5,(byte)0,(byte)2);
		
		// position tip of arrow in the center of the selection
		if (this.indicatorStyle == 3 || this.indicatorStyle == 1)
		{		
			// x tip
			this.arrowPoints[0] = this.area[0]+this.area[2]/2-tipWidth/2;
			this.arrowPoints[2] = this.arrowPoints[0] + tipWidth;
			
			// yTip needs to be centered to the left/right of the selected textbox
			this.arrowPoints[1] = this.area[1]+this.area[3]/2;
			this.arrowPoints[3] = this.arrowPoints[1];
			
			// opposite tip
			this.arrowPoints[4] = arrowTip[0];
			this.arrowPoints[5] = arrowTip[1];
		}
		
		state = 3; 
	}
	
	public final void setText(String text)
	{
		// Re-wraps at the current layout width and restarts scrolling, keeping the mode and
		// region.
		this.lines = this.wrapText(text, layout[2], false);
		scrollTop = 0;
		lineCount = this.lines.length;
		computeVisibleLines();
	}
	
	private void updateBounds(int[] lineLayout, int[] area)
	{
		// Copies both arrays so the later height changes do not touch the caller's arrays; indexes
		// past area.length are not copied, so lineLayout must be at least that long.
		if (lineLayout == null)
		{
			lineLayout = area;
		}
		this.area = null;
		this.layout=null;
		
		this.area = new int[area.length];
		this.layout = new int[lineLayout.length];
		
		for (int i = 0; i < area.length; i++)
		{
			this.area[i] = area[i];
			this.layout[i] = lineLayout[i];
		}
		
		if (indicatorStyle == 2 || indicatorStyle == 1) // make room at the top for the indicator
		{
			layout[1]+=AppContext.pos[1];
			layout[3]-=AppContext.pos[1];
		}
	}
		
	private void computeVisibleLines()
	{
		// Example: a height of 50 with 12-pixel lines fits 4; with 3 lines it is 3. A minimum of 1
		// applies even with no text.
		visibleLines = Math.min(layout[3]/(AppContext.textWidth+lineSpacing), lineCount);
		visibleLines = Math.max(visibleLines,1);
	}
		
	public final void reset()
	{
		if (this.wrappedLines != null)
		{
			for (int i = 0; i < this.wrappedLines.length; i++)
			{
				this.wrappedLines[i] = null;
			}
			this.wrappedLines = null;
		}
		
		lines = null;
		layout = null;
		scrollbarArea = null;
		pageMarks = null;
		highlightSize = null;
		totalWrapped = 0;
		accumulated = 0;
		firstItem = 0;
		lastItem = 0;
		cursor = 0;
		hiddenAbove = 0;
		partialOffset = 0;
		scrollTop = 0;
		selectedRow = unsetRow;
		selectedColumn = unsetColumn;
		textShift = 2;
		indicatorStyle = 0;
		alignment = 2;
		visible = true;
		if (highlighter != null)
		{
			highlighter.release();
			highlighter = null;
		}
		// Puts both arrows back on their base animations for the next mode.
		context.upArrow.play((byte)4,(byte)0,(byte)0);
		context.downArrow.play((byte)5,(byte)0,(byte)0);
		
		this.label = null;		
		state = -1;
	}
	
	/**
	 * Measures one character at a time. A space ends a word and adds its width to the line width
	 * w, a newline forces a break, and overflow ends the line before the current word, or splits
	 * the word when the line is empty. With hyphenate true, spaces don't end words, so text breaks
	 * only on overflow or newlines.
	 */
	public final String[] wrapText(String str, int width, boolean hyphenate)
	{
		str = str.trim();
		
		Vector vec = new Vector();
		int start = 0;
		int w = 0;
		int j = 0; 	 
		while (j < str.length())
		{
			int wordWidth = 0, charSkip = 0;	
			int end;
			for (end = j; end < str.length(); end++)
			{
				wordWidth += this.renderer.textWidth(str.substring(end,end+1));
				charSkip++;
				// exclude space
				if (str.charAt(end) == ' ' && !hyphenate)
				{
					j+=charSkip;
					w+=wordWidth;			
					break;
				
				}
				else
				if (str.charAt(end) == '\n')
				{
					vec.addElement(str.substring(start,end));
					w = 0;
					j+=charSkip;
					start = j;
					break;
				}
				else
				if (w+wordWidth > width)
				{
					
					// Example with width 50 and every character 10 wide: "ab cd ef" gives "ab "
					// and "cd ef". The line keeps its trailing space, and j stays at the word
					// start so the word is measured again on the next line.
					if (w > 0)
					{
						vec.addElement(str.substring(start,j));
						w = 0;
						start = j;
					}
					// separate word in half
					else
					{
						vec.addElement(str.substring(start,end));
						start = end;
						j = end;
						w = 0;
					}
					break;
				}
				else
				if (end == str.length()-1)
				{
					j = str.length();
				}
			}
		}
		
		// The remaining text after the last break always becomes the final line, even if it is
		// empty.
		vec.addElement(str.substring(start,str.length()));
		
		String[] ret = new String[vec.size()];
		vec.copyInto(ret);
		vec.removeAllElements();

		return ret;
	}
}
