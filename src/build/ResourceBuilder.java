// Build step (run by Maven with "java ResourceBuilder.java <data dir> <output dir> <online>"): writes the
// game's binary resources from the readable sources in src/data:
//   p  <- config.txt      m  <- menu.txt      l0 <- strings_en.txt
//   r0 <- images.txt (plain placeholder PNGs 0-59), silent MIDI songs 60-63, levels.txt (levels 64-78)
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ResourceBuilder {

    public static void main(String[] args) throws IOException {
        // The data directory holds the four source files; the output directory is created if
        // missing, and each resource written below replaces any file of the same name there.
        File data = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<String> settings = lines(new File(data, "config.txt"));
        // The third argument is optional, and only the exact text "true" (in any letter case) adds
        // the entry. That entry is key 3 as a boolean set to true, appended after the file's own
        // lines.
        if (args.length > 2 && Boolean.parseBoolean(args[2])) {
            settings.add("3 b true");
        }
        write(new File(out, "p"), config(settings));
        write(new File(out, "l0"), locale(lines(new File(data, "strings_en.txt"))));
        byte[] menu = Menu.build(lines(new File(data, "menu.txt")));
        // The limit is checked before "m" is written, so an oversized script fails the build and
        // leaves no menu file behind.
        if (menu.length > 870) {
            throw new IOException("menu script is " + menu.length + " bytes, ScriptScreen reads 870");
        }
        write(new File(out, "m"), menu);
        write(new File(out, "r0"), resources(lines(new File(data, "images.txt")), lines(new File(data, "levels.txt"))));
    }

    /** The lines of a source file without comments and blank lines. */
    static List<String> lines(File file) throws IOException {
        // The '#' test looks at the raw line, so a comment marker after leading spaces keeps the
        // line. Lines with only whitespace are dropped through the trim.
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }
    }

    /**
     * Each line is "key type value": the key becomes one byte and the value is read by type. For
     * example "3 b true" gives the two bytes 03 01, and "7 s hello" gives 07 00 05 followed by the
     * UTF text.
     */
    static byte[] config(List<String> lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String line : lines) {
            String[] part = line.split(" ", 3);
            out.writeByte(Integer.parseInt(part[0]));
            // A line without a value stores an empty string, which for type "b" parses as false.
            String value = part.length > 2 ? part[2] : "";
            if (part[1].equals("b")) {
                out.writeBoolean(Boolean.parseBoolean(value));
            } else {
                out.writeUTF(value);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] locale(List<String> lines) throws IOException {
        String code = "";
        String name = "";
        // There are 220 fixed slots, and any index not listed in the file stays an empty string.
        // That way every offset below exists and points at a valid UTF entry.
        String[] strings = new String[220];
        java.util.Arrays.fill(strings, "");
        for (String line : lines) {
            String[] part = line.split(" ", 2);
            String text = part.length > 1 ? part[1] : "";
            if (part[0].equals("code")) {
                code = text;
            } else if (part[0].equals("name")) {
                name = text;
            } else {
                strings[Integer.parseInt(part[0])] = text;
            }
        }
        if (code.length() != 5) {
            throw new IOException("the locale code must have 5 characters: " + code);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeUTF(code);
        out.writeUTF(name);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream texts = new DataOutputStream(body);
        // The offsets are absolute within the file, because the code and name are already in head
        // when start is taken. For example, a 5-character code (7 bytes) and the name "English" (9
        // bytes) give start = 16 + 880 = 896. The first text is then at 896, and the second at 896
        // + 2 + its length.
        int start = head.size() + 4 * strings.length;
        for (String s : strings) {
            out.writeInt(start + texts.size());
            texts.writeUTF(s);
        }
        // The body is appended through out, which writes into head, so head ends up holding the
        // whole file that is returned.
        out.write(body.toByteArray());
        return head.toByteArray();
    }

    static byte[] resources(List<String> images, List<String> levels) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (String line : images) {
            String[] part = line.trim().split("\\s+");
            // The width is field 1 times field 3, the height is field 2, and field 4 is a
            // hexadecimal RGB colour filled into every pixel. Field 0 is not read.
            int w = Integer.parseInt(part[1]) * Integer.parseInt(part[3]);
            int h = Integer.parseInt(part[2]);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(part[4], 16);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            entries.add(png.toByteArray());
        }
        // The count check runs only after every listed image has been encoded. The songs and
        // levels are appended afterwards, so the entry positions stay fixed: 0-59 images, 60-63
        // songs, 64-78 levels.
        if (entries.size() != 60) {
            throw new IOException("images.txt must list images 0-59");
        }
        for (int song = 60; song < 64; song++) {
            entries.add(silentMidi());
        }
        entries.addAll(Levels.build(levels));
        if (entries.size() != 79) {
            throw new IOException("levels.txt must hold 15 levels");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table holds 80 ints: the start of each of the 79 entries plus a final end offset.
        // The first entry therefore begins at 320. If it is 100 bytes long, the second entry
        // starts at 420, and the last int equals the total file size.
        int offset = 80 * 4;
        for (byte[] entry : entries) {
            out.writeInt(offset);
            offset += entry.length;
        }
        out.writeInt(offset);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return bytes.toByteArray();
    }

    /** A MIDI file of one track that holds only a tempo and its end. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xff, 0x51, 3, 7, (byte) 0xa1, 0x20, 96, (byte) 0xff, 0x2f, 0};
    }
}

/** Assembles the menu script in the format ScriptScreen reads. */
class Menu {

    static byte[] build(List<String> lines) throws IOException {
        // A TreeMap keeps the screens in ascending number order regardless of their order in
        // menu.txt, and a screen number given twice keeps only the later block.
        java.util.TreeMap<Integer, ByteArrayOutputStream> screens = new java.util.TreeMap<>();
        String[] digits = new String[0];
        List<String[]> block = null;
        List<List<String[]>> blocks = new ArrayList<>();
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("digits")) {
                // The digits line lists quoted strings separated by one space each. The text
                // between the first and the last quote is split on the quote-space-quote pattern.
                digits = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).split("\" \"");
            } else if (words[0].equals("screen")) {
                block = new ArrayList<>();
                blocks.add(block);
                block.add(words);
            } else {
                block.add(words);
            }
        }
        for (List<String[]> b : blocks) {
            screens.put(Integer.parseInt(b.get(0)[1]), screen(b));
        }
        // The count is the highest screen number, not the number of blocks, so the table below has
        // one slot for every number from 1 up to it.
        int count = screens.lastKey();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(count);
        // The header is the count byte, one short per screen, nine zero ints, a zero short, and
        // each digit string with a length byte. For example, count 6 with ten one-character digits
        // gives 1 + 12 + 36 + 2 + 20 = 71.
        int position = 1 + 2 * count + 9 * 4 + 2;
        for (String d : digits) {
            position += 1 + d.length();
        }
        java.util.Map<Integer, Integer> starts = new java.util.HashMap<>();
        for (java.util.Map.Entry<Integer, ByteArrayOutputStream> e : screens.entrySet()) {
            starts.put(e.getKey(), position);
            position += e.getValue().size();
        }
        for (int index = 1; index <= count; index++) {
            Integer start = starts.get(index);
            // Each short is relative to the byte after itself: the short for screen 1 ends at byte
            // 3, so the value stored is start - 3. A number with no block reuses the start of
            // screen 5.
            out.writeShort((start == null ? starts.get(5) : start) - (1 + 2 * index));
        }
        for (int i = 0; i < 9; i++) {
            out.writeInt(0);
        }
        out.writeShort(0);
        for (String d : digits) {
            out.writeByte(d.length());
            // writeBytes keeps only the low byte of each character, so the digit strings are
            // stored as one byte per character.
            out.writeBytes(d);
        }
        for (ByteArrayOutputStream screen : screens.values()) {
            out.write(screen.toByteArray());
        }
        return bytes.toByteArray();
    }

    private static final List<String> MODES = java.util.Arrays.asList("list", "text", "box", "input", "game", "scores", "sms");
    private static final List<String> TYPES = java.util.Arrays.asList("", "SCREEN", "BACK", "CANCEL", "OK", "HELP", "STOP", "EXIT");

    private static ByteArrayOutputStream screen(List<String[]> block) throws IOException {
        String[] head = block.get(0);
        java.util.Map<String, String> keys = keys(head, 5);
        // The head line is "screen N mode a b key=value ...": words 3 and 4 become raw bytes, and
        // the options start at word 5. A mode name not in MODES gives index -1 and takes the
        // text/input path below.
        int mode = MODES.indexOf(head[2]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(mode);
        out.writeByte(Integer.parseInt(head[3]));
        out.writeByte(Integer.parseInt(head[4]));
        // Game, scores and sms screens carry only the three header bytes. Box screens stop after
        // the colour and title, and the other screens continue with image, hidetitle and commands.
        if (mode >= 4) {
            return bytes;
        }
        out.writeByte(Integer.parseInt(keys.getOrDefault("color", "0")));
        out.writeShort(Integer.parseInt(keys.getOrDefault("title", "-1")));
        if (mode == 2) {
            return bytes;
        }
        out.writeInt(Integer.parseInt(keys.getOrDefault("image", "-1")));
        out.writeByte(Integer.parseInt(keys.getOrDefault("hidetitle", "0")));
        List<String[]> commands = new ArrayList<>();
        List<java.util.Map<String, String>> entries = new ArrayList<>();
        for (String[] words : block.subList(1, block.size())) {
            // Inside a block, a line starting with "cmd" is a command as "cmd label TYPE". Every
            // other line is an entry whose first word is skipped and whose remaining words are
            // key=value pairs.
            if (words[0].equals("cmd")) {
                commands.add(words);
            } else {
                entries.add(keys(words, 1));
            }
        }
        out.writeByte(commands.size());
        for (String[] c : commands) {
            out.writeShort(Integer.parseInt(c[1]));
            // An unknown type name gives -1, which writeByte stores as 0xFF.
            out.writeByte(TYPES.indexOf(c[2]));
        }
        if (mode == 0) {
            if (entries.isEmpty()) {
                return bytes;
            }
            int labels = 0;
            int indices = 0;
            for (java.util.Map<String, String> e : entries) {
                // A values option holds a leading number followed by label numbers, split on ':'
                // or ','. For example "2:10,11" counts 2 labels and is written below as 02, 02, 00
                // 0A, 00 0B.
                labels += e.containsKey("values") ? e.get("values").split("[:,]").length - 1 : 0;
                indices += e.containsKey("set") ? e.get("set").split("[:,]").length : 0;
            }
            out.writeByte(entries.size());
            out.writeByte(labels);
            out.writeByte(indices);
            for (java.util.Map<String, String> e : entries) {
                out.writeByte(Integer.parseInt(e.getOrDefault("counter", "0")));
                // The flag byte tells the reader whether a counter was given, since the counter
                // byte itself defaults to 0.
                out.writeByte(e.containsKey("counter") ? 1 : 0);
                out.writeShort(Integer.parseInt(e.get("label")));
                out.writeInt(Integer.parseInt(e.getOrDefault("image", "-1")));
                out.writeByte(Integer.parseInt(e.getOrDefault("target", "0")));
                out.writeByte(Integer.parseInt(e.getOrDefault("action", "0")));
                if (e.containsKey("values")) {
                    String[] v = e.get("values").split("[:,]");
                    out.writeByte(v.length - 1);
                    out.writeByte(Integer.parseInt(v[0]));
                    for (int i = 1; i < v.length; i++) {
                        out.writeShort(Integer.parseInt(v[i]));
                    }
                } else {
                    out.writeByte(0);
                }
                // Every entry ends with its set, so even an entry without one writes a zero count
                // byte.
                writeSet(out, e.get("set"));
            }
        } else {
            if (mode == 3) {
                out.writeByte(Integer.parseInt(keys.getOrDefault("slot", "0")));
                out.writeByte(Integer.parseInt(keys.getOrDefault("input", "0")));
            } else {
                out.writeShort(Integer.parseInt(keys.getOrDefault("text", "-1")));
            }
            out.writeByte(Integer.parseInt(keys.getOrDefault("action", "0")));
            writeSet(out, keys.get("set"));
        }
        return bytes;
    }

    private static void writeSet(DataOutputStream out, String set) throws IOException {
        // A set such as "1,2" is written as 02 01 02, and a missing set is written as a single 00.
        String[] v = set == null ? new String[0] : set.split("[:,]");
        out.writeByte(v.length);
        for (String s : v) {
            out.writeByte(Integer.parseInt(s));
        }
    }

    private static java.util.Map<String, String> keys(String[] words, int from) {
        java.util.Map<String, String> keys = new java.util.HashMap<>();
        for (int i = from; i < words.length; i++) {
            // Splitting at the first '=' only lets a value contain further '=' signs. A key that
            // repeats keeps its last value.
            String[] kv = words[i].split("=", 2);
            keys.put(kv[0], kv[1]);
        }
        return keys;
    }
}

