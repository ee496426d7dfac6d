/*
 * Holds static image and sprite tables filled section by section from ResourceLoader, and draws
 * the ride and the menus' track from them. paintIntro draws one ride frame in a fixed order:
 * gradient sky, effect layer 2, the visible track segments and the train, effect layers 0 and 1,
 * then score, countdown, the panel for the current Fleet.state and fades. Positions from
 * SegmentTable, Fleet and the camera pack x in the high 32 bits and y in the low, with 12 fraction
 * bits for track and train. The theme set by selectTheme is a static index into the colour tables,
 * shared by every instance.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the sky, the track, the train and the ride's panels, and holds the sprite tables
 * (image strips of equal frames side by side) that EffectPool draws from.
 */
final class TrackUtil {

    /** Sprite maps of the three themes, indexed by EffectPool's effect type. */
    static final int[] firstTheme = {0, 12, 13, 14, 15, 16, 10, 8, 9, 0, 11, 46, 37, 17};
    static final int[] secondTheme = {0, 20, 21, 22, 23, 24, 10, 8, 9, 0, 11, 46, 38, 25};
    static final int[] thirdTheme = {0, 28, 29, 30, 31, 32, 10, 8, 9, 0, 11, 46, 36, 33};

    /** Image id and frame count of each sprite strip; other images have one frame. */
    private static final int[] FRAMES = {8, 3, 9, 3, 10, 4, 17, 3, 25, 3, 33, 3, 36, 4, 37, 4, 38, 8, 47, 2, 52, 12};

    /** Image ids of a car, a passenger and the award icons. */
    private static final int CAR = 40;
    private static final int PASSENGER = 41;
    private static final int AWARD = 52;

    /**
     * Indexed by theme, so theme must be 0, 1 or 2.
     */
    private static final int[] SKY_TOP = {0x3c78d0, 0xd06030, 0x081838};
    private static final int[] SKY_BOTTOM = {0xb4dcf8, 0xf8c878, 0x304878};
    private static final int[] RAIL = {0xc02020, 0x3050c0, 0xe0e0e0};
    private static final int[] SUPPORT = {0x806040, 0x505050, 0x707090};
    /** Run score a theme's five levels must reach to unlock the next theme. */
    private static final int[] TARGET_SCORES = {1500, 2000, 2500};

    static final int[] barBackColors = {0x404040, 0x303030, 0x202020};
    static final int[] barColors = {0xc0f080, 0x80d040, 0x40a020};

    /**
     * Room for 60 image ids; spriteInfo holds two ints per id: frame width << 16 | height, then
     * frame count << 16.
     */
    static Image[] images = new Image[60];
    static int[] imageSizes = new int[60];
    static int[] spriteInfo = new int[120];
    /** Size of a car (width << 16 | height). */
    static int[] bounds = new int[1];
    /** Where the score is shown, and the x where an award's puff appears. */
    static int hudX;
    static int puffX;
    /** First and last segment drawn in the last frame; -1 before the ride's first frame. */
    static int currentSegment = -1;
    /**
     * paintSegments stores here the index where drawing stopped, the first segment not drawn.
     */
    static int previousSegment = -1;

    private static int theme;
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private final DCLoop loop;
    /** Frames drawn since the ride started. */
    int frame;
    /**
     * Frames the hint has been on screen; after 50 it is closed.
     */
    private int hintFrames;

    TrackUtil(DCLoop loop) {
        this.loop = loop;
        hudX = GameMIDlet.screenWidth - 4;
        // The score is right-aligned 4 pixels from the right edge, and puffs appear 24 pixels in.
        puffX = GameMIDlet.screenWidth - 24;
    }

    static final int toFixed(int pixels) {
        // 12 fraction bits: 3 pixels become 12288.
        return pixels << 12;
    }

    static final void selectTheme(int index) {
        theme = index;
    }

    static final int getTargetScore(int index) {
        return TARGET_SCORES[index];
    }

    /**
     * Sets the theme, then loads all five sections of 12 images, ids 0 to 59.
     */
    final void loadTheme(int index) {
        prepareTheme(index);
        for (int section = 0; section < 5; section++) {
            loadSection(section, index);
        }
    }

    final void prepareTheme(int index) {
        selectTheme(index);
    }

    /** Before the ride screen comes back: the level's theme; its images follow in loadTheme. */
    final void loadLevel(int index) {
        prepareTheme(index);
    }

