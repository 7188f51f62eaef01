/*
 * Hands out ImageRegion slices of two shared atlas images, chat-common.png and chat-rare.png, plus
 * a few textures loaded whole from their own files. Each atlas getter loads its atlas first if the
 * shared PixelSource has no image, then cuts regions from static [x, y, width, height] tables.
 * Group, panel and dialog results are kept in static caches; emote, arrow, badge and cursor
 * regions are built anew on every call. With Application.scaleGraphicsSetting on, a loader
 * enlarges the image on every load but doubles its tables in place only once. releaseImages can
 * drop both images, and the next getter then reloads them.
 */
package unnamed;

import com.belvivik.app.Application;

/**
 * Cached sprite sheets and UI skins for the chat screen.
 * Atlas-backed slices are lazily loaded and reused; some sprites are loaded
 * from dedicated textures.
 */
public final class ChatSprites {
	// === Atlas images ===
	private static PixelSource commonImage = new PixelSource(null, 32767, 32767);
	/**
	 * Becomes true once the common tables have been doubled, so a reload after releaseImages does
	 * not double them a second time; it stays false while scaling is off.
	 */
	private static boolean commonLoaded = false;
	/**
	 * Like commonImage, this PixelSource starts without an image; each getter tests its image
	 * field for null to decide whether to call the loader, and every region keeps a reference to
	 * this same object.
	 */
	private static PixelSource rareImage = new PixelSource(null, 32767, 32767);
	/**
	 * Plays the same once-only scaling role as commonLoaded, for the chat-rare tables.
	 */
	private static boolean rareLoaded = false;

	// === Region coordinate tables ===
	// Each table: [x, y, width, height] in atlas coordinates

	// chat-common.png regions
	private static int[] cursorRect = new int[]{173, 120, 15, 14};
	/**
	 * One row per tab; getTabSprites reads exactly three rows, matching the hard-coded array size
	 * there.
	 */
	private static int[][] tabRects = new int[][]{{169, 149, 8, 21}, {193, 46, 15, 28}, {120, 148, 19, 33}};
	private static int[] arrowRect = new int[]{17, 175, 13, 11};
	private static int[] arrowDownRect = new int[]{30, 175, 6, 11};
	/**
	 * Six rows, read in order by getButtonSprites; that method's loop bound must change together
	 * with this table.
	 */
	private static int[][] buttonRects = new int[][]{{173, 57, 20, 23}, {150, 83, 22, 22}, {193, 74, 15, 23}, {166, 34, 23, 23}, {150, 60, 23, 23}, {128, 84, 22, 23}};
	private static int[][] iconRects = new int[][]{{48, 0, 47, 36}, {139, 0, 43, 34}, {0, 0, 48, 54}, {0, 54, 46, 56}, {48, 36, 44, 57}, {95, 0, 44, 56}};
	private static int[][] smallIconRects = new int[][]{{182, 0, 26, 26}, {102, 92, 26, 26}, {139, 34, 27, 26}, {74, 93, 28, 25}, {46, 93, 28, 26}};
	private static int[] badgeRect = new int[]{0, 175, 17, 9};
	/**
	 * Eleven emotes, each holding two frames of four ints; getEmoteFrames accepts only indices 0
	 * to 10 to stay within these rows.
	 */
	private static int[][][] emoteRects = new int[][][]{{{173, 80, 20, 20}, {148, 107, 20, 20}}, {{172, 100, 20, 20}, {189, 26, 19, 20}}, {{20, 115, 20, 20}, {0, 155, 20, 20}}, {{20, 135, 20, 20}, {40, 119, 20, 20}}, {{20, 155, 20, 20}, {40, 139, 20, 20}}, {{60, 119, 20, 20}, {80, 118, 20, 20}}, {{40, 159, 20, 20}, {60, 139, 20, 20}}, {{80, 138, 20, 20}, {100, 118, 20, 20}}, {{60, 159, 20, 20}, {80, 158, 20, 20}}, {{100, 138, 20, 20}, {120, 128, 20, 20}}, {{0, 115, 20, 20}, {0, 135, 20, 20}}};
	/**
	 * Read once by getPanelSprite and then served from cachedPanel, so a later edit to these
	 * numbers only takes effect before the first call.
	 */
	private static int[] panelRect = new int[]{0, 110, 40, 5};
	private static int[][] bubbleRects = new int[][]{{173, 134, 13, 14}, {140, 128, 17, 16}, {100, 158, 20, 20}, {126, 60, 24, 24}, {128, 107, 20, 21}};
	private static int[][] faceRects = new int[][]{{157, 127, 16, 22}, {188, 120, 12, 22}, {156, 149, 13, 26}, {140, 144, 16, 27}, {193, 97, 15, 20}};
	private static int[] dialogRect = new int[]{92, 56, 34, 36};

