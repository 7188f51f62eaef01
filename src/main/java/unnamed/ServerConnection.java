package unnamed;

import com.belvivik.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.midlet.MIDletStateChangeException;

public final class ServerConnection implements EventHandler, Runnable {
	public Object lock = new Object();

	public int state;

	private Vector servers = new Vector();
	private SocketConnection socket;
	private InputStream input;
	private OutputStream output;

	public boolean running;

	private int failCount = 0;
	private int generation = 0;
	private long lastActivity = -1;
	private byte[] key = new byte[0];

	public ScreenBuilder screenBuilder = new ScreenBuilder();
	EffectFactory parser = new EffectFactory();

	private volatile boolean ready;
	private Object wakeLock = new Object();

	int lastScreenType;

	int sequence;
	int lastAck = -1;
	Hashtable requestHandlers = new Hashtable();
	public Hashtable locationHandlers = new Hashtable();

	public Vector queuedCallbacks = new Vector();
	public ServerConnection() {
		servers.addElement(new Object[]{
			"belvivik.ru", new Integer(110), new Integer(0) });
		servers.addElement(new Object[]{
			"belvivik.com", new Integer(110), new Integer(0) });
		servers.addElement(new Object[]{
			"belvivik.mobi", new Integer(110), new Integer(0) });
	}

	Hashtable iconListeners = new Hashtable();
	public final void start() {
		running = true;
		new Thread(this).start();
		signalWork();
	}

	public final void handleEvent(Object source, int event, Object[] args) {
		if ( event == 1038852340 ) {
			keepAlive();
		} else if ( event == -47188207 ) {
			synchronized ( this.lock ) {
				ViewContainer dialog;
				if ( (dialog = RenderCanvas.findScreen(this.lock)) != null ) {
					dialog.close();
				}
			}

			this.failCount = 0;
		} else if ( event == 1387366346 ) {
			try {
			Application.instance.destroyApp( false );
			} catch (MIDletStateChangeException e) {}
		} else if ( event == -1459198188 ) {
			int id = ((Integer) args[0]).intValue();
			SettingsMenu menu = Application.instance.menu;


			boolean refresh = false;
			for ( int i = 0; i < menu.items.size(); i++ ) {
				MenuItem item = (MenuItem) menu.items.elementAt( i );
				if ( item.command != null && ((Integer) item.command
					.getArgs()[0]).intValue() == id ) {
					menu.items.removeElementAt( i );
					refresh = true;
					break;
				}
			}

			if (menu.items.isEmpty()) {
				MenuItem t;
				(t = SettingsMenu.commandItem("пусто", null)).visible = false;
				t.disabled = true;
				menu.addItem(t);
				refresh = true;
				RenderCanvas.removeOverlay(Application.instance.headerBox);
			}

			if ( refresh ) {
				menu.refresh();
			}
		} else if ( event == 655374935 ) {
			int id = ((Integer) args[0]).intValue();
			String name = (String) args[1];
			SettingsMenu menu = Application.instance.menu;


			boolean exists = false;
			for ( int i = 0; i < menu.items.size(); i++ ) {
				MenuItem item = (MenuItem) menu.items.elementAt( i );
				if ( item.command != null && ((Integer) item.command
					.getArgs()[0]).intValue() == id ) {
					exists = true;
					break;
				}
			}

			if ( !exists ) {
				if ( menu.items.size() == 1 && ((MenuItem) menu.items
					.elementAt( 0 )).command == null ) {
					menu.items.removeAllElements();
				}

				RenderCanvas.addOverlay(Application.instance.headerBox);
				menu.addItem( SettingsMenu.commandItem( name, new Command2(
					-1580678386, new Object[] { new Integer( id ) } ) ) );
				menu.refresh();
			}
		}
	}

	public final void send(byte[] data) {
		writePacket(data);
	}

	private void writePacket(byte[] data) {
		if(output==null)return;
		if ( key != null && key.length != 0 ) {
			ChatMessage.xorBytes( key, data );
		}

		if ( data.length > 800 ) {
			int offset = 0;
			int length = data.length;
			int lastPercent = 0;
			Application.instance.progressScreen.setProgress(0);
			
			synchronized ( output )
			{
				try {
					int chunk;
					int percent;
					do {
						chunk = 256;
						if ( offset + chunk > length ) {
							chunk = length - offset;
						}

						output.write( data, offset, chunk );
						if ( (percent = (offset += chunk) * 100 / length) != lastPercent ) {
							lastPercent = percent;
							Application.instance.progressScreen.setProgress(percent);
						}
					} while ( offset < length );

					output.flush();
				} catch ( Throwable e ) {
					Application.logException(e, 583370929);
				}
			}

			return;
		}

		synchronized ( output ) {
			try {
				output.write(data);
				output.flush();
			} catch ( Throwable e ) {
				Application.logException(e, 457855163);
			}
		}
	}

	private void signalWork() {
		generation++;
		lastActivity = System.currentTimeMillis();
		ready = true;
		
		synchronized (wakeLock) {
			wakeLock.notifyAll();
		}
	}

