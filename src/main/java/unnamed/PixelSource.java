/*
 * Holds an Image with its size and can replace it with a copy scaled up twofold by repeating each
 * pixel.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PixelSource {
	public Image image;
	public int width;
	public int height;
	public int refCount;
	
	public PixelSource(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}
	public PixelSource(Image image) {
		this.image = image;
		this.width = image.getWidth();
		this.height = image.getHeight();
	}
	
	public void doubleSize(boolean hasAlpha) {
		if (image == null) { return; }
		int width = image.getWidth() << 1;
		int height = image.getHeight() << 1;
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width / 2, height / 2);
		
		// Runs from the last pixel back to the first, so every source pixel at (x/2, y/2) is read
		// before its slot is overwritten; a 2x2 image becomes 4x4, with (3,3) taken from (1,1).
		for (int x = width - 1; x >= 0; --x) {
			for (int y = height - 1; y >= 0; --y) {
				rgb[y * width + x] = rgb[(y / 2) * width + (x / 2)];
			}
		}
		
		image = Image.createRGBImage(rgb, width, height, hasAlpha);
		this.width = width;
		this.height = height;
	}
}