/** Turns each level's control points into the track segments that SegmentTable.loadSegments reads. */
class Levels {

    /** Horizontal distance between two track points, in pixels. */
    static final int STEP = 10;

    static List<byte[]> build(List<String> lines) throws IOException {
        List<byte[]> levels = new ArrayList<>();
        for (String line : lines) {
            // Text up to the first ':' is ignored. The rest is a list of "x,y" control points and
            // "gap" markers.
            String[] words = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
            List<int[]> points = new ArrayList<>();
            boolean gap = false;
            int[] last = null;
            for (String w : words) {
                if (w.equals("gap")) {
                    gap = true;
                    continue;
                }
                String[] xy = w.split(",");
                int[] p = {Integer.parseInt(xy[0]), Integer.parseInt(xy[1])};
                if (last == null) {
                    points.add(new int[] {p[0], p[1], 0});
                } else if (gap) {
                    // After a gap the previous point gets flag 2 and the next control point is
                    // added as it is, with no curve drawn between the two.
                    points.get(points.size() - 1)[2] = 2;
                    points.add(new int[] {p[0], p[1], 0});
                } else {
                    // Between two control points the x steps are even and the y values follow a
                    // cosine ease. From (0,0) to (40,20), n = 4 gives (10,3), (20,10), (30,17) and
                    // (40,20). A step backwards or a dx under STEP is drawn as a single segment.
                    int n = Math.max(1, (p[0] - last[0]) / STEP);
                    for (int i = 1; i <= n; i++) {
                        double t = (1 - Math.cos(Math.PI * i / n)) / 2;
                        points.add(new int[] {last[0] + (p[0] - last[0]) * i / n, (int) Math.round(last[1] + (p[1] - last[1]) * t), 0});
                    }
                }
                gap = false;
                last = p;
            }
            // the last piece is the station
            for (int i = points.size() - 1; i > 0 && points.get(i)[1] == last[1] && points.get(i - 1)[1] == last[1]; i--) {
                points.get(i - 1)[2] = 1;
            }
            levels.add(segments(points));
        }
        return levels;
    }

