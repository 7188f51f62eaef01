/*
 * Runs the chat client's MIDlet lifecycle. It restores saved settings, starts a timed-event
 * thread, builds the shared UI and connection, and routes every integer-coded event through
 * handleEvent. handleEvent holds three screen slots (top, middle, active) and a separate login
 * form. Server replies reach attachScreen, which places them in those slots. pendingCall keeps the
 * last request that showed the progress screen, and the connection-progress event replays it once
 * the link reaches step 5. appendLog and logException share a log buffer capped at 1024
 * characters, which is drained into the main-menu request.
 */
package com.belvivik.app;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppScreen;
import unnamed.ButtonBar;
import unnamed.ChatMessage;
import unnamed.ChatScreen;
import unnamed.Command2;
import unnamed.ConnectScreen;
import unnamed.DeviceUtils;
import unnamed.EventHandler;
import unnamed.IconGrid;
import unnamed.ImageRegion;
import unnamed.ItemListView;
import unnamed.LoadingScreen;
import unnamed.MenuItem;
import unnamed.PrivateChatScreen;
import unnamed.ProtocolSender;
import unnamed.RenderCanvas;
import unnamed.ScreenBuilder;
import unnamed.ScrollPanel;
import unnamed.ServerConnection;
import unnamed.SettingsMenu;
import unnamed.SettingsScreen;
import unnamed.Skin;
import unnamed.SkinFactory;
import unnamed.Theme;
import unnamed.TypedValue;
import unnamed.ViewContainer;
import unnamed.Widget;
import unnamed.WidgetGroup;
import unnamed.WrappedText;

public class Application extends MIDlet implements EventHandler, Runnable {

	/**
	 * Set by the constructor; the static appendLog and logException lock on instance.logBuffer, so
	 * they need the MIDlet to exist before they are called.
	 */
	public static Application	instance;

	public ServerConnection			session;

	public static String		charset				= "utf8";
	public static boolean		logEnabled			= true;
	public static boolean		flingEnabled		= false;
	public static String		startupKey			= "";
	public static boolean		startupLock;
	public static boolean		privateClassic		= false;
	public static int			chatFontSize		= 0;
	public static int			fontSize			= 1;
	public static int			fontSizeSetting		= 1;
	public static boolean		smileysEnabled			= true;
	public static boolean		showTime			= true;
	public static boolean		showTimestamps		= false;
	/**
	 * Read from the "time_offset" entry minus 12, so a stored 9 gives -3 and a stored 15 gives 3.
	 */
	public static int			timeOffset			= 0;
	/**
	 * Inverted when loaded: a stored value of 0 makes this true.
	 */
	public static boolean		privateSortingReversed	= false;
	public static int			volume				= 1;
	public static boolean		imageOnBottom		= false;
	public static boolean		chatSorting			= false;
	public static boolean		scaleGraphicsSetting	= false;
	public static boolean		scaleGraphics		= false;
	public static boolean		forceCacheSetting	= false;
	/**
	 * Cleared together with forceCacheSetting when logException sees an OutOfMemoryError, and at
	 * startup when the "dfsc" record says so.
	 */
	public static boolean		forceCacheActive	= false;
	public static boolean		photoPreview		= false;
	public static boolean		effectsEnabled	= true;
	public static boolean		vibration			= true;
	public static boolean		sound				= true;

	public static boolean		snapshotEncodingsSupported = false;
	public static boolean		fileConnectionSupported = false;

	/**
	 * Also serves as the lock for every read and write of itself; appendLog and logException trim
	 * it so each append leaves it at most 1024 characters, unless one line is longer.
	 */
	private StringBuffer		logBuffer			= new StringBuffer();
	public ProtocolSender		navigator;
	private boolean		started				= false;
	private boolean		destroyed			= false;
	/**
	 * Each entry is Object[]{fire time as Long (0 means due at once), listener, Integer event
	 * type, argument array (always null from schedule), Integer id}; the vector is also the
	 * monitor that run waits on and schedule notifies.
	 */
	private Vector		pendingCalls		= new Vector();
	/**
	 * Incremented under the pendingCalls lock by every schedule call; run compares it before and
	 * after its scan to tell whether something arrived meanwhile.
	 */
	private int			callCounter			= 0;
	public static int			userId			= -1;
	public static String		userNick			= "";
	public static int			userSex		= 0;

	private ConnectScreen		connectScreen;
	public LoadingScreen			progressScreen;
	public ViewContainer			smileyPicker;
	/**
	 * Receives one smiley-pick result in the 1553429423 case and is then cleared, so the next pick
	 * goes to the chat screens instead.
	 */
	public EventHandler	pendingListener;
	public SettingsMenu				menu;
	/**
	 * Re-dispatched by the -1580678386 case; when it is an invoke, a user_id is added to its
	 * parameters first.
	 */
	public Command2					lastCall;
	public Widget				headerBox;
	public ImageRegion				unreadIcon;
	public ImageRegion				readIcon;


