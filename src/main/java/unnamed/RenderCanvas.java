/*
 * Drives a full-screen MIDP canvas that owns a stack of ViewContainer screens, one render thread
 * and the system text box. Input callbacks on the display's thread queue key and pointer events as
 * int triples and wake the render loop. Each pass of run() runs posted calls, feeds events to
 * screens from the top down, lays out and ticks screens, removes closed ones, unions dirty areas
 * and requests a repaint of that rectangle. paint() later draws the screens bottom-up, skipping
 * those outside the clip or under opaque content. screensLock guards the screen array and overlay
 * list for both threads, and dirtyLock carries wake-ups and the dirty rectangle.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Serves as the app's only canvas, the body of the render thread, the listener for text box and
 * format list commands, and an EventHandler for the ids handled in handleEvent.
 */
public final class RenderCanvas extends Canvas implements EventHandler, Runnable, CommandListener {
	/**
	 * Set by the constructor itself, so each new RenderCanvas replaces the one used by the static
	 * methods; createInstance or the constructor must run before show, postEvent, clearInput or
	 * openTextBox.
	 */
	public static RenderCanvas instance;

	/**
	 * Cleared in the constructor when the copyArea self-test fails or total memory is under 2 MiB,
	 * and by releaseBuffer; only forceCacheSetting turns it back on.
	 */
	public static boolean bufferEnabled = true;
	private static Image buffer;
	/**
	 * Key of the client that last drew into buffer; -1 after a resize or release, so the next
	 * getBuffer call with any other key resets the cache rectangle.
	 */
	private static int cachedKey = -1;
	/**
	 * Part of buffer the current key holder has already drawn; zeroed whenever the key changes,
	 * otherwise left for the caller to read and update.
	 */
	public static int cacheX,cacheY,cacheWidth,cacheHeight;

	// game action codes: LEFT, RIGHT, UP, DOWN, FIRE
	public static int gameLeft = 2,gameRight = 5,gameUp = 1,
		gameDown = 6,gameFire = 8,softLeft = -6,softRight = -7,keyStar = -9999;
	/**
	 * Key repeat state: keyPressed sets heldKey and lastKeyTime with a 200 ms first delay, the
	 * render loop queues a repeat once that passes and then drops the delay to 100 ms, and
	 * keyReleased or clearInput stops it.
	 */
	private static boolean keyHeld = false;
	private static int heldKey = 0,repeatDelay = 200;
	private static long lastKeyTime;
	/**
	 * Set by clearInput so the release of a key pressed before the clear is dropped; the next
	 * press clears it.
	 */
	private static boolean ignoreRelease = false;

	/**
	 * Time in ms when the clock text is next rebuilt; 0 makes the first render pass build it.
	 */
	public static long nextClockCheck = 0;
	public static WrappedText timeText = new WrappedText();
	/**
	 * Whether paint draws the dot sprite at the top-left corner; changed only through setOverlay.
	 */
	private static boolean overlayVisible = false;

	private static Command okCommand = new Command("ок",Command.OK,1),
		cancelCommand = new Command("отмена",Command.CANCEL,0),
		formatCommand = new Command("форматирование",Command.SCREEN,2),
		smileCommand = new Command("смайлики",Command.SCREEN,2);
	/**
	 * Turns false the first time reusing textBox throws, after which openTextBox builds a new
	 * TextBox on every call.
	 */
	private static boolean textBoxSupported = true;
	private static TextBox textBox;
	/**
	 * Caret position saved when the smiley picker opens, used as the insert point for the chosen
	 * smiley.
	 */
	private static int caretPos = -1;
	private static List formatList;
	private static EventHandler textHandler;
	private static Command2 textCommand;
	/**
	 * Marker object: any Command2 argument identical to it is replaced with the entered text when
	 * OK is pressed.
	 */
	public static final Object textPlaceholder = new Object();

	public static int screenWidth,screenHeight;
	public static int dragThreshold = 8;
	public static boolean pointerSupported = false;
	public static boolean alphaSupported = false;

	/**
	 * While false, the render loop merges its new dirty area with the rectangle stored last; paint
	 * sets it to true.
	 */
	private static boolean fullRedraw = true;
	private static int dirtyLeft,dirtyTop,dirtyRight,dirtyBottom;
	private static Object screensLock = new Object();
	/**
	 * Screens in ascending layer order, bottom first; only the first screenCount slots are used,
	 * and reads and writes hold screensLock.
	 */
	private static ViewContainer[] screens = new ViewContainer[16];
	private static int screenCount = 0;
	/**
	 * Extra repaint rectangle with its top at 0; -1 means none, and the render loop reads it once
	 * and resets it to -1.
	 */
	private static int pendingLeft = -1,pendingWidth,pendingHeight;

	/**
	 * dirtyLock guards the dirty rectangle and is the monitor the render loop sleeps on while
	 * active; sleepLock is waited on only while paused.
	 */
	private static Object dirtyLock = new Object(),sleepLock = new Object();
	/**
	 * Counter bumped by each wake request; the render loop compares it before and after a pass to
	 * decide whether to sleep.
	 */
	private static volatile int wakeCount = 0;
	private static volatile boolean skipFlag = false;
	/**
	 * running is set once by startRendering and gates the loop; paused switches the loop to a 1 s
	 * wait on sleepLock.
	 */
	private static volatile boolean running = false,paused = false;
	private static volatile int spareCounter = 0;
	/**
	 * Thread running run(), null before it starts and after the loop ends; other methods compare
	 * against it to run work inline or skip notifying.
	 */
	public static Thread renderThread;

	// input events, stored as triples: kind (0 = key, 1 = pointer), key code or packed x/y, action
	private IntList eventQueue = new IntList();
	/**
	 * Calls posted by postEvent from other threads, each an Object[] of handler, boxed id and
	 * args, drained by the render loop.
	 */
	private Vector pendingCalls = new Vector();

	public static void createInstance() {
		RenderCanvas.instance = new RenderCanvas();
	}

	public static void show() {
		Display.getDisplay(Application.instance).setCurrent(RenderCanvas.instance);
		RenderCanvas.startRendering();
		return;
	}

