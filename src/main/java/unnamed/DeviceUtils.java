/*
 * Static helpers shared across the app. A time-seeded Random feeds nextInRange and nextRandom, and
 * nextId hands out increasing ints. initSoftKeys runs a chain of device probes, then applies
 * app-property overrides to the RenderCanvas key fields. saveRecord and loadData keep one
 * XOR-scrambled record per store under a hash-derived name, and loadImage finds resources by a
 * hashed name too. In the SMS, record and image helpers, failures end in a log entry or a null
 * return rather than an exception.
 */
package unnamed;

import com.belvivik.app.Application;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Random numbers, ids, soft key detection, SMS, record store and resource helpers.
 */
public final class DeviceUtils
{
    private static DeviceUtils instance = new DeviceUtils();
    /**
     * Application-wide seeded PRNG
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Lock held by nextRandom around random.nextInt().
     */
    private static final Object lock = new Object();

    /**
     * Returns a random integer in range [min,max]
     */
    public static int nextInRange(int min, int max)
    {
        // Folds a random int to non-negative and maps it onto max - min + 1 values; min 1, max 6
        // and rand 17 give 17 % 6 + 1 = 6.
        int rand;
        rand = random.nextInt();
        if (rand < 0) { rand = -rand; }
        return (rand % (max - min + 1)) + min;
    }

    public static int nextRandom()
    {
        int r;
        synchronized(lock)
        {
            r = random.nextInt();
        }
        return r;
    }

    /**
     * The first nextId call returns 1024, and each later call returns one more.
     */
    private static int idCounter = 1024;

    public static int nextId()
    {
        return idCounter++;
    }