	private void rescheduleWork() {
		signalWork();
	}

	private void disconnect() {
		if (input != null) {
			synchronized (input) {
				try {
					input.close();
				} catch (Throwable e) {
				}
				input = null;
			}
		}

		if (output != null) {
			synchronized (output) {
				try {
					output.close();
				} catch (Throwable e) {
				}
				output = null;
			}
		}

		if (socket != null) {
			synchronized (socket) {
				try {
					socket.close();
				} catch (Throwable e) {
				}
				socket = null;
			}
		}

		generation++;
		key = new byte[0];
		state = 0;
		sequence = 0;
		lastAck = -1;
		Application.instance.handleEvent(null, 1420062079, new Object[] {
			new Integer(state) });
	}

	private void sendHandshake() {
		byte[] sessionKey = new byte[5];
		for ( int i = 0; i < sessionKey.length; ++i ) {
			sessionKey[i] = (byte) (DeviceUtils.random.nextInt() % 127);
		}

		// fixed key that masks the handshake body
		byte[] handshakeKey = new byte[] { 0, 0, 0, 0, 0, };

		String data = Integer.toString( (int) (Calendar.getInstance().getTime()
			.getTime() / 1000L) );
		while ( data.length() < 10 ) {
			data = "0" + data;
		}

		// body: zero-padded unix time followed by the new session key
		byte[] body = new byte[ data.length() + sessionKey.length ];
		for ( int i = 0; i < data.length(); i++ ) {
			body[i] = (byte) data.charAt( i );
		}
		System.arraycopy( sessionKey, 0, body, data.length(), sessionKey.length );

		int checksum = 0;
		for ( int i = 0; i < body.length; i++ ) {
			checksum += body[i];
		}

		checksum &= 0xff;

		ChatMessage.xorBytes( handshakeKey, body );

		byte[] encrypted = new byte[ 10 + body.length ];
		int bodyLength = body.length + 4;
		{
			encrypted[0] = 0;
			encrypted[1] = 1;
			encrypted[2] = 0;
			encrypted[3] = (byte) (bodyLength >> 16);
			encrypted[4] = (byte) (bodyLength >> 8);
			encrypted[5] = (byte) bodyLength;
			encrypted[6] = 0;
			encrypted[7] = 1;
			encrypted[8] = 1;
			encrypted[9] = (byte) checksum;
		}
		System.arraycopy( body, 0, encrypted, 10, body.length );

		byte[] packet = ChatMessage.encodePacket(0, 0, encrypted);
		send(packet);

		this.key = sessionKey;
		state = 3;
		Application.instance.handleEvent(null, 1420062079, new Object[] {
			new Integer(state) });
	}

	private void keepAlive() {
		if ( state >= 4 ) {
			if ( lastActivity != -1
				&& System.currentTimeMillis() - lastActivity > 30000 ) {
				disconnect();
				signalWork();
				return;
			}

			byte[] ping = ChatMessage.encodePacket( 0, 2, null );
			writePacket( ping );
			Application.instance.schedule( this, 1038852340, 10000 );
		}
	}

	public final void markAcked() {
		lastAck = sequence - 1;
	}