	/**
	 * Three screen slots filled only by attachScreen; invoke requests target the first non-null of
	 * top, middle, active, while getCurrentScreen skips top.
	 */
	private AppScreen				topScreen;
	public AppScreen				middleScreen;
	public AppScreen				activeScreen;

	private AppScreen				loginScreen;
	/**
	 * The last request that showed the progress screen; replayed at connection step 5, and cleared
	 * by attachScreen, resetState and the replay itself.
	 */
	private Command2					pendingCall;
	private int					topTaskId			= -1;
	private int					secondTaskId			= -1;
	/**
	 * Task id of an outstanding close request; attachScreen compares a reply's task id with it to
	 * decide whether a middle screen may drop the active one, then resets it to -1.
	 */
	private int					pendingTaskId			= -1;
	/**
	 * attachScreen raises it from 1 to 6 as it passes each phase, so its value shows how far the
	 * last attach got.
	 */
	public int					debugStep			= -1;

	public Application() {
		instance = this;
	}

	public void startApp() {
		// On resume after pauseApp only rendering restarts, so the setup below runs once per
		// MIDlet instance.
		if (started) {
			RenderCanvas.startRendering();
			return;
		}
		started = true;

		String[] charsets = { "UTF-8", "utf-8", "utf8", "UTF8" };
		charset = "utf-8";
		// take the first charset name that can be assigned without error
		for (int i = 0; i < charsets.length; i++) {
			try {
				charset = charsets[i];
			} catch (Throwable ex) {
				continue;
			}
			break;
		}

		// A non-empty FileConnection version property means the optional file API is present.
		String fileConnVer = System.getProperty("microedition.io.file.FileConnection.version");
		if (fileConnVer != null && fileConnVer.length() != 0) {
			fileConnectionSupported = true;
		}

		// Any value for this property, even an empty one, counts as snapshot support.
		snapshotEncodingsSupported = System.getProperty("video.snapshot.encodings") != null;


		// Saved settings record; when it is absent every setting keeps the default from its field
		// initializer.
		byte[] data = DeviceUtils.loadData("asdf");
		if (data != null) {
			try {
				// a missing or non-zero "dfsc" record turns the forced cache off
				byte[] forceCacheData = DeviceUtils.loadData("dfsc");
				boolean disableForceCache = false;
				// An empty "dfsc" record throws here; the catch below then skips every setting in
				// the record.
				if (forceCacheData == null || forceCacheData[0] != 0) {
					disableForceCache = true;
				}
				// Each key is optional: a missing key leaves its field at its default, and a
				// decoding error aborts the keys after it while earlier ones keep their loaded
				// values.
				TypedValue cfg = ChatMessage.decodeValue(data);
				TypedValue entry = cfg.get("vibration");
				if (entry != null) {
					vibration = entry.getInt() != 0;
				}
				entry = cfg.get("sound");
				if (entry != null) {
					sound = entry.getInt() != 0;
				}
				entry = cfg.get("volume");
				if (entry != null) {
					volume = entry.getInt();
				}
				entry = cfg.get("time");
				if (entry != null) {
					showTime = entry.getInt() != 0;
				}
				entry = cfg.get("timestamps");
				if (entry != null) {
					showTimestamps = entry.getInt() != 0;
				}
				entry = cfg.get("time_offset");
				if (entry != null) {
					timeOffset = entry.getInt() - 12;
				}
				entry = cfg.get("fontsize");
				if (entry != null) {
					// The loaded size is also kept in fontSizeSetting, so the two start equal.
					fontSize = entry.getInt();
					fontSizeSetting = fontSize;
				}
				entry = cfg.get("imageonbottom");
				if (entry != null) {
					imageOnBottom = entry.getInt() != 0;
				}
				entry = cfg.get("chatfontsize");
				if (entry != null) {
					chatFontSize = entry.getInt();
				}
				entry = cfg.get("chatsorting");
				if (entry != null) {
					chatSorting = entry.getInt() != 0;
				}
				entry = cfg.get("privatesorting");
				if (entry != null) {
					privateSortingReversed = entry.getInt() == 0;
				}
				entry = cfg.get("privateclassic");
				if (entry != null) {
					privateClassic = entry.getInt() != 0;
				}
				entry = cfg.get("scalegraphics");
				if (entry != null) {
					scaleGraphicsSetting = entry.getInt() != 0;
					scaleGraphics = scaleGraphicsSetting;
				}
				entry = cfg.get("forcecache");
				if (entry != null) {
					forceCacheSetting = entry.getInt() != 0;
					forceCacheActive = forceCacheSetting;
				}
				entry = cfg.get("photopreview");
				if (entry != null) {
					photoPreview = entry.getInt() != 0;
				}
				entry = cfg.get("startupLock");
				if (entry != null) {
					startupLock = entry.getInt() != 0;
				}
				entry = cfg.get("startupKey");
				if (entry != null) {
					startupKey = entry.getString();
				}
				// Applied last so it overrides a saved "forcecache" value; the flag is written by
				// logException after an OutOfMemoryError.
				if (disableForceCache) {
					forceCacheSetting = false;
					forceCacheActive = false;
				}
			} catch (Throwable ex) {
				logException(ex, 101358427);
			}
		}
		// The scheduler thread starts before the canvas and theme exist, so events scheduled
		// during setup are already serviced.
		new Thread(this).start();
		RenderCanvas.createInstance();
		Theme theme = new Theme();
		Theme.initialize(theme);
		Theme.instance = theme;
		RenderCanvas.show();
		// Only created here; the startup event (-509215826) later calls session.start().
		session = new ServerConnection();

		// The lock form has a label, a text entry stored under "key" and a submit item whose
		// command 2001108622 checks the entry against startupKey before startup continues.
		if (startupLock) {
			ItemListView form = new ItemListView(-1);
			form.selectCommand = new Command2(420002212);
			form.selectCommand.label = "выбор";
			Command2 submitCmd = new Command2(2001108622);
			submitCmd.label = "выбор";
			form.addItem(ItemListView.newTextItem(null, SkinFactory.getIconSprite(34), true, null, "Код:", null, true, false, false, null));
			form.addItem(ItemListView.newTextEntryItem("key", true, null, null, null, "", 1, false, 0x10000, 128, false, false));
			form.addItem(ItemListView.newTextItem(null, SkinFactory.getIconSprite(27), true, null, "Войти", null, true, false, true, submitCmd));
			setLoginScreen(form);
		} else {
			handleEvent(null, -509215826, null);
		}
	}