    /**
     * Attempts to detect the key codes of the device's soft keys and sets the softLeft,
     * softRight and keyStar (back) fields. App properties override the detected values.
     */
    public static void initSoftKeys()
    {
        // The do/while(false) lets each matching probe break past all later ones. A probe whose
        // class is missing throws ClassNotFoundException and falls through to the next. keyStar
        // starts at -8 so it has a value when no probe sets it.
        Canvas c = RenderCanvas.instance;

        RenderCanvas.keyStar = -8;

        do
        {
            // Siemens
            try
            {
                Class.forName("com.siemens.mp.game.Light");
                RenderCanvas.softLeft = -1;
                RenderCanvas.softRight = -4;
                RenderCanvas.keyStar = -12;
                break;
            }
            catch(ClassNotFoundException ex) { }

            // Siemens with file API
            try
            {
                Class.forName("com.siemens.mp.io.file.FileConnection");
                RenderCanvas.softLeft = -1;
                RenderCanvas.softRight = -4;
                RenderCanvas.keyStar = -12;
                break;
            }
            catch(ClassNotFoundException ex) { }

            // Motorola
            try
            {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                RenderCanvas.softLeft = -21;
                RenderCanvas.softRight = -22;
                break;
            }
            catch (ClassNotFoundException ex) { }

            // Nokia
            try
            {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                RenderCanvas.softLeft = -6;
                RenderCanvas.softRight = -7;
                RenderCanvas.keyStar = -8;
                String p = System.getProperty("microedition.platform");
                if (p != null && p.toUpperCase().indexOf("NOKIA") >= 0)
                {
                    RenderCanvas.keyStar = -8;
                }
                break;
            }
            catch (Throwable ex) { }

            // BlackBerry
            try
            {
                Class.forName("net.rim.device.api.system.Application");
                RenderCanvas.softLeft = 113;
                RenderCanvas.softRight = 112;
                RenderCanvas.keyStar = 8;
                break;
            }
            catch (ClassNotFoundException ex) { }

            // Motorola iDEN
            try
            {
                Class.forName("com.mot.iden.util.Base64");
                RenderCanvas.keyStar = -5000;
                RenderCanvas.softLeft = -20;
                RenderCanvas.softRight = -21;
                break;
            }
            catch(Throwable ex) { }

            try
            {
                // This probe sets only keyStar and does not break, so detection by key name still
                // runs after it.
                Class.forName("mmpp.media.MediaPlayer");
                RenderCanvas.keyStar = -204;
            }
            catch(ClassNotFoundException ex1) {}

            // Fall back to the key names reported by the canvas
            try
            {
                // A key name containing SOFT at code -6 or 21 picks the pairs -6/-7 or 21/22.
                // getKeyName may throw for unknown codes, and the catch lets detection go on.
                if (c.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0)
                {
                    RenderCanvas.softLeft = -6;
                    RenderCanvas.softRight = -7;
                    break;
                }
                if (c.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
                {
                    RenderCanvas.softLeft = 21;
                    RenderCanvas.softRight = 22;
                    break;
                }
            } catch(Exception e) {};

            boolean foundLeft = false;
            boolean foundRight = false;
            // Last resort: each code from -127 to 126 whose name contains SOFT is checked for 1
            // (left) and 2 (right), stopping once both are found. Codes left unfound keep their
            // earlier values.
            for(int code = -127; code < 127 && (!foundLeft || !foundRight); code++)
            {
                try
                {
                    if (c.getKeyName(code).toUpperCase().indexOf("SOFT") >= 0)
                    {
                        if (c.getKeyName(code).indexOf("1") >= 0)
                        {
                            RenderCanvas.softLeft = code;
                            foundLeft = true;
                        }
                        if (c.getKeyName(code).indexOf("2") >= 0)
                        {
                            RenderCanvas.softRight = code;
                            foundRight = true;
                        }
                    }
                }
                catch(Exception ex2) { };
            }
        }
        while(false);

        // Drop a back key that doubles as a direction or fire key
        try
        {
            int action = c.getGameAction(RenderCanvas.keyStar);
            // In Canvas, game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE.
            if (action == 1 || action == 6 || action == 5 || action == 2 || action == 8)
            {
                RenderCanvas.keyStar = -50000;
            }
        }
        catch(Exception e) {};
        try
        {
            int action = c.getGameAction(RenderCanvas.keyStar);
            if (action == 1 || action == 6 || action == 5 || action == 2 || action == 8)
            {
                RenderCanvas.keyStar = -50000;
            }
        }
        catch(Exception e) {};
        String s;
        // Non-empty SoftKey-Right, SoftKey-Left and SoftKey-Back properties replace the detected
        // codes and are parsed as decimal ints. A non-numeric value throws NumberFormatException
        // out of this method.
        if ((s = Application.instance.getAppProperty("SoftKey-Right")) != null && !("".equals(s)))
        {
            RenderCanvas.softRight = Integer.valueOf(s).intValue();
        }
        if ((s = Application.instance.getAppProperty("SoftKey-Left")) != null && !("".equals(s)))
        {
            RenderCanvas.softLeft = Integer.valueOf(s).intValue();
        }
        if ((s = Application.instance.getAppProperty("SoftKey-Back")) != null && !("".equals(s)))
        {
            RenderCanvas.keyStar = Integer.valueOf(s).intValue();
        }
    }


    public static void sendSms(String number, String text)
    {
        try
        {
            try
            {
                StringPair pair = new StringPair(number, text);
                MessageConnection connection;
                TextMessage message;
                (message = (TextMessage)
                    (connection = (MessageConnection)Connector.open(
                        (new StringBuffer()).append("sms://")
                        .append(pair.first).toString())).
                        newMessage("text")
                    )
                    .setPayloadText(pair.second);
                try { connection.send(message); } finally { connection.close(); }
            }
            catch (Throwable ex)
            {
                Application.logException(ex, 655953976);
            }
        }
        catch (Throwable ex)
        {
            Application.logException(ex, 306218009);
        }
    }

    public static byte[] loadData(String name)
    {
        return DeviceUtils.loadRecord(name, true);
    }

    /**
     * Returns the record with id getNextRecordID() - 1, or null when the store is missing, empty
     * or fails to read; the store is never created here. Scrambled stores are named by the name's
     * hash XORed with a constant in base 12, the same name saveRecord writes.
     */
    public static byte[] loadRecord(String name, boolean encrypted)
    {
        try
        {
            RecordStore store;
            byte[] data;
            byte[] data2;
            if (
                (store = RecordStore.openRecordStore(encrypted ?
                        Integer.toString(name.hashCode() ^ 0x99435172, 12) :
                        name,
                        false)
                ).getNumRecords()==0
            )
            {
                store.closeRecordStore();
                return null;
            }
            data = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            if (encrypted)
            {
                data2 = new byte[data.length];
                // XOR key
                byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                // Walks from the last byte backwards with the 10-byte key, so the last byte and
                // byte length-11 both use key[0]. saveRecord walks the same way, so applying the
                // XOR again restores the data.
                for (int i = data.length - 1, j = 0; i >= 0; i--)
                {
                    data2[i] = (byte)
                    (
                        data[i] ^
                        key[j++ % 10]
                    );
                }
                data = data2;
            }

            return data;
        }
        catch(RecordStoreNotFoundException exception)
        {
            return null;
        }
        catch (Throwable t)
        {
            Application.logException(t, 305821640);
        }
        return null;
    }

    /**
     * Creates the store if needed and keeps one record in it: the highest-id record is overwritten
     * when any exist, otherwise one is added. The store is closed in finally, and errors,
     * including null data, are logged.
     */
    public static void saveRecord(String name, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(Integer.toString(name.hashCode() ^ 0x99435172, 12), true);
            byte[] buf = new byte[data.length];
            // XOR key
            byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

            for (int i = data.length - 1, j = 0; i >= 0; i--)
            {
                buf[i] = (byte)(data[i] ^ key[j++ % 10]);
            }
            try
            {
                if (store.getNumRecords() != 0)
                {
                    store.setRecord((store.getNextRecordID() - 1), buf, 0, buf.length);
                }
                else
                {
                    store.addRecord(buf, 0, buf.length);
                }
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Throwable t)
        {
            Application.logException(t, 940840944);
        }
        return;
    }

    public static Image loadImage(String name)
    {
        try
        {
            // The resource path is "/" plus the name's hashCode in base 21. A missing resource
            // makes createImage or close throw, which is logged, and null is returned.
            InputStream in = new Object().getClass().getResourceAsStream("/" + Integer.toString(name.hashCode(), 21));
            try { return Image.createImage(in); } finally { in.close(); }
        }
        catch(Throwable throwable)
        {
            Application.logException(throwable, 394076832);
        }
        return null;
    }
}
