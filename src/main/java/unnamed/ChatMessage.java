/*
 * Holds one chat message and renders it as a WrappedText widget, and also carries the static codec
 * for network bytes. encodePacket puts a payload behind an eight-byte header, and the five encode
 * helpers give it a payload holding one int. decodeAll and decodeValue parse tagged values (0
 * bytes, 1 string, 3 int, 4 list, 5 map) into TypedValue trees. decodeValueAt is the recursive
 * reader that advances an index and fills a caller's array slot. xorBytes and xorBytesOffset XOR a
 * buffer in place with a repeating key.
 */
package unnamed;

import com.belvivik.app.Application;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public final class ChatMessage
{
    /**
     * messageId comes from the shared DeviceUtils.nextId counter; time is in seconds, since
     * createView multiplies it by 1000.
     */
    public ChatMessage(String message, int sid, boolean own, int time)
    {
        senderId = sid;
        text = message;
        fromSelf = own;
        messageId = DeviceUtils.nextId();
        timestamp = time;
    }

    /**
     * Own messages show only the raw text on the disabled skin and take no focus. Incoming ones
     * are focusable and clickable, carry a command with senderId and have owner as listener. They
     * are prefixed with the sender's name in color markup, so senderName and color must be set
     * before this runs.
     */
    public final Widget createView(ChatScreen owner)
    {
        WrappedText view = new WrappedText();
        view.tag = messageId;
        view.data = new Integer(senderId);
        view.ellipsize = false;
        view.widthSpec = 16777215;
        view.font = SkinFactory.getLargeFont();
        if (fromSelf)
        {
            view.setText(text);
            view.textColor = new StateColor(0);
            view.background = SkinFactory.getDisabledSkin();
        }
        else
        {
            view.focusable = true;
            view.clickable = true;
            view.command = new Command2(598114841, new Object[] { new Integer(senderId) });
            view.listener = owner;
            if (Application.showTimestamps)
            {
                Calendar calendar;
                (calendar = Calendar.getInstance()).setTime(new Date(timestamp * 1000L));
                // timestamp * 1000L multiplies in long, so second counts above Integer.MAX_VALUE /
                // 1000 do not overflow. The hour is shifted by Application.timeOffset and wrapped
                // into 0..23, and the second modulo handles negative offsets: hour 1 with offset
                // -3 gives (-2 % 24 + 24) % 24 = 22.
                int h = ((calendar.get(Calendar.HOUR_OF_DAY) + Application.timeOffset) % 24 + 24) % 24,
                    m = calendar.get(Calendar.MINUTE);
                // Yields markup such as [b][color=#ff0000]name[/color][/b]
                // [color=#999999](09:05)[/color]: text, with the color in hex and hour and minute
                // padded to two digits.
                view.setText(
                    (new StringBuffer()).append("[b][color=#").
                    append(Integer.toString(color, 16)).
                    append("]").
                    append(senderName).append("[/color][/b] [color=#999999](").
                    append(h < 10 ? "0" : "").append(h).append(":").
                    append(m < 10 ? "0" : "").append(m).append(")[/color]: ").
                    append(text).toString());
            }
            else
            {
                view.setText(
                    (new StringBuffer()).append("[b][color=#").
                    append(Integer.toString(color, 16)).
                    append("]").
                    append(senderName).append("[/color][/b]: ").
                    append(text).toString());
            }
            view.textColor = new StateColor(0);
            view.background = SkinFactory.getDialogSkin();

        }
        return view;
    }

    private String text;

    /**
     * xor bytes in place using key offset by 8
     */
    public static byte[] xorBytesOffset(byte[] k, byte[] data)
    {
        // result is the same array as data, so the input is overwritten and returned. The key
        // index starts 8 ahead: with a 10-byte key, data[0] uses k[8] and data[2] uses k[0].
        byte[] result = data;
        int dli = data.length, si = k.length;
        for (int i = 0; i<dli; i++)
        {
            result[i] = (byte) (data[i] ^ k[(i + 8) % si]);
        }
        return result;
    }


    /**
     * xor bytes in place
     */
    public static byte[] xorBytes(byte[] k, byte[] data)
    {
        byte[] result = data;
        int dli = data.length, si = k.length;
        for (int i = 0; i<dli; i++)
        {
            result[i] = (byte) (data[i] ^ k[i % si]);
        }
        return result;
    }

    /**
     * Header is a 4-byte big-endian length, a checksum, type, code and a zero byte, then the
     * payload; the length counts every byte after the length field, i.e. the payload plus 4.
     */
    public static byte[] encodePacket(final int type, final int code, final byte[] data)
    {
        int packetLength, checksum;
        byte[] packet;

        // Gives the same bytes as framing a two-byte zero payload: length 6, checksum 6, then type
        // and code.
        if (data == null)
        {
            packet = new byte[10];
            packet[3] = 6;
            packet[4] = 6;
            packet[5] = (byte) type;
            packet[6] = (byte) code;
            return packet;
        }
        else
        {
            packet = new byte[8 + data.length];

            // Calculate checksum

            packetLength = data.length + 4;

            // Sum of the four length bytes modulo 256: a 300-byte payload gives length 304 =
            // 0x130, so the checksum is 0x01 + 0x30 = 49.
            checksum = (
                           ((packetLength&0xff)
                            + (packetLength>>8&0xff)
                            + (packetLength>>16&0xff)
                            + (packetLength>>>24)) & 0xff
                       );

            // Fill out the packet

            packet[0] = (byte)(((0xff) & (packetLength>>24)));
            packet[1] = (byte)(((0xff) & (packetLength>>16)));
            packet[2] = (byte)(((0xff) & (packetLength>>8)));
            packet[3] = (byte)(((0xff) & packetLength));
            packet[4] = (byte) checksum;
            packet[5] = (byte) type;
            packet[6] = (byte) code;
            packet[7] = 0;
            System.arraycopy(data, 0, packet, 8, data.length);
        }
        return packet;
    }

    public int senderId;

    /**
     * Shown bold before incoming text; the four-argument constructor leaves it null, and
     * StringBuffer would then append "null".
     */
    public String senderName;

    /**
     * Timestamp
     */
    private int timestamp;

    public int color;

    public int messageId;

    public boolean fromSelf;

    /**
     * The first two bytes are a big-endian element count, and that many tagged values follow.
     * Empty input returns null, while a zero count gives an empty list.
     */
    public static TypedValue decodeAll(byte[] data)
    {
        TypedValue values[];
        int i = 0;
        if (data.length == 0)
        {
            return null;
        }
        {
            i++;
            int j = (data[0] & 0xff) << 8;
            {
                i++;
                values = new TypedValue[j | (data[1] & 0xff)];
            }
        }
        for (int k = 0; k < values.length; k++)
        {
            i = decodeValueAt(data, i, values, k);
        }
        return TypedValue.ofList(values);
    }

    /**
     * Payload bytes 0, 1 form a count of 1, then tag 3 (int), then the id big-endian, so decodeAll
     * reads it back as a one-element list. The four helpers below build the same payload and
     * differ only in the header type and code.
     */
    public static byte[] encodeMessagesRead(int id)
    {
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (id >> 24);
        payload[4] = (byte) (id >> 16);
        payload[5] = (byte) (id >> 8);
        payload[6] = (byte) id;
        return encodePacket(5, 5, payload);
    }

    public static byte[] encodeUserImageRequest(int id)
    {
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (id >> 24);
        payload[4] = (byte) (id >> 16);
        payload[5] = (byte) (id >> 8);
        payload[6] = (byte) id;
        return encodePacket(2, 22, payload);
    }

    public static byte[] encodeSegmentsRequest(int id)
    {
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (id >> 24);
        payload[4] = (byte) (id >> 16);
        payload[5] = (byte) (id >> 8);
        payload[6] = (byte) id;
        return encodePacket(3, 4, payload);
    }

    public static byte[] encodeIconRequest(int id)
    {
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (id >> 24);
        payload[4] = (byte) (id >> 16);
        payload[5] = (byte) (id >> 8);
        payload[6] = (byte) id;
        return encodePacket(1, 5, payload);
    }

    public static byte[] encodeImageRequest(int id)
    {
        byte[] payload = new byte[7];
        payload[1] = 1;
        payload[2] = 3;
        payload[3] = (byte) (id >> 24);
        payload[4] = (byte) (id >> 16);
        payload[5] = (byte) (id >> 8);
        payload[6] = (byte) id;
        return encodePacket(3, 0, payload);
    }

    /**
     * Gives null on an unsupported charset. It is used for map keys, so such a key becomes null,
     * whereas string values fall back to "".
     */
    private static String decodeString(byte[] data, int offset, int length, String charset)
    {
        try
        {
            return new String(data, offset, length, charset);
        } catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Reads one value whose tag is data[0], with no count prefix, and does not report how many
     * bytes it used. List and map counts sit in data[1..2], and their items start at offset 3.
     */
    public static TypedValue decodeValue(byte[] data) throws IOException
    {
        int k = 0;
        k++;
        switch (data[0] & 0xff)
        {
        case 3:
            return TypedValue.ofInt((data[k++] & 0xff) << 24 | (data[k++] & 0xff) << 16 | (data[k++] & 0xff) << 8 | (data[k++] & 0xff));

        case 4:
            k++;
            int listHigh = (data[1] & 0xff) << 8;
            k++;
            TypedValue list[] = new TypedValue[listHigh | (data[2] & 0xff)];
            for (int i = 0; i < list.length; i++)
            {
                k = decodeValueAt(data, k, list, i);
            }

            return TypedValue.ofList(list);

        case 1:
            int length = (data[k++] & 0xff) << 8 | (data[k++] & 0xff);
            String s;
            try
            {
                s = new String(data, k, length, Application.charset);
            }
            catch (UnsupportedEncodingException e)
            {
                s = "";
            }
            return TypedValue.ofString(s);

        case 0:
            byte bytes[] = new byte[(data[k++] & 0xff) << 16 | (data[k++] & 0xff) << 8 | data[k++] & 0xff];
            System.arraycopy(data, k, bytes, 0, bytes.length);
            return TypedValue.ofBytes(bytes);

        case 5:
            k++;
            int mapHigh = (data[1] & 0xff) << 8;
            k++;
            // n pairs become a flat array of 2n entries, key then value; every key must carry tag
            // 1, otherwise an IOException is thrown.
            Object pairs[] = new Object[(mapHigh | (data[2] & 0xff)) * 2];
            TypedValue holder[] = new TypedValue[1];
            for (int i = 0; i < pairs.length; i += 2)
            {
                if (data[k++] != 1)
                {
                    throw new IOException("7323218");
                }
                int keyLength = (data[k++] & 0xff) << 8 | (data[k++] & 0xff);
                String key = decodeString(data, k, keyLength, Application.charset);
                k += keyLength;
                k = decodeValueAt(data, k, holder, 0);
                pairs[i] = key;
                pairs[i + 1] = holder[0];
            }

            return TypedValue.ofPairs(pairs);

        default:
            throw new IOException("3049812");
        }
    }

    /**
     * Decodes the value tagged at data[i] into values[j] and returns the index just past it. Lists
     * and maps recurse depth first, and any failure, including reading past the end, leaves
     * through rethrow unwrapped.
     */
    private static int decodeValueAt(byte[] data, int i, TypedValue[] values, int j)
    {
        try
        {
            i++;
            switch (data[i - 1] & 0xff)
            {
            case 3:
                values[j] = TypedValue.ofInt((data[i++] & 0xff) << 24 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | (data[i++] & 0xff));
                return i;

            case 4:
                // Example: 4, 0,2, 3, 0,0,0,7, 1, 0,1, 'a' is a list of int 7 and string "a", and
                // the returned index is 12 past the tag.
                TypedValue list[] = new TypedValue[(data[i++] & 0xff) << 8 | (data[i++] & 0xff)];
                for (int n = 0; n < list.length; n++)
                {
                    i = decodeValueAt(data, i, list, n);
                }

                values[j] = TypedValue.ofList(list);
                return i;

            case 1:
                int length = (data[i++] & 0xff) << 8 | (data[i++] & 0xff);
                String s;
                try
                {
                    s = new String(data, i, length, Application.charset);
                }
                catch (UnsupportedEncodingException e)
                {
                    s = "";
                }
                i += length;
                values[j] = TypedValue.ofString(s);
                return i;

            case 0:
                byte bytes[] = new byte[(data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff];
                System.arraycopy(data, i, bytes, 0, bytes.length);
                i += bytes.length;
                values[j] = TypedValue.ofBytes(bytes);
                return i;

            case 5:
                Object pairs[] = new Object[((data[i++] & 0xff) << 8 | (data[i++] & 0xff)) * 2];
                TypedValue holder[] = new TypedValue[1];
                for (int n = 0; n < pairs.length; n += 2)
                {
                    if (data[i++] != 1)
                    {
                        throw new IOException("9286603");
                    }
                    int keyLength = (data[i++] & 0xff) << 8 | (data[i++] & 0xff);
                    String key = decodeString(data, i, keyLength, Application.charset);
                    i += keyLength;
                    i = decodeValueAt(data, i, holder, 0);
                    pairs[n] = key;
                    pairs[n + 1] = holder[0];
                }

                values[j] = TypedValue.ofPairs(pairs);
                return i;
            }
            throw new IOException("4192295");
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    public ChatMessage()
    {
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the throwable is thrown as is, checked or not. The
        // RuntimeException return type only lets callers write throw rethrow(t); nothing is ever
        // returned.
        throw (T) thrown;
    }
}