    static byte[] segments(List<int[]> points) throws IOException {
        if (points.size() > 450) {
            throw new IOException("a level holds at most 450 points");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each point is stored as a delta from the one before, and the first point's delta is
        // taken from (0,0).
        out.writeInt(points.size());
        int x = 0;
        int y = 0;
        for (int i = 0; i < points.size(); i++) {
            int[] p = points.get(i);
            int dx = p[0] - x;
            int dy = p[1] - y;
            if (i != 0) {
                // The first point has no angle. For the others the direction is the rounded atan2
                // in degrees, shifted into 0-359, so dx = 10 and dy = -10 gives -45 and is stored
                // as 315.
                int angle = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
                out.writeShort((angle + 360) % 360);
            }
            // The short form is one boolean false and two signed bytes. Any flagged point, or a
            // delta outside -128..127, uses the long form: two shorts and the flag byte.
            boolean extended = p[2] != 0 || dx < -128 || dx > 127 || dy < -128 || dy > 127;
            out.writeBoolean(extended);
            if (extended) {
                out.writeShort(dx);
                out.writeShort(dy);
                out.writeByte(p[2]);
            } else {
                out.writeByte(dx);
                out.writeByte(dy);
            }
            x = p[0];
            y = p[1];
        }
        return bytes.toByteArray();
    }
}