	public final void run() {
		connection:
		while ( running ) {
			boolean idle = true;
			boolean throwError = false;
			try {
				if ( ready ) {
					state = 2;
					Application.instance.handleEvent(null, 1420062079, new Object[] {
						new Integer(state) });

					String address;
					int serverIndex = 0;
					synchronized ( servers ) {
						// pick the server with the fewest failed attempts
						int fewestFailures = Integer.MAX_VALUE;
						for ( int i = 0; i < servers.size(); ++i ) {
							Object[] server;
							if ( ((Integer) (server = (Object[]) servers
								.elementAt( i ))[2]).intValue() < fewestFailures ) {
								fewestFailures = ((Integer) server[2]).intValue();
								serverIndex = i;
							}
						}

						Object[] server = (Object[]) servers.elementAt( serverIndex );
						address = server[0] + ":" + ((Integer) server[1]).intValue();
					}
					try {
						this.socket = (SocketConnection) Connector.open( "socket://" + address );
						input = socket.openInputStream();
						output = socket.openOutputStream();
						lastActivity = System.currentTimeMillis();
						failCount = 0;
						ready = false;
						sendHandshake();
					} catch ( Throwable e ) {
						disconnect();
						failCount++;
						state = 0;
						Application.instance.handleEvent(null, 1420062079, new Object[] {
							new Integer(state) });
						synchronized ( servers ) {
							Object[] server;
							(server = (Object[]) servers.elementAt( serverIndex ))[2] = new Integer(
								((Integer) server[2]).intValue() + 1 );
						}
						if ( failCount >= 5 ) {
							synchronized ( lock ) {
								if ( RenderCanvas.findScreen( lock ) == null ) {
									Command2 retry = new Command2( -47188207 );
									ViewContainer dialog;
									(dialog = ScreenBuilder.buildPage( "Сервер не отвечает", this,
										new Object[][] {
											{ "попробовать еще", retry },
											{ "выход", new Command2( 1387366346 ) } }, retry )).lock = lock;
									dialog.layer = 1000000;
									RenderCanvas.addScreen( dialog );
								}
							}
						}
					}
				}

				if ( input != null ) {
					byte[] data = new byte[8];
					int headerOffset = 0;
					boolean connected = true;
					while ( connected ) {
						throwError = true;
						int read = input.read( data, headerOffset, 8 - headerOffset );
						throwError = false;
						if ( read < 0 ) {
							input.close();
							input = null;
							connected = false;
							disconnect();
							signalWork();
						} else if ( (headerOffset += read) != 8 ) {
							if ( read == 0 )
								Thread.sleep( 10 );
							continue;
						}
						break;
					}
					if (connected) {
					idle = false;
					lastActivity = System.currentTimeMillis();
					ChatMessage.xorBytes(key, data);
					// header: 4-byte length, checksum, type, subtype, flags
					int length = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16
							| (data[2] & 0xff) << 8 | data[3] & 0xff;
					int checksum = (length & 0xff) + (length >> 8 & 0xff)
							+ (length >> 16 & 0xff) + (length >>> 24);
					checksum &= 0xff;
					if (checksum != (data[4] & 0xff) || length < 4) {
						disconnect();
						rescheduleWork();
					} else {

						byte type = data[5];
						byte subtype = data[6];
						byte flag = data[7];

						boolean showProgress = type == 4 && (subtype == 3 || subtype == 6)
								|| type == 3 && subtype == 5;

						int lastPercent = 0;
						byte[] body = new byte[length - 4];

						int offset = 0;
						do {
							throwError = true;

							int read = input
									.read(body, offset, body.length - offset);

							throwError = false;
							if (read < 0) {
								disconnect();
								rescheduleWork();
								continue connection;
							}
							offset += read;
							int percent;
							if (showProgress && (percent = offset * 100 / length) != lastPercent) {
								lastPercent = percent;

								if ( Application.instance.progressScreen.visible ) {
									Application.instance.progressScreen.setProgress(percent);
								}
								Thread.sleep(10);
							}
						} while (offset != body.length);

						lastActivity = System.currentTimeMillis();
						ChatMessage.xorBytesOffset(key, body);
						if ((flag & 1) == 1) {
							body = GzipInflater.inflate(body);
						}

						TypedValue packet;
						try {
							packet = ChatMessage.decodeAll(body);

							switch (type) {
							case 0:
								switch (subtype) {
								case 1:
									if (packet.getList()[0].getBytes()[0] == 0) {
										disconnect();
										signalWork();
										break;
									}
									this.key = packet.getList()[1]
											.getBytes();
									send(ChatMessage.encodePacket(0, 2,
											null));
									break;
								case 2:
									send(ChatMessage.encodePacket(0, 3, null));
									break;
								case 3:
									sendLogin();
									break;

								case 5:
									onLoginResult(packet);
									break;
									
								case 6:

									String host = packet
											.getList()[1].getString();
									int port = packet.getList()[2].getInt();
									boolean removeDefaultServer = false;
									if (packet.getList().length>4) {
										removeDefaultServer = packet.getList()[4]
												.getInt()!=0;
									}
									servers.removeAllElements();
									servers.addElement(new Object[] { host,
											new Integer(port), new Integer(0) });

									if (removeDefaultServer) {
										Application.instance.forgetDefaultServers();
									}else {
										Application.instance.keepDefaultServers();
									}
									
									disconnect();
									rescheduleWork();

									break;
								}

								break;
							case 1:
								switch (subtype) {
								case 6:
									int userId = packet.getList()[0].getInt();
									byte[] imageData = packet.getList()[1]
											.getBytes();
									synchronized (iconListeners) {
										Integer id = new Integer(userId);
										EventHandler listener = (EventHandler) this.iconListeners
												.get(id);
										if (listener != null) {
											try {
												ImageRegion image = new ImageRegion(
														imageData);

												RenderCanvas.postEvent(listener,
														1174496268, new Object[] {
																id, image });
											} catch (Throwable t) {
												Application.logException(t,
														698233222);
											}
											this.iconListeners.remove(id);
										}

									}
									break;
								case 12:
									handlePresence(packet);
									break;
								}

								break;
							case 2:
								switch (subtype) {
								case 23:
									handleImageData(packet);
									break;

								case 16:
									handleItem(packet);
									break;
								case 8:
									ChatScreen scr;
									if ((scr = (ChatScreen) Application.instance
											.activeScreen) != null) {
										RenderCanvas
												.postEvent(
														scr,
														-991214928,
														new Object[] { new Integer(
																packet.getList()[0]
																		.getInt()) });
									}
									break;

								case 17:
									handleProfile(packet);
									break;
								case 21:
									handlePhoto(packet);
									break;
								case 26:
									handleDelay(packet);
									break;
								case 20:
									clearUserList();
									break;
								case 18:
									handleFlagToggle(packet);
									break;
								case 6:
									showAlert(packet);
									break;

								case 2:
									handleUserUpdate(packet);
									break;

								case 15: // counters
									handleCounters(packet);
									break;
								case 1: // user list
									handleUserList(packet);
									break;

								case 4:
									handleRoomMessages(packet);
									break;
								case 9: // flags
									handleFlags(packet);
									break;
								}
								break;
							case 3:
								switch (subtype) {
								case 1:
									handleCallbackReply(packet);
									break;

								case 5:
									handleImageList(packet);

									break;
								}
								break;

							case 4:
								switch (subtype) {
								case 2:
									onServerError();
									break;
								case 3:
									dispatchPacket(packet);
									break;
								case 5:
									handleActionRequest(packet);
									break;
								case 6:
									screenBuilder.updateScreen(packet);
									break;
								}
								break;

							case 5:
								switch (subtype) {
								case 0:
									handleMessage(packet);
									break;
								case 2:
									notifyDisconnect();
									break;
								case 4:
									screenBuilder.updateMessages(packet);
									break;
								case 7:
									handleShowList(packet);
									break;
								}
								break;
							}
						} catch (Throwable t) { 
							Application.logException(t, 312914738);
							disconnect();
							rescheduleWork();
							idle = true;
						}

					}
					}
					}
			} catch ( Throwable thrown ) {
				Application.logException( thrown, 814225819 );
				if ( throwError ) {
					disconnect();
					rescheduleWork();
				}
			}

			if ( idle ) {
				synchronized ( wakeLock ) {
					try {
						wakeLock.wait( 1000 );
					} catch ( InterruptedException ie ) {
					}
				}
			}
		}
	}