	public void pauseApp() {
		RenderCanvas.pauseRendering();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Setting destroyed ends the run loop after its current pass, and session.running is
		// cleared for the connection.
		destroyed = true;
		RenderCanvas.pauseRendering();
		if (session != null) {
			session.running = false;
		}
		try {
			// Gives the scheduler and connection threads a short window to see the cleared flags
			// before the MIDlet is ended.
			Thread.sleep(300L);
		} catch (InterruptedException ex) {
		}
		notifyDestroyed();
	}

	public final String getLog() {
		String result = null;
		// Copies under the lock so a concurrent append cannot change the string while it is built.
		synchronized (logBuffer) {
			if (logBuffer.length() == 0) result = "";
			else result = logBuffer.toString();
		}
		return result;
	}

	public static void appendLog(String line) {
		if (!logEnabled) return;
		// String.valueOf turns a null line into "null" rather than failing.
		line = new StringBuffer(String.valueOf(line)).append("\n").toString();
		synchronized (instance.logBuffer) {
			// Trims from the front so the newest text survives, for example 1000 buffered plus a
			// 50-character line deletes 26 characters and leaves exactly 1024; a line over 1024
			// clears the buffer and is kept whole.
			if (line.length() + instance.logBuffer.length() > 1024) {
				instance.logBuffer.delete(0, instance.logBuffer.length() - (1024 - line.length()));
			}
			instance.logBuffer.append(line);
		}
	}

	public static void logException(Throwable t, int code) {
		// The memory recovery runs before the logEnabled check, so it happens even with logging
		// off.
		if (t instanceof OutOfMemoryError) {
			// remember that the forced cache ran out of memory
			if (forceCacheSetting) {
				forceCacheSetting = false;
				forceCacheActive = false;
				// Writing 1 to "dfsc" makes the next startApp turn the forced cache off before it
				// can run out of memory again.
				byte[] data = new byte[]{1};
				DeviceUtils.saveRecord("dfsc", data);
			}
			if (RenderCanvas.bufferEnabled) {
				RenderCanvas.releaseBuffer();
			}
		}
		if (!logEnabled) return;
		// Each entry reads "[code] " followed by the throwable's text and a newline, and is
		// trimmed like appendLog.
		String line = new StringBuffer("[").append(code).append("] ").append(t.toString()).append("\n").toString();
		synchronized (instance.logBuffer) {
			if (line.length() + instance.logBuffer.length() > 1024) {
				instance.logBuffer.delete(0, instance.logBuffer.length() - (1024 - line.length()));
			}
			instance.logBuffer.append(line);
		}
	}

	public final int schedule(EventHandler listener, int eventType, int delay) {
		synchronized (pendingCalls) {
			int id = callCounter;
			callCounter++;
			// A delay of 0 stores fire time 0, which run treats as already due; any other delay
			// becomes an absolute time in milliseconds.
			pendingCalls.addElement(new Object[]{new Long(delay == 0 ? 0 : System.currentTimeMillis() + delay), listener, new Integer(eventType), null, new Integer(id)});
			// Wakes run if it is waiting, so a new entry is looked at at once instead of after the
			// old timeout.
			pendingCalls.notifyAll();
			return id;
		}
	}