    /** Loads the fifth part of the images and their sizes. */
    final void loadSection(int section, int index) {
        // Section s covers ids 12s to 12s + 11; a missing image is skipped and its table entries
        // are left as they were.
        for (int id = section * 12; id < section * 12 + 12; id++) {
            images[id] = ResourceLoader.getImage(id);
            if (images[id] == null) {
                continue;
            }
            int frames = 1;
            // Frame count from the FRAMES pairs, default 1; e.g. id 36 has 4 frames, so a 96 pixel
            // strip gives frames 24 wide.
            for (int i = 0; i < FRAMES.length; i += 2) {
                if (FRAMES[i] == id) {
                    frames = FRAMES[i + 1];
                }
            }
            int w = images[id].getWidth();
            int h = images[id].getHeight();
            imageSizes[id] = w << 16 | h;
            spriteInfo[id << 1] = (w / frames) << 16 | h;
            spriteInfo[(id << 1) + 1] = frames << 16;
        }
        // Taken after every section, so the car size is right once section 3, which holds id 40,
        // has loaded.
        bounds[0] = imageSizes[CAR];
    }

    static final void drawFrame(Graphics g, int id, int x, int y, int frame, int anchor) {
        Image image = images[id];
        if (image == null) {
            return;
        }
        int frames = spriteInfo[(id << 1) + 1] >> 16;
        int w = spriteInfo[id << 1] >> 16;
        int h = spriteInfo[id << 1] & 0xffff;
        // Wraps any frame number into range, negatives too: with 4 frames, frame 5 draws 1 and
        // frame -1 draws 3.
        frame = frames > 0 ? (frame % frames + frames) % frames : 0;
        // Cuts one frame from the strip at frame * frame width.
        g.drawRegion(image, frame * w, 0, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    final void paintSky(Graphics g) {
        int w = GameMIDlet.screenWidth;
        int h = GameMIDlet.screenHeight;
        g.setClip(0, 0, w, h);
        int top = SKY_TOP[theme];
        int bottom = SKY_BOTTOM[theme];
        // Eight bands blend top into bottom colour, band 0 the top and band 7 the bottom; each
        // band is one pixel taller so rounding leaves no gap.
        for (int band = 0; band < 8; band++) {
            int r = mix(top >> 16, bottom >> 16, band);
            int gr = mix(top >> 8 & 0xff, bottom >> 8 & 0xff, band);
            int b = mix(top & 0xff, bottom & 0xff, band);
            g.setColor(r << 16 | gr << 8 | b);
            g.fillRect(0, band * h / 8, w, h / 8 + 1);
        }
    }

    private static int mix(int from, int to, int band) {
        // Linear blend of one channel; e.g. from 0 to 70 gives 30 at band 3.
        return from + (to - from) * band / 7;
    }

    /** The menus' track: a rolling rail moving with the scroll offset (x << 32 | y). */
    final void paintTrack(Graphics g, long scroll) {
        // Only the x half of scroll is used.
        int offset = (int) (scroll >> 32);
        int h = GameMIDlet.screenHeight;
        int lastY = 0;
        // Steps of 8 pixels from one step left of the screen to one right, joining each point to
        // the previous; height is two thirds down plus two sine terms from Fleet.sinScaled.
        for (int sx = -8; sx <= GameMIDlet.screenWidth + 8; sx += 8) {
            int wx = sx + offset;
            int y = h * 2 / 3 + Fleet.sinScaled(wx, h / 10) + Fleet.sinScaled(wx * 3, h / 24);
            if (sx > -8) {
                // Every fourth 8-pixel column of world x gets a support.
                drawRail(g, sx - 8, lastY, sx, y, ((wx >> 3) & 3) == 0);
            }
            lastY = y;
        }
    }

    private static void drawRail(Graphics g, int x1, int y1, int x2, int y2, boolean support) {
        if (support) {
            g.setColor(SUPPORT[theme]);
            // A support runs from the rail to the bottom of the screen.
            g.fillRect(x2 - 1, y2, 3, GameMIDlet.screenHeight - y2);
        }
        g.setColor(RAIL[theme]);
        g.drawLine(x1, y1, x2, y2);
        // The rail is three lines, at y, y + 1 and y + 3.
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.drawLine(x1, y1 + 3, x2, y2 + 3);
    }

    /** The ride: sky, track and train under the camera, effects, score, countdown, panels and wipes. */
    final void paintIntro(Graphics g, boolean refresh) {
        // Camera values are whole pixels, unlike segment and train positions.
        int camX = (int) (DCLoop.cameraPosition >> 32);
        int camY = (int) DCLoop.cameraPosition;
        paintSky(g);
        // Effects advance here, once per painted frame, by scrollStep.
        EffectPool.update((int) (loop.scrollStep >> 32), (int) loop.scrollStep);
        // Layer 2 lies behind the track; layers 0 and 1 are drawn over the train.
        EffectPool.paintLayer(g, camX, camY, 2);
        paintSegments(g, camX, camY);
        paintTrain(g, camX, camY);
        EffectPool.paintLayer(g, camX, camY, 0);
        EffectPool.paintLayer(g, camX, camY, 1);
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(loop.actionScore), hudX, 2, Graphics.TOP | Graphics.RIGHT);
        // States 19, 20 and 21 show the countdown 3, 2, 1.
        if (Fleet.state >= 19 && Fleet.state <= 21) {
            g.drawString(String.valueOf(22 - Fleet.state), GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 2, Graphics.TOP | Graphics.HCENTER);
        }
        paintPanel(g);
        // States 14 and 15 fade out; otherwise a fade-in is drawn while fadeInStep is below 28.
        if (Fleet.state == 14 || Fleet.state == 15) {
            loop.drawFadeOut(g, false);
        } else if (loop.fadeInStep < 28) {
            loop.drawFadeIn(g, false);
        }
        frame++;
    }

    private void paintSegments(Graphics g, int camX, int camY) {
        if (SegmentTable.count == 0) {
            return;
        }
        if (currentSegment < 0) {
            currentSegment = 0;
        }
        // The search starts at the last frame's first segment, moving back while it begins right
        // of the left edge and forward while the next one begins left of it, so a slowly moving
        // camera costs few steps.
        while (currentSegment > 0 && screenX(currentSegment, camX) > 0) {
            currentSegment--;
        }
        while (currentSegment + 1 < SegmentTable.count && screenX(currentSegment + 1, camX) < 0) {
            currentSegment++;
        }
        int i = currentSegment;
        // Draws until a segment starts past the right edge; gaps get no rail, stations a 6 pixel
        // platform under it.
        for (; i + 1 < SegmentTable.count && screenX(i, camX) <= GameMIDlet.screenWidth; i++) {
            if (!SegmentTable.isGap(i)) {
                // (i & 3) == 0 puts a support under every fourth segment.
                drawRail(g, screenX(i, camX), screenY(i, camY), screenX(i + 1, camX), screenY(i + 1, camY), (i & 3) == 0);
            }
            if (SegmentTable.isStation(i)) {
                g.setColor(SUPPORT[theme]);
                g.fillRect(screenX(i, camX), screenY(i, camY) + 4, screenX(i + 1, camX) - screenX(i, camX), 6);
            }
        }
        previousSegment = i;
    }

    private static int screenX(int segment, int camX) {
        // High 32 bits with the 12 fraction bits dropped, minus the camera; e.g. 409600 is 100
        // pixels, drawn at 60 when camX is 40.
        return ((int) (SegmentTable.positions[segment] >> 32) >> 12) - camX;
    }

    private static int screenY(int segment, int camY) {
        // Casting to int keeps the low 32 bits, which hold y.
        return ((int) SegmentTable.positions[segment] >> 12) - camY;
    }

    private void paintTrain(Graphics g, int camX, int camY) {
        int carHeight = bounds[0] & 0xffff;
        // One car per Fleet point, bottom-centred on it.
        for (int p = 0; p < Fleet.pointCount; p++) {
            int x = ((int) (Fleet.positions[p] >> 32) >> 12) - camX;
            int y = ((int) Fleet.positions[p] >> 12) - camY;
            drawFrame(g, CAR, x, y, 0, Graphics.BOTTOM | Graphics.HCENTER);
            // Two bits of activeMask per car, bit 0 a passenger left of centre and bit 1 one to
            // the right; e.g. binary 1101 gives car 0 the left passenger and car 1 both.
            int seats = Fleet.activeMask >> (p << 1) & 3;
            if ((seats & 1) != 0) {
                // Passengers stand on the car, one car height above its bottom.
                drawFrame(g, PASSENGER, x - 5, y - carHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if ((seats & 2) != 0) {
                drawFrame(g, PASSENGER, x + 5, y - carHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /** The hint, the award of a blocking message, or the score being counted. */
    private void paintPanel(Graphics g) {
        // A hint takes precedence over everything else and is closed after 50 frames.
        if (DCLoop.hintShown) {
            TextPanel.paint(g);
            if (++hintFrames > 50) {
                hintFrames = 0;
                DCLoop.hintShown = false;
                TextPanel.close();
            }
            return;
        }
        int cx = GameMIDlet.screenWidth >> 1;
        int cy = GameMIDlet.screenHeight >> 1;
        if (DCLoop.messageShown) {
            TextPanel.paint(g);
            // The message id picks the award frame, and string 121 plus the id its caption.
            drawFrame(g, AWARD, cx, cy, loop.blockingMessageId, Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(ResourceLoader.getString(121 + loop.blockingMessageId), cx, cy + 20, Graphics.TOP | Graphics.HCENTER);
        } else if (Fleet.state == 10 || Fleet.state == 17) {
            TextPanel.paint(g);
            g.setColor(0xffffff);
            g.drawString(ResourceLoader.getString(56) + " " + (Fleet.state == 10 ? loop.actionScore : loop.bonus), cx, cy - 20, Graphics.TOP | Graphics.HCENTER);
            if (Fleet.state == 17) {
                g.drawString("+" + loop.scoreToCount, cx, cy + 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
