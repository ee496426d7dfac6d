/*
 * Holds the game's shared static settings and slots, and wraps the RMS record store so each named
 * store keeps one byte record. Reading loads record 1 of an existing store into a DataInputStream.
 * Writing collects data in memory and commits it only when closeStreams runs. The stream fields
 * are shared, so only one read and one write can be open at a time; the order of calls is open,
 * then write or read, then closeStreams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

    private static int     mode  = 0;
    private static int     level = 5;

    public static int    coins         = 0;
    public static int[]  relics;
    public static boolean gameOver;
    public static String currentRecord = null;

    private static String                 openRecord          = null;
    private static ByteArrayOutputStream  byteArrayStream     = null;
    private static DataOutputStream       dataOutput          = null;
    private static DataInputStream        dataInput           = null;

    public static String gameTitle;
    public static String carrier;

    public static boolean     onlineMode;
    public static boolean     smsEnabled;

    public static String scoreServiceUrl;
    public static String moreGamesUrl;
    public static String textF;
    public static String phonePrefix;

    /** False while the screen that the level selects is still to be activated. */
    public static boolean dirty;
    /** The selected entry of the current screen, and the one kept for each script screen. */
    public static int     value;
    public static int[]   values;

    /**
     * Fixed slot counts of 16 ints, 20 counters and 1 string; an index outside these throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[]    intSlots   = new int[16];
    private static int[]    counters   = new int[20];
    private static String[] stringSlots = new String[1];

    public static final void setIntSlot(int index, int value) {
        intSlots[index] = value;
    }

    public static final int getIntSlot(int index) {
        return intSlots[index];
    }

    public static final void setCounter(int index, int value) {
        counters[index] = value;
    }

    public static final int getCounter(int index) {
        return counters[index];
    }

    public static final void setStringSlot(int index, String value) {
        stringSlots[index] = value;
    }

    public static final String getStringSlot(int index) {
        return stringSlots[index];
    }

    public static final void setMode(int v)     { mode = v; }
    public static final int  getMode()          { return mode; }
    public static final void setLevel(int v)    { level = v; }
    public static final int  getLevel()         { return level; }

    public static final DataInputStream openRecordInput(String name) {
        try {
            // Opens the store without creating it; a missing store, a missing record 1 or any
            // other failure returns null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            dataInput = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
        } catch (Exception e) {
            dataInput = null;
        }
        return dataInput;
    }

    /**
     * Remembers the store name and starts an in-memory buffer; nothing touches the record store
     * until closeStreams runs.
     */
    public static final DataOutputStream openRecordOutput(String name) {
        try {
            openRecord = name;
            byteArrayStream = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteArrayStream);
        } catch (Exception e) {
        }
        return dataOutput;
    }

    public static final void closeStreams() {
        try {
            if (byteArrayStream != null) {
                // The buffer is committed before the streams are closed; buffered output that is
                // never followed by closeStreams is not saved.
                flushRecord();
            }
            if (dataOutput != null) {
                dataOutput.close();
                dataOutput = null;
            }
            if (dataInput != null) {
                dataInput.close();
                dataInput = null;
            }
        } catch (Exception e) {
        }
    }

    private static void flushRecord() {
        try {
            byte[] buf = byteArrayStream.toByteArray();
            byteArrayStream.close();
            byteArrayStream = null;
            try {
                // Deleting the store first makes the next addRecord create record 1 in a fresh
                // store, which is the id openRecordInput reads; a failed delete of a missing store
                // is ignored.
                RecordStore.deleteRecordStore(openRecord);
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore(openRecord, true);
            rs.addRecord(buf, 0, buf.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