	/**
	 * Each pass removes and runs at most one due entry, the earliest added among those due;
	 * handlers run outside the lock, so they may schedule again without deadlock.
	 */
	public void run() {
		while (!destroyed) {
			int timeout = 5000;
			Object[] entry = null;
			long now = System.currentTimeMillis();
			int calls;
			synchronized (pendingCalls) {
				calls = callCounter;
				if (!pendingCalls.isEmpty()) {
					int i = 0;
					while (i < pendingCalls.size()) {
						Object[] scheduled = (Object[])pendingCalls.elementAt(i);
						long fireTime = ((Long)scheduled[0]).longValue();
						if (fireTime <= now) {
							pendingCalls.removeElementAt(i);
							entry = scheduled;
							break;
						}
						// The wait is the shortest time until a pending entry fires, capped at
						// 5000 ms; entries due in 1200 and 300 ms give a 300 ms wait.
						if (timeout > fireTime - now) {
							timeout = (int)(fireTime - now);
						}
						i++;
					}
				}
			}
			try {
				if (entry != null) {
					EventHandler target = (EventHandler)entry[1];
					target.handleEvent(null, ((Integer)entry[2]).intValue(), (Object[])entry[3]);
				} else {
					synchronized (pendingCalls) {
						// A call scheduled since the scan is not waited for.
						if (callCounter == calls) {
							pendingCalls.wait(timeout);
						}
					}
				}
			} catch (Throwable ex) {
				// A failing handler is logged and the loop keeps running, so one bad event does
				// not stop later ones.
				logException(ex, 981926574);
			}
		}
	}