	/**
	 * Measures the screen in full-screen mode, tests copyArea to decide whether an off-screen
	 * buffer is used, and queues a full-screen repaint through pendingLeft.
	 */
	public RenderCanvas() {
		RenderCanvas.instance = this;
		this.setFullScreenMode(true);
		RenderCanvas.screenWidth = this.getWidth();
		RenderCanvas.screenHeight = this.getHeight();
		// Compares the squared diagonal with 147600: 240x320 gives 57600 + 102400 = 160000 and
		// sets largeScreen, while 176x220 gives 79376 and does not.
		if(RenderCanvas.screenWidth * RenderCanvas.screenWidth+RenderCanvas.screenHeight * RenderCanvas.screenHeight >= 147600) {
			SkinFactory.largeScreen = true;
		}
		long totalMemory = Runtime.getRuntime().totalMemory();
		// Self-test image one pixel wide with an even height, so its two halves have the same
		// size.
		Image testImage = Image.createImage(1,RenderCanvas.screenHeight-RenderCanvas.screenHeight % 2);
		Graphics g = testImage.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,1,testImage.getHeight()-1);
		g.setColor(0);
		g.fillRect(0,0,1,testImage.getHeight() / 2-1);
		// With height 320, rows 0..158 are black and 159..318 white; copying rows 0..159 to start
		// at row 160 makes row 318 a copy of black row 158, so any non-black pixel there means
		// copyArea did not work and the buffer is turned off.
		g.copyArea(0,0,1,testImage.getHeight() / 2,0,testImage.getHeight()-testImage.getHeight() / 2,Graphics.TOP | Graphics.LEFT);
		int[] rgb = new int[testImage.getWidth() * testImage.getHeight()];
		testImage.getRGB(rgb,0,testImage.getWidth(),0,0,testImage.getWidth(),testImage.getHeight());
		if((rgb[testImage.getHeight()-2] & 0xFFFFFF) != 0) {
			RenderCanvas.bufferEnabled = false;
		}
		// forceCacheSetting overrides both the self-test and the memory check; otherwise a total
		// heap under 2 MiB disables both fling and the buffer.
		if(Application.forceCacheSetting) {
			Application.flingEnabled = true;
			RenderCanvas.bufferEnabled = true;
		}else if(totalMemory < 2 * 1024 * 1024) {
			Application.flingEnabled = false;
			RenderCanvas.bufferEnabled = false;
		}
		if(this.hasPointerEvents()) {
			RenderCanvas.pointerSupported = true;
		}
		if(Display.getDisplay(Application.instance).numAlphaLevels() > 8) {
			RenderCanvas.alphaSupported = true;
		}
		// Allocated once at screen size; sizeChanged and showNotify recreate it when the size
		// changes.
		if(RenderCanvas.bufferEnabled) {
			RenderCanvas.buffer = Image.createImage(RenderCanvas.screenWidth,RenderCanvas.screenHeight);
		}
		DeviceUtils.initSoftKeys();
		RenderCanvas.timeText.font = AppFont.of(0,true,false);
		// Full-screen pending rectangle so the first render pass repaints everything.
		RenderCanvas.pendingLeft = 0;
		RenderCanvas.pendingWidth = RenderCanvas.screenWidth;
		RenderCanvas.pendingHeight = RenderCanvas.screenHeight;
	}

	/**
	 * Drops the buffer for good, since bufferEnabled stays false afterwards, and marks the cache
	 * stale in either case.
	 */
	public static void releaseBuffer() {
		if(RenderCanvas.bufferEnabled) {
			RenderCanvas.bufferEnabled = false;
			RenderCanvas.buffer = null;
			System.gc();
		}
		RenderCanvas.cachedKey = -1;
	}

	/**
	 * Repeats of the current size are ignored. The buffer is rebuilt only if one exists, and every
	 * screen is laid out again under screensLock before the redraw is requested.
	 */
	public final void sizeChanged(int w,int h) {
		if(RenderCanvas.screenWidth == w && RenderCanvas.screenHeight == h) return;
		RenderCanvas.screenWidth = w;
		RenderCanvas.screenHeight = h;
		this.setFullScreenMode(true);
		if(RenderCanvas.buffer != null) {
			RenderCanvas.buffer = null;
			RenderCanvas.buffer = Image.createImage(RenderCanvas.screenWidth,RenderCanvas.screenHeight);
			RenderCanvas.cachedKey = -1;
		}
		synchronized(RenderCanvas.screensLock) {
			for (int i = 0; i < RenderCanvas.screenCount; i++) {
				RenderCanvas.screens[i].layout();
			}
		}
		RenderCanvas.requestRedraw();
	}

	/**
	 * Re-reads the size because it may have changed while another Displayable was shown, then
	 * resumes rendering.
	 */
	public final void showNotify() {
		this.setFullScreenMode(true);
		if(this.getWidth() != RenderCanvas.screenWidth || this.getHeight() != RenderCanvas.screenHeight) {
			RenderCanvas.screenWidth = this.getWidth();
			RenderCanvas.screenHeight = this.getHeight();
			// Rebuilt only when its size no longer matches, which also invalidates the cache key.
			if(RenderCanvas.buffer != null &&
				 (RenderCanvas.buffer.getWidth() != RenderCanvas.screenWidth || RenderCanvas.buffer.getHeight() != RenderCanvas.screenHeight)) {
				RenderCanvas.buffer = null;
				RenderCanvas.buffer = Image.createImage(RenderCanvas.screenWidth,RenderCanvas.screenHeight);
				RenderCanvas.cachedKey = -1;
			}
		}
		RenderCanvas.startRendering();
		return;
	}

	/**
	 * Queued input and a held key are dropped so nothing repeats while hidden; the loop then waits
	 * on sleepLock in 1 s steps until startRendering.
	 */
	public final void hideNotify() {
		RenderCanvas.clearInput();
		RenderCanvas.paused = true;
		RenderCanvas.wakeRenderThread();
		return;
	}

	public static void pauseRendering() {
		RenderCanvas.paused = true;
		RenderCanvas.wakeRenderThread();
	}

	/**
	 * The first call starts the render thread; later calls clear paused and notify both monitors,
	 * so a loop sleeping on either one wakes at once.
	 */
	public static void startRendering() {
		if(!RenderCanvas.running) {
			RenderCanvas.running = true;
			new Thread(RenderCanvas.instance).start();
		}else {
			RenderCanvas.paused = false;
			synchronized(RenderCanvas.sleepLock) {
				RenderCanvas.sleepLock.notify();
			}
			RenderCanvas.wakeRenderThread();
		}
	}

	/**
	 * Loops until running is false; each pass is wrapped so a Throwable is logged and the next
	 * pass still runs.
	 */
	public final void run() {
		RenderCanvas.renderThread = Thread.currentThread();

		long lastGc = System.currentTimeMillis();
		ViewContainer screen;
		Object[] call;
		int key;
		try {
			while(RenderCanvas.running) {
				try {
					// Snapshot taken before any work, so a wake request made during this pass
					// prevents the sleep at its end.
					int wakesBefore = RenderCanvas.wakeCount;
					long now = System.currentTimeMillis();
					// Once 2 s have passed since the last collection, each pass checks free heap
					// and collects when under 15 percent is free; lastGc moves only when a
					// collection runs.
					if(now >= lastGc + 2000) {
						long freeRAM = Runtime.getRuntime().freeMemory();
						long totalRAM = Runtime.getRuntime().totalMemory();
						int percentFree = (int)(freeRAM * 100 / totalRAM);
						if(totalRAM != 0 && percentFree < 15) {
							System.gc();
							lastGc = now;
						}
					}
					boolean fullRepaint = false;
					boolean dirtyBelow = false;
					// left == -1 means no dirty region collected yet
					int left = -1,top = 0,right = 0,bottom = 0;
					// Sleep time for this pass, lowered by the clock, key repeat and screens that
					// need ticks; 10 s when nothing is due.
					int nextTickDelay = 10000;
					if(Application.showTime && now >= RenderCanvas.nextClockCheck) {
						Calendar calendar = Calendar.getInstance();
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);
						// Adds the user offset and wraps at 24, so 22 + 3 gives 1 and 1 - 3 gives 22.
						hour = ((hour + Application.timeOffset) % 24 + 24) % 24;
						String clock = (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
						// next check at the start of the following minute
						RenderCanvas.nextClockCheck = (calendar.getTime().getTime() / 60000) * 60000 + 60000;
						// A new clock text repaints the whole screen and cuts this pass's sleep to
						// the 15 ms minimum.
						fullRepaint = true;
						nextTickDelay = 0;
						if(Theme.instance != null) {
							RenderCanvas.timeText.style = Theme.instance;
							RenderCanvas.timeText.setText(clock);
							RenderCanvas.timeText.measure(0,0);
							RenderCanvas.timeText.setBounds(0,0,RenderCanvas.timeText.measuredWidth,RenderCanvas.timeText.measuredHeight);
						}else {
							// Without a theme the clock is never checked again.
							RenderCanvas.nextClockCheck = Long.MAX_VALUE;
						}
					}
					// Calls posted from other threads run here on the render thread, in the order
					// they were posted. One failing call is logged and does not stop the others.
					// They hold screensLock, as key events do, so that paint on the display's thread
					// neither draws a screen half changed nor clears the dirty flag a call has just set.
					synchronized(RenderCanvas.screensLock) { synchronized(RenderCanvas.this.pendingCalls) {
						int callCount = RenderCanvas.this.pendingCalls.size();
						for(int i = 0; i < callCount; i++) {
							call = (Object[])RenderCanvas.this.pendingCalls.elementAt(i);
							try {
								((EventHandler)call[0]).handleEvent(null,((Integer)call[1]).intValue(),(Object[])call[2]);
							}catch(Throwable ex) {
								Application.logException(ex,764529988);
							}
						}
						// Posters on other threads block on pendingCalls until the list is emptied
						// here, so removeAllElements drops no call that was not run.
						if(callCount != 0) RenderCanvas.this.pendingCalls.removeAllElements();
					}}
					// Example: a key pressed at t = 0 repeats at t >= 200 and then every 100 ms;
					// between repeats the sleep is cut to the remaining time.
					if(RenderCanvas.keyHeld) {
						if(now - RenderCanvas.lastKeyTime >= RenderCanvas.repeatDelay) {
							synchronized(RenderCanvas.this.eventQueue) {
								// Repeat event: key kind 0 with action 2.
								RenderCanvas.this.eventQueue.add(0);
								RenderCanvas.this.eventQueue.add(RenderCanvas.heldKey);
								RenderCanvas.this.eventQueue.add(2);
							}
							RenderCanvas.lastKeyTime = now;
							RenderCanvas.repeatDelay = 100;
							nextTickDelay = 100;
						}else {
							nextTickDelay = (int)(RenderCanvas.repeatDelay - (now - RenderCanvas.lastKeyTime));
						}
					}
					// Event dispatch, layout, ticks and removal all run under screensLock, so
					// paint never sees a half-updated stack.
					synchronized(RenderCanvas.screensLock) {
						synchronized(RenderCanvas.this.eventQueue) {
							int size;
							// Size and data are read directly and cleared afterwards under the
							// queue lock, so producers wait until the whole batch is handled.
							if((size = RenderCanvas.this.eventQueue.size) != 0) {
								int[] data = RenderCanvas.this.eventQueue.data;
								for (int i = 0; i < size; i++) {
									// events go to the topmost visible screen that handles them
									if(data[i] == 0) {
										// The action is data[i + 2]: 0 press, 1 release, 2 repeat.
										key = data[i + 1];
										for(int j = RenderCanvas.screenCount - 1; j >= 0; j--) {
											screen = RenderCanvas.screens[j];
											if(screen.visible && screen.handleKey(data[i + 2],key)) {
												break;
											}
										}
										// Together with the loop's i++ this steps over one triple
										// of three ints.
										i += 2;
									}else {
										// Unpacks x from the high 16 bits and y from the low 16,
										// and passes them relative to each screen's offset.
										int x = ((data[i + 1] >> 16) & 0xFFFF);
										int y = (data[i + 1] & 0xFFFF);
										for(int j = RenderCanvas.screenCount - 1; j >= 0; j--) {
											screen = RenderCanvas.screens[j];
											if(screen.visible && screen.handlePointer(data[i + 2],x - screen.offsetX,y - screen.offsetY)) {
												break;
											}
										}
										i += 2;
									}
								}
								RenderCanvas.this.eventQueue.clear();
							}
						}
						// pendingLeft holds the left edge of a pending repaint rectangle whose
						// top is 0. It is set to the full screen at startup and to 16x16 by
						// setOverlay.
						if(RenderCanvas.pendingLeft != -1) {
							left = RenderCanvas.pendingLeft;
							top = 0; right = RenderCanvas.pendingWidth; bottom = RenderCanvas.pendingHeight;
							RenderCanvas.pendingLeft = -1;
						}
						ViewContainer[] screens = RenderCanvas.screens;
						int screenCount = RenderCanvas.screenCount;
						// Walks bottom-up with local copies of the array and count, so removal can
						// adjust both in place and a dirty screen marks every one above it.
						for (int i = 0; i < screenCount; i++) {
							screen = screens[i];
							if(screen.layoutPending) {
								screen.layout();
							}
							if(screen.updatePending) {
								// tick may clear updatePending; only a screen still pending
								// afterwards shortens the sleep to its updateDelay.
								screen.tick(now);
								if(screen.updatePending && screen.updateDelay < nextTickDelay) {
									nextTickDelay = screen.updateDelay;
								}
							}
							// A hide request becomes a close in the same pass, so the screen is
							// removed just below.
							if(screen.hideRequested) {
								screen.closeRequested = true;
								RenderCanvas.wakeRenderThread();
							}
							if(screen.closeRequested) {
								// A closed screen adds its full bounds, not its clip, because the
								// whole area it covered must be redrawn.
								int x1 = screen.offsetX,y1 = screen.offsetY,x2 = x1 + screen.width,y2 = y1 + screen.height;
								if(left == -1) {
									left = x1;
									top = y1;
									right = x2;
									bottom = y2;
								}else {
									if(x1 < left) left = x1;
									if(y1 < top) top = y1;
									if(x2 > right) right = x2;
									if(y2 > bottom) bottom = y2;
								}
								RenderCanvas.removeScreen(screen);
								// Lowering the count and index keeps the next screen, now shifted
								// into slot i, from being skipped.
								screenCount--;
								i--;
							}else if(screen.dirty || dirtyBelow) {
								// every screen above a dirty one gets redrawn too
								dirtyBelow = true;
								// Dirty screens, and every screen above one, add their clip
								// rectangle.
								int x1 = screen.clipLeft,y1 = screen.clipTop,x2 = screen.clipRight,y2 = screen.clipBottom;
								if(left == -1) {
									left = x1;
									top = y1;
									right = x2;
									bottom = y2;
								}else {
									if(x1 < left) left = x1;
									if(y1 < top) top = y1;
									if(x2 > right) right = x2;
									if(y2 > bottom) bottom = y2;
								}
							}
						}
					}
					// Clamps the union to the screen; with no dirty area left stays -1 and becomes
					// 0 while right stays 0, so the empty check below skips the repaint.
					if(left < 0) left = 0;
					if(right > RenderCanvas.screenWidth) right = RenderCanvas.screenWidth;
					if(top < 0) top = 0;
					if(bottom > RenderCanvas.screenHeight) bottom = RenderCanvas.screenHeight;
					if(fullRepaint) {
						left = 0;
						right = RenderCanvas.screenWidth;
						top = 0;
						bottom = RenderCanvas.screenHeight;
					}
					// Only a non-empty rectangle is stored and repainted; the stored dirty fields
					// hold the area last requested.
					if(left != right && top != bottom) {
						synchronized(RenderCanvas.dirtyLock) {
							if(!RenderCanvas.fullRedraw) {
								if(RenderCanvas.dirtyLeft < left) left = RenderCanvas.dirtyLeft;
								if(RenderCanvas.dirtyTop < top) top = RenderCanvas.dirtyTop;
								if(RenderCanvas.dirtyRight > right) right = RenderCanvas.dirtyRight;
								if(RenderCanvas.dirtyBottom > bottom) bottom = RenderCanvas.dirtyBottom;
							}
							RenderCanvas.dirtyLeft = left;
							RenderCanvas.dirtyTop = top;
							RenderCanvas.dirtyRight = right;
							RenderCanvas.dirtyBottom = bottom;
						}
						// repaint takes width and height, so the edges are converted here; paint
						// runs later on the display's thread.
						RenderCanvas.this.repaint(left,top,right - left,bottom - top);
					}
					// While paused the loop still makes one pass per second, or sooner when
					// startRendering notifies sleepLock.
					if(RenderCanvas.paused) {
						synchronized(RenderCanvas.sleepLock) {
							RenderCanvas.sleepLock.wait(1000);
						}
					}else {
						// The thread sleeps only if nothing bumped wakeCount during this pass;
						// any wake request that came in while the pass ran makes it loop again at
						// once. The sleep is at least 15 ms.
						if(wakesBefore == RenderCanvas.wakeCount) {
							synchronized(RenderCanvas.dirtyLock) {
								RenderCanvas.dirtyLock.wait(nextTickDelay < 15 ? 15 : nextTickDelay);
							}
						}
					}
				}catch(Throwable ex) {
					Application.logException(ex,852206122);
				}
			}
		}finally {
			// Cleared on exit so later callers no longer compare against a finished thread.
			RenderCanvas.renderThread = null;
		}
	}

	/**
	 * Returns the first screen, bottom up, whose lock is the same object as the argument, or null.
	 */
	public static ViewContainer findScreen(Object lock) {
		if(lock == null)
		return null;
		ViewContainer found = null;
		synchronized(RenderCanvas.screensLock) {
			for (int i = 0; i < RenderCanvas.screenCount; i++) {
				if(RenderCanvas.screens[i].lock == lock) {
					found = RenderCanvas.screens[i];
					break;
				}
			}
		}
		return found;
	}

	static void popScreen() {
		// Closes the topmost visible screen; the render loop removes it on its next pass.
		synchronized(RenderCanvas.screensLock) {
			for (int i = RenderCanvas.screenCount - 1; i >= 0; i--) {
				if(RenderCanvas.screens[i].visible) {
					RenderCanvas.screens[i].close();
					return;
				}
			}
		}
	}

	/**
	 * On the render thread the handler runs at once, ahead of any calls still queued; from any
	 * other thread the call is queued for the next pass. A Throwable from an inline call is
	 * logged, not thrown.
	 */
	public static void postEvent(EventHandler handler,int id,Object[] args) {
		if(Thread.currentThread() == RenderCanvas.renderThread) {
			try {
				handler.handleEvent(null,id,args);
			}catch (Throwable ex) {
				Application.logException(ex,561548878);
			}
			return;
		}
		synchronized(RenderCanvas.instance.pendingCalls) {
			RenderCanvas.instance.pendingCalls.addElement(new Object[] {handler,new Integer(id),args});
		}
		RenderCanvas.wakeRenderThread();
	}

	/**
	 * A screen already in the stack is only made visible again, with no redraw requested and its
	 * close flags left as they are.
	 */
	public static void addScreen(ViewContainer container) {
		if(container == null)
		return;
		synchronized(RenderCanvas.screensLock) {
			for (int i = RenderCanvas.screenCount - 1; i >= 0; i--) {
				if(RenderCanvas.screens[i] == container) {
					container.setVisible(true);
					return;
				}
			}
			// Grows to screenCount + 8 once only one free slot would remain; example: 15 of 16
			// slots used gives a 23-slot array.
			if((RenderCanvas.screenCount + 1) >= RenderCanvas.screens.length) {
				ViewContainer[] newScreens = new ViewContainer[RenderCanvas.screenCount + 8];
				System.arraycopy(RenderCanvas.screens,0,newScreens,0,RenderCanvas.screens.length);
				RenderCanvas.screens = newScreens;
			}
			int layer,i;
			if(RenderCanvas.screenCount != 0) {
				// keep the screens ordered by layer
				layer = container.layer;
				// Inserts after the last screen whose layer is not greater than the new one, so
				// screens stay in ascending layer order and equal layers keep their arrival order.
				// When no such screen exists (i reaches -1), the new screen goes to index 0.
				for(i = RenderCanvas.screenCount - 1; i >= -1; i--) {
					// Example: layers 0, 0, 5 and a new layer 1: index 2 holds 5, index 1 holds 0,
					// so the 5 shifts to index 3 and the new screen takes index 2.
					if(i == -1 || RenderCanvas.screens[i].layer <= layer) {
						if(i == RenderCanvas.screenCount - 1) {
							RenderCanvas.screens[RenderCanvas.screenCount] = container;
						}else {
							System.arraycopy(RenderCanvas.screens,i + 1,RenderCanvas.screens,i + 2,RenderCanvas.screenCount - i - 1);
							RenderCanvas.screens[i + 1] = container;
						}
						break;
					}
				}
				RenderCanvas.screenCount++;
			}else {
				RenderCanvas.screens[RenderCanvas.screenCount++] = container;
			}
			container.setVisible(true);
			// Clears close flags left from an earlier close, so a re-added screen is not removed
			// again on the next pass, and passes its whole size to updateClip.
			container.closeRequested = container.hideRequested = false;
			container.updateClip(0,0,container.width,container.height);
		}
		RenderCanvas.requestRedraw();
	}

	/**
	 * Called only by the render loop while it holds screensLock; shifts later screens down one
	 * slot and nulls the freed tail slot.
	 */
	private static void removeScreen(ViewContainer container) {
		if(container == null)
		return;
		container.setVisible(false);
		synchronized(RenderCanvas.screensLock) {
			for (int i = 0; i < RenderCanvas.screenCount; i++) {
				if(RenderCanvas.screens[i] == container) {
					for(int j = i; j < RenderCanvas.screenCount - 1; j++) {
						RenderCanvas.screens[j] = RenderCanvas.screens[j + 1];
						RenderCanvas.screens[j + 1] = null;
					}

					RenderCanvas.screens[RenderCanvas.screenCount - 1] = null;
					RenderCanvas.screenCount--;
					break;
				}
			}
		}
		RenderCanvas.requestRedraw();
	}

	/**
	 * Bumping wakeCount keeps the render loop from sleeping. Calls from the render thread itself
	 * are ignored because that thread is already awake and will loop.
	 */
	public static void requestRedraw() {
		if(Thread.currentThread() == RenderCanvas.renderThread) {
			return;
		}
		synchronized(RenderCanvas.dirtyLock) {
			RenderCanvas.wakeCount++;
			RenderCanvas.dirtyLock.notifyAll();
		}
	}

	/**
	 * Repeated calls with the same value do nothing; otherwise it queues a 16x16 repaint at the
	 * top-left, where paint draws the dot sprite.
	 */
	public static void setOverlay(boolean visible) {
		if(RenderCanvas.overlayVisible == visible) {
			return;
		}
		RenderCanvas.overlayVisible = visible;
		RenderCanvas.pendingLeft = 0;
		RenderCanvas.pendingWidth = 16;
		RenderCanvas.pendingHeight = 16;
		// On the render thread only wakeCount is bumped, so the current pass loops again instead
		// of sleeping.
		if(Thread.currentThread() == RenderCanvas.renderThread) {
			RenderCanvas.wakeCount++;
			return;
		}
		synchronized(RenderCanvas.dirtyLock) {
			RenderCanvas.wakeCount++;
			RenderCanvas.dirtyLock.notifyAll();
		}
	}

	/**
	 * Returns null when buffering is off. A caller passing the key it used last gets the buffer
	 * with its cache rectangle intact; a new key takes ownership and resets the rectangle to
	 * empty, so that caller must draw again.
	 */
	public static Image getBuffer(int key) {
		if(!RenderCanvas.bufferEnabled) return null;
		if(RenderCanvas.cachedKey == key) {
			return RenderCanvas.buffer;
		}
		RenderCanvas.cachedKey = key;
		RenderCanvas.cacheX = 0; RenderCanvas.cacheY = 0; RenderCanvas.cacheWidth = 0; RenderCanvas.cacheHeight = 0;
		return RenderCanvas.buffer;
	}

	/**
	 * Same as requestRedraw: from the render thread it does nothing, since that thread is not
	 * sleeping.
	 */
	public static void wakeRenderThread() {
		if(Thread.currentThread() == RenderCanvas.renderThread) {
			return;
		}
		synchronized(RenderCanvas.dirtyLock) {
			RenderCanvas.wakeCount++;
			RenderCanvas.dirtyLock.notifyAll();
		}
	}

	// keypad digits act as soft keys and game actions
	private int mapKey(int keyCode) {
		// Example: '4' becomes gameLeft (2) and '5' gameFire (8); '#', '0', '7' and '9' keep their
		// character codes.
		switch(keyCode) {
		case '#':
		case '0':
		case '7':
		case '9':
			break;
		case '*':
			keyCode = RenderCanvas.keyStar;
			break;
		case '1':
			keyCode = RenderCanvas.softLeft;
			break;
		case '3':
			keyCode = RenderCanvas.softRight;
			break;
		case '8':
			keyCode = RenderCanvas.gameDown;
			break;
		case '5':
			keyCode = RenderCanvas.gameFire;
			break;
		case '4':
			keyCode = RenderCanvas.gameLeft;
			break;
		case '6':
			keyCode = RenderCanvas.gameRight;
			break;
		case '2':
			keyCode = RenderCanvas.gameUp;
			break;
		default:
			// Codes already equal to the soft keys or keyStar pass through; any other code becomes
			// its MIDP game action, which is 0 when the key has none.
			if(keyCode == RenderCanvas.softLeft || keyCode == RenderCanvas.softRight || keyCode == RenderCanvas.keyStar) {

			}else {
				keyCode = this.getGameAction(keyCode);
			}
			break;
		}
		return keyCode;
	}

	/**
	 * Drops queued events, stops key repeat and arranges for the next key release to be swallowed;
	 * called before other Displayables are shown.
	 */
	public static void clearInput() {
		synchronized(RenderCanvas.instance.eventQueue) {
			RenderCanvas.instance.eventQueue.clear();
			RenderCanvas.keyHeld = false; RenderCanvas.heldKey = -1;
			RenderCanvas.ignoreRelease = true;
		}
	}

	// key sequence that opens the debug screen with heap info and the log
	private static int[] keyCodes = {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '8','2', '8', '2', '0'};
	private static int keyIndex = 0;
	private static final int keyCodeCount = RenderCanvas.keyCodes.length;
	/**
	 * keyIndex advances on each key matching the next code of keyCodes and resets on any other
	 * key, so the whole sequence must be typed with no other key between; the key is still queued
	 * as a normal press either way.
	 */
	public final void keyPressed(int keyCode) {
		int key;
		RenderCanvas.ignoreRelease = false;
		if(keyCode == RenderCanvas.keyCodes[keyIndex]) {
			if(keyIndex + 1 >= RenderCanvas.keyCodeCount) {
				keyIndex = 0;
				System.gc();
				Application.logEnabled = true;
				ViewContainer cont = new ViewContainer();
				// A very large layer keeps this screen above the others in the stack order.
				cont.layer = 10000000;
				ScrollPanel panel = new ScrollPanel(false,true);
				panel.backColor = 0xFFFFFF;
				panel.widthSpec = 0xFFFFFF;
				panel.clickable = true;
				WrappedText text = new WrappedText();
				text.setText("Heap: "+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory()+"\n"+Application.instance.getLog());
				text.clickable = true;
				text.focusable = true;
				text.ellipsize = false;
				text.widthSpec = 0xFFFFFF;
				// Clicking the text sends id 1455559308 with the container's lock to handleEvent
				// here, which closes this screen.
				text.command = new Command2(1455559308,new Object[] {cont.lock});
				text.listener = this;
				panel.addChild(text);
				cont.setContent(panel);
				RenderCanvas.addScreen(cont);
			}else {
				keyIndex++;
			}
		}else {
			keyIndex = 0;
		}
		key = this.mapKey(keyCode);
		// Each press restarts key repeat with the 200 ms first delay.
		RenderCanvas.keyHeld = true; RenderCanvas.lastKeyTime = System.currentTimeMillis(); RenderCanvas.heldKey = key;
		RenderCanvas.repeatDelay = 200;
		synchronized(this.eventQueue) {
			// Press event: kind 0, mapped key, action 0.
			this.eventQueue.add(0);
			this.eventQueue.add(key);
			this.eventQueue.add(0);
		}
		RenderCanvas.wakeRenderThread();
		if(Thread.currentThread() == RenderCanvas.renderThread) {
			return;
		}
	}

	/**
	 * A release right after clearInput is dropped and clears the flag; otherwise key repeat stops
	 * and a release event with action 1 is queued.
	 */
	public final void keyReleased(int keyCode) {
		int key;
		if(RenderCanvas.ignoreRelease) {
			RenderCanvas.ignoreRelease = false;
			return;
		}
		key = this.mapKey(keyCode);
		RenderCanvas.keyHeld = false;
		synchronized(this.eventQueue) {
			this.eventQueue.add(0);
			this.eventQueue.add(key);
			this.eventQueue.add(1);
		}
		RenderCanvas.wakeRenderThread();
		if(Thread.currentThread() == RenderCanvas.renderThread) {
			return;
		}
	}

	/**
	 * Packs x into the high 16 bits and y into the low 16; action 3 marks a press, 5 a drag and 4
	 * a release.
	 */
	public final void pointerPressed(int x,int y) {
		synchronized(this.eventQueue) {
			this.eventQueue.add(1);
			this.eventQueue.add(x << 16 | y);
			this.eventQueue.add(3);
		}
		RenderCanvas.wakeRenderThread();
	}

	public final void pointerDragged(int x,int y) {
		synchronized(this.eventQueue) {
			this.eventQueue.add(1);
			this.eventQueue.add(x << 16 | y);
			this.eventQueue.add(5);
		}
		RenderCanvas.wakeRenderThread();
	}

	public final void pointerReleased(int x,int y) {
		synchronized(this.eventQueue) {
			this.eventQueue.add(1);
			this.eventQueue.add(x << 16 | y);
			this.eventQueue.add(4);
		}
		RenderCanvas.wakeRenderThread();
	}

	/**
	 * Shows the system text box with the given text and constraint flags, where maxLen -1 means
	 * 4096 characters; the result goes to handler with command in commandAction.
	 */
	public static void openTextBox(String text,int flags,int maxLen,boolean formatting,boolean smileys,EventHandler handler,Command2 command) {
		// Stops any held key so nothing repeats while the text box is in front.
		RenderCanvas.clearInput();
		boolean newTextBox = true;
		if(RenderCanvas.textBox != null && RenderCanvas.textBoxSupported) {
			try {
				RenderCanvas.textBox.removeCommand(formatCommand);
				RenderCanvas.textBox.removeCommand(smileCommand);
				RenderCanvas.textBox.removeCommand(okCommand);
				RenderCanvas.textBox.removeCommand(cancelCommand);
				// The old text is cleared before the new constraints and size are applied so it
				// cannot conflict with them; the new text is set last.
				RenderCanvas.textBox.setString("");
				RenderCanvas.textBox.setConstraints(flags);
				RenderCanvas.textBox.setMaxSize(maxLen == -1 ? 4096 : maxLen);
				RenderCanvas.textBox.setString(text);
				newTextBox = false;
			}catch(Throwable ex) {
				// reusing the text box is not supported, create a new one each time
				RenderCanvas.textBoxSupported = false;
			}
		}
		if(newTextBox) {
			RenderCanvas.textBox = new TextBox("Введите текст:",text,maxLen == -1 ? 4096 : maxLen,flags);
		}
		// Commands are added on every call because the reuse path removed them.
		if(smileys) {
			RenderCanvas.textBox.addCommand(RenderCanvas.smileCommand);
		}
		if(formatting) {
			RenderCanvas.textBox.addCommand(RenderCanvas.formatCommand);
		}
		RenderCanvas.textBox.addCommand(RenderCanvas.okCommand);
		RenderCanvas.textBox.addCommand(RenderCanvas.cancelCommand);
		RenderCanvas.textBox.setCommandListener(RenderCanvas.instance);
		RenderCanvas.textHandler = handler;
		RenderCanvas.textCommand = command;
		Display.getDisplay(Application.instance).setCurrent(RenderCanvas.textBox);
		return;
	}

	/**
	 * Handles commands from the text box and the format list; commands from any other Displayable
	 * are ignored.
	 */
	public final void commandAction(Command c,Displayable d) {
		if(d != null && d == RenderCanvas.textBox) {
			if(c == okCommand) {
				if(RenderCanvas.textHandler != null) {
					// Each argument identical to textPlaceholder in the array from getArgs is
					// replaced by the entered text before the handler is called with getArgs.
					Object[] args = RenderCanvas.textCommand.getArgs();
					for(int i = 0; i < args.length; i++) {
						if(args[i] == RenderCanvas.textPlaceholder) {
							args[i] = ((TextBox)d).getString();
						}
					}
					RenderCanvas.textHandler.handleEvent(null,RenderCanvas.textCommand.id,RenderCanvas.textCommand.getArgs());
				}
				// The handler is cleared after OK and Cancel, so a later event with id 470347908
				// does not bring the text box back.
				RenderCanvas.textHandler = null; RenderCanvas.textCommand = null;
			}else {
				if(c == formatCommand) {
					if(RenderCanvas.formatList == null) {
						RenderCanvas.formatList = new List("форматирование",List.IMPLICIT,new String[] {"жирный [b]","курсив [i]","подчеркивание [u]","цвет [color]","фон [bgcolor]"},null);
						RenderCanvas.formatList.addCommand(okCommand);
						RenderCanvas.formatList.addCommand(cancelCommand);
						RenderCanvas.formatList.setCommandListener(this);
					}
					Display.getDisplay(Application.instance).setCurrent(RenderCanvas.formatList);
					return;
				}else if(c == smileCommand) {
					// The caret is saved now because the insert happens later, after the canvas
					// and the smiley picker screen have been shown.
					RenderCanvas.caretPos = RenderCanvas.textBox.getCaretPosition();
					Display.getDisplay(Application.instance).setCurrent(RenderCanvas.instance);
					Application.instance.pendingListener = this;
					RenderCanvas.addScreen(Application.instance.smileyPicker);
					return;
				}else if(c == cancelCommand) {
					RenderCanvas.textHandler = null; RenderCanvas.textCommand = null;
				}else return;
			}
		}else if(d != null && d == RenderCanvas.formatList) {
			// Selecting an entry appends an empty tag pair to the end of the text, not at the
			// caret; example: "hi" with entry 1 becomes "hi[i][/i]".
			if((c == List.SELECT_COMMAND || c == okCommand) && RenderCanvas.textBox != null) {
				int sel = RenderCanvas.formatList.getSelectedIndex();
				if(sel == 0) {
					RenderCanvas.textBox.setString(RenderCanvas.textBox.getString()+"[b][/b]");
				}else if(sel == 1) {
					RenderCanvas.textBox.setString(RenderCanvas.textBox.getString()+"[i][/i]");
				}else if(sel == 2) {
					RenderCanvas.textBox.setString(RenderCanvas.textBox.getString()+"[u][/u]");
				}else if(sel == 3) {
					RenderCanvas.textBox.setString(RenderCanvas.textBox.getString()+"[color=#000000][/color]");
				}else if(sel == 4) {
					RenderCanvas.textBox.setString(RenderCanvas.textBox.getString()+"[bgcolor=#ffffff][/bgcolor]");
				}
			}
			// Any command on the list, Cancel included, returns to the text box, or to the canvas
			// if there is none.
			if(RenderCanvas.textBox != null) {
				Display.getDisplay(Application.instance).setCurrent(RenderCanvas.textBox);
				return;
			}else {
				Display.getDisplay(Application.instance).setCurrent(RenderCanvas.instance);
				return;
			}
		}else {
			return;
		}
		// Reached after OK or Cancel on the text box.
		Display.getDisplay(Application.instance).setCurrent(RenderCanvas.instance);
		return;
	}

	/**
	 * Clears the clip to white, decides under screensLock which screens need drawing and paints
	 * them bottom-up, then draws the overlay dot.
	 */
	public final void paint(Graphics g) {
		int clipX = g.getClipX(),clipY = g.getClipY(),clipWidth = g.getClipWidth(),clipHeight = g.getClipHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(clipX,clipY,clipWidth,clipHeight);
		if(RenderCanvas.screenCount != 0) {
			synchronized(RenderCanvas.screensLock) {
				ViewContainer[] screens = RenderCanvas.screens;
				ViewContainer screen = screens[RenderCanvas.screenCount - 1],other;
				// area covered by the opaque content of the screens above
				int coverLeft = 0,coverTop = 0,coverRight = 0,coverBottom = 0;
				// Only a non-focusable top screen counts as opaque cover, using its area inside
				// the padding; a focusable one leaves the cover empty.
				if(!screen.focusable) {
					coverLeft = screen.offsetX + screen.paddingLeft;
					coverTop = screen.offsetY + screen.paddingTop;
					coverRight = coverLeft + screen.width - screen.paddingLeft - screen.paddingRight;
					coverBottom = coverTop + screen.height - screen.paddingTop - screen.paddingBottom;
				}
				// skipPaint is set for each screen on every paint. It is reset in the drawing
				// loop below, and a skipped screen also has its dirty flag cleared.
				if(screen.offsetX > clipX + clipWidth || screen.offsetY > clipY + clipHeight || screen.offsetX + screen.width < clipX || screen.offsetY + screen.height < clipY) {
					screen.skipPaint = true;
				}else {
					screen.skipPaint = false;
				}
				// screens outside the clip or fully covered are skipped
				for (int i = RenderCanvas.screenCount - 2; i >= 0; i--) {
					other = screens[i];
					// A lower screen is drawn when it meets the clip and the clip is not wholly
					// inside the cover so far; a drawn non-focusable screen then grows the cover
					// to the bounding box of both areas.
					if(other.offsetX <= clipX + clipWidth && other.offsetY <= clipY + clipHeight && other.offsetX + other.width >= clipX && other.offsetY + other.height >= clipY
						&& (clipX < coverLeft || clipY < coverTop || clipX + clipWidth > coverRight || clipY + clipHeight > coverBottom)) {
						if(!other.focusable) {
							int otherLeft = other.offsetX + other.paddingLeft,otherTop = other.offsetY + other.paddingTop,otherRight = other.offsetX + other.width - other.paddingRight,otherBottom = other.offsetY + other.height - other.paddingBottom;
							if(coverLeft > otherLeft) coverLeft = otherLeft; if(coverTop > otherTop) coverTop = otherTop; if(coverRight < otherRight) coverRight = otherRight; if(coverBottom < otherBottom) coverBottom = otherBottom;
						}
						other.skipPaint = false;
					}else {
						other.skipPaint = true;
					}
				}
				int screenCount = RenderCanvas.screenCount;
				for (int i = 0; i < screenCount; i++) {
					screen = screens[i];
					// A skipped screen is marked clean so the render loop stops counting it as
					// dirty.
					if(screen.skipPaint) {
						screen.dirty = false;
						screen.skipPaint = false;
					}else if(screen.offsetX <= clipX + clipWidth && screen.offsetY <= clipY + clipHeight && screen.offsetX + screen.width >= clipX && screen.offsetY + screen.height >= clipY) {
						screen.paint(g);
					}
				}
			}
		}
		if(RenderCanvas.overlayVisible) {
			SkinFactory.getDotSprite().draw(g,0,0);
		}
		// Restores the full clip and sets fullRedraw, so the next dirty rectangle starts fresh
		// instead of merging with the one just painted.
		g.setClip(0,0,RenderCanvas.screenWidth,RenderCanvas.screenHeight);
		synchronized(RenderCanvas.dirtyLock) {
			RenderCanvas.fullRedraw = true;
		}
	}

	/**
	 * Adds view once to ButtonBar's overlay list, growing it by one slot when full, and has every
	 * screen rearrange its bars; a view already listed changes nothing.
	 */
	public static void addOverlay(Widget view) {
		synchronized(RenderCanvas.screensLock) {
			boolean found = false;
			for(int i = 0; i < ButtonBar.overlayCount; i++) {
				if(ButtonBar.overlays[i] == view) {
					found = true;
					break;
				}
			}
			if(!found) {
				if(ButtonBar.overlays.length < ButtonBar.overlayCount + 1) {
					Widget[] newOverlays = new Widget[ButtonBar.overlayCount + 1];
					System.arraycopy(ButtonBar.overlays,0,newOverlays,0,ButtonBar.overlayCount);
					ButtonBar.overlays = newOverlays;
				}
				ButtonBar.overlays[ButtonBar.overlayCount++] = view;
				for (int i = 0; i < RenderCanvas.screenCount; i++) {
					RenderCanvas.screens[i].arrangeBars();
				}
			}
		}
		return;
	}

	/**
	 * Posted so the removal runs on the render thread; null removes the first overlay.
	 */
	public static void removeOverlay(Widget popup) {
		RenderCanvas.postEvent(RenderCanvas.instance,1130629246,new Object[] {popup});
	}

	/**
	 * Reached through postEvent, the text box code and widget commands; unknown ids do nothing.
	 */
	public final void handleEvent(Object caller,int id,Object[] args) {
		if(id == 1455559308) {
			// close the screen owning the given lock
			synchronized(RenderCanvas.screensLock) {
				ViewContainer container;
				// findScreen takes screensLock again; Java monitors are reentrant, so this nested
				// lock does not block.
				if((container = RenderCanvas.findScreen(args[0])) != null) {
					container.close();
				}
			}
		}else if(id == 1553429423) {
			// smiley chosen: insert its code at the saved caret position
			if(RenderCanvas.textBox != null) {
				// Example: smiley 12 inserts "::Smile_12::" at caretPos.
				RenderCanvas.textBox.insert("::Smile_"+(((Integer)args[0]).intValue())+"::",RenderCanvas.caretPos);
			}
		}else if(id == 470347908) {
			// Brings the text box back only while a text request is still open.
			if(RenderCanvas.textHandler != null) {
				Display.getDisplay(Application.instance).setCurrent(RenderCanvas.textBox);
				return;
			}
		}else if(id == 1130629246) {
			// remove the given overlay, or the first one when null
			Widget popup = (Widget)args[0];
			synchronized(RenderCanvas.screensLock) {
				for (int i = 0; i < ButtonBar.overlayCount; i++) {
					// Shifts the later overlays down over slot i and lowers the count by one; only
					// the first match is removed.
					if(popup == null || ButtonBar.overlays[i] == popup) {
						ButtonBar.overlays[i] = null;
						if(i != ButtonBar.overlayCount - 1) {
							System.arraycopy(ButtonBar.overlays,i + 1,ButtonBar.overlays,i,ButtonBar.overlayCount - i - 1);
						}
						ButtonBar.overlayCount--;
						break;
					}
				}
				// Every screen rearranges its bars after this event, even when no overlay matched.
				for(int i = 0; i < RenderCanvas.screenCount; i++) {
					RenderCanvas.screens[i].arrangeBars();
				}
			}
		}
		return;
	}
}
