/*
 * Wraps a shared PixelSource and draws either all of it or a sub-rectangle of it with the top-left
 * corner at a given point. Constructors build the source from PNG bytes or ARGB pixels, or take an
 * existing source with an optional rectangle; regionX of -1 marks whole-image drawing. width and
 * height give the drawn size, and they also size the placeholder that both draw methods paint
 * while the source holds no image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageRegion {
	public PixelSource texture;
	public int width;
	public int height;
	
	/**
	 * -1 means the whole image is drawn; any other value is the left edge of the rectangle passed
	 * to drawRegion.
	 */
	private int regionX = -1;
	private int regionY;
	private int regionWidth;
	private int regionHeight;
	
	public ImageRegion(byte[] pngData) {
		Image image = Image.createImage(pngData, 0, pngData.length);
		
		this.texture = new PixelSource(image, width = image.getWidth(), height = image.getHeight());
	}
	public ImageRegion(int[] rgb, int width, int height) {
		Image image = Image.createRGBImage(rgb, width, height, true);
		
		this.texture = new PixelSource(image, this.width = image.getWidth(), this.height = image.getHeight());
	}
	public ImageRegion(PixelSource image, int x, int y, int width, int height) {
		this.texture = image;
		regionX = x;
		regionY = y;
		regionWidth = width;
		this.width = width;
		regionHeight = height;
		this.height = height;
		
		// A rectangle covering the whole source falls back to whole-image drawing, e.g. (0, 0, 64,
		// 32) on a 64x32 source.
		if (x == 0 && y == 0 && width == image.width && height == image.height) {
			regionX = -1;
		}
		if (x >= image.width) { regionX = image.width - 1; }
		if (x + width > image.width) {
			regionWidth = image.width - x;
		}
		if (y >= image.height) { regionY = image.height - 1; }
		if (y + height > image.height) {
			regionHeight = image.height - y;
		}
		
		// Tests the untrimmed x and width, so a rectangle reaching past the source's right or
		// bottom edge throws.
		if (x + width > this.texture.width || y + height > this.texture.height) {
			throw new IllegalArgumentException("915937519");
		}
	}
	public ImageRegion(PixelSource image) {
		this.texture = image;
		regionX = -1;
		this.width = image.width;
		this.height = image.height;
	}
	public ImageRegion(ImageRegion source, int x, int y, int width, int height) {
		this(source.texture, x, y, width, height);
	}
	
	public void draw(Graphics g, int x, int y) {
		Image image = texture.image;
		// Without an image, paints a white box of the drawn size with a blue cross from corner to
		// corner.
		if (image == null) {
			g.setColor(0xffffff);
			g.fillRect(x, y, this.width, this.height);
			g.setColor(0xff);
			g.drawLine(x, y, x + this.width - 1, y + this.height - 1);
			g.drawLine(x + this.width - 1, y, x, y + this.height - 1);
			return;
		}
		if (regionX == -1) {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, 0, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public void drawTransformed(Graphics g, int x, int y, boolean flipX, boolean flipY) {
		Image image = texture.image;
		if (image == null) {
			g.setColor(0xffffff);
			g.fillRect(x, y, this.width, this.height);
			g.setColor(0xff);
			g.drawLine(x, y, x + this.width - 1, y + this.height - 1);
			g.drawLine(x + this.width - 1, y, x, y + this.height - 1);
			return;
		}
		if (regionX == -1) {
			// Transform 2 is the MIDP mirror (Sprite.TRANS_MIRROR) and 1 is the mirror rotated by
			// 180 degrees, which flips vertically; flipX wins when both flags are set, and neither
			// flag gives 0, no transform.
			g.drawRegion(image, 0, 0, width, height, flipX?2:(flipY?1:0), x, y, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawRegion(image, regionX, regionY, regionWidth, regionHeight, flipX?2:(flipY?1:0), x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