	/**
	 * Cases that forward assign new eventType, args and source and continue, which re-dispatches
	 * without recursion; unknown event ids fall to default and are ignored.
	 */
	public final void handleEvent(Object source, int eventType, Object[] args) {
		// events that forward to another event change eventType/args and loop again
		while (true) {
			switch (eventType) {
				// An invoke takes args {method name, parameters or null, extra data, optional
				// Boolean remember}; it goes to the topmost non-null screen and sends nothing when
				// no screen exists.
				case -1906608374:
				case -1140463719: {
					AppScreen target = null;
					if (topScreen != null) {
						target = topScreen;
					} else if (middleScreen != null) {
						target = middleScreen;
					} else if (activeScreen != null) {
						target = activeScreen;
					}
					if (target != null) {
						progressScreen.autoReturn = true;
						progressScreen.setProgress(0);
						RenderCanvas.addScreen(progressScreen);
						// Stored so the same request can be replayed after a reconnect.
						pendingCall = new Command2(eventType, args);
						String method = (String)args[0];
						TypedValue params = (TypedValue)args[1];
						TypedValue extra = (TypedValue)args[2];
						boolean remember = false;
						if (args.length > 3) {
							remember = ((Boolean)args[3]).booleanValue();
						}
						// Deep copies keep the objects held by pendingCall unchanged, so a replay
						// sends the original parameters.
						TypedValue data = params == null ? TypedValue.ofPairs(new Object[0]) : params.deepCopy();
						TypedValue mode = extra.deepCopy();
						TypedValue result = target.processIncoming(data);
						try {
							synchronized (logBuffer) {
								TypedValue key;
								// the main menu request carries the collected debug log
								if (logBuffer.length() != 0 && method.equals("menuSelect") && (key = result.get("key")) != null
										&& key.getString().equals("suncity/main")) {
									// The debug entry starts with free and total memory in
									// kilobytes, such as "512Kb / 2048Kb", then the log, which is
									// emptied after it is attached.
									result.put("debug_log_j2me", TypedValue.ofString(new StringBuffer(String.valueOf(Runtime.getRuntime().freeMemory() / 1024L)).append("Kb / ").append(Runtime.getRuntime().totalMemory() / 1024L).append("Kb\n").append(logBuffer.toString()).toString()));
									logBuffer.setLength(0);
								}
							}
						} catch (Throwable ex) {
						}
						int taskId = navigator.sendInvoke(target.screenId, method, result, target.processOutgoing(mode));
						if (remember) {
							// Only requests flagged remember record their task id.
							topTaskId = taskId;
						}
					}
					break;
				}

				case -1675388953: {
					// Unwraps a Command2 and dispatches its id with its data as the argument array.
					Command2 nested = (Command2)args[0];
					args = nested.data == null ? null : (Object[])nested.data;
					eventType = nested.id;
					continue;
				}

				// Re-issues lastCall; for an invoke the Integer in args[0] is stored as user_id,
				// in place when parameters exist, and a missing remember flag becomes false. With
				// no lastCall nothing happens.
				case -1580678386: {
					Command2 call = lastCall;
					if (call != null && call.id == -1906608374) {
						Object[] callArgs = call.getArgs();
						String method = (String)callArgs[0];
						TypedValue params = (TypedValue)callArgs[1];
						TypedValue extra = (TypedValue)callArgs[2];
						if (params == null) {
							params = TypedValue.ofPairs(new Object[]{"user_id", TypedValue.ofInt(((Integer)args[0]).intValue())});
						} else {
							params.put("user_id", TypedValue.ofInt(((Integer)args[0]).intValue()));
						}
						call = new Command2(-1906608374, new Object[]{method, params, extra, callArgs.length > 3 ? callArgs[3] : new Boolean(false)});
					}
					if (call != null) {
						args = call.getArgs();
						eventType = call.id;
						source = null;
						continue;
					}
					return;
				}

				// Close request: shows the progress screen without autoReturn and records the task
				// id in pendingTaskId so attachScreen may replace the active screen with the
				// reply.
				case -1526664412: {
					progressScreen.autoReturn = false;
					progressScreen.setProgress(0);
					RenderCanvas.addScreen(progressScreen);
					pendingCall = new Command2(eventType, args);
					navigator.sendReset();
					topTaskId = navigator.sendCloseRequest();
					pendingTaskId = topTaskId;
					return;
				}

				// args[0] picks the action: 1 opens, 2 acknowledges, 3 closes with autoReturn, 4
				// cancels; any other value does nothing.
				case -1417360978: {
					int cmd = ((Integer)args[0]).intValue();
					if (cmd == 1) {
						progressScreen.autoReturn = false;
						progressScreen.setProgress(0);
						RenderCanvas.addScreen(progressScreen);
						// Any active screen is closed and the sender reset before a new open
						// request is sent.
						if (activeScreen != null) {
							navigator.sendReset();
							activeScreen.close();
							activeScreen = null;
						}
						pendingCall = new Command2(eventType, args);
						secondTaskId = navigator.sendOpenRequest();
						if (activeScreen != null) {
							pendingTaskId = secondTaskId;
							return;
						}
						break;
					}
					if (cmd == 2) {
						// Acknowledge only hides progress and marks the session acked; nothing is
						// sent.
						progressScreen.close();
						session.markAcked();
						return;
					}
					if (cmd == 4) {
						secondTaskId = navigator.sendCancelRequest();
						return;
					}
					if (cmd == 3) {
						progressScreen.autoReturn = true;
						progressScreen.setProgress(0);
						RenderCanvas.addScreen(progressScreen);
						pendingCall = new Command2(eventType, args);
						topTaskId = navigator.sendCloseRequest();
						return;
					}
					break;
				}

				// args[0] picks a menu action: 0 exits, 1 opens settings, 2 shows the about panel,
				// 3 closes the top screen, 20 sends a close request after 900 ms, 21 and 22 and 23
				// forward to chat screens, 24 returns to the active screen; -1 and other values do
				// nothing.
				case -927165445: {
					int sub = ((Integer)args[0]).intValue();
					if (sub != -1) {
						if (sub == 0) {
							try {
								// A refused exit is ignored.
								destroyApp(false);
								return;
							} catch (MIDletStateChangeException ex) {
								return;
							}
						}
						if (sub == 3) {
							if (topScreen != null) {
								topScreen.close();
								topScreen = null;
								if (middleScreen != null) {
									return;
								}
								if (activeScreen != null) {
									return;
								}
							}
							break;
						}
						if (sub == 20) {
							if (activeScreen != null && activeScreen instanceof ChatScreen) {
								// The chat screen is told first; the close request follows 900 ms
								// later through the scheduler thread.
								RenderCanvas.postEvent((ChatScreen)activeScreen, -991214928, new Object[]{new Integer(userId)});
							}
							schedule(this, -1526664412, 900);
							return;
						}
						if (sub == 24) {
							if (activeScreen != null) {
								if (topScreen != null) {
									topScreen.close();
									topScreen = null;
								}
								if (middleScreen != null) {
									middleScreen.close();
									middleScreen = null;
								}
								// Undoes the covered flag that attachScreen sets while a middle
								// screen sits over the active one.
								activeScreen.covered = false;
								return;
							}
							break;
						}
						if (sub == 23) {
							if (activeScreen != null && activeScreen instanceof ChatScreen) {
								((ChatScreen)activeScreen).handleEvent(null, 107582152, null);
								return;
							}
							break;
						}
						if (sub != 21 && sub != 22) {
							if (sub == 2) {
								ViewContainer aboutPanel = new ViewContainer();
								aboutPanel.preferredWidth = 16777215;
								aboutPanel.preferredHeight = 16777215;
								aboutPanel.border = Skin.solid(16777215);

								Widget root = new WidgetGroup(true);
								root.widthSpec = 16777215;
								root.heightSpec = 16777215;
								aboutPanel.setContent(root);

								WrappedText header = new WrappedText("О программе");
								header.widthSpec = 16777215;
								header.font = SkinFactory.getSmallFont().withBold();
								header.background = SkinFactory.getMenuSkin(true);
								SkinFactory.applyPlainTheme(header, true);
								root.addChild(header);

								Widget body = new ScrollPanel(false, true);
								body.widthSpec = 16777215;
								body.heightSpec = 16777215;
								root.addChild(body);

								WrappedText about = new WrappedText("[b]Belvivik 2.0[/b]\n\nВсемирный интерактивный мобильный чат.\n\nВсе права на приложение Belvivik (включая программный код, графическое и звуковое оформление, товарный знак Belvivik и т.д.) принадлежат ООО \"Образец\" (Россия).");
								about.font = SkinFactory.getSmallFont();
								about.widthSpec = 16777215;
								about.ellipsize = false;
								body.addChild(about);

								// The back command carries this panel's lock and, with the canvas
								// as listener, is handled by RenderCanvas.
								Command2 backCmd = new Command2(1455559308, new Object[]{aboutPanel.lock});
								ButtonBar bar = new ButtonBar(true);
								bar.setRightCommand(backCmd, "назад");
								aboutPanel.selectCommand = backCmd;
								aboutPanel.listener = RenderCanvas.instance;
								aboutPanel.bottomBar = bar;
								RenderCanvas.addScreen(aboutPanel);
								return;
							}
							if (sub == 1) {
								setLoginScreen(new SettingsScreen());
								return;
							}
							break;
						}
						// 21 and 22 go to the current panel or content screen
						if (middleScreen != null) {
							if (middleScreen instanceof PrivateChatScreen) {
								((PrivateChatScreen)middleScreen).handleEvent(null, 1085928333, null);
								return;
							}
							break;
						}
						if (activeScreen != null && activeScreen instanceof ChatScreen) {
							((ChatScreen)activeScreen).handleEvent(null, 1085928333, new Object[]{new Boolean(sub == 22)});
							return;
						}
					}
					break;
				}

				case -650412911:
					// Both strings go unchanged to DeviceUtils.sendSms.
					DeviceUtils.sendSms((String)args[0], (String)args[1]);
					return;

				// Startup builds the shared UI objects and the sender, then starts the session;
				// progressScreen, navigator, smileyPicker and connectScreen are used by other
				// cases and stay null until this runs.
				case -509215826: {
					connectScreen = new ConnectScreen();
					RenderCanvas.addScreen(connectScreen);

					progressScreen = new LoadingScreen();

					smileyPicker = new ViewContainer();
					smileyPicker.preferredWidth = 16777215;
					smileyPicker.preferredHeight = 16777215;
					smileyPicker.border = Skin.solid(16777215);
					smileyPicker.alignment = 36;
					// The cancel command carries the picker's lock, which lets the 1455559308 case
					// tell the picker's closing from other screens.
					smileyPicker.selectCommand = new Command2(1455559308, new Object[]{smileyPicker.lock});
					smileyPicker.listener = this;

					ButtonBar bottom = new ButtonBar(true);
					bottom.setLeftCommand(new Command2(420002212), "выбор");
					bottom.setRightCommand(smileyPicker.selectCommand, "отмена");
					smileyPicker.bottomBar = bottom;

					IconGrid input = new IconGrid();
					// Picking runs two commands in order through 1659950049: close the picker,
					// then deliver the pick as 1553429423.
					input.pickCommand = new Command2(1659950049, new Object[]{smileyPicker.selectCommand, new Command2(1553429423)});
					input.listener = this;

					Widget scrollBox = new ScrollPanel(false, true);
					scrollBox.widthSpec = 16777215;
					scrollBox.heightSpec = 16777215;
					scrollBox.buffered = true;
					scrollBox.addChild(input);
					smileyPicker.setContent(scrollBox);

					menu = new SettingsMenu(true);
					// A hidden, disabled placeholder item so the menu is never empty.
					MenuItem item = SettingsMenu.commandItem("пусто", null);
					item.visible = false;
					item.disabled = true;
					menu.addItem(item);

					headerBox = new Widget();
					ImageRegion icon = SkinFactory.getIconSprite(17);
					headerBox.background = Skin.ofImage(icon, false);
					headerBox.widthSpec = icon.width;
					headerBox.heightSpec = icon.height;

					unreadIcon = SkinFactory.getCornerSprite(true);
					readIcon = SkinFactory.getCornerSprite(false);

					navigator = new ProtocolSender();
					session.start();
					return;
				}

				case 293968051: {
					navigator.sendIntPair(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue());
					return;
				}

				// args[0] is a connection step from 0 to 5 shown as step*100/5 percent, so step 3
				// shows 60.
				case 1420062079: {
					int step = ((Integer)args[0]).intValue();
					if (connectScreen != null) {
						connectScreen.setProgress(step * 100 / 5);
					}
					if (step == 5) {
						RenderCanvas.setOverlay(false);
						ViewContainer formView = RenderCanvas.findScreen(session.lock);
						if (formView != null) {
							formView.close();
						}
						navigator.sendFlush();
						// With no screen at all, an open request (command 1) follows.
						if (middleScreen == null && activeScreen == null && topScreen == null) {
							args = new Object[]{new Integer(1)};
							eventType = -1417360978;
							source = null;
							continue;
						}
						// A pending request takes precedence over checking the screens.
						if (pendingCall != null) {
							// Clears pendingCall, then replays the call, so what the replay stores
							// in pendingCall is kept for the next reconnect.
							Command2 call = pendingCall;
							pendingCall = null;
							handleEvent(null, call.id, (Object[])call.data);
							return;
						}
						if (middleScreen != null) {
							if (!middleScreen.isActive()) {
								args = new Object[]{new Integer(4)};
								eventType = -1417360978;
								source = null;
								continue;
							}
							break;
						}
						if (activeScreen != null) {
							if (!activeScreen.isActive()) {
								args = new Object[]{new Integer(4)};
								eventType = -1417360978;
								source = null;
								continue;
							}
							break;
						}
						// Reached when only a top screen exists, which then gets a cancel request
						// (command 4), as does an inactive middle or active screen.
						args = new Object[]{new Integer(4)};
						eventType = -1417360978;
						source = null;
						continue;
					}
					if (step == 0) {
						// Step 0 turns the overlay on, and step 5 turns it off.
						RenderCanvas.setOverlay(true);
						return;
					}
					break;
				}

				case 1455559308:
					// When the picker itself is being closed, the waiting listener is told with
					// 470347908 before the canvas handles the close.
					if (args[0] == smileyPicker.lock && pendingListener != null) {
						pendingListener.handleEvent(null, 470347908, null);
					}
					RenderCanvas.instance.handleEvent(null, eventType, args);
					return;

				case 1553429423:
					if (pendingListener != null) {
						pendingListener.handleEvent(null, 1553429423, new Object[]{new Integer(IconGrid.selectedIndex)});
						pendingListener = null;
						return;
					}
					// A middle screen that is not a private chat consumes the pick, so the active
					// chat does not get it.
					if (middleScreen != null) {
						if (middleScreen instanceof PrivateChatScreen) {
							((PrivateChatScreen)middleScreen).handleEvent(null, 1553429423, new Object[]{new Integer(IconGrid.selectedIndex)});
							return;
						}
					} else if (activeScreen != null && activeScreen instanceof ChatScreen) {
						((ChatScreen)activeScreen).handleEvent(null, 1553429423, new Object[]{new Integer(IconGrid.selectedIndex)});
					}
					return;

				case 1659950049:
					// Runs each non-null Command2 in array order as a nested dispatch with the
					// same source.
					for (int i = 0; i < args.length; i++) {
						if (args[i] != null) {
							handleEvent(source, ((Command2)args[i]).id, ((Command2)args[i]).getArgs());
						}
					}
					return;

				case 2001108622:
					if (loginScreen != null) {
						// The form writes its fields into a fresh map; the entry created as "key"
						// is compared with the saved startupKey.
						TypedValue obj = TypedValue.ofPairs(new Object[0]);
						((ItemListView)loginScreen).processOutgoing(obj);
						if (obj.get("key").getString().equals(Application.startupKey)) {
							setLoginScreen(null);
							args = null;
							eventType = -509215826;
							source = null;
							continue;
						}
						// A wrong code leaves the form open and shows an error page.
						RenderCanvas.addScreen(ScreenBuilder.createPage("Неверный код"));
					}
					return;

				default:
					break;
			}
			// Every case that breaks ends here, so only explicit continue statements loop.
			return;
		}
	}