	private void sendLogin() {
		if ( state != 3 ) {
			return;
		}

		String encodings = System.getProperty("video.snapshot.encodings");
		String locale = System.getProperty("microedition.locale");
		String smsc = System.getProperty("wireless.messaging.sms.smsc");
		Vector fields = new Vector();
		fields.addElement( "cx" );
		fields.addElement( TypedValue.ofInt( RenderCanvas.screenWidth ) );
		fields.addElement( "cy" );
		fields.addElement( TypedValue.ofInt( RenderCanvas.screenHeight ) );
		fields
				.addElement( "platform" );
		fields
				.addElement( TypedValue
						.ofString( System.getProperty( "microedition.profiles" ) + ";" +
								System.getProperty( "microedition.configuration" ) +";"+
								System.getProperty( "microedition.platform" )
						));

		fields.addElement( "heap" );
		fields.addElement( TypedValue.ofInt( (int) Runtime.getRuntime()
				.totalMemory() ) );
		fields.addElement( "version" );
		fields.addElement( TypedValue.ofString( "2.0.0" ) );
		fields.addElement( "bt" );
		fields.addElement( TypedValue.ofString( "" ) );

		{
			fields.addElement("captureFormats");
			fields.addElement(TypedValue.ofString( "jpeg" ));
		}
			fields.addElement("snapshotEncodings");
			fields.addElement(TypedValue.ofString(encodings!=null?encodings:""));
			fields.addElement("locale");
			fields.addElement(TypedValue.ofString(locale!=null?locale:""));
			fields.addElement("smsc");
			fields.addElement(TypedValue.ofString(smsc!=null?smsc:""));

		boolean hasUserId = false;
		byte[] record;
		if ((record = DeviceUtils.loadData("id")) != null) {
			try {
				Application.userId = ChatMessage.decodeValue(record).getInt();
				fields.addElement("user_id");
				fields.addElement(TypedValue.ofInt(Application.userId));
				hasUserId = true;
			} catch (Throwable ex) {
			}
		}

		String pw = null;
		if ((record = DeviceUtils.loadData("pw")) != null) {
			try {
				pw = ChatMessage.decodeValue(record).getString();
			} catch (Throwable ex) {
			}
		}
		
		// fall back to the records of older versions
		if (!hasUserId) {

			
			if ((record = DeviceUtils.loadRecord(".user-id", false)) == null) {
				record = DeviceUtils.loadRecord("userid", false);
			}
			if (record != null) {
				Application.userId = (record[0] & 0xff) << 24 | (record[1] & 0xff) << 16
						| (record[2] & 0xff) << 8 | record[3] & 0xff;
				fields.addElement("user_id");
				fields.addElement(TypedValue.ofInt(Application.userId));
			}
		}

		if (pw == null) {
			if ((record = DeviceUtils.loadRecord(".p", false)) == null) {
				record = DeviceUtils.loadRecord("p", false);
			}
			if (record != null) {
				pw = new String(record);
			}
		}
		if (pw != null) {
			fields.addElement("password");
			fields.addElement(TypedValue.ofString(pw));
		}

		Object[] pairs = new Object[fields.size()];
		fields.copyInto(pairs);
		state = 4;
		Application.instance.handleEvent(null, 1420062079, new Object[] {
			new Integer(state) });
		keepAlive();
		TypedValue login = TypedValue.ofPairs(pairs);
		TypedValue payload = TypedValue.ofList(new TypedValue[] { login });
		this.send(ChatMessage.encodePacket(0, 4, payload.encodeList()));
	}

