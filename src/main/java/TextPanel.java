/*
 * Holds a single panel in static fields: openList, openPage or openBox set its kind, place and
 * colour, setItem and setText fill it, scroll moves its first visible row, and paint draws the
 * frame, optional image and title, then the rows; close hides it. A negative width or height gives
 * a default inset from the screen edges. Page and box text is wrapped by wrapText to the panel
 * width less 12. A box also stores its arguments and text in the saved fields, and opening a list
 * or page clears hasSaved.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The panel that draws the menus, text pages, message boxes and the text-input line.
 * A list highlights the entry RecordStorage.value; a page or box scrolls its wrapped text.
 */
public final class TextPanel {

    /**
     * Panel kinds; with NONE, paint draws nothing.
     */
    private static final int NONE = 0;
    private static final int LIST = 1;
    private static final int PAGE = 2;
    private static final int BOX = 3;

    /** Panel colours by style. */
    private static final int[] COLORS = {0x1c3c78, 0x5a2818, 0x1c5a30, 0x4a2070};

    /**
     * Row font; its height is the row height, plus 4 for list entries.
     */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * All state is static, so opening a panel replaces the previous one.
     */
    private static int kind = NONE;
    private static int x;
    private static int y;
    private static int width;
    private static int height;
    private static int style;
    private static Image image;
    private static String title;
    private static String[] labels;
    private static Image[] icons;
    private static int[] itemStyles;
    /**
     * Wrapped lines of a page or box; emptied on every open.
     */
    private static String[] lines = new String[0];
    /** First line (page, box) or entry (list) shown. */
    private static int top;

    /** The last box opened, kept so that DCLoop can show it again after a pause. */
    static boolean hasSaved;
    static int savedX;
    static int savedY;
    static int savedWidth;
    static int savedHeight;
    static int savedAlign;
    static int savedStyle;
    static int[] savedData;
    static String savedText;

    private TextPanel() {
    }

    /**
     * A negative h first takes the default height, then shrinks to the header plus count rows of
     * font height + 4 plus 8; e.g. no title, font 12, three entries: 4 + 3 * 16 + 8 = 60.
     */
    public static void openList(int count, Image img, String caption, int color, int left, int upper, int w, int h, String text) {
        open(LIST, img, caption, color, left, upper, w, h);
        if (h < 0) {
            height = Math.min(height, headerHeight() + count * (font.getHeight() + 4) + 8);
        }
        // Sized by count; setItem needs an index below count or it throws
        // ArrayIndexOutOfBoundsException.
        labels = new String[count];
        icons = new Image[count];
        itemStyles = new int[count];
    }

    public static void openPage(Image img, String caption, int color, int left, int upper, int w, int h, String text) {
        open(PAGE, img, caption, color, left, upper, w, h);
        setText(text);
    }

    /**
     * A box has no title or image; what is needed to open it again goes into the saved fields, and
     * savedText stays null until setText is called.
     */
    public static void openBox(int left, int upper, int w, int h, int align, int color, int[] data) {
        open(BOX, null, null, color, left, upper, w, h);
        hasSaved = true;
        savedX = left;
        savedY = upper;
        savedWidth = w;
        savedHeight = h;
        savedAlign = align;
        savedStyle = color;
        savedData = data;
        savedText = null;
    }

    private static void open(int k, Image img, String caption, int color, int left, int upper, int w, int h) {
        kind = k;
        image = img;
        title = caption;
        style = color;
        // Negative w places the panel 6 pixels in and screen width - 12 wide; negative h places it
        // 6 down and screen height - 30 high; e.g. a 176 by 208 screen gives 164 by 178.
        x = left + (w < 0 ? 6 : 0);
        y = upper + (h < 0 ? 6 : 0);
        width = w < 0 ? GameMIDlet.screenWidth - 12 : w;
        height = h < 0 ? GameMIDlet.screenHeight - 30 : h;
        top = 0;
        lines = new String[0];
        // Only a list or page clears hasSaved; openBox sets it right after this returns.
        if (k != BOX) {
            hasSaved = false;
        }
    }

    public static void setItem(int index, Image img, String label, int itemStyle) {
        labels[index] = label;
        icons[index] = img;
        itemStyles[index] = itemStyle;
    }

    /**
     * top is clamped to the last full page: 10 lines and 4 visible rows allow top 0 to 6; fewer
     * lines than rows give 0.
     */
    public static void setText(String text) {
        lines = text == null ? new String[0] : wrapText(text, width - 12, font);
        if (kind == BOX) {
            savedText = text;
        }
        top = Math.max(0, Math.min(top, lines.length - visibleRows()));
    }