	/**
	 * Runs the command only when one of the three screens has screenId equal to screenType. The
	 * progress screen is reset either way.
	 */
	public final void notifyScreen(int screenType, Command2 command) {
		boolean active = false;
		if (topScreen != null && topScreen.screenId == screenType) active = true;
		if (middleScreen != null && middleScreen.screenId == screenType) active = true;
		if (activeScreen != null && activeScreen.screenId == screenType) active = true;
		if (active) {
			handleEvent(null, command.id, command.getArgs());
		}
		progressScreen.close();
	}

	/**
	 * The top screen is never returned here, only middle or active.
	 */
	public final AppScreen getCurrentScreen() {
		if (middleScreen != null) return middleScreen;
		if (activeScreen != null) return activeScreen;
		return null;
	}


	/**
	 * Checks top, then middle, then active, and returns the first whose screenId matches.
	 */
	public final AppScreen findScreen(int screenType) {
		if (topScreen != null && topScreen.screenId == screenType) return topScreen;
		if (middleScreen != null && middleScreen.screenId == screenType) return middleScreen;
		if (activeScreen != null && activeScreen.screenId == screenType) return activeScreen;
		return null;
	}

	public final void clearScreens() {
		// Forgetting pendingCall first means a reconnect opens fresh instead of replaying a
		// request for screens closed here.
		resetState();
		if (middleScreen != null) {
			middleScreen.close();
			middleScreen = null;
		}
		if (topScreen != null) {
			topScreen.close();
			topScreen = null;
		}
		if (activeScreen != null) {
			activeScreen.close();
			activeScreen = null;
		}
	}