	// chat-rare.png regions
	private static int[][][] rareSetA = new int[][][]{{{38, 77, 8, 8}, {0, 195, 13, 13}, {85, 182, 23, 23}}, {{98, 32, 8, 8}, {13, 195, 13, 13}, {150, 130, 23, 23}}};
	/**
	 * Three groups of three rects; getRareSetBSprites flattens them into nine regions in group
	 * order. rareSetA above has two groups of three and is flattened to six.
	 */
	private static int[][][] rareSetB = new int[][][]{{{30, 184, 24, 24}, {130, 181, 20, 20}, {197, 120, 16, 16}}, {{150, 188, 16, 16}, {38, 62, 12, 15}, {110, 100, 8, 14}}, {{175, 105, 23, 15}, {193, 139, 17, 15}, {201, 0, 11, 15}}};
	private static int[][] sparkRects = new int[][]{{30, 120, 30, 32}, {0, 163, 30, 32}, {60, 118, 30, 32}, {30, 152, 30, 32}, {90, 118, 30, 32}, {60, 150, 30, 32}, {120, 100, 30, 32}, {90, 150, 30, 32}};
	private static int[][] ballRects = new int[][]{{169, 0, 32, 36}, {0, 120, 30, 43}, {154, 66, 31, 39}, {122, 36, 32, 39}};
	private static int[][] rareSetD = new int[][]{{0, 42, 50, 20}, {50, 0, 48, 42}, {0, 0, 50, 42}};
	/**
	 * Flattened like rareSetB, so flat index 7 maps to rareSetE[2][1], which is {150, 105, 25, 25}
	 * before any scaling.
	 */
	private static int[][][] rareSetE = new int[][][]{{{173, 139, 20, 16}, {186, 36, 25, 25}, {38, 86, 36, 32}}, {{150, 172, 19, 16}, {60, 182, 25, 25}, {74, 86, 36, 32}}, {{172, 155, 19, 16}, {150, 105, 25, 25}, {98, 0, 36, 32}}};
	private static int[][] orbRects = new int[][]{{154, 36, 32, 30}, {120, 132, 30, 30}, {185, 66, 28, 30}};
	private static int[][] pipRects = new int[][]{{0, 104, 32, 16}, {110, 84, 32, 16}};
	private static int[][] crystalRects = new int[][]{{120, 162, 22, 19}, {108, 182, 22, 19}, {175, 120, 22, 19}, {150, 153, 22, 19}};
	private static int[][] gemRects = new int[][]{{86, 42, 36, 42}, {0, 62, 38, 42}, {134, 0, 35, 36}, {50, 42, 36, 44}};

	// Cached ImageRegion arrays
	private static ImageRegion[] cachedTabs;
	/**
	 * Each cache stays null until its getter first runs; from then on that getter returns the same
	 * array object to every caller instead of building a new one.
	 */
	private static ImageRegion[] cachedButtons;
	private static ImageRegion[] cachedIcons;
	private static ImageRegion[] cachedSmallIcons;
	private static ImageRegion cachedPanel;
	private static ImageRegion cachedDialog;
	private static ImageRegion[] cachedBubbles;
	private static ImageRegion[] cachedFaces;
	private static ImageRegion[] cachedRareB;
	private static ImageRegion[] cachedRareA;
	private static ImageRegion[] cachedRareE;
	private static ImageRegion[] cachedCrystals;
	private static ImageRegion[] cachedSparks;
	private static ImageRegion[] cachedBalls;
	private static ImageRegion[] cachedRareD;
	private static ImageRegion[] cachedOrbs;
	private static ImageRegion[] cachedPips;
	private static ImageRegion[] cachedGems;

	// === Atlas release ===