	private void onLoginResult(TypedValue msg) {
		TypedValue[] values;
		String name;
		if ( (values = msg.getList()).length != 0 ) {
			Object[] pairs = values[0].getPairs();
			for ( int i = 0; i < pairs.length; i += 2 ) {
				if ( (name = (String) pairs[i]).equals( "password" ) ) {
					DeviceUtils.saveRecord( "pw",
						((TypedValue) pairs[i + 1]).serialize() );
				} else if ( name.equals( "user_id" ) ) {
					Application.userId = ((TypedValue) pairs[i + 1]).getInt();
					DeviceUtils.saveRecord( "id",
						TypedValue.ofInt( Application.userId ).serialize() );
				} else if ( name.equals( "nick" ) ) {
					Application.userNick = ((TypedValue) pairs[i + 1])
						.getString();
				} else if ( name.equals( "sex" ) ) {
					Application.userSex = ((TypedValue) pairs[i + 1])
						.getInt();
				}
			}
		}
		
		// resend the requests that are still waiting for an answer
		if (state == 4) {
			state = 5;
			synchronized (requestHandlers) {
				Enumeration enu = requestHandlers.keys();
				while (enu.hasMoreElements())
					writePacket(ChatMessage.encodeUserImageRequest(
							((Integer) enu.nextElement()).intValue()));
			}
			synchronized (this.locationHandlers) {
				Enumeration enu = this.locationHandlers.keys();
				while (enu.hasMoreElements())
					writePacket(ChatMessage.encodeSegmentsRequest(((Integer) enu.nextElement())
							.intValue()));
			}
			synchronized (this.queuedCallbacks) {
				Enumeration queue = this.queuedCallbacks.elements();
				while (queue.hasMoreElements())
					writePacket(ChatMessage.encodeImageRequest(((Integer) ((Object[]) queue
							.nextElement())[0]).intValue()));
			}

			synchronized (this.iconListeners) {
				Enumeration queue = this.iconListeners.keys();
				while (queue.hasMoreElements()) {
					writePacket(ChatMessage.encodeIconRequest(((Integer) queue
							.nextElement()).intValue()));
				}
			}

			Application.instance.handleEvent(null, 1420062079, new Object[] {
					new Integer(state) });
		}
	}

	private void onServerError() {
		RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка сервера"));
		Application.instance.refreshDisplay();
	}

	private void dispatchPacket(TypedValue packet) {
		try {
			this.screenBuilder.buildScreen(this, packet);
		} catch (Throwable thrown) {
			Application.logException(thrown, 744153296);

			Application.appendLog("cps"
					+ screenBuilder.buildStep + "scm" + Application.instance.debugStep
					+ "cbw" + ChatScreen.initStep);
			RenderCanvas.addScreen(ScreenBuilder.createPage((thrown instanceof OutOfMemoryError ? "Не хватает памяти"
					: "Ошибка обработки")));
			Application.instance.refreshDisplay();
		}
	}

	private void handleCallbackReply(TypedValue packet) {
		TypedValue[] values;
		int requestId = (values = packet.getList())[0].getInt();
		String text = values[1].getString();
		if (text.length() == 0) {
			text = null;
		}
		byte[] data = values[2].getBytes();

		synchronized (this.queuedCallbacks) {
			int i = 0;
			while (i < this.queuedCallbacks.size()) {
				Object[] entry;
				if (((Integer) (entry = (Object[]) this.queuedCallbacks
						.elementAt(i))[0]).intValue() == requestId) {
					try {
						((EventHandler) entry[1]).handleEvent(null, -175072594,
								new Object[] { new Integer(requestId),
										new ImageRegion(data), text });
					} catch (Throwable t) {
						Application.logException(t, 430278253);
					}

					this.queuedCallbacks.removeElementAt(i--);
				}

				i++;
			}
		}
	}

	public final void removeMenuEntry(int id) {
		RenderCanvas.postEvent(this, -1459198188, new Object[] { new Integer(id) });
	}

	Hashtable listeners = new Hashtable();

	public final void addListener(int userId, EventHandler handler) {
		synchronized (this.listeners) {
			this.listeners.put(new Integer(userId), handler);
		}
	}

	public final void removeListener(int userId, EventHandler handler) {
		synchronized (this.listeners) {
			Integer id;
			if (this.listeners.get(id = new Integer(userId)) == handler) {
				this.listeners.remove(id);
			}
		}

		synchronized (this.iconListeners) {
			Integer id;
			if (this.iconListeners.get(id = new Integer(userId)) == handler) {
				this.iconListeners.remove(id);
			}
		}
	}