    /** Moves a page or box by delta lines; keeps a list's selected entry in view. */
    public static void scroll(int delta) {
        int rows = visibleRows();
        if (kind == LIST) {
            // A list ignores delta and moves top just enough to keep entry RecordStorage.value in
            // view; e.g. 5 rows, top 0, value 7 gives top 3.
            int selected = RecordStorage.value;
            if (selected < top) {
                top = selected;
            } else if (selected >= top + rows) {
                top = selected - rows + 1;
            }
        } else {
            top = Math.max(0, Math.min(top + delta, lines.length - rows));
        }
    }

    /**
     * True once the last line is visible; with fewer lines than rows it is true at once.
     */
    public static boolean isAtEnd() {
        return top >= lines.length - visibleRows();
    }

    public static void close() {
        kind = NONE;
    }

    private static int headerHeight() {
        // 4 pixels without title or image, otherwise the taller of title font and image plus 6.
        return title == null && image == null ? 4 : Math.max(titleFont.getHeight(), image == null ? 0 : image.getHeight()) + 6;
    }

    private static int visibleRows() {
        int rowHeight = kind == LIST ? font.getHeight() + 4 : font.getHeight();
        // Rows that fit below the header with a 4 pixel margin, at least 1; e.g. a page 100 high,
        // header 4, font 12: 92 / 12 = 7.
        return Math.max(1, (height - headerHeight() - 4) / rowHeight);
    }

    public static void paint(Graphics g) {
        if (kind == NONE) {
            return;
        }
        // The clip is reset to the whole screen so an earlier clip cannot cut the panel.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // The style index is taken modulo the number of colours.
        g.setColor(COLORS[style % COLORS.length]);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
        int cx = x + (width >> 1);
        if (image != null) {
            g.drawImage(image, cx, y + 3, Graphics.TOP | Graphics.HCENTER);
        }
        if (title != null) {
            g.setFont(titleFont);
            g.drawString(title, cx, y + 3, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(font);
        int rowY = y + headerHeight();
        int rows = visibleRows();
        if (kind == LIST) {
            int rowHeight = font.getHeight() + 4;
            for (int i = top; i < labels.length && i < top + rows; i++) {
                // The selected entry gets a filled bar and dark text; entries of style 2 are grey
                // and prefixed with "# ".
                if (i == RecordStorage.value) {
                    g.setColor(0xffd040);
                    g.fillRect(x + 4, rowY, width - 8, rowHeight - 1);
                }
                g.setColor(itemStyles[i] == 2 ? 0x808080 : i == RecordStorage.value ? 0 : 0xffffff);
                if (icons[i] != null) {
                    g.drawImage(icons[i], x + 8, rowY + 2, Graphics.TOP | Graphics.LEFT);
                }
                if (labels[i] != null) {
                    g.drawString(itemStyles[i] == 2 ? "# " + labels[i] : labels[i], cx, rowY + 2, Graphics.TOP | Graphics.HCENTER);
                }
                rowY += rowHeight;
            }
        } else {
            g.setColor(0xffffff);
            for (int i = top; i < lines.length && i < top + rows; i++) {
                g.drawString(lines[i], cx, rowY, Graphics.TOP | Graphics.HCENTER);
                rowY += font.getHeight();
            }
        }
    }

    /** Breaks text into lines no wider than width; "\n" (a backslash and n, or a newline) ends a line. */
    public static String[] wrapText(String text, int width, Font f) {
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        int i = 0;
        // Runs while i is at most the length so text ending in a line break still gets a last
        // pass; empty text gives no lines.
        while (i <= text.length()) {
            int end = i;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n'
                    && !text.startsWith("\\n", end)) {
                end++;
            }
            String word = text.substring(i, end);
            // Width is checked before appending, so the first word of a line always goes in whole
            // and a single long word can be wider than width.
            if (line.length() > 0 && f.stringWidth(line.toString() + " " + word) > width) {
                result.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end >= text.length()) {
                break;
            }
            // A space continues the line; a break ends it even when empty, so two breaks in a row
            // give a blank line, and i skips one char for a newline or two for backslash and n;
            // e.g. "a", newline, "b" gives the lines "a" and "b".
            if (text.charAt(end) == ' ') {
                i = end + 1;
            } else {
                result.addElement(line.toString());
                line.setLength(0);
                i = end + (text.charAt(end) == '\n' ? 1 : 2);
            }
        }
        if (line.length() > 0) {
            result.addElement(line.toString());
        }
        String[] out = new String[result.size()];
        result.copyInto(out);
        return out;
    }
}