	/** Releases atlas images when memory is low */
	public static void releaseImages() {
		// totalMemory reports bytes, so the images are cleared only when the reported total is
		// below 4096 bytes. Afterwards the image fields are null and the next getter reloads the
		// atlas, while the loaded flags stay true, so the tables are not rescaled.
		if (Runtime.getRuntime().totalMemory() < 4096L) {
			commonImage.image = null;
			rareImage.image = null;
			System.gc();
		}
	}

	/** Multiplies all entries in a rect array by 2 when graphics scaling is active */
	private static void scaleRects(Object value) {
		// The factor is read from the setting at each int[] leaf; with scaling off it is 1 and the
		// table is left as it was. Values of any other type are ignored without error.
		int index;
		int factor;
		if(value instanceof int[]) {
			factor = Application.scaleGraphicsSetting?2:1;
			int [] arr = (int [])value;

			for(index = 0; index < arr.length; ++index) {
				// Example with scaling on: cursorRect {173, 120, 15, 14} becomes {346, 240, 30,
				// 28}.
				arr[index] *= factor;
			}

		} else if(value instanceof int[][]) {
			int[][] rects = (int[][])value;
			// Each nested array recurses until it reaches an int[] leaf, so tables of any depth up
			// to three are scaled in place.
			for(index = 0; index < rects.length; ++index) {
				scaleRects(rects[index]);
			}
		} else if(value instanceof int[][][]) {
			// Each element here is an int[][], so the call recurses twice before reaching the
			// int[] leaves, as emoteRects, rareSetA, rareSetB and rareSetE need.
			int[][][] rects = (int[][][])value;
			for(index = 0; index < rects.length; ++index) {
				scaleRects(rects[index]);
			}

		}
	}

	/**
	 * Must run before any region is cut from the common atlas, because the region constructors
	 * read the table values at that moment.
	 */
	private static void loadCommonImage() {
		try {
			commonImage.image = DeviceUtils.loadImage("chat-common.png");
			// With scaling off the method returns right after loading, leaving the tables and
			// commonLoaded untouched.
			if(!Application.scaleGraphicsSetting) {
				return;
			}
			// The image is enlarged on every load, including reloads after releaseImages, while
			// the table doubling below is guarded by the flag and happens at most once.
			commonImage.doubleSize(true);
			if(commonLoaded) return;
			commonLoaded = true;
			scaleRects(cursorRect);
			scaleRects(tabRects);
			scaleRects(arrowRect);
			scaleRects(arrowDownRect);
			scaleRects(buttonRects);
			scaleRects(iconRects);
			scaleRects(smallIconRects);
			scaleRects(badgeRect);
			scaleRects(emoteRects);
			scaleRects(panelRect);
			scaleRects(bubbleRects);
			scaleRects(faceRects);
			scaleRects(dialogRect);
		} catch (Throwable t) {
			// Any Throwable is logged with a fixed code and swallowed; if loading failed,
			// commonImage.image stays null, the calling getter still builds its regions, and a
			// later getter call retries the load.
			Application.logException(t, 605843458);
		}
	}

	/**
	 * Mirrors loadCommonImage for chat-rare.png and its ten tables, with rareLoaded as the
	 * once-only guard.
	 */
	private static void loadRareImage() {
		try {
			rareImage.image = DeviceUtils.loadImage("chat-rare.png");
			if(!Application.scaleGraphicsSetting) {
				return;
			}
			rareImage.doubleSize(true);
			if(rareLoaded) return;
			rareLoaded = true;
			scaleRects(rareSetA);
			scaleRects(rareSetB);
			scaleRects(sparkRects);
			scaleRects(ballRects);
			scaleRects(rareSetD);
			scaleRects(rareSetE);
			scaleRects(orbRects);
			scaleRects(pipRects);
			scaleRects(crystalRects);
			scaleRects(gemRects);
		} catch (Throwable t) {
			// Failures are swallowed in the same way as in loadCommonImage.
			Application.logException(t, 840005731);
		}
	}

	// === Emote frames (atlas regions 0-10) ===

	/** Returns 2-frame array for emotions [0-10], null if out of range */
	public static ImageRegion[] getEmoteFrames(int emote) {
		// Any emote outside 0 to 10 returns null without loading the atlas.
		if(emote >= 0 && emote < 11) {
			if(commonImage.image == null) {
				loadCommonImage();
			}

			// Not cached: each call allocates two new regions, frame 0 and then frame 1 of the
			// emote's row.
			return new ImageRegion[]{new ImageRegion(commonImage, emoteRects[emote][0][0], emoteRects[emote][0][1], emoteRects[emote][0][2], emoteRects[emote][0][3]), new ImageRegion(commonImage, emoteRects[emote][1][0], emoteRects[emote][1][1], emoteRects[emote][1][2], emoteRects[emote][1][3])};
		} else {
			return null;
		}
	}

