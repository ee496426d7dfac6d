/*
 * Loads game assets from packed resource files: data files named "r" plus a number, whose offset
 * table heads "r0", single-entry files named by their entry index, locale string files named "l"
 * plus a number, and a config file "p". load reads the offset table, caches every image and blob
 * up front, then loads the locale stored in RecordStorage slot 2. Packed reads share one open
 * DataInputStream whose byte position is tracked in dataPos, so entries read in file order are
 * reached by skipping forward instead of reopening the file. String reads keep a similar cursor,
 * stringIndex, over the locale file. A resource id holds the entry index in its low 15 bits and
 * the data file number from bit 16 up, and its top bit marks an entry stored in its own file.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {


    /**
     * Created by load and used only as the handle for getClass().getResourceAsStream, so load must
     * run before the other methods that open resources.
     */
    private static ResourceLoader instance;


    /**
     * Eighty ints from the head of "r0": 0-59 images, 60-78 blobs, and from 79 on the end offset
     * of each data file; a negative entry means a separate file, and getLength takes minus that
     * value as its byte length.
     */
    private static int[] offsets;
    /**
     * Byte position of each of the 220 strings within the current locale file, filled by
     * loadLocale.
     */
    private static int[] stringOffsets;


    /**
     * Byte position of dataStream within the file named by dataName; -2 means unknown, which
     * forces the next read to reopen the file.
     */
    private static int dataPos = -2;
    private static DataInputStream dataStream;
    private static String dataName;


    /**
     * Index of the string that stringStream is positioned at; -2 means there is no usable cursor
     * and the file must be reopened.
     */
    private static int stringIndex = -2;
    private static DataInputStream stringStream;


    private static Image[] images;
    private static String[] strings;
    private static byte[][] blobs;


    private static String[] localeNames;
    private static String[] localeCodes;
    private static int localeIndex = 0;


    private ResourceLoader() { }


    /*
    data file structure:
        80*int32 entry offsets

        images:             [0-59]
        blobs:              [60-78]
        end offsets:        [79+]

    entries with a negative offset are stored in a separate file
    named by the entry index
*/


    public static final void load() {
        // The instance must exist before any getResourceAsStream call below.
        if (instance == null)
            instance = new ResourceLoader();


        try {
            loadConfig();


            InputStream resourceStream;
            int i;


            // load the data file
            dataName = "r0";
            resourceStream = instance.getClass().getResourceAsStream(dataName);
            dataStream = new DataInputStream(resourceStream);
            offsets = new int[80];
            for (i = 0; i < offsets.length; ++i)
                offsets[i] = dataStream.readInt();
            // The header is 80 ints of 4 bytes each, so the stream now sits at byte 320.
            dataPos = offsets.length << 2;


            // An entry with offset 0 starts the next data file, so the count rises past "r0". With
            // image offsets 320, 900, 0, 700, images 0 and 1 are in "r0" and images 2 and 3 in
            // "r1".
            int fileNum = 0;


            // load images
            images = new Image[60];
            for (i = 0; i < 60; ++i) {
                if (offsets[i] >= 0) {
                    if (offsets[i] == 0)
                        ++fileNum;
                    // Packs the file number above bit 16; image 3 in "r1" gets id 0x10003. The
                    // cache slot is still null, so getImage reads the bytes.
                    images[i] = getImage(i | (fileNum << 16));
                }
            }

            blobs = new byte[19][];
            for (i = 60; i < 79; ++i) {
                if (offsets[i] >= 0) {
                    if (offsets[i] == 0)
                        ++fileNum;
                    blobs[i - 60] = getBytes(i | (fileNum << 16));
                }
            }
            // handle images/blobs stored in separate files
            for (i = 0; i < 60; ++i) {
                // Separate files are read only after all packed entries, because each one resets
                // dataPos to -2 and would break the forward-only reuse of dataStream.
                if (offsets[i] < 0) {
                    images[i] = getImage(i | 0x80000000);
                }
            }
            for (i = 60; i < 79; ++i) {
                if (offsets[i] < 0) {
                    blobs[i - 60] = getBytes(i | 0x80000000);
                }
            }


            // Resets the string cursor and sizes the string tables before the locale is read.
            stringIndex = -2;
            strings = new String[220];
            stringOffsets = new int[220];
            loadLocale(RecordStorage.getIntSlot(2));


        } catch (Exception ex) {
        }
    }


    public static final byte[] getBytes(int resID) {
        byte[] b = null;
        if (resID != -1) {
            // Ids whose index is 60 or more are blobs, so a cached copy is returned without
            // touching any file.
            if ((resID & 0x7FFF) >= 60)
                b = blobs[(resID & 0x7FFF) - 60];


            if (b == null) {
                try {
                    DataInputStream input;


                    // Clears the separate-file flag before shifting, so the file number comes out
                    // positive.
                    int i = (resID & 0x7FFFFFFF) >> 16;


                    // The open stream is reused only when its position is known, the entry lies at
                    // or after it (a stream can only skip forward), it is the same data file, and
                    // the entry is packed. With dataPos 1220 and an entry at 1500, 280 bytes are
                    // skipped.
                    if (dataPos != -2 && offsets[resID & 0x7FFF] >= dataPos &&
                            dataName.equals(new StringBuffer().append('r').append(i).toString()) && (resID & 0x80000000) == 0) {
                        dataStream.skipBytes(offsets[resID & 0x7FFF] - dataPos);
                        input = dataStream;
                    } else {
                        // Otherwise the old stream is closed and openStream opens the right file
                        // already positioned at the entry.
                        if (dataStream != null) {
                            dataStream.close();
                            dataStream = null;
                        }
                        dataName = new StringBuffer().append('r').append(i).toString();
                        input = openStream(resID);
                    }
                    // getLength decides how many bytes form the entry.
                    b = new byte[getLength(resID)];
                    input.readFully(b);


                    // For a packed entry the stream is kept and its position recorded as the end
                    // of this entry, so the next entry in order can be reached by skipping
                    // forward; a separate file is closed.
                    if ((resID & 0x80000000) == 0) {
                        dataPos = offsets[resID & 0x7FFF] + b.length;
                        dataStream = input;


                    } else {
                        dataPos = -2;
                        input.close();
                    }
                } catch (Exception ex) {
                }
            }
        }
        return b;
    }


    public static final DataInputStream openStream(int resID) {
        DataInputStream input = null;
        if (resID != -1) {
            try {
                // A cached blob is served from memory instead of a file.
                if ((resID & 0x7FFF) >= 60) {
                    int j = (resID & 0x7FFF) - 60;
                    if (blobs[j] != null)
                        input = new DataInputStream(new ByteArrayInputStream(blobs[j]));
                }


                if (input == null) {
                    String name;
                    // A separate entry opens the file named by its decimal index, such as "65"; a
                    // packed one opens "r" plus its file number.
                    if ((resID & 0x80000000) != 0)
                        name = String.valueOf(resID & 0x7FFF);
                    else
                        name = new StringBuffer().append('r').append((resID & 0x7FFFFFFF) >> 16).toString();


                    InputStream resourceStream = instance.getClass().getResourceAsStream(name);
                    input = new DataInputStream(resourceStream);
                    if ((resID & 0x80000000) == 0)
                        input.skipBytes(offsets[resID & 0x7FFF]);
                }
            } catch (Exception ex) {
            }
        }
        // The caller now owns the returned stream, so the shared position is marked unknown.
        dataPos = -2;
        return input;
    }


    public static final Image getImage(int resID) {
        Image i = null;
        if (resID != -1) {
            // Cached images are returned as they are; otherwise the bytes are read and decoded.
            i = images[resID & 0x7FFF];
            if (i == null) {
                byte[] b = getBytes(resID);
                try {
                    // If the bytes are null or cannot be decoded, the caught exception leaves the
                    // result null.
                    i = Image.createImage(b, 0, b.length);
                } catch (Exception e) {    /* no image available */ }
            }
        }
        return i;
    }


    public static final int getLength(int resID) {
        int l = 0;
        if (resID != -1) {
            l = resID & 0x7FFF;
            if ((resID & 0x80000000) == 0) {
                int i;
                // Finds the next entry not stored in a separate file; its offset marks where this
                // entry ends.
                for (i = l + 1; offsets[i] < 0; ++i) {}
                // A larger next offset means the same file, so with offsets 900 and 1500 the
                // length is 600. Otherwise this is the last entry of its file and the file's end
                // offset at 79 plus the file number is used.
                if (i < 79 && offsets[i] > offsets[l])
                    l = offsets[i] - offsets[l];
                else
                    l = offsets[79 + ((resID & 0x7FFFFFFF) >> 16)] - offsets[l];
            } else
                l = -offsets[l];
        }
        return l;
    }


    public static final void finishLoading() {


        try {
            // Closes both shared streams and marks their cursors unknown, so later reads reopen
            // the files.
            if (dataStream != null) {
                dataPos = -2;
                dataStream.close();
                dataStream = null;
            }
            if (stringStream != null) {


                stringIndex = -2;
                stringStream.close();
                stringStream = null;
            }
        } catch (Exception ex) {
        }
    }


    public static final String[] getLocaleNames() {
        if (localeNames == null) {
            Vector names = new Vector();
            Vector codes = new Vector();


            try {
                InputStream resourceStream;
                int i = 0;


                // Probes "l0", "l1" and so on until a file is missing; each begins with a code
                // string and then a display name.
                while ((resourceStream = instance.getClass().getResourceAsStream(
                        new StringBuffer().append('l').append(i).toString())) != null) {
                    stringStream = new DataInputStream(resourceStream);
                    codes.addElement(stringStream.readUTF());
                    names.addElement(stringStream.readUTF());


                    stringStream.close();
                    stringStream = null;
                    ++i;
                }
            } catch (IOException e) {}
            localeNames = new String[names.size()];
            for (int i = 0; i < localeNames.length; ++i)
                localeNames[i] = (String)names.elementAt(i);


            localeCodes = new String[codes.size()];
            // Only the first two characters of each code are kept.
            for (int i = 0; i < localeCodes.length; ++i)
                localeCodes[i] = ((String)codes.elementAt(i)).substring(0, 2);


            // stringStream was reused for probing, so the string cursor no longer holds.
            stringIndex = -2;
        }


        return localeNames;
    }


    public static final int findLocaleIndex() {
        int i = -1;
        try {
            InputStream resourceStream;
            String name;
            String code;


            int index = 0;
            // Returns -1 when the platform gives no locale or no file matches. A locale "de-DE"
            // matches the first file whose code begins with "de".
            if ((code = System.getProperty("microedition.locale")) != null) {
                while ((resourceStream = instance.getClass().getResourceAsStream(new StringBuffer().append('l').append(index).toString())) != null) {
                    stringStream = new DataInputStream(resourceStream);
                    name = stringStream.readUTF();
                    stringStream.close();
                    stringStream = null;


                    if (name.substring(0, 2).equals(code.substring(0, 2))) {
                        i = index;
                        break;
                    }
                    ++index;
                }
            }
            stringIndex = -2;
        } catch (Exception ex) {
        }


        return i;
    }


    public static final void loadLocale(int localeIndex) {
        try {
            InputStream resourceStream;


            // A missing file leaves the current locale and its strings unchanged.
            if ((resourceStream = instance.getClass().getResourceAsStream(new StringBuffer().append('l').append(localeIndex).toString())) == null)
                return;


            if (stringStream != null)
                stringStream.close();
            stringStream = new DataInputStream(resourceStream);
            // Skips 7 bytes ahead of the name, where getLocaleNames reads the code string.
            stringStream.skipBytes(7);
            stringStream.readUTF(); // name


            // Reads the full offset table and then all 220 strings, so getFormattedString mostly
            // finds them cached.
            for (int i = 0; i < stringOffsets.length; ++i)
                stringOffsets[i] = stringStream.readInt();
            for (int i = 0; i < strings.length; ++i)
                strings[i] = stringStream.readUTF();
            stringIndex = -2;
            stringStream.close();
            stringStream = null;


            // Recorded only after the whole file was read; on failure the index stays as before.
            ResourceLoader.localeIndex = localeIndex;
        } catch (Exception ex) {
        }
    }


    private static String replace(String line, String s1, String s2) {
        int i;
        // Replaces only the first match of s1 and returns the line unchanged when there is none.
        if ((i = line.indexOf(s1)) >= 0)
            return new StringBuffer().append(line.substring(0, i)).append(s2).
                    append(line.substring(i + s1.length())).toString();
        return line;
    }


    public static final synchronized String getString(int resID) {
        return getFormattedString(resID, null);
    }


    /**
     * Synchronized because a read moves the shared string cursor and fills the cache.
     */
    public static final synchronized String getFormattedString(int resID, String[] args) {
        String s = null;
        if (resID != -1) {
            try {
                s = strings[resID];
                if (s == null) {
                    // Reopens the file when the cursor is unknown or already past the wanted
                    // string. Otherwise it skips forward: after reading string 10 the cursor is
                    // 11, so asking for 14 skips stringOffsets[14] minus stringOffsets[11] bytes.
                    if (stringIndex == -2 || resID < stringIndex) {
                        if (stringStream != null) {


                            stringStream.close();
                            stringStream = null;
                        }
                        InputStream resourceStream = instance.getClass().getResourceAsStream(new StringBuffer().append('l').append(localeIndex).toString());
                        stringStream = new DataInputStream(resourceStream);
                        stringStream.skipBytes(stringOffsets[resID]);
                    } else
                        stringStream.skipBytes(stringOffsets[resID] -
                                stringOffsets[stringIndex]);


                    s = stringStream.readUTF();
                    // After the last string, 219, there is no next string to point at.
                    if (resID < 219)
                        stringIndex = resID + 1;
                    else
                        stringIndex = -2;
                    strings[resID] = s;
                }
                if (args != null) {
                    // One argument fills "%U"; several fill "%0U", "%1U" and so on in turn, so
                    // {"7","5"} turns "%0U of %1U" into "7 of 5".
                    if (args.length == 1)
                        s = replace(s, "%U", args[0]);
                    else {
                        for (int i = 0; i < args.length; ++i)
                            s = replace(s, new StringBuffer().append('%').append(i).append('U').toString(), args[i]);
                    }
                }
            } catch (Exception ex) {
            }
        }
        return s;
    }


    public static final String[] getLocaleCodes() {
        // Codes are filled as a side effect of getLocaleNames.
        if (localeCodes == null) {
            getLocaleNames();
        }
        return localeCodes;
    }


    private static void loadConfig() {
        InputStream resourceStream;
        if ((resourceStream = instance.getClass().getResourceAsStream("p")) != null) {
            DataInputStream input = new DataInputStream(resourceStream);
            try {
                byte c;
                while (true) {
                    // Each record is a tag byte followed by a value, and reading stops at end of
                    // file; a tag outside 1-8 is skipped without reading any value.
                    switch (c = input.readByte()) {
                        case 1:
                            RecordStorage.gameTitle = input.readUTF(); break;
                        case 2:
                            RecordStorage.carrier = input.readUTF(); break;
                        case 3:
                            RecordStorage.onlineMode = input.readBoolean(); break;
                        case 4:
                            RecordStorage.scoreServiceUrl = input.readUTF(); break;
                        case 5:
                            RecordStorage.moreGamesUrl = input.readUTF(); break;
                        case 6:
                            RecordStorage.smsEnabled = input.readBoolean(); break;
                        case 7:
                            RecordStorage.textF = input.readUTF(); break;
                        case 8:
                            RecordStorage.phonePrefix = input.readUTF(); break;
                    }
                }
            } catch (EOFException ex) {
            } catch (IOException ex) {
            }
            try {
                input.close();
            } catch (IOException e) {}
        }
    }
}
