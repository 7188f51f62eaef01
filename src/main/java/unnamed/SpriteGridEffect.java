/*
 * Fills the screen row by row with randomly chosen sprites on an overlapping grid, keeping a block
 * of cells above every item empty, then finishes duration milliseconds after the last row is
 * filled. update must run first: it sizes the grid from the screen, resets cellFrames, rowCounts
 * and the jitter offsets, and picks the starting row. tick places four sprites per call into free
 * cells of the current row. paint draws the tiles and cursors and then every filled cell over them
 * until the effect is finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteGridEffect extends Effect {
	/**
	 * Marks a cell kept empty; paint skips it just like an unfilled cell (-1).
	 */
	private static final int TRANS = 5;
	
	private int columns;
	private int rows;
	private boolean reversed;
	
	private ImageRegion[] frames;
	private int frameCount;
	private int cellWidth;
	private int cellHeight;
	
	private int currentRow;
	private int cellsInRow;
	private int duration;
	private int[] cellFrames;
	private int[] rowCounts;
	private int[] offsets;
	
	private boolean filled;
	private long startTime;
	
	public static SpriteGridEffect createScattered(int duration) {
		return new SpriteGridEffect(ChatSprites.getSmallIconSprites(), false, duration);
	}
	public static SpriteGridEffect createLined(int duration) {
		return new SpriteGridEffect(ChatSprites.getButtonSprites(), false, duration);
	}

	public SpriteGridEffect(ImageRegion[] sprites, boolean reversed, int duration) {
		super(1);
		this.duration = duration;
		
		this.frames = sprites;
		this.reversed = reversed;
		
		this.frameCount = sprites.length;
		this.cellHeight = sprites[0].height;
		this.cellWidth = sprites[0].width;
	}
	
	public Effect copy() {
		return new SpriteGridEffect(frames, reversed, duration);
	}
	
	public void update(long time, ChatScreen screen, ScrollView view) {
		// horizontal distance between neighbouring cells
		int cellStep = (cellWidth << 1) / 3;
		
		// Cells sit 2/3 of a sprite apart, hence the 3/2 factor: a 240-pixel total with 16-pixel
		// sprites gives 240*3/32 + 2 = 24 columns.
		columns = screen.segmentTotal * 3 / (2 * cellWidth) + 2;
		rows = screen.segmentHeight * 3 / (2 * cellHeight) + 1;

		currentRow = 0;
		cellsInRow = 0;
		if (reversed) {
			currentRow = rows - 1;
		}
		cellFrames = new int[columns * rows];
		// Two jitter values per cell, x at 2*index and y at 2*index + 1.
		offsets = new int[(columns * rows) << 1];
		rowCounts = new int[rows];
		int xWiggle = cellWidth / 4;
		int yWiggle = cellHeight / 8;
		for (int a = 0; a < cellFrames.length; ++a) {
			cellFrames[a] = -1;
			offsets[a << 1] = DeviceUtils.nextInRange(-xWiggle, xWiggle);
			offsets[(a << 1) + 1] = DeviceUtils.nextInRange(-yWiggle, yWiggle);
		}
		for (int a = 0; a < screen.items.size(); ++a) {
			Item item = (Item)screen.items.elementAt(a);
			
			// Column of the item's left cell in grid units; the two columns from here on must lie
			// inside the grid or the store indexes past the array.
			int start = item.slot * view.itemWidth / cellStep;
			final int width = 2;
			for (int x = 0; x < width; ++x) {
				// rows 1 to 5 above an item stay free, as far as the grid has them
				for (int y = 1; y <= 5 && y < rows; ++y) {
					cellFrames[start + x + y * columns] = TRANS;
				}
				for (int y = 1; y <= 5 && y < rows; ++y) {
					// Reserved cells count toward each row's fill total, so tick reaches the end
					// of a row without placing sprites in them.
					++rowCounts[y];
				}
			}
		}
		startTime = time;
		// Reversed starts at the last row and is marked filled at once.
		currentRow = reversed?rows - 1:0;
		if (reversed) {
			filled = true;
		}
		cellsInRow = rowCounts[currentRow];
	}
	public int tick(long time, ChatScreen screen, ScrollView view) {
		// After the last row is filled, waits duration from that moment before reporting the
		// effect finished.
		if (filled) {
			if (time >= startTime + duration) {
				finished = true;
				return 20;
			}
			return 20;
		}
		final int amount = 4;
		for (int a = 0; a < amount; ++a) {
			// Random start column; the scan below wraps to column 0 at the right edge.
			int targetColumn = DeviceUtils.nextInRange(0, columns - 1);
			// move on to the next free cell of the current row
			while (cellFrames[currentRow * columns + targetColumn] != -1) {
				++targetColumn;
				if (targetColumn >= columns) {
					targetColumn = 0;
				}
			}
			cellFrames[currentRow * columns + targetColumn] = DeviceUtils.nextInRange(0, frameCount - 1);
			++cellsInRow;
			// A row counts as done once placed plus reserved cells reach columns - 1, so one cell
			// per row can stay empty.
			if (cellsInRow >= columns - 1) {
				cellsInRow = 0;
				++currentRow;
				if (currentRow >= rows) {
					filled = true;
					startTime = time;
					return 20;
				}
				cellsInRow = rowCounts[currentRow];
			}
		}
		return 20;
	}

	public void paint(Graphics g, ChatScreen screen, ScrollView view) {
		view.paintTiles(g, screen);
		view.paintCursors(g, screen);
		
		if (finished) {
			return;
		}
		// Scroll offsets are 16.16 fixed point; row 0 sits 7 pixels above segmentHeight, and
		// higher rows step upward by 2/3 of a sprite height.
		int effectY = (screen.segmentHeight - 7 - (view.scrollY >> 16));
		int effectX = (-view.scrollX) >> 16;

		int columns = this.columns;
		
		int cellWidth = (this.cellWidth << 1) / 3;
		int cellHeight = (this.cellHeight << 1) / 3;
		
		// Only on-screen columns are drawn, plus one extra on each side: effectX = -100 with a
		// 10-pixel step gives xStart 9.
		int xStart = -effectX / cellWidth - 1;
		int xEnd = xStart + (view.width / cellWidth) + 2;
		if (xStart < 0) { xStart = 0; }
		if (xEnd > columns) { xEnd = columns; }
		
		int[] singleFrames = cellFrames;
		int[] singleOffsets = offsets;
		ImageRegion[] sprites = frames;
		
		for (int y = 0; y < rows; ++y) {
			for (int x = xStart; x < xEnd; ++x) {
				int index = y * columns + x;
				int frame = singleFrames[index];
				if (frame == -1 || frame == TRANS) {
					continue;
				}
				sprites[frame].draw(g, x * cellWidth + effectX + singleOffsets[index << 1], effectY - y * cellHeight + singleOffsets[(index << 1) + 1]);
			}
		}
	}
}
