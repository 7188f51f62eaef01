/*
 * STAND-IN CHAT SERVER - a test tool, not the real Belvivik server.
 *
 * The client's real chat server is not part of this project. This plain Java SE program speaks
 * the client's own protocol so the program can be started and each job run by hand on one machine:
 * 8-byte header with checksum, XOR key exchange (0/0 -> 0/1), ping/pong, login (0/4 -> 0/5),
 * server-driven screens (4/x), chat room (2/x), images (3/x, 1/x) and private messages (5/x).
 * It reuses the client's own codec (unnamed.TypedValue, unnamed.ChatMessage) and never compresses.
 * All content is fake. Replies are computed from what the client sent: typed text, form values,
 * the chosen image id, the uploaded byte count and so on. Each received packet is logged on one line.
 *
 * Run, after mvn compile (the codec needs the MicroEmulator jar on the class path; port 110 needs root):
 *   java -cp target/classes:$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar \
 *        standin.ChatServer [port]                                             (default port 110)
 * Start the client with -Djdk.net.hosts.file=stubs/hosts. That file maps belvivik.ru, .com and
 * .mobi to 127.0.0.1.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

import unnamed.ChatMessage;
import unnamed.TypedValue;

public final class ChatServer {
	static int port = 110;
	static volatile boolean rejectNext;   // set by the menu row "reject": the next handshake is refused
	static int unanswered;                // the menu row "unanswered": of each three requests, two are dropped unanswered
	static final AtomicInteger nextUserId = new AtomicInteger(2001);
	static final AtomicInteger nextConnection = new AtomicInteger(1);
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		ServerSocket server = new ServerSocket(port);
		System.out.println("stand-in chat server listening on port " + port);
		while (true) {
			Socket socket = server.accept();
			new Thread(new Client(socket, nextConnection.getAndIncrement())).start();
		}
	}

	// ---- value helpers: Integer, String, byte[] and TypedValue become TypedValues ----------------

	static TypedValue v(Object o) {
		if (o instanceof TypedValue) return (TypedValue) o;
		if (o instanceof Integer) return TypedValue.ofInt(((Integer) o).intValue());
		if (o instanceof String) return TypedValue.ofString((String) o);
		if (o instanceof byte[]) return TypedValue.ofBytes((byte[]) o);
		if (o instanceof List) return L(((List<?>) o).toArray());
		throw new IllegalArgumentException("no TypedValue for " + o);
	}

	/** A list value. */
	static TypedValue L(Object... items) {
		TypedValue[] list = new TypedValue[items.length];
		for (int i = 0; i < items.length; i++) list[i] = v(items[i]);
		return TypedValue.ofList(list);
	}

	/** A struct value from key, value, key, value, ... */
	static TypedValue M(Object... kv) {
		Object[] pairs = new Object[kv.length];
		for (int i = 0; i < kv.length; i += 2) {
			pairs[i] = kv[i];
			pairs[i + 1] = v(kv[i + 1]);
		}
		return TypedValue.ofPairs(pairs);
	}

	/** Action type 0: a 4/1 invoke of method with the given params. */
	static TypedValue invoke(String method, Object... params) {
		return L(0, L(method, M(params)));
	}

	/** Action type 2: a client-side command (0 exit, 1 settings, 2 about, 20 leave room, 21 input ...). */
	static TypedValue app(int cmd) {
		return L(2, L(cmd));
	}

	static final TypedValue HOME = L(6, L());   // action type 6: progress screen, then 4/0

	static TypedValue none() {
		return L();
	}

	static String str(TypedValue struct, String key, String def) {
		TypedValue t = struct == null || struct.type != TypedValue.TYPE_STRUCT ? null : struct.get(key);
		return t != null && t.type == TypedValue.TYPE_STRING ? t.getString() : def;
	}

	static int num(TypedValue struct, String key, int def) {
		TypedValue t = struct == null || struct.type != TypedValue.TYPE_STRUCT ? null : struct.get(key);
		try {
			return t == null ? def : t.getInt();
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** One-line readable form of a decoded value, for the log and for echo pages. */
	static String show(TypedValue t) {
		StringBuilder b = new StringBuilder();
		switch (t.type) {
		case TypedValue.TYPE_INT:
			return String.valueOf(t.getInt());
		case TypedValue.TYPE_STRING: {
			String s = t.getString().replace("\n", "\\n");
			return "\"" + (s.length() > 100 ? s.substring(0, 100) + "...(" + s.length() + " chars)" : s) + "\"";
		}
		case TypedValue.TYPE_BINARY: {
			byte[] d = t.getBytes();
			b.append("bin(").append(d.length).append(d.length == 1 ? " byte" : " bytes");
			for (int i = 0; i < d.length && i < 4; i++) b.append(i == 0 ? ": " : " ").append(String.format("%02x", d[i] & 0xff));
			return b.append(d.length > 4 ? " ...)" : ")").toString();
		}
		case TypedValue.TYPE_ARRAY: {
			TypedValue[] list = t.getList();
			for (int i = 0; i < list.length; i++) b.append(i == 0 ? "" : ", ").append(show(list[i]));
			return "[" + b + "]";
		}
		default: {
			Object[] pairs = t.getPairs();
			for (int i = 0; i < pairs.length; i += 2) {
				b.append(i == 0 ? "" : ", ").append(pairs[i]).append(": ").append(show((TypedValue) pairs[i + 1]));
			}
			return "{" + b + "}";
		}
		}
	}

	/** Collects every binary value inside t as "path: N bytes", and keeps the largest one. */
	static void findBinaries(String path, TypedValue t, List<String> found, byte[][] largest) {
		if (t.type == TypedValue.TYPE_BINARY) {
			byte[] d = t.getBytes();
			found.add(path + ": " + d.length + " байт");
			if (largest[0] == null || d.length > largest[0].length) largest[0] = d;
		} else if (t.type == TypedValue.TYPE_ARRAY) {
			TypedValue[] list = t.getList();
			for (int i = 0; i < list.length; i++) findBinaries(path + "[" + i + "]", list[i], found, largest);
		} else if (t.type == TypedValue.TYPE_STRUCT) {
			Object[] pairs = t.getPairs();
			for (int i = 0; i < pairs.length; i += 2) {
				findBinaries(path + "." + pairs[i], (TypedValue) pairs[i + 1], found, largest);
			}
		}
	}

	// ---- generated images -------------------------------------------------------------------------

	static int colorOf(int id) {
		return Color.HSBtoRGB((id * 0.137f) % 1f, 0.55f, 0.85f) & 0xffffff;
	}

	/** A PNG of w x h filled with rgb, with label centred in white. */
	static byte[] png(int w, int h, int rgb, String label) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, w - 1, h - 1);
		try {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(h / 2, 16))));
			FontMetrics fm = g.getFontMetrics();
			g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		} catch (Throwable noFonts) {
			// a machine without fonts still gets the coloured square
		}
		g.dispose();
		return encodePng(image);
	}

	static byte[] encodePng(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The uploaded bytes as a PNG at most 120 px wide, or null when Java SE cannot decode them. */
	static byte[] preview(byte[] data) {
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(data));
			if (in == null) return null;
			int w = Math.min(120, in.getWidth()), h = Math.max(1, in.getHeight() * w / in.getWidth());
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(in, 0, 0, w, h, null);
			g.dispose();
			return encodePng(out);
		} catch (Throwable e) {
			return null;
		}
	}

	// ---- fake people ----------------------------------------------------------------------------

	static final int ROOM_ID = 1;
	static final int ANYA = 1002, BORIS = 1003, VIKA = 1004;

	static String nameOf(int id) {
		return id == ANYA ? "Аня" : id == BORIS ? "Борис" : id == VIKA ? "Вика" : "Гость " + id;
	}

	/** Room user entry: [id, bin rgb, status, name, position, v5, v6]. */
	static TypedValue user(int id, String name, int position) {
		int c = colorOf(id);
		return L(id, new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c }, 3, name, position, 1, 0);
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	static final String[] MAIN_MENU = {
		"list", "Список: все виды строк и вкладки",
		"form", "Форма со страницами",
		"popup", "Всплывающее меню",
		"text", "Текстовая страница с разметкой",
		"dialog", "Диалог с ответами",
		"sms", "Подтверждение SMS",
		"url", "Открыть URL",
		"room", "Чат-комната",
		"private", "Личная переписка с Аней",
		"pm_notice", "Борис пишет в личку (окно закрыто)",
		"picker", "Выбор картинки",
		"upload", "Загрузка фото",
		"view", "Просмотр картинки",
		"slow", "Медленный ответ (5 с)",
		"error", "Ошибка сервера (4/2)",
		"push", "Действие от сервера (4/5)",
		"softkeys", "Обновить кнопки и логотип (4/6)",
		"redirect", "Переадресация на 127.0.0.1 (0/6)",
		"suncity/main", "Чат (сервер покажет журнал клиента)",
		"drop", "Разорвать соединение",
		"reject", "Разорвать и отклонить следующее подключение (0/1)",
		"unanswered", "Разрывать без ответа (дважды)",
	};
	static final String[] ANSWER_KEYS = { "good", "bad", "skip" };
	static final String[] ANSWER_TEXT = { "Хорошо", "Плохо", "Не скажу" };
	static final String[] CITIES = { "Москва", "Петербург", "Казань", "Новосибирск" };

	/** A screen on a client's stack: its id and how to build it. */
	static final class Entry {
		final int id;
		Supplier<TypedValue[]> build;

		Entry(int id, Supplier<TypedValue[]> build) {
			this.id = id;
			this.build = build;
		}
	}

	// ---- one connected client -------------------------------------------------------------------

	static final class Client implements Runnable {
		final Socket socket;
		final int connection;
		final DataInputStream in;
		final OutputStream out;
		volatile byte[] key;              // null until the handshake: packets are then in the clear
		int type, sub;                    // of the packet last read

		int userId;
		String nick = "";
		final List<Entry> stack = new ArrayList<Entry>();   // the client's screens, top last
		int nextScreenId = 100;
		int menuPos, listTab = 1, arrows, formPage = 1, textPage = 1, pickedImage = 501;
		int pushCount, softCount, msgRef = 1;
		String lastSaid = "";
		TypedValue popupState = M();
		final Map<String, TypedValue> form = new HashMap<String, TypedValue>();
		final List<TypedValue> roomLog = new ArrayList<TypedValue>();
		final Map<Integer, List<TypedValue>> privates = new HashMap<Integer, List<TypedValue>>();
		final Set<Integer> unread = new LinkedHashSet<Integer>();
		final Map<Integer, Integer> userFlags = new HashMap<Integer, Integer>();

		Client(Socket socket, int connection) throws IOException {
			this.socket = socket;
			this.connection = connection;
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		void log(String line) {
			System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " #" + connection + " " + line);
		}

		public void run() {
			log("connected from " + socket.getRemoteSocketAddress());
			try {
				handshake();
				while (true) {
					TypedValue body = read();
					log("<- " + type + "/" + sub + " " + show(body));
					synchronized (this) {
						handle(body.getList());
					}
				}
			} catch (EOFException e) {
				log("closed by the client");
			} catch (Exception e) {
				log("dropped: " + e);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		// ---- framing ----

		TypedValue read() throws IOException {
			byte[] header = new byte[8];
			in.readFully(header);
			if (key != null) ChatMessage.xorBytes(key, header);
			int length = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8 | header[3] & 0xff;
			int checksum = ((length & 0xff) + (length >> 8 & 0xff) + (length >> 16 & 0xff) + (length >>> 24)) & 0xff;
			if (checksum != (header[4] & 0xff) || length < 4 || length > (16 << 20)) {
				throw new IOException("bad packet header (length " + length + ")");
			}
			byte[] body = new byte[length - 4];
			in.readFully(body);
			if (key != null) ChatMessage.xorBytesOffset(key, body);
			if ((header[7] & 1) != 0) body = gunzip(body);
			type = header[5] & 0xff;
			sub = header[6] & 0xff;
			return body.length == 0 ? L() : ChatMessage.decodeAll(body);
		}

		static byte[] gunzip(byte[] data) throws IOException {
			InputStream zin = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = zin.read(buf)) > 0;) o.write(buf, 0, n);
			return o.toByteArray();
		}

		/** Sends type/sub with a list body (always at least the empty list 00 00). */
		void send(int type, int sub, TypedValue list) throws IOException {
			byte[] packet = ChatMessage.encodePacket(type, sub, list.encodeList());
			synchronized (out) {
				if (key != null) ChatMessage.xorBytes(key, packet);
				out.write(packet);
				out.flush();
			}
			if (type != 0 || sub != 3) {
				String s = show(list);
				log("-> " + type + "/" + sub + " " + (s.length() > 160 ? s.substring(0, 160) + "..." : s));
			}
		}

		void handshake() throws IOException {
			TypedValue body = read();
			byte[] blob = body.getList()[0].getBytes();
			if (type != 0 || sub != 0 || blob.length < 9) throw new IOException("expected the 0/0 handshake");
			int sum = 0;
			for (int i = 4; i < blob.length; i++) sum += blob[i];
			byte[] k1 = new byte[5];
			System.arraycopy(blob, blob.length - 5, k1, 0, 5);
			log("<- 0/0 handshake, time " + new String(blob, 4, blob.length - 9, "ISO-8859-1")
				+ ", checksum " + ((sum & 0xff) == (blob[3] & 0xff) ? "ok" : "WRONG"));
			byte[] k2 = new byte[8];
			random.nextBytes(k2);
			key = k1;                                       // the answer is masked with the client's key
			if (rejectNext) {
				rejectNext = false;
				send(0, 1, L(new byte[] { 0 }, k2));
				throw new IOException("handshake rejected");
			}
			send(0, 1, L(new byte[] { 1 }, k2));
			key = k2;                                       // from now on both sides use K2
		}

		// ---- dispatch ----

		void handle(TypedValue[] a) throws IOException {
			switch (type * 100 + sub) {
			case 2:     send(0, 3, L()); break;                            // ping -> pong
			case 3:     break;                                             // pong
			case 4:     login(a.length > 0 ? a[0] : M()); break;
			case 400:   stack.clear(); open(a[0].getInt(), this::mainMenu); break;   // open/home
			case 404:   back(a[0].getInt()); break;                                 // close/back
			case 407:   answer(a[0].getInt(), current()); break;                     // resend current
			case 401:   onInvoke(a[0].getInt(), a[1].getInt(), a[2].getString(), a[3], a[4]); break;
			case 200:   userFlags.clear(); send(2, 1, L(1, L(user(userId, nick, 0), user(ANYA, "Аня", 1), user(BORIS, "Борис", 2)))); break;
			case 304:   send(3, 5, L(panorama(a[0].getInt()))); break;   // the room's background segments
			case 222: { int id = a[0].getInt(); send(2, 23, L(id, png(32, 32, colorOf(id), initial(id)))); break; }
			case 203:   say(a[0].getString()); break;
			case 214:   send(2, 15, L(userId, a[0].getInt())); break;      // seat chosen -> move self there
			case 219:   roomAction(a[0].getInt(), a.length > 1 ? a[1].getInt() : -1); break;
			case 300: { int id = a[0].getInt(); send(3, 1, L(id, "Картинка " + id, png(40, 40, colorOf(id), String.valueOf(id)))); break; }
			case 105: { int id = a[0].getInt(); send(1, 6, L(id, png(16, 16, colorOf(id), initial(id)))); break; }
			case 111:   send(1, 12, L(a[0].getInt(), 0)); break;           // the peer is online
			case 501:   privateSaid(a[0].getInt(), a[1].getString()); break;
			case 503: { int peer = a[0].getInt(); send(5, 4, L(peer, L(history(peer).toArray()))); break; }
			case 505:   if (unread.remove(Integer.valueOf(a[0].getInt()))) sendUnread(); break;
			case 506:   sendUnread(); break;                               // after login: the unread list
			default:    break;   // 2/5, 2/7, 2/24, 2/25, 2/27 ...: logged only
			}
		}

		String initial(int id) {
			return id == userId ? nick.substring(0, 1) : id < 1000 ? String.valueOf(id) : nameOf(id).substring(0, 1);
		}

		void login(TypedValue login) throws IOException {
			userId = num(login, "user_id", 0);
			if (userId <= 0) userId = nextUserId.getAndIncrement();
			nick = "Гость" + userId;
			String password = str(login, "password", "pw" + Integer.toHexString(random.nextInt()));
			log("login: " + (num(login, "user_id", 0) > 0 ? "returning" : "new") + " user " + userId
				+ ", screen " + num(login, "cx", 0) + "x" + num(login, "cy", 0) + ", version " + str(login, "version", "?"));
			send(0, 5, L(M("user_id", userId, "nick", nick, "sex", 1, "password", password)));
			roomLog.clear();
			roomLog.add(L(0, now() - 120, ANYA, "Аня", colorOf(ANYA), "Всем привет!"));
			roomLog.add(L(0, now() - 60, BORIS, "Борис", colorOf(BORIS), "Привет, " + nick + "!"));
		}

		// ---- screens: [screenId, seq, style, caption, soft4, soft5, soft6, soft7, vals] ----
		// The stack keeps a builder per screen, so Back and 4/7 show the screen with today's state.

		TypedValue[] screen(int style, String caption, TypedValue k4, TypedValue k5, TypedValue k6, TypedValue k7, TypedValue vals) {
			return new TypedValue[] { v(0), v(0), v(style), v(caption), k4, k5, k6, k7, vals };
		}

		Entry top() {
			if (stack.isEmpty()) stack.add(new Entry(nextScreenId++, this::mainMenu));
			return stack.get(stack.size() - 1);
		}

		/** The current screen, built afresh under its old id. */
		TypedValue[] current() {
			TypedValue[] s = top().build.get();
			s[0] = v(top().id);
			return s;
		}

		/** 4/3 answering request seq. */
		void answer(int seq, TypedValue[] screen) throws IOException {
			screen[1] = v(seq);
			send(4, 3, TypedValue.ofList(screen));
		}

		/** Answers with a screen that is not kept on the stack (URL, late answer). */
		void answerOnce(int seq, TypedValue[] screen) throws IOException {
			screen[0] = v(nextScreenId++);
			answer(seq, screen);
		}

		void open(int seq, Supplier<TypedValue[]> build) throws IOException {
			stack.add(new Entry(nextScreenId++, build));
			answer(seq, current());
		}

		/** Replaces the current screen, keeping its id (tabs, pages, arrows). */
		void replace(int seq, Supplier<TypedValue[]> build) throws IOException {
			top().build = build;
			answer(seq, current());
		}

		void back(int seq) throws IOException {
			if (stack.size() > 1) stack.remove(stack.size() - 1);
			answer(seq, current());
		}

		/** A style-1 page with fixed text, as a builder. */
		Supplier<TypedValue[]> text(final String caption, final String text) {
			return () -> page(caption, text, null);
		}

		/** Style-1 text page with "назад" / "домой"; an image goes inline through rc_img slot 0. */
		TypedValue[] page(String caption, String text, byte[] image) {
			TypedValue vals = image == null ? M("text", text) : M("text", text + "\n\u0005\u0000", "rc_img", L(image));
			return screen(1, caption, L("назад", invoke("back")), L("домой", HOME), none(), none(), vals);
		}

		TypedValue[] mainMenu() {
			List<Object> rows = new ArrayList<Object>();
			rows.add(L("me", 0, 6, "Вы: " + nick + " (id " + userId + ")", ""));
			for (int i = 0; i < MAIN_MENU.length; i += 2) {
				rows.add(L(MAIN_MENU[i], i / 2 + 1, 0, MAIN_MENU[i + 1], ""));
			}
			TypedValue popup = L(1, L(
				L("Выбрать", invoke("menuSelect")),
				L("Новые сообщения", invoke("open_private"), 0, M("key", "__new_msg")),
				L("Настройки", app(1)),
				L("О программе", app(2)),
				L("Выход", app(0))));
			return screen(0, "Стенд: главное меню", L("меню", popup), L("выход", app(0)), invoke("menuSelect"),
				L("выбор", invoke("menuSelect")), M("cur_pos", menuPos, "menu_items", rows));
		}

		TypedValue[] listScreen() {
			return screen(0, "Список, вкладка " + listTab, L("отправить", invoke("list_send")), L("назад", invoke("back")), none(),
				L("открыть", invoke("list_click")), M(
				"tab_list", L(L("Строки"), L("Вторая"), L("Третья")), "tab_action", invoke("tab"), "tab_cur", listTab,
				"rc_img", L(png(16, 16, colorOf(listTab), "i")),   // icon 1000
				"menu_items", L(
					L("row_text", 5, 0, "Текстовая строка (нажми)", "с подсказкой", M("view", 3)),
					L("row_own", 0, 0, "Строка со своим действием", "", M("soft_fire", L("открыть", invoke("list_click", "own", 1)))),
					L("row_arrows", 1000, 1, "Стрелки: " + arrows, "влево/вправо", M("key_left", invoke("arrow", "d", -1), "key_right", invoke("arrow", "d", 1))),
					L("row_input", 0, 3, "", "Текстовое поле", M("text_limit", 40)),
					L("row_check", 0, 4, "Флажок", "", M("checked", 1)),
					L("row_choice", 0, 5, "Выбор", "", M("items", L("один", "два", "три"), "value", listTab - 1)),
					L("row_label", 1000, 6, "Метка: открыта вкладка " + listTab, ""),
					L("row_plain", 0, 2, "Неактивная строка (тип 2)", ""),
					L("row_off", 0, 0, "Выключенная строка", "", M("view", 9)))));
		}

		TypedValue[] formScreen() {
			TypedValue fire = L("отправить", invoke("form_submit"));
			return screen(0, "Форма, страница " + formPage + " из 3", fire, L("назад", invoke("back")), none(), none(), M(
				"p_cur", formPage, "p_total", 3,
				"key_left", invoke("form_page", "d", -1), "key_right", invoke("form_page", "d", 1),
				"menu_items", L(
					L("name", 0, 3, formText("name"), "Имя"),
					L("about", 0, 3, formText("about"), "О себе", M("input_type", 4)),
					L("pin", 0, 3, formText("pin"), "PIN (цифры)", M("input_type", 1, "text_limit", 4)),
					L("agree", 0, 4, "Согласен с правилами", "", M("checked", formInt("agree", 0))),
					L("city", 0, 5, "Город", "", M("items", L((Object[]) CITIES), "value", formInt("city", 0))),
					L("submit", 0, 0, "Отправить (нужен флажок)", "", M("enable_on", L("agree"), "soft_fire", fire)))));
		}

		String formText(String k) {
			TypedValue t = form.get(k);
			return t != null && t.type == TypedValue.TYPE_STRING ? t.getString() : "";
		}

		int formInt(String k, int def) {
			TypedValue t = form.get(k);
			return t != null && t.type == TypedValue.TYPE_INT ? t.getInt() : def;
		}

		TypedValue[] popupScreen() {
			int chk = num(popupState, "chk", 0);
			String color = str(popupState, "color", "red");
			TypedValue menu = L(1, L(
				L("Команда A", invoke("popup_cmd", "cmd", "A")),
				L("Подменю", L(L("Команда B", invoke("popup_cmd", "cmd", "B")), L("Команда C", invoke("popup_cmd", "cmd", "C"))), 1),
				L("Флажок", invoke("popup_cmd", "cmd", "check"), 2, M("key", "chk", "value", 1, "checked", chk)),
				L("Радио: красный", invoke("popup_cmd", "cmd", "radio"), 3, M("key", "color", "value", "red", "checked", color.equals("red") ? 1 : 0)),
				L("Радио: синий", invoke("popup_cmd", "cmd", "radio"), 3, M("key", "color", "value", "blue", "checked", color.equals("blue") ? 1 : 0)),
				L("Радио без ключа", invoke("popup_cmd", "cmd", "radio"), 3),
				L("-", L(), 4),
				L("Назад", invoke("back"))));
			return screen(0, "Всплывающее меню", L("меню", menu), L("назад", invoke("back")), none(), none(), M("menu_items", L(
				L("hint", 0, 6, "Откройте меню левой кнопкой", ""),
				L("state", 0, 6, "Последнее состояние: " + show(popupState), ""))));
		}

		TypedValue[] textScreen() {
			String text = "[b]Страница " + textPage + " из 3[/b][br]"
				+ "[i]курсив[/i], [u]подчёркнутый[/u], [s]зачёркнутый[/s], "
				+ "[color=#cc0000]красный[/color], [bgcolor=#ffff66]фон[/bgcolor].\n"
				+ "Смайл ::Smile_1:: и значок \u0003\u0001.\n"
				+ "Стрелки в заголовке или влево/вправо листают страницы.\n"
				+ "Картинка из rc_img:";
			TypedValue[] s = page("Текст с разметкой", text, png(60, 30, colorOf(textPage), "стр. " + textPage));
			s[8].put("key_left", invoke("text_page", "d", -1));
			s[8].put("key_right", invoke("text_page", "d", 1));
			return s;
		}

		TypedValue[] roomScreen() {
			TypedValue menu = L(1, L(
				L("Написать", app(21)),
				L("Ответить выбранному", app(22), 0, M("hide_on", 0x01)),
				L("Эффекты", L(
					L("Молния", L(3, L(1))),
					L("Тряска", L(3, L(2))),
					L("Вспышка", L(3, L(3))),
					L("Искры", L(3, L(4))),
					L("Монета от Ани", L(3, L(10)))), 1),
				L("Флажки выбранного", L(3, L(11))),
				L("Подарок выбранному", L(3, L(12))),
				L("Эмоция выбранного", L(3, L(13))),
				L("Очистить чат", L(3, L(14))),
				L("Вика входит", L(3, L(5))),
				L("Вика выходит", L(3, L(6))),
				L("Отсчёт 10 с", L(3, L(7))),
				L("Меня выгоняют", L(3, L(8))),
				L("Аня отвечает", L(3, L(9))),
				L("Список поверх комнаты", invoke("menuSelect", "key", "list")),
				L("Автокамера", L(), 3, M("key", "__autocam")),
				L("-", L(), 4),
				L("Выбор места", app(23)),
				L("Выйти", app(20))));
			return screen(5, "Комната «Стенд»", L("меню", menu), L("выйти", app(20)), none(), none(),
				M("loc_id", ROOM_ID, "places", 20, "flags", 2, "msg_list", L(roomLog.toArray()), "rc_fx", L(L(13))));
		}

		List<TypedValue> history(int peer) {
			List<TypedValue> h = privates.get(peer);
			if (h == null) {
				privates.put(peer, h = new ArrayList<TypedValue>());
				h.add(L(now() - 300, 0, "Привет! Это " + nameOf(peer) + " (стенд)."));
				h.add(L(now() - 200, 0, "\u0006\u0000 Нажми на это сообщение: откроется картинка.", 0,
					M("image", png(24, 24, colorOf(peer), "?"), "action", invoke("menuSelect", "key", "view"))));
			}
			return h;
		}

		TypedValue[] privateScreen(int peer) {
			return screen(6, nameOf(peer), L("назад", invoke("back")), L("домой", HOME), none(), none(),
				M("user_id", peer, "sex", peer == BORIS ? 1 : 2, "state", 0, "msg_list", L(history(peer).toArray())));
		}

		TypedValue[] pickerScreen() {
			return screen(8, "Выбор картинки", L("выбор", invoke("pick")), L("назад", invoke("back")), none(), none(),
				M("img_list", L(501, 502, 503, 504, 505, 506, 507, 508), "cur_id", pickedImage, "item_width", 40));
		}

		// ---- 4/1 invokes ----

		void onInvoke(int screenId, int seq, String method, TypedValue params, TypedValue meta) throws IOException {
			String key = str(params, "key", "");
			if (method.equals("menuSelect") && key.equals("suncity/main")) {   // the client adds its debug log here
				open(seq, text("Журнал клиента", str(params, "debug_log_j2me", "(журнал не пришёл)")));
			} else if (method.equals("menuSelect")) {
				if (stack.size() == 1 && params.get("cur_pos") != null) menuPos = num(params, "cur_pos", 0);
				menuSelect(screenId, seq, key);
			} else if (method.equals("back")) {
				back(seq);
			} else if (method.equals("tab")) {
				listTab = num(params, "tab_no", 1);
				replace(seq, this::listScreen);
			} else if (method.equals("arrow")) {
				arrows += num(params, "d", 0);
				replace(seq, this::listScreen);
			} else if (method.equals("list_click")) {
				open(seq, text("Нажата строка", "Строка key = " + key + ", cur_pos = " + num(params, "cur_pos", -1)
					+ (num(params, "own", 0) == 1 ? "\n(своё действие строки, soft_fire)" : "\n(действие экрана, кнопка [7])")));
			} else if (method.equals("list_send")) {
				open(seq, text("Отправлено из списка", "params: " + show(params) + "\n\nmeta: " + show(meta)));
			} else if (method.equals("form_page")) {
				formPage = (formPage + num(params, "d", 0) + 2) % 3 + 1;
				replace(seq, this::formScreen);
			} else if (method.equals("form_submit")) {
				StringBuilder b = new StringBuilder("[b]Сервер получил:[/b]\n");
				Object[] pairs = meta.getPairs();
				for (int i = 0; i < pairs.length; i += 2) {
					TypedValue value = (TypedValue) pairs[i + 1];
					form.put((String) pairs[i], value);
					b.append(pairs[i]).append(" = ").append(show(value));
					if (pairs[i].equals("city") && value.type == TypedValue.TYPE_INT && value.getInt() >= 0 && value.getInt() < CITIES.length) {
						b.append(" (").append(CITIES[value.getInt()]).append(")");
					}
					b.append('\n');
				}
				open(seq, text("Форма отправлена", b.toString()));
			} else if (method.equals("popup_cmd")) {
				popupState = meta;
				open(seq, text("Команда меню", "Команда: " + str(params, "cmd", "?") + "\nСостояние меню (meta): " + show(meta)));
			} else if (method.equals("text_page")) {
				textPage = (textPage + num(params, "d", 0) + 2) % 3 + 1;
				replace(seq, this::textScreen);
			} else if (method.equals("answer")) {
				String label = "?";
				for (int i = 0; i < ANSWER_KEYS.length; i++) if (ANSWER_KEYS[i].equals(key)) label = ANSWER_TEXT[i];
				open(seq, text("Ответ", "Вы ответили: key = " + key + " («" + label + "»)"));
			} else if (method.equals("sms_done")) {
				open(seq, text("SMS", "Подтверждена SMS на номер " + str(params, "num", "?") + " с текстом «" + str(params, "text", "") + "»."));
			} else if (method.equals("url_done")) {
				open(seq, text("URL", "Клиент открыл адрес:\n" + str(params, "url", "?")));
			} else if (method.equals("open_private")) {
				final int peer = num(params, "user_id", ANYA);
				open(seq, () -> privateScreen(peer));
			} else if (method.equals("pick")) {
				final int id = pickedImage = num(params, "img_id", -1);
				open(seq, () -> page("Картинка выбрана", "Выбрана картинка img_id = " + id, png(80, 80, colorOf(id), String.valueOf(id))));
			} else if (method.equals("upload")) {
				List<String> found = new ArrayList<String>();
				byte[][] largest = new byte[1][];
				findBinaries("params", params, found, largest);
				findBinaries("meta", meta, found, largest);
				final String text = found.isEmpty() ? "Двоичных полей не получено." : "Получено " + largest[0].length + " байт.\nПоля: " + found;
				final byte[] image = largest[0] == null ? null : preview(largest[0]);
				open(seq, () -> page("Фото загружено", text, image));
			} else if (method.equals("pushed")) {
				open(seq, text("Действие от сервера", "Клиент выполнил действие №" + num(params, "n", 0)
					+ ", присланное пакетом 4/5 экрану " + screenId + "."));
			} else {
				open(seq, text("Неизвестный метод", "Стенд не знает метода «" + method + "».\nparams: " + show(params)));
			}
		}

		void menuSelect(int screenId, final int seq, String key) throws IOException {
			if (key.equals("list")) {
				open(seq, this::listScreen);
			} else if (key.equals("form")) {
				open(seq, this::formScreen);
			} else if (key.equals("popup")) {
				open(seq, this::popupScreen);
			} else if (key.equals("text")) {
				open(seq, this::textScreen);
			} else if (key.equals("dialog")) {
				TypedValue answers = M(ANSWER_KEYS[0], ANSWER_TEXT[0], ANSWER_KEYS[1], ANSWER_TEXT[1], ANSWER_KEYS[2], ANSWER_TEXT[2]);
				open(seq, () -> screen(2, "Вопрос", L("ответить", invoke("answer")), L("отмена", invoke("back")), none(), none(),
					M("msg", "Как дела, " + nick + "?", "ans_list", answers)));
			} else if (key.equals("sms")) {
				final String text = "BV " + userId;
				open(seq, () -> screen(3, "SMS", L("да", invoke("sms_done", "num", "1234", "text", text)), L("нет", invoke("back")), none(), none(),
					M("msg", "Отправить SMS «" + text + "» на номер 1234?", "num", "1234", "text", text)));
			} else if (key.equals("url")) {
				String url = "http://belvivik.ru/standin?user=" + userId;
				answerOnce(seq, screen(4, "", none(), none(), invoke("url_done", "url", url), none(), M("url", url)));   // no screen of its own
			} else if (key.equals("room")) {
				open(seq, this::roomScreen);
			} else if (key.equals("private")) {
				open(seq, () -> privateScreen(ANYA));
			} else if (key.equals("pm_notice")) {
				answer(seq, current());
				String text = "Привет, " + nick + "! Это личное сообщение при закрытом окне.";
				history(BORIS).add(L(now(), 0, text));
				send(5, 0, L(BORIS, "Борис", now(), text));
				unread.add(BORIS);
				sendUnread();
			} else if (key.equals("picker")) {
				open(seq, this::pickerScreen);
			} else if (key.equals("upload")) {
				open(seq, () -> screen(10, "Фото", L("отправить", L(5, L("upload", M()))), none(), invoke("back"), none(), M("shoot", 1)));
			} else if (key.equals("view")) {
				open(seq, () -> screen(10, "Картинка", none(), none(), invoke("back"), none(),
					M("shoot", 0, "img", png(160, 100, colorOf(userId), nick + ", id " + userId))));
			} else if (key.equals("slow")) {
				final TypedValue[] late = page("Медленный ответ", "Ответ на запрос " + seq + " пришёл через 5 секунд.", null);
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(5000);
							synchronized (Client.this) {
								answerOnce(seq, late);   // not kept: after Back the client drops it
							}
						} catch (Exception e) {
							log("late answer lost: " + e);
						}
					}
				}).start();
			} else if (key.equals("error")) {
				send(4, 2, L());
			} else if (key.equals("push")) {
				send(4, 5, L(screenId, invoke("pushed", "n", ++pushCount)));
			} else if (key.equals("softkeys")) {
				TypedValue[] menu = current();
				answer(seq, menu);
				softCount++;
				send(4, 6, L(menu[0].getInt(), M("soft_right", L("выход (" + softCount + ")", app(0)),
					"logo_upd", L(Integer.MAX_VALUE, 24, png(120, 24, colorOf(softCount), "логотип " + softCount)))));
			} else if (key.equals("drop") || key.equals("reject")) {
				open(seq, text("Соединение разорвано", "Стенд закрыл соединение" + (key.equals("reject") ? " и отклонит следующее" : "")
					+ ". Клиент подключится сам и запросит этот экран снова (4/7)."));   // answered first: nothing to replay
				rejectNext = key.equals("reject");
				socket.close();
			} else if (key.equals("unanswered")) {
				if (unanswered++ % 3 < 2) {
					socket.close();   // the client replays the request after it reconnects
				} else {
					answerOnce(seq, page("Ответ после разрывов", "Запрос пришёл в третий раз, после двух разрывов.", null));   // a new connection: no stack to keep it on
				}
			} else if (key.equals("redirect")) {
				answer(seq, current());   // answered first, so the client does not replay this request
				send(0, 6, L(0, "127.0.0.1", port, 0, 0));
			} else {
				open(seq, text("Нет такого пункта", "Пункт «" + key + "» стенду не известен."));
			}
		}

		// ---- chat room ----

		void say(String text) throws IOException {
			lastSaid = text;
			roomLog.add(L(2, now(), userId, nick, colorOf(userId), text));
			send(2, 4, L(L(2, msgRef++, now(), userId, text)));
			String reply = "Борис: в вашем сообщении " + text.length() + " симв.";
			roomLog.add(L(0, now(), BORIS, "Борис", colorOf(BORIS), reply));
			send(2, 4, L(L(0, msgRef++, now(), BORIS, reply)));
			while (roomLog.size() > 25) roomLog.remove(0);
		}

		/** 2/19 [code, selected user]: the room menu's type-3 actions. */
		void roomAction(int code, int target) throws IOException {
			if (target < 0) target = userId;
			switch (code) {
			case 1: send(2, 16, L(-1, ANYA, target, L(3, M("dur", 1000)))); break;           // lightning
			case 2: send(2, 16, L(-1, ANYA, target, L(2, M("dur", 500, "dir", 3)))); break;  // shake
			case 3: send(2, 16, L(-1, ANYA, target, L(9, M("dur", 800)))); break;            // flash
			case 4: send(2, 16, L(-1, ANYA, target, L(21, M("dur", 1500)))); break;          // particles
			case 5: send(2, 2, L(user(VIKA, "Вика", 3))); break;
			case 6: send(2, 8, L(VIKA)); break;
			case 7: send(2, 26, L(10, "до начала игры")); break;
			case 8: send(2, 6, L("Вас выгнали из комнаты (стенд), " + nick + ".")); break;
			case 10: send(2, 16, L(0, ANYA, target)); break;                                // rc_fx[0]: coin flyer
			case 11: {
				int flags = (userFlags.containsKey(target) ? userFlags.get(target) : 3) ^ 3;
				userFlags.put(target, flags);
				send(2, 9, L(target, flags));
				break;
			}
			case 12: send(2, 21, L(target, L(-1, 3, M("image", png(24, 24, 0xcc3366, "♥"))))); break;
			case 13: send(2, 17, L(target, L(2, 3))); break;                                // built-in emote 2 for 3 s
			case 14: send(2, 20, L()); break;
			case 9:
				send(2, 18, L(ANYA, 0));
				send(2, 4, L(L(0, msgRef++, now(), ANYA, lastSaid.length() == 0 ? "Ты пока ничего не писал(а)."
					: "Ты написал(а): «" + lastSaid + "»")));
				send(2, 18, L(ANYA, 1));
				break;
			default: log("unknown room action code " + code);
			}
		}

		/** 3/5: the room's panorama as four 240 x 104 segments (97 strip rows and the 7-px bar). */
		Object[] panorama(int room) {
			Object[] segments = new Object[4];
			for (int i = 0; i < 4; i++) segments[i] = png(240, 104, colorOf(room * 10 + i), "комната " + room + ", часть " + (i + 1));
			return segments;
		}

		// ---- private messages ----

		void privateSaid(int peer, String text) throws IOException {
			history(peer).add(L(now(), 1, text));
			send(5, 2, L());                                   // own messages read
			String reply = "Эхо: " + text;
			history(peer).add(L(now(), 0, reply));
			if (text.toLowerCase().contains("подарок")) {
				send(5, 0, L(peer, nameOf(peer), now(), reply, 1, M("gift", png(32, 32, 0xcc3366, "♥"))));
			} else {
				send(5, 0, L(peer, nameOf(peer), now(), reply));
			}
		}

		void sendUnread() throws IOException {
			List<Object> list = new ArrayList<Object>();
			for (Integer id : unread) list.add(L(id, nameOf(id)));
			send(5, 7, L(list.toArray()));
		}
	}
}
