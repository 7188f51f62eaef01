package unnamed;

public final class Theme {
	public static Theme instance;

	public AppFont defaultFont;
	public AppFont titleFont;

	public Skin buttonStyle;
	public Skin labelStyle;

	private Skin backgroundTile;

	public Object[] focusedSkin;
	public Object[] normalSkin;

	public int textColor;
	public int highlightColor;

	/**
	 * Fills a theme with fonts, skins and colors. A skin array holds, in order, two StateColor
	 * entries and two Integer entries, which applyStyle relies on.
	 */
	public static void initialize(Theme theme) {
		theme.defaultFont = SkinFactory.getSmallFont();
		theme.titleFont = theme.defaultFont.withBold();

		theme.focusedSkin = new Object[]{
				new StateColor(new int[][]{
						{1}, {2}
				}, new int[]{
						0xffffff, 0xfffdb7
				}),
				new StateColor(0),
				new Integer(1),
				new Integer(1),
		};
		theme.normalSkin = new Object[]{
				new StateColor(new int[][]{
						{1}, {2}
				}, new int[]{
						0xffffff, 0xfffdb7
				}),
				new StateColor(0),
				new Integer(1),
				new Integer(1),
		};

		theme.buttonStyle = Skin.gradientSplit(
				0x686870,
				0x494950,
				0x222222, 0x2d2d34, 45);
		theme.buttonStyle.topColor = 0x414141;
		theme.labelStyle = Skin.solid(0x9c8772);
		theme.labelStyle.topColor = 0x333333;
		theme.labelStyle.topInnerColor = 0xe4dfd8;

		theme.textColor = 0xbbbbbb;
		theme.highlightColor = 0xffbb1e;

		if (theme.backgroundTile == null) {
			// 32x32 ARGB tile: half-transparent white when alpha blending is available, otherwise
			// alternating opaque white pixels.
			int[] buf = new int[1024];
			if (RenderCanvas.alphaSupported) {
				for (int i = 0, n = buf.length; i < n; i++) {
					buf[i] = 0x77ffffff;
				}
			} else {
				// checkerboard pattern
				for (int i = 0; i < 32; i++) {
					for (int j = i % 2 == 0 ? 0 : 1; j < 32; j += 2) {
						buf[(i << 5) + j] = -1;
					}
				}
			}

			theme.backgroundTile = Skin.ofImage(new ImageRegion(buf, 32, 32), true);
		}
	}

	/**
	 * Colors are copied so that each widget gets its own instances, not the theme's.
	 */
	public static void applyStyle(Object[] style, WrappedText widget) {
		widget.textColor = ((StateColor) style[0]).copy();
		widget.highlightColor = ((StateColor) style[1]).copy();
		widget.shadowX = (Integer) style[2];
		widget.shadowY = (Integer) style[3];
	}
}