	/**
	 * pendingTaskId is left as it is.
	 */
	public final void resetState() {
		progressScreen.close();
		pendingCall = null;
		topTaskId = -1;
		secondTaskId = -1;
	}

	/**
	 * The screen's slot says where it goes: 1 for top, 0 for middle, 2 for active. An existing
	 * top screen is always replaced. An active screen is dropped by a middle screen only when this
	 * reply is for pendingTaskId. Any other slot places nothing, but the removal flags still
	 * apply.
	 */
	public final void attachScreen(int taskId, AppScreen screen) {
		this.debugStep = 1;
		AppScreen newTop = null;
		AppScreen newMid = null;
		AppScreen newActive = null;
		boolean removeTop = false;
		boolean removeMid = false;
		boolean removeActive = false;

		// Every branch picks one of the eight combinations of filled slots; slot 1 never removes
		// middle or active, while slot 2 always removes both. Example: middle M and active A
		// filled, a slot-0 reply whose taskId equals pendingTaskId closes M and A; with another
		// taskId A stays and ends covered.
		if (topScreen == null && middleScreen == null && activeScreen == null) {
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
			} else if (screen.slot == 2) {
				newActive = screen;
			}
		} else if (topScreen != null && middleScreen == null && activeScreen == null) {
			removeTop = true;
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
			} else if (screen.slot == 2) {
				newActive = screen;
			}
		} else if (topScreen == null && middleScreen != null && activeScreen == null) {
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
				removeMid = true;
			} else if (screen.slot == 2) {
				newActive = screen;
				removeMid = true;
			}
		} else if (topScreen == null && middleScreen == null && activeScreen != null) {
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
				removeActive = pendingTaskId == taskId;
			} else if (screen.slot == 2) {
				newActive = screen;
				removeActive = true;
			}
		} else if (topScreen != null && middleScreen != null && activeScreen == null) {
			removeTop = true;
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
				removeMid = true;
			} else if (screen.slot == 2) {
				newActive = screen;
				removeMid = true;
			}
		} else if (topScreen != null && middleScreen == null && activeScreen != null) {
			removeTop = true;
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
				removeActive = pendingTaskId == taskId;
			} else if (screen.slot == 2) {
				newActive = screen;
				removeActive = true;
			}
		} else if (topScreen == null && middleScreen != null && activeScreen != null) {
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
				removeMid = true;
				removeActive = pendingTaskId == taskId;
			} else if (screen.slot == 2) {
				newActive = screen;
				removeMid = true;
				removeActive = true;
			}
		} else if (topScreen != null && middleScreen != null && activeScreen != null) {
			removeTop = true;
			if (screen.slot == 1) {
				newTop = screen;
			} else if (screen.slot == 0) {
				newMid = screen;
				removeMid = true;
				removeActive = pendingTaskId == taskId;
			} else if (screen.slot == 2) {
				newActive = screen;
				removeMid = true;
				removeActive = true;
			}
		}

		this.debugStep = 2;
		this.debugStep = 3;
		// New screens are shown before the old ones are closed and before the fields are
		// reassigned, so no slot is ever empty while being swapped.
		if (newTop != null) {
			newTop.show();
		}
		if (newMid != null) {
			newMid.show();
		}
		if (newActive != null) {
			newActive.show();
		}

		this.debugStep = 4;
		if (removeTop) {
			topScreen.close();
			topScreen = null;
		}
		if (removeMid) {
			middleScreen.close();
			middleScreen = null;
		}
		if (removeActive) {
			activeScreen.close();
			activeScreen = null;
		}

		this.debugStep = 5;
		if (newTop != null) {
			topScreen = newTop;
		}
		if (newMid != null) {
			middleScreen = newMid;
		}
		if (newActive != null) {
			activeScreen = newActive;
		}
		if (middleScreen != null && activeScreen != null) {
			activeScreen.covered = true;
		}
		// Assumes the startup event has created connectScreen. The connect screen closes once a
		// middle or active screen exists.
		if ((middleScreen != null || activeScreen != null) && connectScreen.visible) {
			connectScreen.close();
		}

		this.debugStep = 6;
		// Once a reply is attached, the request is no longer replayed after a reconnect.
		progressScreen.close();
		pendingCall = null;
		if (pendingTaskId == taskId) {
			pendingTaskId = -1;
		}
	}

	/**
	 * Any previous login screen is closed before the new one is set. A null form just
	 * removes the current one.
	 */
	public final void setLoginScreen(AppScreen form) {
		if (loginScreen != null) {
			loginScreen.close();
			loginScreen = null;
		}
		if (form != null) {
			loginScreen = form;
			form.show();
		}
	}

	/**
	 * Only hides the progress screen.
	 */
	public final void refreshDisplay() {
		progressScreen.close();
	}

	/**
	 * After a server redirect: record "srvd" = 1 says the built-in servers are dropped, 0 that
	 * they stay usable. Nothing reads the record yet.
	 */
	public final void forgetDefaultServers() {
		DeviceUtils.saveRecord("srvd", new byte[]{1});
	}

	/**
	 * Writes 0, the value that marks the built-in servers as usable.
	 */
	public final void keepDefaultServers() {
		DeviceUtils.saveRecord("srvd", new byte[]{0});
	}
}