	// === Arrow and badge (atlas - chat-common) ===

	/** Arrow sprite */
	public static ImageRegion getArrowSprite() {
		// Like the badge and cursor getters below, this builds a fresh region on each call rather
		// than caching it.
		if(commonImage.image == null) {
			loadCommonImage();
		}

		return new ImageRegion(commonImage, arrowRect[0], arrowRect[1], arrowRect[2], arrowRect[3]);
	}

	/** Arrow-down sprite */
	public static ImageRegion getArrowDownSprite() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		return new ImageRegion(commonImage, arrowDownRect[0], arrowDownRect[1], arrowDownRect[2], arrowDownRect[3]);
	}

	/** Badge sprite */
	public static ImageRegion getBadgeSprite() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		return new ImageRegion(commonImage, badgeRect[0], badgeRect[1], badgeRect[2], badgeRect[3]);
	}

	/** Cursor sprite */
	public static ImageRegion getCursorSprite() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		return new ImageRegion(commonImage, cursorRect[0], cursorRect[1], cursorRect[2], cursorRect[3]);
	}

	// === Atlas-backed sprite accessors ===

	/** Tab sprites (3) */
	public static ImageRegion[] getTabSprites() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		// Cached regions refer to the shared PixelSource object, so they keep working after a
		// release and reload; the coordinates were fixed when the cache was first filled.
		if(cachedTabs == null) {
			// The size 3 matches the row count of tabRects; a table with more rows would only have
			// its first three used.
			ImageRegion[] regions = new ImageRegion[3];

			for(int index = 0; index < 3; ++index) {
				regions[index] = new ImageRegion(commonImage, tabRects[index][0], tabRects[index][1], tabRects[index][2], tabRects[index][3]);
			}

			cachedTabs = regions;
		}

		return cachedTabs;
	}

	/** Button sprites (6) */
	public static ImageRegion[] getButtonSprites() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		if(cachedButtons == null) {
			ImageRegion[] regions = new ImageRegion[6];

			for(int index = 0; index < 6; ++index) {
				regions[index] = new ImageRegion(commonImage, buttonRects[index][0], buttonRects[index][1], buttonRects[index][2], buttonRects[index][3]);
			}

			cachedButtons = regions;
		}

		return cachedButtons;
	}

	/** Icon sprites (6) */
	public static ImageRegion[] getIconSprites() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		if(cachedIcons == null) {
			ImageRegion[] regions = new ImageRegion[6];

			for(int index = 0; index < 6; ++index) {
				regions[index] = new ImageRegion(commonImage, iconRects[index][0], iconRects[index][1], iconRects[index][2], iconRects[index][3]);
			}

			cachedIcons = regions;
		}

		return cachedIcons;
	}

	/** Small icon sprites (5) */
	public static ImageRegion[] getSmallIconSprites() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		if(cachedSmallIcons == null) {
			ImageRegion[] regions = new ImageRegion[5];

			for(int index = 0; index < 5; ++index) {
				regions[index] = new ImageRegion(commonImage, smallIconRects[index][0], smallIconRects[index][1], smallIconRects[index][2], smallIconRects[index][3]);
			}

			cachedSmallIcons = regions;
		}

		return cachedSmallIcons;
	}

	/** Panel sprite from the common atlas; loads the rare atlas if it is missing */
	public static ImageRegion getPanelSprite() {
		// Only the common atlas is checked and loaded here; the panel region comes from panelRect
		// alone.
		if(commonImage.image == null) {
			loadCommonImage();
		}

		if(cachedPanel == null) {
			// Created once and reused, so callers all share this single region object.
			cachedPanel = new ImageRegion(commonImage, panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
		}

		return cachedPanel;
	}

	/** Dialog sprite */
	public static ImageRegion getDialogSprite() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		if(cachedDialog == null) {
			cachedDialog = new ImageRegion(commonImage, dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3]);
		}

		return cachedDialog;
	}

	/** Bubble sprites (5) */
	public static ImageRegion[] getBubbleSprites() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		if(cachedBubbles == null) {
			ImageRegion[] regions = new ImageRegion[5];

			for(int index = 0; index < 5; ++index) {
				regions[index] = new ImageRegion(commonImage, bubbleRects[index][0], bubbleRects[index][1], bubbleRects[index][2], bubbleRects[index][3]);
			}

			cachedBubbles = regions;
		}

		return cachedBubbles;
	}

	/** Face sprites (5) */
	public static ImageRegion[] getFaceSprites() {
		if(commonImage.image == null) {
			loadCommonImage();
		}

		if(cachedFaces == null) {
			ImageRegion[] regions = new ImageRegion[5];

			for(int index = 0; index < 5; ++index) {
				regions[index] = new ImageRegion(commonImage, faceRects[index][0], faceRects[index][1], faceRects[index][2], faceRects[index][3]);
			}

			cachedFaces = regions;
		}

		return cachedFaces;
	}

	// === Atlas-backed rare sprite groups ===

	/** 9 sprites from the three groups of rareSetB */
	public static ImageRegion[] getRareSetBSprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedRareB == null) {
			ImageRegion[] regions = new ImageRegion[9];

			for(int index = 0; index < 9; ++index) {
				// Indices 0 to 2 come from group 0, 3 to 5 from group 1 and 6 to 8 from group 2;
				// for example index 4 gives rareSetB[1][1], which is {38, 62, 12, 15} before
				// scaling.
				int[] rect = index < 3?rareSetB[0][index]:(index < 6?rareSetB[1][index - 3]:rareSetB[2][index - 6]);
				regions[index] = new ImageRegion(rareImage, rect[0], rect[1], rect[2], rect[3]);
			}

			cachedRareB = regions;
		}

		return cachedRareB;
	}

	/**
	 * Returns six cached regions from the rare atlas, the first three from rareSetA[0] and the
	 * last three from rareSetA[1], loading the atlas first if it has no image.
	 */
	public static ImageRegion[] getRareSetASprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedRareA == null) {
			ImageRegion[] regions = new ImageRegion[6];

			for(int index = 0; index < 6; ++index) {
				int[] rect = index < 3?rareSetA[0][index]:rareSetA[1][index - 3];
				regions[index] = new ImageRegion(rareImage, rect[0], rect[1], rect[2], rect[3]);
			}

			cachedRareA = regions;
		}

		return cachedRareA;
	}

	/**
	 * Returns nine cached regions from the rare atlas, flattened from the three groups of rareSetE
	 * the same way getRareSetBSprites flattens rareSetB.
	 */
	public static ImageRegion[] getRareSetESprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedRareE == null) {
			ImageRegion[] regions = new ImageRegion[9];

			for(int index = 0; index < 9; ++index) {
				int[] rect = index < 3?rareSetE[0][index]:(index < 6?rareSetE[1][index - 3]:rareSetE[2][index - 6]);
				regions[index] = new ImageRegion(rareImage, rect[0], rect[1], rect[2], rect[3]);
			}

			cachedRareE = regions;
		}

		return cachedRareE;
	}

	// === Atlas-backed sprite groups ===

	/** Crystal sprites (4) */
	public static ImageRegion[] getCrystalSprites() {
		// Every getter from here on reads the rare atlas, so calling one of them never loads
		// chat-common.png.
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedCrystals == null) {
			ImageRegion[] regions = new ImageRegion[4];

			for(int index = 0; index < 4; ++index) {
				regions[index] = new ImageRegion(rareImage, crystalRects[index][0], crystalRects[index][1], crystalRects[index][2], crystalRects[index][3]);
			}

			cachedCrystals = regions;
		}

		return cachedCrystals;
	}

	/** Spark sprites (8) */
	public static ImageRegion[] getSparkSprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedSparks == null) {
			// The size 8 matches the eight rows of sparkRects.
			ImageRegion[] regions = new ImageRegion[8];

			for(int index = 0; index < 8; ++index) {
				regions[index] = new ImageRegion(rareImage, sparkRects[index][0], sparkRects[index][1], sparkRects[index][2], sparkRects[index][3]);
			}

			cachedSparks = regions;
		}

		return cachedSparks;
	}

	/** Ball sprites (4) */
	public static ImageRegion[] getBallSprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedBalls == null) {
			ImageRegion[] regions = new ImageRegion[4];

			for(int index = 0; index < 4; ++index) {
				regions[index] = new ImageRegion(rareImage, ballRects[index][0], ballRects[index][1], ballRects[index][2], ballRects[index][3]);
			}

			cachedBalls = regions;
		}

		return cachedBalls;
	}

	/** Set D: 3 sprites */
	public static ImageRegion[] getRareSetDSprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedRareD == null) {
			ImageRegion[] regions = new ImageRegion[3];

			for(int index = 0; index < 3; ++index) {
				regions[index] = new ImageRegion(rareImage, rareSetD[index][0], rareSetD[index][1], rareSetD[index][2], rareSetD[index][3]);
			}

			cachedRareD = regions;
		}

		return cachedRareD;
	}

	/** Orb sprites (3) */
	public static ImageRegion[] getOrbSprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedOrbs == null) {
			ImageRegion[] regions = new ImageRegion[3];

			for(int index = 0; index < 3; ++index) {
				regions[index] = new ImageRegion(rareImage, orbRects[index][0], orbRects[index][1], orbRects[index][2], orbRects[index][3]);
			}

			cachedOrbs = regions;
		}

		return cachedOrbs;
	}

	/** Pip sprites (2) */
	public static ImageRegion[] getPipSprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedPips == null) {
			ImageRegion[] regions = new ImageRegion[2];

			for(int index = 0; index < 2; ++index) {
				regions[index] = new ImageRegion(rareImage, pipRects[index][0], pipRects[index][1], pipRects[index][2], pipRects[index][3]);
			}

			cachedPips = regions;
		}

		return cachedPips;
	}

	/** Gem sprites (4) */
	public static ImageRegion[] getGemSprites() {
		if(rareImage.image == null) {
			loadRareImage();
		}

		if(cachedGems == null) {
			ImageRegion[] regions = new ImageRegion[4];

			for(int index = 0; index < 4; ++index) {
				regions[index] = new ImageRegion(rareImage, gemRects[index][0], gemRects[index][1], gemRects[index][2], gemRects[index][3]);
			}

			cachedGems = regions;
		}

		return cachedGems;
	}

	// === Separate-texture loaders ===

	/** Loads kiss.png as a separate sprite */
	public static ImageRegion loadKissSprite() {
		// Each call loads the file again and wraps it in a new PixelSource; nothing is cached and
		// releaseImages does not touch it. The region uses the one-argument constructors rather
		// than atlas coordinates, so scaleGraphicsSetting is not applied here.
		try {
			return new ImageRegion(new PixelSource(DeviceUtils.loadImage("kiss.png")));
		} catch (Throwable t) {
			// A load failure is logged with its own code, and null is returned, so callers must
			// check for null before drawing.
			Application.logException(t, 566991785);
			return null;
		}
	}

	/** Loads slime.png as a separate sprite */
	public static ImageRegion loadSlimeSprite() {
		try {
			// Same pattern as loadKissSprite: a fresh load on each call, with null returned if it
			// fails.
			return new ImageRegion(new PixelSource(DeviceUtils.loadImage("slime.png")));
		} catch (Throwable t) {
			Application.logException(t, 112653474);
			return null;
		}
	}

	/** Loads slug.png as a separate sprite */
	public static ImageRegion loadSlugSprite() {
		try {
			// Same pattern as loadKissSprite: a fresh load on each call, with null returned if it
			// fails.
			return new ImageRegion(new PixelSource(DeviceUtils.loadImage("slug.png")));
		} catch (Throwable t) {
			Application.logException(t, 724814560);
			return null;
		}
	}

	/** Loads valentine.png as a separate sprite */
	public static ImageRegion loadValentineSprite() {
		try {
			// Same pattern as loadKissSprite: a fresh load on each call, with null returned if it
			// fails.
			return new ImageRegion(new PixelSource(DeviceUtils.loadImage("valentine.png")));
		} catch (Throwable t) {
			Application.logException(t, 524892462);
			return null;
		}
	}

	/** Loads crack.png as a separate sprite */
	public static ImageRegion loadCrackSprite() {
		try {
			// Same pattern as loadKissSprite: a fresh load on each call, with null returned if it
			// fails.
			return new ImageRegion(new PixelSource(DeviceUtils.loadImage("crack.png")));
		} catch (Throwable t) {
			Application.logException(t, 625207045);
			return null;
		}
	}
}