	private void handlePresence(TypedValue packet) {
		TypedValue[] v;
		int userId = (v=packet.getList())[0].getInt();
		boolean available = v[1].getInt() == 0;
		synchronized (this.listeners) {
			EventHandler handler;
			if ((handler = (EventHandler) this.listeners.get(new Integer(userId))) != null){
				RenderCanvas.postEvent(handler, -1343530506, new Object[] { new Boolean(available)});
			}

		}
	}
	private void handleMessage(TypedValue packet) {
		TypedValue[] values;
		EventHandler handler = null;
		Command2 action = null;
		ImageRegion image = null;
		ImageRegion gift = null;
		int senderId = (values = packet.getList())[0].getInt();
		String name = values[1].getString();
		int flags = values[2].getInt();
		String text = values[3].getString();
		int giftFlag = (values.length > 4 ? values[4].getInt() : 0);

		if (values.length > 5) {
			TypedValue extra = values[5];
			TypedValue field;
			if ((field = extra.get("image")) != null) {
				try {
					image = new ImageRegion(
							field.getBytes());
				} catch (Throwable t) {
					Application.logException(t, 907820144);
				}
			}

			if ((field = extra.get("action")) != null) {
				action = screenBuilder.parseAction(field, false, false);
			}

			if ((field = extra.get("gift")) != null) {
				try {
					gift = new ImageRegion(
							field.getBytes());
				} catch (Throwable t) {
					Application.logException(t, 586116906);
				}
			}
		}

		// messages from this user go to the first open listener
		synchronized (this.listeners) {
			if (senderId == Application.userId) {
				Enumeration handlers;
				if ((handlers = this.listeners.elements()).hasMoreElements()) {
					handler = (EventHandler) handlers.nextElement();
				}
			} else {
				handler = (EventHandler) this.listeners.get(new Integer(senderId));
			}
		}

		if (handler != null) {
			if (state == 5) {
				this.send(ChatMessage.encodeMessagesRead(senderId));
			}

			RenderCanvas.postEvent(handler, 209440812, new Object[] {
					new PrivateMessage(senderId, name, text, action, image,
							flags) });

			if (giftFlag == 1 && gift != null) {
				RenderCanvas.postEvent(handler, -43707605, new Object[] { gift,
						new Integer(30000) });
			}
		} else {
			RenderCanvas.postEvent(this, 655374935, new Object[] {
					new Integer(senderId), name });

			WrappedText notice;
			(notice = new WrappedText("\u0003\u0011[b]" + name + "[/b]\n"
					+ text)).minLines = 2;
			notice.ellipsize = false;
			notice.defaultImage = image;
			notice.gravity = 18;
			notice.background = SkinFactory.getListItemSkin(Application.instance
					.getCurrentScreen() instanceof ChatScreen);

			RenderCanvas.addScreen(new SlideAnimation(notice));
			MidiPlayer.playMidi(4);
		}
	}

	private void notifyDisconnect() {
		synchronized (this.listeners) {
			Enumeration handlers = this.listeners.elements();
			while (handlers.hasMoreElements()) {
				RenderCanvas.postEvent((EventHandler) handlers.nextElement(), 148381616,
						null);
			}

		}
	}

	private Item parseUser(ChatScreen screen, TypedValue usr) {
		TypedValue[] values;
		int uid = (values=usr.getList())[0].getInt();
		byte[] color = values[1].getBytes();
		int statusFlags = values[2].getInt();
	
		String name = values[3].getString();
		int perms = values[4].getInt();
		boolean invisible = values[5].getInt() == 0;
		int count = values[6].getInt();
		int room = uid == Application.userId ? screen.ownLabelColor : screen.labelColor;
		Item user = new Item(uid,
										((color[0] & 0xff) << 16) | ((color[1] & 0xff) << 8)
												| (color[2] & 0xff),
										(statusFlags & 2) != 0,
										(statusFlags & 1) != 0, name, perms, invisible,
										count, room);

		
		if (values.length > 7) {
			Avatar prof = screenBuilder.parseFrameImage(values[7]);
			if (prof!=null) {
				prof.settled = true;
				user.bounce = prof;
			}
		}
		if (values.length > 8) {
			user.setFrameAnimation(screenBuilder.parseAnimatedImage(values[8]));
		}
		
		Action enterEffect=null;
		if (values.length>9) {
			enterEffect = (Action)parser.createEffect(values[9], screen.container,1);
		}
		if (enterEffect==null) {
			enterEffect=new StreakIntro();
		}
		user.enterEffect=enterEffect;
		Action exitEffect = null;
		if (values.length>10) {
			exitEffect = (Action)parser.createEffect(values[10], screen.container,2);
		}
		if (exitEffect==null) {
			exitEffect=new StreakRain();
		}
		user.exitEffect=exitEffect;
		return user;
	}

