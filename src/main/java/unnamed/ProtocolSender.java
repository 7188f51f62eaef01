/*
 * Builds protocol request packets and sends them through the application's single
 * ServerConnection. Several requests share a 7-byte payload: byte 0 is zero, bytes 1 and 2 are 1
 * and 3, and bytes 3..6 hold an int big-endian. That int is either the session sequence number or
 * an object id. Other requests encode a list of TypedValue arguments. Methods that use the
 * sequence return the number they sent and advance the counter afterwards.
 */
package unnamed;

import com.belvivik.app.Application;

public final class ProtocolSender {

    /**
     * The returned value is the one written into the payload, because session.sequence++ yields
     * the old value before incrementing.
     */
    public static int sendOpenRequest() {
        ServerConnection session = Application.instance.session;
        int seq = session.sequence;
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        // Big-endian split. Example: sequence 258 becomes bytes 00 00 01 02.
        payload[3] = (byte) (seq >> 24);
        payload[4] = (byte) (seq >> 16);
        payload[5] = (byte) (seq >> 8);
        payload[6] = (byte) seq;
        session.send(ChatMessage.encodePacket(0x04, 0x0, payload));
        return session.sequence++;
    }

    public static int sendCloseRequest() {
        ServerConnection session = Application.instance.session;
        int seq = session.sequence;
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (seq >> 24);
        payload[4] = (byte) (seq >> 16);
        payload[5] = (byte) (seq >> 8);
        payload[6] = (byte) seq;
        session.send(ChatMessage.encodePacket(0x04, 0x4, payload));
        return session.sequence++;
    }

    /**
     * The argument list is [targetId, sequence, method, params, meta]. A null params or meta is
     * sent as an empty pair collection rather than omitted, so the list always has five entries.
     */
    public static int sendInvoke(int targetId, String method, TypedValue params, TypedValue meta) {
        ServerConnection session = Application.instance.session;
        int seq = session.sequence;
        TypedValue[] args = new TypedValue[5];
        args[0] = TypedValue.ofInt(targetId);
        args[1] = TypedValue.ofInt(seq);
        args[2] = TypedValue.ofString(method);
        args[3] = params != null ? params : TypedValue.ofPairs(new Object[0]);
        args[4] = meta != null ? meta : TypedValue.ofPairs(new Object[0]);
        byte[] payload = TypedValue.ofList(args).encodeList();
        session.send(ChatMessage.encodePacket(0x04, 0x1, payload));
        return session.sequence++;
    }

    public static int sendCancelRequest() {
        ServerConnection session = Application.instance.session;
        int seq = session.sequence;
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (seq >> 24);
        payload[4] = (byte) (seq >> 16);
        payload[5] = (byte) (seq >> 8);
        payload[6] = (byte) seq;
        session.send(ChatMessage.encodePacket(0x04, 0x7, payload));
        return session.sequence++;
    }

    public static void sendFlush() {
        ServerConnection session = Application.instance.session;
        session.send(ChatMessage.encodePacket(0x05, 0x6, null));
    }

    /**
     * The listener is stored under the object id, with the map locked, before the request is sent.
     * A later put for the same id replaces the earlier listener.
     */
    public static void registerListener(int objectId, EventHandler listener) {
        synchronized (Application.instance.session.iconListeners) {
            Application.instance.session.iconListeners.put(new Integer(objectId), listener);
        }
        ServerConnection session = Application.instance.session;
        session.send(ChatMessage.encodeIconRequest(objectId));
    }

    /**
     * Uses the same 7-byte layout as the sequence requests, but carries the object id and leaves
     * the sequence counter unchanged.
     */
    public static void sendSelect(int objectId) {
        ServerConnection session = Application.instance.session;
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (objectId >> 24);
        payload[4] = (byte) (objectId >> 16);
        payload[5] = (byte) (objectId >> 8);
        payload[6] = (byte) objectId;
        session.send(ChatMessage.encodePacket(0x02, 0x0, payload));
    }

    public static void sendReset() {
        ServerConnection session = Application.instance.session;
        session.send(ChatMessage.encodePacket(0x02, 0x7, null));
    }

    /**
     * Like registerListener, but the handler goes into requestHandlers and the request sent is the
     * user-image one.
     */
    public static void registerCallback(int objectId, EventHandler listener) {
        synchronized (Application.instance.session.requestHandlers) {
            Application.instance.session.requestHandlers.put(new Integer(objectId), listener);
        }
        ServerConnection session = Application.instance.session;
        session.send(ChatMessage.encodeUserImageRequest(objectId));
    }

    public static void sendClear() {
        ServerConnection session = Application.instance.session;
        session.send(ChatMessage.encodePacket(0x02, 0x1B, null));
    }

    public static void sendByteValue(int value) {
        ServerConnection session = Application.instance.session;
        TypedValue[] args = new TypedValue[1];
        byte[] data = new byte[1];
        // Only the low 8 bits of value are sent.
        data[0] = (byte) value;
        args[0] = TypedValue.ofBytes(data);
        byte[] payload = TypedValue.ofList(args).encodeList();
        session.send(ChatMessage.encodePacket(0x02, 0xE, payload));
    }

    public static void sendText(String text) {
        ServerConnection session = Application.instance.session;
        TypedValue[] args = new TypedValue[1];
        args[0] = TypedValue.ofString(text);
        byte[] payload = TypedValue.ofList(args).encodeList();
        session.send(ChatMessage.encodePacket(0x02, 0x3, payload));
    }

    public static void sendIntPair(int first, int second) {
        ServerConnection session = Application.instance.session;
        TypedValue[] args = new TypedValue[2];
        // The list puts second before first.
        args[0] = TypedValue.ofInt(second);
        args[1] = TypedValue.ofInt(first);
        byte[] payload = TypedValue.ofList(args).encodeList();
        session.send(ChatMessage.encodePacket(0x02, 0x13, payload));
    }

    public static void sendFlag(boolean flag) {
        ServerConnection session = Application.instance.session;
        // The flag only selects subtype 0x18 or 0x19; the packet has no payload.
        session.send(ChatMessage.encodePacket(0x02, flag ? 0x18 : 0x19, null));
    }

}
