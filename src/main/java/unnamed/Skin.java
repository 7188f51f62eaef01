/*
 * Paints rectangular backgrounds onto an MIDP Graphics, one of several looks chosen by an integer
 * type code that the static factories set. The fields are shared between looks and mean different
 * things per type: size holds a step height, a third color or a lightened color depending on type.
 * A caller builds a skin with a factory, may chain setInsets and setPadding, calls setState before
 * painting so that a multi-state skin can pick its child, and then calls paint. paint shrinks the
 * rectangle by the insets, clamps it to maxWidth and maxHeight, draws the type's fill and then
 * draws any border lines whose colors are not -1. Composite and multi-state skins paint by calling
 * paint on the skins they hold.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Skin {
	/**
	 * Type -1 matches no case in paint, so only the border step runs, and it draws nothing while
	 * every border color on this shared instance stays -1.
	 */
	public static final Skin NONE = new Skin(-1);
	
	/**
	 * Selects the branch in paint: 0 solid, 1 vertical gradient, 2 two-part gradient, 3 child
	 * picked by state, 4 centered image, 5 tiled image, 6 two stacked skins, 9 beveled tab, 10
	 * light frame; cases 7 and 8 are also handled.
	 */
	public int type;
	
	public int color;
	private int color2;
	/**
	 * Step height in rows for type 1, third color for type 2, lightened edge color for type 9,
	 * corner size for type 8.
	 */
	private int size;
	/**
	 * Fourth color for type 2; inner outline color for type 9, where -1 turns the inner outline
	 * off.
	 */
	private int accent;
	/**
	 * Percentage of the height given to the upper gradient for type 2; inner rectangle color for
	 * type 9.
	 */
	private int ratio;
	/**
	 * Selected flag for types 9 and 10; type 8 draws only when it is set.
	 */
	private boolean flipped;
	private boolean hasNotch;
	
	/**
	 * Skin array for type 3, ImageRegion for types 4 and 5, Image array for type 7, and for type 6
	 * the skin painted first.
	 */
	public Object content;
	/**
	 * State lists (int[][]) for type 3; for type 6 the skin painted over content.
	 */
	public Object secondary;
	/**
	 * Starts at Integer.MAX_VALUE so that the first setState call with any other value runs the
	 * type 3 matching.
	 */
	public int state = Integer.MAX_VALUE;
	/**
	 * Index into the type 3 skin array; -1 until multiState sets it to 0.
	 */
	private int selected = -1;
	
	/**
	 * When set, each outer border line stops one pixel short of both ends, leaving the corner
	 * pixels unpainted.
	 */
	public boolean inset;
	private int insetLeft;
	public int insetRight;
	private int insetTop;
	public int insetBottom;
	public int minLeft;
	public int minRight;
	public int minTop;
	public int minBottom;
	/**
	 * -1 means no limit; paint clamps the width after the insets are removed, keeping the left
	 * edge where it is.
	 */
	public int maxWidth = -1;
	private int maxHeight = -1;
	public int align;
	
	/**
	 * Types 1 and 2 paint their fill only when this is true; both gradient factories set it.
	 */
	private boolean gradient;
	
	/**
	 * Border colors; -1 turns a line off, and each inner line is drawn only when its outer line is
	 * also on.
	 */
	public int topColor = -1;
	public int topInnerColor = -1;
	public int bottomInnerColor = -1;
	public int bottomColor = -1;
	public int leftColor = -1;
	public int rightColor = -1;
	public int leftInnerColor = -1;
	public int rightInnerColor = -1;
	
	private Skin(final int type) {
		this.type = type;
	}

	/**
	 * Copies every field except inset, maxWidth, maxHeight and align, which take their defaults in
	 * the copy; content and secondary are the same references, so a type 3 copy shares its child
	 * skins and state lists with the original.
	 */
	public final Skin copy() {
		final Skin copy = new Skin(this.type);
		
		copy.color = this.color;
		copy.color2 = this.color2;
		copy.size = this.size;
		copy.accent = this.accent;
		copy.ratio = this.ratio;
		copy.flipped = this.flipped;
		copy.hasNotch = this.hasNotch;
		copy.content = this.content;
		copy.secondary = this.secondary;
		copy.state = this.state;
		copy.selected = this.selected;
		copy.gradient = this.gradient;
		copy.topColor = this.topColor;
		copy.bottomColor = this.bottomColor;
		copy.topInnerColor = this.topInnerColor;
		copy.bottomInnerColor = this.bottomInnerColor;
		copy.leftColor = this.leftColor;
		copy.leftInnerColor = this.leftInnerColor;
		copy.rightColor = this.rightColor;
		copy.rightInnerColor = this.rightInnerColor;
		
		copy.insetLeft = this.insetLeft;
		copy.insetRight = this.insetRight;
		copy.insetTop = this.insetTop;
		copy.insetBottom = this.insetBottom;
		copy.minLeft = this.minLeft;
		copy.minRight = this.minRight;
		copy.minTop = this.minTop;
		copy.minBottom = this.minBottom;
		
		return copy;
	}
	
	public static Skin solid(final int color) {
		final Skin skin = new Skin(0);
		
		skin.color = color;
		
		return skin;
	}
	
	/**
	 * Fills width*height pixels with the same int, alpha bits included (a 4x2 fill gives 8
	 * pixels), and wraps them as a tiled image skin.
	 */
	public static Skin ofBitmapFill(final int color, final int width, final int height) {
		final int len = width * height;
		
		final int[] rgb = new int[len];
		for (int i = 0; i < len; ++i) {
			rgb[i] = color;
		}
		
		return Skin.ofImage(new ImageRegion(rgb, width, height), true);
	}
	
	/**
	 * Tiled images become type 5 and repeat over the area; the others become type 4 and are drawn
	 * once, centered.
	 */
	public static Skin ofImage(final ImageRegion image, final boolean tiled) {
		final Skin skin = new Skin(tiled ? 5 : 4);
		
		skin.content = image;
		
		return skin;
	}
	
	public static Skin gradient(final int color, final int color2) {
		final Skin skin = new Skin(1);
		
		skin.gradient = true;
		skin.color = color;
		skin.color2 = color2;
		// A step of 1 makes paint draw the gradient one row at a time.
		skin.size = 1;
		
		return skin;
	}
	
	/**
	 * color3 and color4 are stored in size and accent; with ratio 25 and a height of 40, the top
	 * 10 rows blend color into color2 and the lower 30 rows blend color3 into color4.
	 */
	public static Skin gradientSplit(final int color, final int color2, final int color3, final int color4, final int ratio) {
		final Skin skin = new Skin(2);
		
		skin.gradient = true;
		skin.color = color;
		skin.color2 = color2;
		skin.size = color3;
		skin.accent = color4;
		skin.ratio = ratio;
		
		return skin;
	}
	
	/**
	 * stateValues[i] lists the state values that select stateSkins[i]; each padding side takes the
	 * largest value among the children, starting from 0, so the layout fits whichever child is
	 * shown (children with minLeft 2 and 5 give 5).
	 */
	public static Skin multiState(final int[][] stateValues, final Skin[] stateSkins) {
		final Skin skin = new Skin(3);
		
		skin.content = stateSkins;
		skin.secondary = stateValues;
		skin.selected = 0;
		
		int minLeft = 0, minRight = 0, minTop = 0, minBottom = 0;
		for (int i = 0; i < stateSkins.length; ++i) {
			if (minLeft < stateSkins[i].minLeft) minLeft = stateSkins[i].minLeft;
			if (minRight < stateSkins[i].minRight) minRight = stateSkins[i].minRight;
			if (minTop < stateSkins[i].minTop) minTop = stateSkins[i].minTop;
			if (minBottom < stateSkins[i].minBottom) minBottom = stateSkins[i].minBottom;
		}
		
		skin.minLeft = minLeft;
		skin.minRight = minRight;
		skin.minTop = minTop;
		skin.minBottom = minBottom;
		
		return skin;
	}
	
	/**
	 * Uses a fixed fill color with a black outline; when selected, paint reserves 9 rows at the
	 * bottom for a pointer.
	 */
	public static Skin lightFrame(final boolean isSelected) {
		final Skin skin = new Skin(10);
		
		skin.color = 0xFFF7C5;
		skin.color2 = 0;
		skin.flipped = isSelected;
		
		return skin;
	}
	
	/**
	 * Pixels where x+y is even get the color with alpha forced to opaque, and the rest keep 0, so
	 * row 0 fills columns 0, 2, 4 and row 1 fills columns 1, 3, 5; the 32x32 tile then repeats.
	 */
	public static Skin checkerboard(final int color) {
		final int width = 32, height = 32;
		final int opaqueColor = 0xff000000 | (color & 0x00ffffff);
		
		final int argb[] = new int[width * height];
		for (int y = 0; y < height; ++ y) {
			final boolean first = y % 2 == 0;
			for (int x = first ? 0 : 1; x < width; x += 2) {
				argb[y * width + x] = opaqueColor;
			}
		}
		
		return Skin.ofImage(new ImageRegion(argb, width, height), true);
	}
	
	public static Skin beveled(final int color, final int color2, final int color3, final int color4, final boolean flipped) {
		final Skin skin = new Skin(9);
		
		skin.color = color;
		skin.color2 = color2;
		skin.flipped = flipped;
		skin.hasNotch = true;
		
		// Gives 3 pixels on each side plus 7 on the notch side (the right side when flipped, the
		// left otherwise), which matches the edgeSize of 7 that paint uses.
		skin.minRight = skin.minLeft = skin.minTop = skin.minBottom = 3;
		if (flipped) skin.minRight += 7;
		else skin.minLeft += 7;
		
		// Each channel of color is multiplied by 2.5 and capped at 255 to give the gradient edge
		// color: 0x406080 becomes 160, 240, and 320 capped to 255, so 0xA0F0FF.
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		r = (r * 5) / 2;
		g = (g * 5) / 2;
		b = (b * 5) / 2;
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;
		skin.size = (r << 16) | (g << 8) | b;
		
		skin.accent = color3;
		skin.ratio = color4;
		
		return skin;
	}
	
	/**
	 * content (skin) is painted first and secondary (backSkin) second, both over the same
	 * rectangle, so backSkin ends up on top.
	 */
	public static Skin composite(final Skin backSkin, final Skin skin) {
		final Skin outer = new Skin(6);
		
		outer.secondary = backSkin;
		outer.content = skin;
		
		return outer;
	}
	
	/**
	 * Only paint reads the insets: they shrink the rectangle before anything is drawn. Returns
	 * this so calls can be chained.
	 */
	public final Skin setInsets(final int left, final int right, final int top, final int bottom) {
		this.insetLeft = left;
		this.insetRight = right;
		this.insetTop = top;
		this.insetBottom = bottom;
		
		return this;
	}
	
	/**
	 * paint does not read these minimums; they record the padding that layout code sees and that
	 * multiState takes its maxima from.
	 */
	public final Skin setPadding(final int left, final int right, final int top, final int bottom) {
		this.minLeft = left;
		this.minRight = right;
		this.minTop = top;
		this.minBottom = bottom;
		
		return this;
	}
	
	/**
	 * For types other than 3 this only records the value. For type 3 a repeated value does
	 * nothing; otherwise four passes, each looser than the one before, look for a match. The
	 * earliest pass wins, and within it the lowest child index, so state 9 against lists {{0},{8}}
	 * has no exact match in pass 0, but pass 1 clears bit 1, leaving 8, which picks child 1. With
	 * no match in any pass, child 0 is chosen.
	 */
	public final void setState(final int state) {
		if (this.type != 3) {
			this.state = state;
			
		} else {
			if (this.state != state) {
				this.state = state;
				int selected = 0;
				// each pass ignores more state bits (1, then 8, then 2) until a match is found
				for (int pass = 0, done = 0; pass < 4; ++pass) {
					for (int i = 0, len = ((int[][]) this.secondary).length; i < len; ++i) {
						final int states[] = ((int[][]) this.secondary)[i];
						for (int j = 0; j < states.length; ++j) {
							boolean equal = false;
							int a = states[j];
							int b = state;
							// Pass 0 needs an exact match; later passes clear the ignored bits on
							// both sides before comparing.
							if (pass == 0) {
								equal = a == b;
							} else {
								if (pass > 0) {
									if ((a & 1) != 0)   a ^= 1;
									if ((b & 1) != 0)   b ^= 1;
								}
								if (pass >= 2) {
									if ((a & 8) != 0)   a ^= 8;
									if ((b & 8) != 0)   b ^= 8;
								}
								if (pass >= 3) {
									if ((a & 2) != 0)   a ^= 2;
									if ((b & 2) != 0)   b ^= 2;
								}
								equal = a == b;
							}
							if (equal) {
								selected = i;
								done = 1;
								break;
							}
						}
						// done carries the match out of the two outer loops so that no later entry
						// can replace it.
						if (done != 0) break;
					}
					if (done != 0) break;
				}
				this.selected = selected;
			}
		}
	}
	
	/**
	 * Integer square root by Newton's method; zero and negative input give 0. Traced examples: 10
	 * gives 3, 12 gives 3, 15 gives 4.
	 */
	public static int sqrt(final int x) {
		int root = x;
		if (x <= 0) return 0;
		// The starting guess depends on which bytes of x are nonzero, so large inputs begin near
		// their root; inputs up to 4 start from x itself.
		int g = (x & 0xffff0000) > 0
				?
				(x & 0xff000000) > 0   ?   0x3fff   :   0x03ff
				:
				(x & 0x0000ff00) > 0   ?   0x003f   :   x > 4   ?   0x0007   :   x;
		// Newton iteration, each step rounded up
		while (true) {
			final int sum = x / g + g;
			// Rounds the average of g and x/g up; the loop stops as soon as the guess no longer
			// falls below the previous root.
			g = sum / 2 + (sum & 1);
			if (root <= g) break;
			root = g;
		}
		// The rounded-up iteration can stop one too high when x equals root*(root-1); for 12 it
		// stops at 4, and since 12/4 is 3 with no remainder, the result drops to 3.
		if (x / root == root - 1 && x % root == 0) root--;
		return root;
	}
	
	/**
	 * The result depends on the current Graphics clip and color; types 5 and 7 save and restore
	 * the clip, and the others leave the last color they used as the current color.
	 */
	public final void paint(final Graphics g, int x, int y, int w, int h) {
		x += this.insetLeft;
		y += this.insetTop;
		w -= this.insetLeft + this.insetRight;
		h -= this.insetTop + this.insetBottom;
		
		if (this.maxWidth != -1   &&   w > this.maxWidth) w = this.maxWidth;
		if (this.maxHeight != -1   &&   h > this.maxHeight) h = this.maxHeight;
		
		// An empty or negative area returns before anything, borders included, is drawn.
		if (w <= 0   ||   h <= 0) return;
		// Inclusive last column, the endpoint that drawLine expects.
		final int right = x + w - 1;
		
		switch (this.type) {
		
		case 0:
			g.setColor(this.color);
			g.fillRect(x, y, w, h);
			break;
			
		case 1: {
			final int c1 = this.color;
			final int c2 = this.color2;
			final int r1 = (c1 >> 16) & 0xff;
			final int g1 = (c1 >> 8) & 0xff;
			final int b1 = (c1) & 0xff;
			final int r2 = (c2 >> 16) & 0xff;
			final int g2 = (c2 >> 8) & 0xff;
			final int b2 = (c2) & 0xff;
			
			final int STEPS = this.size;
			
			// Areas taller than 100 rows get a flat fill of the first color instead of a gradient.
			if (this.gradient)
				if (h > 100) {
					g.setColor(c1);
					g.fillRect(x, y, w, h);
				}
				
				else if (STEPS == 1) {
					// Each row mixes the colors by distance from the top; with h=4 and a red
					// channel going from 255 to 0, the rows get 255, 191, 127 and 63, so the last
					// row never reaches the second color exactly.
					for (int y1 = y, endY = y + h; y1 < endY; ++y1) {
						final int bottomWeight = y1 - y, topWeight = h - bottomWeight;
						g.setColor(((r1 * topWeight + r2 * bottomWeight) / h << 16)   |   ((g1 * topWeight + g2 * bottomWeight) / h << 8)   |   (b1 * topWeight + b2 * bottomWeight) / h);
						g.drawLine(x, y1, right, y1);
					}
					
				} else {
					// Draws bands STEPS rows tall and then redraws the last STEPS rows one line at
					// a time so the bottom edge is exact; with h=10 and STEPS=3, bands start at
					// rows 0, 3 and 6, then rows 7, 8 and 9 are drawn singly.
					for (int y1 = y, endY = y + h - STEPS; y1 < endY; y1 += STEPS) {
						final int bottomWeight = y1 - y, topWeight = h - bottomWeight;
						g.setColor(((r1 * topWeight + r2 * bottomWeight) / h << 16)   |   ((g1 * topWeight + g2 * bottomWeight) / h << 8)   |   (b1 * topWeight + b2 * bottomWeight) / h);
						g.fillRect(x, y1, w, STEPS);
					}
					for (int y1 = y + h - STEPS, endY = y + h; y1 < endY; ++y1) {
						final int bottomWeight = y1 - y, topWeight = h - bottomWeight;
						g.setColor(((r1 * topWeight + r2 * bottomWeight) / h << 16)   |   ((g1 * topWeight + g2 * bottomWeight) / h << 8)   |   (b1 * topWeight + b2 * bottomWeight) / h);
						g.drawLine(x, y1, right, y1);
					}
				}
			}
			break;
			
		case 2: {
			final int c1 = this.color;
			final int c2 = this.color2;
			final int c3 = this.size;
			final int c4 = this.accent;
			// Integer percentage of the height; h=40 with ratio 25 gives h2=10 and h3=30.
			final int h2 = (h * this.ratio) / 100;
			
			final int r1 = (c1 >> 16) & 0xff;
			final int g1 = (c1 >> 8) & 0xff;
			final int b1 = (c1) & 0xff;
			final int r2 = (c2 >> 16) & 0xff;
			final int g2 = (c2 >> 8) & 0xff;
			final int b2 = (c2) & 0xff;
			final int r3 = (c3 >> 16) & 0xff;
			final int g3 = (c3 >> 8) & 0xff;
			final int b3 = (c3) & 0xff;
			final int r4 = (c4 >> 16) & 0xff;
			final int g4 = (c4 >> 8) & 0xff;
			final int b4 = (c4) & 0xff;
			
			if (this.gradient) {
				// When h2 or h3 is 0 the matching loop does not run, so neither divisor is used.
				for (int y1 = y, endY = y + h2; y1 < endY; ++y1) {
					final int bottomWeight = y1 - y, topWeight = h2 - bottomWeight;
					g.setColor(((r1 * topWeight + r2 * bottomWeight) / h2 << 16)   |   ((g1 * topWeight + g2 * bottomWeight) / h2 << 8)   |   (b1 * topWeight + b2 * bottomWeight) / h2);
					g.drawLine(x, y1, right, y1);
				}
				final int h3 = h - h2;
				for (int y1 = y + h2, endY = y + h; y1 < endY; ++y1) {
					final int bottomWeight = y1 - y - h2, topWeight = h3 - bottomWeight;
					g.setColor(((r3 * topWeight + r4 * bottomWeight) / h3 << 16)   |   ((g3 * topWeight + g4 * bottomWeight) / h3 << 8)   |   (b3 * topWeight + b4 * bottomWeight) / h3);
					g.drawLine(x, y1, right, y1);
				}
			}
			}
			break;
		
		// Hands the whole area to the child picked by the last setState call.
		case 3: ((Skin[]) this.content)[this.selected].paint(g, x, y, w, h); break;
		
		case 4: {
			final ImageRegion img = (ImageRegion) this.content;
			// Centers the image; an image larger than the area gets negative offsets and overhangs
			// on both sides.
			img.draw(g, x + (w - img.width) / 2, y + (h - img.height) / 2);
			}
			break;
		
		case 5: {
			// Saves the clip, narrows it to the area so partial tiles are cut off, and restores it
			// after the tiling.
			final int clipx = g.getClipX(), clipy = g.getClipY(), clipw = g.getClipWidth(), cliph = g.getClipHeight();
			g.clipRect(x, y, w, h);
			final ImageRegion ico = (ImageRegion) this.content;
			final int icoW = ico.width, icoH = ico.height;
			// An area no wider than one tile needs a single column and one no taller needs a
			// single row; otherwise tiles fill a grid from the top-left corner.
			if (w <= icoW) {
				for (int y1 = y, endY = y + h - 1; y1 <= endY; y1 += icoH)   ico.draw(g, x, y1);
			} else if (h <= icoH) {
				for (int x1 = x, endX = right; x1 <= endX; x1 += icoW)   ico.draw(g, x1, y);
			} else {
				for (int x1 = x; x1 <= right; x1 += icoW) {
					for (int y1 = y, endY = y + h - 1; y1 <= endY; y1 += icoH) {
						ico.draw(g, x1, y1);
					}
				}
			}
			g.setClip(clipx, clipy, clipw, cliph);
			}
			break;
			
		case 6:
			// The content skin is drawn first, then secondary over it, with the same rectangle; a
			// null part is skipped.
			if (this.content != null)   ((Skin) this.content).paint(g, x, y, w, h);
			if (this.secondary != null)   ((Skin) this.secondary).paint(g, x, y, w, h);
			break;
			
		case 7: {
			final int clipx = g.getClipX(), clipy = g.getClipY(), clipw = g.getClipWidth(), cliph = g.getClipHeight();
			final Image images[] = (Image[]) this.content;
			// Every border side uses the thickness stored in color. The images form a 3x3 grid: 0,
			// 2, 6 and 8 are the corners, 1 and 7 are tiled along the top and bottom, 3 and 5 are
			// tiled down the sides, and 4 is not drawn.
			final int top = this.color, right2 = this.color, bottom = this.color, left = this.color;
			
			if (images[0] != null)   g.drawImage(images[0], x, y, Graphics.LEFT | Graphics.TOP);
			if (images[2] != null)   g.drawImage(images[2], x + w - right2, y, Graphics.LEFT | Graphics.TOP);
			if (images[6] != null)   g.drawImage(images[6], x, y + h - bottom, Graphics.LEFT | Graphics.TOP);
			if (images[8] != null)   g.drawImage(images[8], x + w - right2, y + h - bottom, Graphics.LEFT | Graphics.TOP);
			
			// Clips to the strip between the corners so the tiled top and bottom pieces stop short
			// of the corner images.
			g.clipRect(x + left, y, w - left - right2, h);
			Image ic;
			if ((ic = images[1]) != null) {
				for (int x1 = x + left, endX = x + w - right2, icW = ic.getWidth(); x1 <= endX; x1 += icW)   g.drawImage(ic, x1, y, Graphics.LEFT | Graphics.TOP);
			}
			if ((ic = images[7]) != null) {
				for (int x1 = x + left, endX = x + w - right2, icW = ic.getWidth(), y1 = y + h - bottom; x1 <= endX; x1 += icW)   g.drawImage(ic, x1, y1, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(clipx, clipy, clipw, cliph);
			
			g.clipRect(x, y + top, w, h - top - bottom);
			if ((ic = images[3]) != null) {
				for (int y1 = y + top, endY = y + h - bottom, icH = ic.getHeight(); y1 <= endY; y1 += icH)   g.drawImage(ic, x, y1, Graphics.LEFT | Graphics.TOP);
			}
			if ((ic = images[5]) != null) {
				for (int y1 = y + top, endY = y + h - bottom, icH = ic.getHeight(), x1 = x + w - right2; y1 <= endY; y1 += icH)   g.drawImage(ic, x1, y1, Graphics.LEFT | Graphics.TOP);
			}
			g.setClip(clipx, clipy, clipw, cliph);
			}
			break;
			
		case 8: {
			final int c1 = this.size;
			final int w2 = c1, h2 = c1;
			
			// Draws an octagon with corners cut off by size pixels, filled in color and outlined
			// in color2; when flipped is false this case draws nothing.
			if (this.flipped) {
				final int bottom = y + h - 1;
				g.setColor(this.color);
				g.fillRect(x + w2, y, w - w2 - w2, h);
				g.fillRect(x, y + h2, w, h - h2 - h2);
				
				g.fillTriangle(x + w2, y, x + w2, y + h2, x, y + h2);
				g.fillTriangle(right - w2, y, right, y + h2, right - w2, y + h2);
				g.fillTriangle(x, bottom - h2, x + w2, bottom - h2, x + w2, bottom);
				g.fillTriangle(right - w2, bottom - h2, right, bottom - h2, right - w2, bottom);
				
				g.setColor(this.color2);
				g.drawLine(x + w2, y, right - w2, y);
				g.drawLine(right - w2, y, right, y + h2);
				g.drawLine(right, y + h2, right, bottom - h2);
				g.drawLine(right, bottom - h2, right - w2, bottom);
				g.drawLine(x + w2, bottom, right - w2, bottom);
				
				g.drawLine(x, bottom - h2, x + w2, bottom);
				g.drawLine(x, y + h2, x, bottom - h2);
				g.drawLine(x, y + h2, x + w2, y);
			}
			}
			break;
			
		case 9: {
			final int bottom2 = y + h - 1;
			
			final boolean isSelected = this.flipped;
			final int color = this.color2;
			
			// A notch 7 pixels wide matches the extra padding that beveled sets.
			final int edgeSize = this.hasNotch ? 7 : 0;
			// The body runs from edgeX1 to strokeX: when unselected it is shifted right, leaving
			// the notch on the left; when selected it starts at x and ends 7 pixels short of the
			// right edge.
			int edgeX1 = x + edgeSize, strokeX = right;
			if (isSelected) {
				edgeX1 = x;
				strokeX = right - edgeSize;
			}
			
			final int color2 = this.size;		// gradient edge
			final int color3 = this.color;		// gradient middle
			final int r2 = (color2 >> 16) & 0xff;
			final int g2 = (color2 >> 8) & 0xff;
			final int b2 = (color2) & 0xff;
			final int r3 = (color3 >> 16) & 0xff;
			final int g3 = (color3 >> 8) & 0xff;
			final int b3 = (color3) & 0xff;
			// The upper gradient takes 3/5 of the inner height, at most 20 rows, and the lower one
			// the rest, at most 12; h=30 gives an inner height of 28, split into 16 and 12.
			int gradUpperHeight = ((h - 2) * 3) / 5;   if (gradUpperHeight > 20) gradUpperHeight = 20;
			int gradLowerHeight = (h - 2) - gradUpperHeight;   if (gradLowerHeight > 12) gradLowerHeight = 12;
			final int gradLeft = edgeX1 + 1, gradRight = strokeX - 1;
			int gradY, gradEndY;
			// Blends the edge color into the middle color from the top down.
			for (gradY = y + 1, gradEndY = gradY + gradUpperHeight; gradY <= gradEndY; ++gradY) {
				final int bottomWeight = gradY - y, topWeight = gradUpperHeight - bottomWeight;
				g.setColor(((r2 * topWeight + r3 * bottomWeight) / gradUpperHeight << 16)   |   ((g2 * topWeight + g3 * bottomWeight) / gradUpperHeight << 8)   |   (b2 * topWeight + b3 * bottomWeight) / gradUpperHeight);
				g.drawLine(gradLeft, gradY, gradRight, gradY);
			}
			gradY = y + 1 + gradUpperHeight;
			gradEndY = y + 1 + h - gradLowerHeight;
			// Fills the rows between the two gradients with the color left by the last upper row.
			if (gradEndY > gradY) g.fillRect(gradLeft, gradY, gradRight - gradLeft + 1, gradEndY - gradY);
			// The lower rows blend back from the middle color to the edge color; bottomWeight runs
			// from 0 up to gradLowerHeight-1.
			for (gradY = gradEndY, gradEndY = y + h; gradY <= gradEndY; ++gradY) {
				final int bottomWeight = gradY - gradEndY + gradLowerHeight - 1, topWeight = gradLowerHeight - bottomWeight;
				g.setColor(((r3 * topWeight + r2 * bottomWeight) / gradLowerHeight << 16)   |   ((g3 * topWeight + g2 * bottomWeight) / gradLowerHeight << 8)   |   (b3 * topWeight + b2 * bottomWeight) / gradLowerHeight);
				g.drawLine(gradLeft, gradY, gradRight, gradY);
			}
			
			// Outlines the body with 2-pixel diagonal corners.
			g.setColor(color);
			g.drawLine(edgeX1 + 2, y, strokeX - 2, y);
			g.drawLine(strokeX - 2, y, strokeX, y + 2);
			g.drawLine(strokeX, y + 2, strokeX, bottom2 - 2);
			g.drawLine(strokeX, bottom2 - 2, strokeX - 2, bottom2);
			
			g.drawLine(edgeX1 + 2, bottom2, strokeX - 2, bottom2);
			g.drawLine(edgeX1, bottom2 - 2, edgeX1 + 2, bottom2);
			g.drawLine(edgeX1, y + 2, edgeX1, bottom2 - 2);
			g.drawLine(edgeX1, y + 2, edgeX1 + 2, y);
			
			final int color4 = this.accent;
			// An accent of -1 skips the inner outline and gives the notch the averaged color
			// instead.
			if (color4 != -1) {
				final int left1 = edgeX1 + 1, top1 = y + 1, right1 = strokeX - 1, bottom1 = bottom2 - 1;
				
				g.setColor(color4);
				g.drawLine(left1 + 1, top1, right1 - 1, top1);
				g.drawLine(right1 - 1, top1, right1, top1 + 1);
				g.drawLine(right1, top1 + 1, right1, bottom1 - 1);
				g.drawLine(right1, bottom1 - 1, right1 - 1, bottom1);
				g.drawLine(left1 + 1, bottom1, right1 - 1, bottom1);
				g.drawLine(left1, bottom1 - 1, left1 + 1, bottom1);
				g.drawLine(left1, top1 + 1, left1, bottom1 - 1);
				g.drawLine(left1, top1 + 1, left1 + 1, top1);
				
				// ratio serves here as the color of the inner rectangle and its four short corner
				// ticks.
				g.setColor(this.ratio);
				g.drawRect(left1 + 1, top1 + 1, right1 - 2 - left1, bottom1 - top1 - 2);
				g.drawLine(left1 + 1, top1 + 2, left1 + 2, top1 + 2);
				g.drawLine(left1 + 1, bottom1 - 2, left1 + 2, bottom1 - 2);
				g.drawLine(right1 - 2, top1 + 2, right1 - 1, top1 + 2);
				g.drawLine(right1 - 2, bottom1 - 2, right1 - 1, bottom1 - 2);
				
				// The notch triangle sits 3 pixels above the bottom line and reaches 7 pixels out
				// into the notch area, on the side that flipped selects.
				if (edgeSize != 0) {
					final int x2 = edgeSize;
					final int y2 = 2;
					
					g.setColor(color4);
					if (isSelected) {
						g.fillTriangle(strokeX, bottom2 - y2 - 1, strokeX + x2, bottom2 - y2 - 1, strokeX, bottom2 - y2 - x2 - 1);
						g.setColor(color);
						g.drawLine(strokeX, bottom2 - y2 - 1, strokeX + x2, bottom2 - y2 - 1);
						g.drawLine(strokeX + x2, bottom2 - y2 - 1, strokeX, bottom2 - y2 - x2 - 1);
					} else {
						g.fillTriangle(edgeX1 + 1, bottom2 - y2 - 1, edgeX1 + 1 - x2, bottom2 - y2 - 1, edgeX1 + 1, bottom2 - y2 - x2 - 1);
						g.setColor(color);
						g.drawLine(edgeX1, bottom2 - y2 - 1, edgeX1 + 1 - x2, bottom2 - y2 - 1);
						g.drawLine(edgeX1 + 1 - x2, bottom2 - y2 - 1, edgeX1, bottom2 - y2 - x2);
					}
				}
				
			} else {
				if (edgeSize != 0) {
					final int x2 = edgeSize;
					final int y2 = 2;
					// Each channel is the average of the edge and middle colors, so the notch
					// blends in with the gradient.
					final int color5 = ((r2 + r3) / 2 << 16) | ((g2 + g3) / 2 << 8) | ((b2 + b3) / 2);
					
					g.setColor(color5);
					if (isSelected) {
						g.fillTriangle(strokeX, bottom2 - y2 - 1, strokeX + x2, bottom2 - y2 - 1, strokeX, bottom2 - y2 - x2 - 1);
						g.setColor(color);
						g.drawLine(strokeX, bottom2 - y2 - 1, strokeX + x2, bottom2 - y2 - 1);
						g.drawLine(strokeX + x2, bottom2 - y2 - 1, strokeX, bottom2 - y2 - x2 - 1);
					} else {
						g.fillTriangle(edgeX1 + 1, bottom2 - y2 - 1, edgeX1 + 1 - x2, bottom2 - y2 - 1, edgeX1 + 1, bottom2 - y2 - x2 - 1);
						g.setColor(color);
						g.drawLine(edgeX1, bottom2 - y2 - 1, edgeX1 + 1 - x2, bottom2 - y2 - 1);
						g.drawLine(edgeX1 + 1 - x2, bottom2 - y2 - 1, edgeX1, bottom2 - y2 - x2);
					}
				}
			}
			}
			break;
			
		case 10: {
			final int color = this.color;
			final int color3 = this.color2;
			final boolean isSelected = this.flipped;
			
			// When selected, 9 rows at the bottom are kept for the pointer, and the frame is drawn
			// in the remaining h3 rows.
			final int stub = isSelected   ?   9   :   0;
			int h3 = h - stub;
			
			g.setColor(color);
			// The fill sits one pixel inside the outline, and the outline's 2-pixel diagonals cut
			// the corners.
			g.fillRect(x + 1, y + 1, w - 3, h3 - 3);
			
			g.setColor(color3);
			g.drawLine(x + 2, y, x + w - 4, y);
			g.drawLine(x + 2, y + h3 - 2, x + w - 4, y + h3 - 2);
			g.drawLine(x, y + 2, x, y + h3 - 4);
			g.drawLine(x + w - 2, y + 2, x + w - 2, y + h3 - 4);
			
			g.drawLine(x + 2, y, x, y + 2);
			g.drawLine(x + w - 4, y, x + w - 2, y + 2);
			g.drawLine(x + 2, y + h3 - 2, x, y + h3 - 4);
			g.drawLine(x + w - 4, y + h3 - 2, x + w - 2, y + h3 - 4);
			
			if (isSelected) {
				if (w >= 22) {
					g.setColor(color);
					// The pointer sits 22 pixels in from the right edge and hangs down from the
					// frame's bottom line; a narrower frame has no room for it.
					final int sx = x + w - 13 - 9, sy = y + h3 - 2;
					g.fillTriangle(sx, sy, sx + 9, sy, sx, sy + 9);
					g.setColor(color3);
					g.drawLine(sx, sy, sx, sy + 9);
					g.drawLine(sx + 9, sy, sx, sy + 9);
				}
			}
			
			// Leaves the fill color as the current Graphics color when this case ends.
			g.setColor(color);
			}			
			break;
			
		}
		
		// border
		final boolean inset = this.inset;
		// Inclusive last row. The edges are drawn top, bottom, left, right, so where they meet at
		// a corner the later color wins.
		final int bottom2 = y + h - 1;
		final int tc = this.topColor, itc = this.topInnerColor, ibc = this.bottomInnerColor, bc = this.bottomColor, lc = this.leftColor, rc = this.rightColor, ilc = this.leftInnerColor, irc = this.rightInnerColor;
		
		if (tc != -1) {
			g.setColor(tc);
			if (inset) {
				g.drawLine(x + 1, y, right - 1, y);
			} else {
				g.drawLine(x, y, right, y);
			}
			
			// The top and bottom inner lines span the full width even when inset is set; the left
			// and right inner lines skip one pixel at each end.
			if (itc != -1) {
				g.setColor(itc);
				g.drawLine(x, y + 1, right, y + 1);
			}
		}
		
		if (bc != -1) {
			g.setColor(bc);
			if (inset) {
				g.drawLine(x + 1, bottom2, right - 1, bottom2);
			} else {
				g.drawLine(x, bottom2, right, bottom2);
			}
			
			if (ibc != -1) {
				g.setColor(ibc);
				g.drawLine(x, bottom2 - 1, right, bottom2 - 1);
			}
		}
		
		if (lc != -1) {
			g.setColor(lc);
			if (inset) {
				g.drawLine(x, y + 1, x, bottom2 - 1);
			} else {
				g.drawLine(x, y, x, bottom2);
			}
			
			if (ilc != -1) {
				g.setColor(ilc);
				g.drawLine(x + 1, y + 1, x + 1, bottom2 - 1);
			}
		}
		
		if (rc != -1) {
			g.setColor(rc);
			if (inset) {
				g.drawLine(right, y + 1, right, bottom2 - 1);
			} else {
				g.drawLine(right, y, right, bottom2);
			}
			
			if (irc != -1) {
				g.setColor(irc);
				g.drawLine(right - 1, y + 1, right - 1, bottom2 - 1);
			}
		}
	}
	
}