	private void handleUserList(TypedValue packet) {
		ChatScreen scr = (ChatScreen) Application.instance.activeScreen;
		if (scr == null) {
			return;
		}

		TypedValue[] items;

		if ((items=packet.getList())[0].getInt() == 0) {
			return;
		}

		items = items[1].getList();

		Vector users = new Vector();
		Item self=null;
		for (int i=0;i<items.length ;i++ ) {
			Item user = parseUser(scr,items[i]); 

			if (user.userId == Application.userId) {
				self=user;
			} else {
				users.addElement(user);
			}
		}
		RenderCanvas.postEvent(scr, 1995878508, new Object[] { users });
		if (self!=null) {
			RenderCanvas.postEvent(scr, -673082505, new Object[] { self, new Boolean(false) });	
		}


	}

	private void handleUserUpdate(TypedValue packet) {
		ChatScreen scr = (ChatScreen) Application.instance.activeScreen;
		if (scr == null) {
			return;
		}
		Item user = parseUser(scr, packet.getList()[0]);
		
		RenderCanvas.postEvent(scr, -673082505, new Object[] { user, new Boolean(false) });
	}

	private static void handleFlags(TypedValue packet) {
		ChatScreen scr;
		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}

		TypedValue[] v;
		int disabled = (v=packet.getList())[0].getInt();
		int flags = v[1].getInt();
		RenderCanvas.postEvent(scr, -226293108, new Object[] {
				new Integer(disabled),
				new Boolean((flags & 0x1) != 0),
				new Boolean((flags & 0x2) != 0) });
	}

	private static void handleCounters(TypedValue packet) {
		ChatScreen scr;
		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}

		TypedValue[] v = packet.getList();

		int visitors = v[0].getInt();
		int chatters = v[1].getInt();
		RenderCanvas.postEvent(scr, -661655254, new Object[] { new Integer(visitors),
				new Integer(chatters) });
	}

	private static void handleFlagToggle(TypedValue packet) {
		ChatScreen scr;
		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}

		TypedValue[] v = packet.getList();

		int userId = v[0].getInt();
		boolean visible = v[1].getInt() == 0;
		RenderCanvas.postEvent(scr, 1169358405,
				new Object[] { new Integer(userId), new Boolean(visible) });

	}

	private void handleProfile(TypedValue packet) {
		ChatScreen scr;
		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}

		TypedValue[] v;

		int userId = (v=packet.getList())[0].getInt();

		AnimatedImage prof = screenBuilder.parseAnimatedImage(v[1]);
		RenderCanvas.postEvent(scr, -766445408, new Object[] { new Integer(userId),
				prof });

	}

	private void handlePhoto(TypedValue packet) {
		ChatScreen scr;
		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}
		TypedValue[] v; 
		int userId = (v=packet.getList())[0].getInt();

		Avatar photo = screenBuilder.parseFrameImage(v[1]);
		if (photo!=null) {
			RenderCanvas.postEvent(scr, -1748572784, new Object[] { new Integer(userId),
				photo  });
		}
	}

	private void handleItem(TypedValue packet) {
		ChatScreen scr;
		Object effect = null;
		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}

		TypedValue[] v;

		int area = (v=packet.getList())[0].getInt();
		int duration = v[1].getInt();
		int userId = v[2].getInt();
		// area -1 carries its own effect description
		if (area == -1) {
			if (v.length > 3) {
				effect = parser.createEffect(v[3],
						scr.container, 0);
			}
		} else if (scr.container != null) {
			effect = scr.container.objects.get(new Integer(area));
		}

		if (effect != null) {
			if (effect instanceof Action) {
				RenderCanvas.postEvent(scr, -1653505120, new Object[] {
						new Integer(userId), effect });
			} else if (effect instanceof Effect) {
				RenderCanvas
						.postEvent(scr, 2098303389, new Object[] { effect });
			} else if (effect instanceof Flyer) {
				RenderCanvas.postEvent(scr, -1293912404, new Object[] {
						new Integer(duration), new Integer(userId), effect });
			} 
			
		}
	}

	private static void clearUserList() {
		ChatScreen scr;

		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}

		RenderCanvas.postEvent(scr, -401363303, null);
	}

	private static void handleRoomMessages(TypedValue packet) {
		ChatScreen scr;
		if ((scr = (ChatScreen) Application.instance.activeScreen) == null) {
			return;
		}
		TypedValue[] v = packet.getList();

		Vector messages = new Vector();

		int lastRef = -1;
		for (int i = 0; i < v.length; i++) {

			TypedValue[] msg; 

			int type = (msg=v[i].getList())[0].getInt();
			lastRef = msg[1].getInt();
			int time = msg[2].getInt();
			int senderId = msg[3].getInt();
			String text = msg[4].getString();
			ChatMessage message = null;
			if (type == 0) {
				message = new ChatMessage(text, senderId, false, time);
			} else if (type == 2) {
				message = new ChatMessage(text, senderId, true, time);
			}

			if (message != null) {
				messages.addElement(message);
			}

		}
		if (!messages.isEmpty()) {
			RenderCanvas.postEvent(scr, -1986033811, new Object[] { messages });
		}

		if (lastRef != -1) {
			byte[] reply = new byte[7];
			reply[1] = 1;
			reply[2] = 3;
			reply[3] = (byte) (lastRef >> 24);
			reply[4] = (byte) (lastRef >> 16);
			reply[5] = (byte) (lastRef >> 8);
			reply[6] = (byte) lastRef;
			Application.instance.session.send(ChatMessage.encodePacket(2, 5, reply));
		}
	}

	private void showAlert(TypedValue packet) {
		ChatScreen scr = (ChatScreen) Application.instance.activeScreen;
		if (scr == null) {
			return;
		}
		RenderCanvas.postEvent(scr, 1982491454, null);
		String msg = packet.getList()[0].getString();
		Command2 comEnd = new Command2(-927165445, new Object[] {
				new Integer(20) });

		RenderCanvas
				.addScreen(ScreenBuilder.buildPage(msg,
						Application.instance, new Object[][] { { "ок",
								comEnd } }, comEnd));
	}

	private static void handleDelay(TypedValue packet) {
		ChatScreen scr = (ChatScreen) Application.instance.activeScreen;
		if (scr == null) {
			return;
		}
		TypedValue[] values = packet.getList();
		int delay = values[0].getInt() * 1000;
		String hint = "";

		if (values.length > 1) {
			hint = values[1].getString();
		}

		RenderCanvas.postEvent(scr, -1310589482, new Object[] { new Integer(delay),
				hint });
	}

	private void handleImageData(TypedValue packet) {
		TypedValue[] items;
		EventHandler handler;
		int id = (items=packet.getList())[0].getInt();
		synchronized (this.requestHandlers) {
			handler = (EventHandler) this.requestHandlers.get(new Integer(id));
		}

		if (handler != null) {
			try {
				ImageRegion image = new ImageRegion(items[1].getBytes());
				if (Application.scaleGraphicsSetting) {
					image.texture.doubleSize(true);

					image.width=image.texture.width;
					image.height=image.texture.height;
				}
				
				RenderCanvas.postEvent(handler, 1246129647, new Object[] { new Integer(id), image });
			} catch (Throwable t) {
				Application.logException(t, 94054291);
			}
		}
	}

	private void handleImageList(TypedValue packet) throws IOException {
		Object locationKey = null;
		EventHandler handler = null;
		synchronized (this.locationHandlers) {
			Enumeration keys;
			if ((keys = this.locationHandlers.keys()).hasMoreElements()) {
				locationKey = keys.nextElement();
				handler = (EventHandler) this.locationHandlers
						.get(locationKey);
			}
		}

		if (handler == null) {
			return;
		}
		TypedValue[] values;
		TypedValue[] images;

		// either a plain list of images or a list followed by extra values
		if ((values=packet.getList())[0].type==TypedValue.TYPE_BINARY) {
			images = values;
		} else {
			images = values[0].getList();
			if (values.length>1) {
				values[1].getInt();
			}
		}

		Vector loaded = new Vector();
		for (int i = 0; i < images.length; i++) {
			if (images[i].type==TypedValue.TYPE_INT) {
				images[i].getInt();
				break;
			}
			byte[] data = images[i].getBytes();
			boolean failed = true;

			int attempt = 0;
			while (attempt < 2) {
				try {
					ImageRegion image = new ImageRegion(data);
					if (Application.scaleGraphicsSetting) {
						image.texture.doubleSize(false);

						image.width=image.texture.width;
						image.height=image.texture.height;
					}
					loaded.addElement(image);
					failed = false;
				} catch (Throwable t) {
					Application.logException(t, 83025170);
					++attempt;
					continue;
				}
				break;
			}

			if (failed) {
				throw new IOException("can't load location image");
			}
		}

		this.locationHandlers.remove(locationKey);
		ImageRegion[] arr = new ImageRegion[loaded.size()];
		loaded.copyInto(arr);
		loaded.removeAllElements();
		handler.handleEvent(null, -1379891277, new Object[] { arr });
	}

	private void handleActionRequest(TypedValue packet) {
		TypedValue[] values;

		int id = (values=packet.getList())[0].getInt();

		Command2 action = screenBuilder.parseAction(values[1], false,false);
		if (action!=null)
		Application.instance.notifyScreen(id,action);
	}

	private static void handleShowList(TypedValue packet) {
		TypedValue[] entries = packet.getList();
		MenuItem it;

		Application.instance.menu.clearItems();

		if (entries.length==0) {
			(it = SettingsMenu.commandItem("пусто", null)).visible = false;
			it.disabled = true;
			Application.instance.menu.addItem(it);
			RenderCanvas.removeOverlay(Application.instance.headerBox);
		} else {
			for (int j=0;j<entries.length ;j++ ) {
				TypedValue[] entry;

				int id = (entry=entries[j].getList())[0].getInt();
				
				it = SettingsMenu.commandItem( entry[1]
					.getString(), new Command2( -1580678386,
					new Object[] { new Integer( id ) } ) );
				Application.instance.menu.addItem(it);

			}
			RenderCanvas.addOverlay(Application.instance.headerBox);
		}
	}
}
