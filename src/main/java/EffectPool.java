/*
 * Runs a fixed pool of 25 screen effects kept in parallel static arrays, one slot per effect, with
 * type 0 marking a free slot. The spawn methods claim a slot through allocate, which may evict a
 * lower-priority effect, and then seed its position, age, meta and packed velocity. update moves
 * and ages live slots on each call, routing some types through tick and coins through updateCoin,
 * and frees slots that outlive MAX_AGE or leave the screen. paintLayer draws each type on one of
 * three layers, and several of its renderers also move or end their effect. Some types keep pixel
 * positions, while others keep 4096-scaled world positions that the renderers shift down and
 * offset by the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class EffectPool {

    /**
     * Type ids index MAX_AGE, PRIORITY, X_SPEED and sprites, and entry 0 of each table is unused;
     * 0 in effectTypes marks a free slot.
     */
    static final int TYPE_DUST      = 1;
    static final int TYPE_CLOUD     = 2;
    static final int TYPE_SPARK     = 3;
    static final int TYPE_FLAME     = 4;
    static final int TYPE_VINE      = 5;
    static final int TYPE_BUBBLE    = 6;
    static final int TYPE_ORBS      = 7;
    static final int TYPE_ORBS_A    = 8;
    static final int TYPE_PUFF      = 9;
    static final int TYPE_GLOW      = 10;
    static final int TYPE_BURST_A   = 11;
    static final int TYPE_BURST_B   = 12;
    static final int TYPE_PULSE     = 13;

    private static final int POOL_SIZE            = 25;
    private static final int LIFETIME_FOREVER     = -1;

    /**
     * A spawn may take an occupied slot only when its priority is strictly higher than the
     * occupant's, so effects of equal priority never evict each other.
     */
    private static final int PRIO_LOW      = 1;
    private static final int PRIO_NORMAL   = 2;
    private static final int PRIO_HIGH     = 3;
    private static final int PRIO_EXTRA    = 4;

    private static final int ANGLE_STEPS   = 360;

    /**
     * Only this array says whether a slot is live; the other arrays keep stale values for free
     * slots until allocate resets them.
     */
    private static final byte[] effectTypes  = new byte[POOL_SIZE];
    private static final int[]  posX         = new int[POOL_SIZE];
    private static final int[]  posY         = new int[POOL_SIZE];
    private static final int[]  ages         = new int[POOL_SIZE];
    /**
     * Holds a different value per type: the drawn frame for orbs, the last scroll for sparks,
     * flames and vines, the state for the bar, the point count for the ring and the frame for the
     * strip.
     */
    private static final int[]  meta         = new int[POOL_SIZE];
    // packed pair: x in the high 32 bits, y in the low 32 bits
    private static final long[] velocity     = new long[POOL_SIZE];

    private static int[] sprites = new int[14];

    private static final int[] MAX_AGE = {
        0,
        1000,
        1000,
        1000,
        1000,
        1000,
        6,
        30,
        21,
        20,
        20,
        200,
        LIFETIME_FOREVER,
        LIFETIME_FOREVER,
    };

    /**
     * Eviction priority per type, read by allocate; the ring is the only type at PRIO_EXTRA and
     * the bubble the only one at PRIO_LOW.
     */
    private static final byte[] PRIORITY = {
        0,
        PRIO_NORMAL,
        PRIO_NORMAL,
        PRIO_NORMAL,
        PRIO_NORMAL,
        PRIO_NORMAL,
        PRIO_LOW,
        PRIO_NORMAL,
        PRIO_EXTRA,
        PRIO_HIGH,
        PRIO_NORMAL,
        PRIO_HIGH,
        PRIO_NORMAL,
        PRIO_NORMAL,
    };

    /**
     * Pixels added to x per update: dust and cloud move left by 1 and the pulse moves right by 4;
     * every other entry is 0.
     */
    private static final byte[] X_SPEED = {
        0,
        -1, -1, 0, 0,
        0, 0, 0, 0,
        0, 0, 0, 0,
        4,
    };

    EffectPool(int[] themeSprites) {
        sprites = themeSprites;
    }

    static final void setSprites(int[] themeSprites) {
        sprites = themeSprites;
    }

    /**
     * Returns the first free slot, or else the first slot whose occupant has lower priority, or -1
     * when there is neither, and resets that slot's fields. For example, with all 25 slots holding
     * dust (priority 2), a puff (3) takes slot 0, while a bubble (1) gets -1 and is dropped.
     */
    private static int allocate(byte type, int x, int y, int seed) {
        int weakest = -1;

        for (int i = 0; i < POOL_SIZE; i++) {
            if (effectTypes[i] == 0) {
                weakest = i;
                break;
            }
            if (weakest == -1 && PRIORITY[type] > PRIORITY[effectTypes[i]]) {
                weakest = i;
            }
        }

        if (weakest > -1) {
            effectTypes[weakest] = type;
            posX[weakest] = x;
            posY[weakest] = y;
            ages[weakest] = 0;
            meta[weakest] = seed;
            velocity[weakest] = 0L;
        }
        return weakest;
    }

    static final void spawnSpark(int worldX) {
        // Spawns one screen width to the right of worldX, on the bottom edge. The random offset
        // from TYPE_SPARK picks spark, flame or vine when the draw is 0, 1 or 2.
        allocate((byte) (TYPE_SPARK + Fleet.randomInt(3)), worldX + GameMIDlet.screenWidth, GameMIDlet.screenHeight, 0);
    }

    static final void spawnDust() {
        // Starts at the right edge at a random height, offset down by a quarter of the screen, as
        // dust or cloud depending on the draw; both then drift left by X_SPEED.
        allocate((byte) (TYPE_DUST + Fleet.randomInt(2)), GameMIDlet.screenWidth, Fleet.randomInt(GameMIDlet.screenHeight / 3) + GameMIDlet.screenHeight / 4, 0);
    }

    static final void spawnBubble(int x, int y, long driftVec) {
        int slot = allocate((byte) TYPE_BUBBLE, x, y, 0);
        if (slot != -1) {
            // The velocity is a radius-0x1000 vector at a random angle, with the +90 giving the x
            // part, plus the packed drift. The low half is masked so that a negative y cannot
            // sign-extend over the x half.
            int angle = Fleet.randomInt(360);
            velocity[slot] = (
                (long) (
                    Fleet.sinScaled(angle + 90, 0x1000) +
                    ((int) (driftVec >> 32 & 0xFFFFFFFFL))
                ) << 32
            ) | (
                (
                    Fleet.sinScaled(angle, 0x1000) +
                    ((int) (driftVec & 0xFFFFFFFFL))
                ) & 0xFFFFFFFFL
            );
        }
    }

    static final void spawnTrail(long position, long drift, int seed) {
        // The position arrives packed like velocity and is 4096-scaled, as renderIcon expects; the
        // seed becomes the drawn frame.
        int slot = allocate((byte) TYPE_ORBS, (int) (position >> 32 & 0xFFFFFFFF), (int) (position & 0xFFFFFFFF), seed);
        if (slot != -1) {
            velocity[slot] = drift;
        }
    }

    static final void spawnRing(long position, long drift, int seed, int countdown) {
        int slot = allocate((byte) TYPE_ORBS_A, (int) (position >> 32 & 0xFFFFFFFF), (int) (position & 0xFFFFFFFF), seed);
        if (slot != -1) {
            velocity[slot] = drift;
            // A negative start age delays the ring. shrink converts it once its age exceeds
            // MAX_AGE[8] - MAX_AGE[7] = -9, so a countdown of 20 gives 12 ticks as a ring.
            ages[slot] = -countdown;
        }
    }

    static final void spawnFlake(long position) {
        int slot = allocate((byte) TYPE_BURST_A, (int) (position >> 32 & 0xFFFFFFFF), (int) (position & 0xFFFFFFFF), 0);
        if (slot != -1) {
            // The x velocity is toFixed of a draw shifted by -2 and the y velocity is toFixed of a
            // second draw; updateCoin then subtracts 1 and 128 from them on each tick.
            velocity[slot] = ((long) TrackUtil.toFixed(Fleet.randomInt(5) - 2) << 32) | (TrackUtil.toFixed(Fleet.randomInt(2)) & 0xFFFFFFFFL);
        }
    }

    static final void spawnPuff(int x, int y) {
        allocate((byte) TYPE_PUFF, x, y, 0);
    }

    static final void spawnGlow() {
        allocate((byte) TYPE_GLOW, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 4, 0);
    }

    static final void spawnScore(int theme, int x, int y) {
        if (theme == 0) {
            x = -20;
            int frame = Fleet.randomInt(GameMIDlet.screenHeight >> 1);
            // Draws whose masked bits differ from 5 return without spawning, so only a fraction of
            // theme-0 calls add an effect.
            if ((frame & 0x65) != 5) {
                return;
            }
            y = frame;
        }

        int rot = 0;
        // Theme 1 replaces the caller's position with random draws and sets rot to 6 plus
        // randomInt(4), which renderRing later reads as its point count.
        if (theme == 1) {
            rot = Fleet.randomInt(4) + 6;
            x = Fleet.randomInt(GameMIDlet.screenWidth / 2) + GameMIDlet.screenWidth / 4;
            y = Fleet.randomInt(GameMIDlet.screenHeight / 2);
        }

        if (theme == 2) {
            // Theme 2 keeps the caller's position and draws a rot bounded by the frame count in
            // the high 16 bits of spriteInfo[73]; renderStrip uses it as the frame.
            rot = Fleet.randomInt(TrackUtil.spriteInfo[73] >> 16);
        }

        allocate((byte) TYPE_BURST_B, x, y, rot);
    }

    static final void spawnStar(int x, int y) {
        allocate((byte) TYPE_PULSE, x, y, 0);
    }

    private static void advance(int speed, int offsetY, int slot, int age) {
        posX[slot] += speed + ((int) (velocity[slot] >> 32 & 0xFFFFFFFF));
        posY[slot] += offsetY + ((int) (velocity[slot] & 0xFFFFFFFF));
    }

    private static void drift(int scroll, int y, int slot, int age) {
        // Orbs home in for MAX_AGE[7] - MAX_AGE[6] = 24 ticks and then become bubbles, whose
        // 6-tick lifetime brings the total to 30 ticks, the orb's own MAX_AGE.
        if (age < (MAX_AGE[7] - MAX_AGE[6])) {

            int targetX = (int) (DCLoop.cameraPosition >> 32 & 0xFFFFFFFFL);
            int targetY = (int) (DCLoop.cameraPosition & 0xFFFFFFFFL);
            int hudOffsetY = GameMIDlet.screenHeight / 15 + 11;
            targetX += TrackUtil.hudX + 12;
            targetY += hudOffsetY;

            long goal = (long) ((targetX << 12) + (targetX << 12 >> 31)) << 32
                    | (targetY << 12) + (targetY << 12 >> 31) & 0xFFFFFFFFL;

            long current = ((long) posX[slot] + ((scroll << 12) + (scroll << 12 >> 31))) << 32
                    | posY[slot] + ((y << 12) + (y << 12 >> 31)) & 0xFFFFFFFFL;

            long delta = (long) ((int) (goal >> 32 & 0xFFFFFFFFL) - (int) (current >> 32 & 0xFFFFFFFFL)) << 32
                    | (int) (goal & 0xFFFFFFFFL) - (int) (current & 0xFFFFFFFFL) & 0xFFFFFFFFL;

            long vel = velocity[slot];

            // steer towards the target: damp the velocity and add a small share of the distance
            long result = (long) Fleet.fixedMul((int) (vel >> 32 & 0xFFFFFFFFL), 2867) << 32
                    | Fleet.fixedMul((int) (vel & 0xFFFFFFFFL), 2867) & 0xFFFFFFFFL;

            // 122 is the factor applied to the distance and 2867 the factor applied to the old
            // velocity; their sum becomes the new velocity. The target is the camera plus a HUD
            // offset, so the orb heads toward a fixed on-screen point.
            long scaled = (long) Fleet.fixedMul((int) (delta >> 32 & 0xFFFFFFFFL), 122) << 32
                    | Fleet.fixedMul((int) (delta & 0xFFFFFFFFL), 122) & 0xFFFFFFFFL;

            long mixed = (long) (
                ((int) (result >> 32 & 0xFFFFFFFFL)) + ((int) (scaled >> 32 & 0xFFFFFFFFL))
            ) << 32 | (
                ((int) (result & 0xFFFFFFFFL)) + ((int) (scaled & 0xFFFFFFFFL))
            ) & 0xFFFFFFFFL;

            long applied = (long) (
                ((int) (current >> 32 & 0xFFFFFFFFL)) + ((int) (mixed >> 32 & 0xFFFFFFFFL))
            ) << 32 | (
                ((int) (current & 0xFFFFFFFFL)) + ((int) (mixed & 0xFFFFFFFFL))
            ) & 0xFFFFFFFFL;

            posX[slot] = (int) (applied >> 32 & 0xFFFFFFFFL);
            posY[slot] = (int) (applied & 0xFFFFFFFFL);
            velocity[slot] = mixed;
        } else {
            // Reusing the slot as a bubble restarts its age and gives it a polar velocity of
            // radius (8 + randomInt(5)) << 12, so it bursts outward for its short lifetime.
            ages[slot] = 0;
            effectTypes[slot] = TYPE_BUBBLE;
            velocity[slot] = Fleet.polarVector(Fleet.randomInt(360), (8 + Fleet.randomInt(5)) << 12);
        }
    }

    private static final void shrink(int slot) {
        // A ring becomes a plain orb with age 0 once its age passes -9, so drift then starts
        // homing with the full 24-tick window.
        if (ages[slot] > (MAX_AGE[8] - MAX_AGE[7])) {
            effectTypes[slot] = TYPE_ORBS;
            ages[slot] = 0;
        }
    }

    private static final void tick(int speed, int offsetY, int type, int slot) {
        // The slot is aged first, so an effect is removed on the tick after its age reaches
        // MAX_AGE. For example, a bubble spawned at 0 survives ticks 1 to 6 and is cleared on the
        // 7th.
        ages[slot]++;

        if (ages[slot] > MAX_AGE[type] && MAX_AGE[type] != LIFETIME_FOREVER) {
            effectTypes[slot] = 0;
            return;
        }

        switch (type) {
            case TYPE_BUBBLE:
                advance(speed, offsetY, slot, ages[slot]);
                return;
            case TYPE_ORBS:
                drift(speed, offsetY, slot, ages[slot]);
                return;
            case TYPE_ORBS_A:
                shrink(slot);
                return;
            case TYPE_BURST_B:
            case TYPE_PULSE:
                applyGravity(speed, offsetY, slot);
                break;
        }
    }

    static final void applyGravity(int scroll, int y, int slot) {
        // Moves x by the type's X_SPEED against half the scroll, and moves y by half the offset in
        // the opposite direction. For example, scroll 6 moves a pulse by 4 - 3 = +1 pixel.
        posX[slot] = posX[slot] + X_SPEED[effectTypes[slot]] - (scroll / 2);
        posY[slot] = posY[slot] - (y / 2);

        if (posX[slot] > GameMIDlet.screenWidth + 20) {
            effectTypes[slot] = 0;
        }
    }

    static final void update(int speed, int offsetY) {
        for (int i = 0; i < POOL_SIZE; i++) {
            byte type = effectTypes[i];

            if (type == 0) {
                continue;
            }

            if (type == TYPE_ORBS || type == TYPE_BUBBLE || type == TYPE_ORBS_A
                    || type == TYPE_BURST_B || type == TYPE_PULSE) {
                tick(speed, offsetY, type, i);
                continue;
            }

            if (type == TYPE_BURST_A) {
                updateCoin(i);
                continue;
            }

            posX[i] = posX[i] + X_SPEED[type];
            ages[i]++;

            // The sprite width comes from the high 16 bits of spriteInfo at twice the sprite id,
            // so an effect is removed only once it is fully off screen.
            int tileW = TrackUtil.spriteInfo[sprites[effectTypes[i]] << 1] >> 16;
            // Right-moving effects end past the right edge and the others past the left edge; the
            // MAX_AGE > 0 test skips the age limit for types without one.
            if ((X_SPEED[type] > 0 && posX[i] > GameMIDlet.screenWidth + tileW)
                    || (X_SPEED[type] <= 0 && posX[i] < -tileW)
                    || (MAX_AGE[type] > 0 && ages[i] > MAX_AGE[type])) {
                effectTypes[i] = 0;
            }
        }
    }

    private static final void updateCoin(int slot) {
        // The velocity is 4096-scaled: on each tick x loses 1 and y loses 128, so a coin with a y
        // velocity of 4096 rises until about tick 32 and then falls. Coins are cleared only below
        // the camera view, never by MAX_AGE.
        int gravity = 128;
        long vel = velocity[slot];
        long reduced = (long) (
            ((int) (vel >> 32 & 0xFFFFFFFF)) + (-1)
        ) << 32 | (
            ((int) (vel & 0xFFFFFFFF)) - gravity
        ) & 0xFFFFFFFFL;

        velocity[slot] = reduced;

        posX[slot] += (int) (reduced >> 32 & 0xFFFFFFFF);
        posY[slot] -= (int) (reduced & 0xFFFFFFFF);
        ages[slot]++;

        int screenY = ((posY[slot] - (posY[slot] >> 31)) >> 12);
        if (screenY - (int) (DCLoop.cameraPosition & 0xFFFFFFFF) > GameMIDlet.screenHeight) {
            effectTypes[slot] = 0;
        }
    }

    /**
     * Draws the live effects of one layer (0, 1 or 2) and skips types that belong to another
     * layer. Several branches also move or end effects, so painting the same layer twice in a
     * frame moves those effects twice.
     */
    static final void paintLayer(Graphics g, int scroll, int y, int layer) {
        for (int i = 0; i < POOL_SIZE; i++) {
            if (effectTypes[i] == 0) {
                continue;
            }

            Image sprite = null;

            switch (effectTypes[i]) {
                case TYPE_DUST:
                    if (layer != 2) continue;
                    sprite = TrackUtil.images[sprites[1]];
                    break;

                case TYPE_CLOUD:
                    break;

                case TYPE_SPARK:
                    if (layer != 0) {
                        continue;
                    }
                    // Sparks and flames fall through into the following cases; the null checks
                    // keep the sprite set by the first case.
                    sprite = TrackUtil.images[sprites[3]];

                case TYPE_FLAME:
                    if (layer != 0) {
                        continue;
                    }
                    if (sprite == null) {
                        sprite = TrackUtil.images[sprites[4]];
                    }

                case TYPE_VINE:
                    if (layer != 0) {
                        continue;
                    }
                    if (sprite == null) {
                        sprite = TrackUtil.images[sprites[5]];
                    }
                    // The parallax step is the change in scroll since this slot's last paint, 0 on
                    // the first paint while meta is still 0, scaled by 5/4. For example, a scroll
                    // of 100 and then 92 moves x by 8*5/4 = 10.
                    int sx = meta[i] != 0 ? meta[i] - scroll : 0;
                    meta[i] = scroll;
                    sx = (sx * 5) / 4;
                    posX[i] = posX[i] + sx;
                    posY[i] = Fleet.maxInt(GameMIDlet.screenHeight - y, GameMIDlet.screenHeight);
                    g.drawImage(sprite, posX[i], posY[i], Graphics.BOTTOM | Graphics.LEFT);
                    continue;

                case TYPE_BUBBLE:
                    if (layer != 0) {
                        continue;
                    }
                    renderScore(g, i);
                    continue;

                case TYPE_ORBS:
                    if (layer != 0) {
                        continue;
                    }
                    renderIcon(g, i, false);
                    continue;

                case TYPE_ORBS_A:
                    if (layer != 0) {
                        continue;
                    }
                    renderIcon(g, i, true);
                    continue;

                case TYPE_PUFF:
                    if (layer != 1) {
                        continue;
                    }
                    renderArcBurst(g, i);
                    continue;

                case TYPE_GLOW:
                    if (layer != 1) {
                        continue;
                    }
                    renderArcPop(g, i);
                    continue;

                case TYPE_BURST_A:
                    if (layer != 0) {
                        continue;
                    }
                    renderCoin(g, i);
                    continue;

                case TYPE_BURST_B:
                    if (layer != 1) {
                        continue;
                    }
                    renderPulse(g, i);
                    continue;

                case TYPE_PULSE:
                    if (layer != 1) {
                        continue;
                    }
                    renderSpin(g, i);
                    continue;

                default:
                    continue;
            }

            if (layer == 2) {
                if (sprite == null) {
                    sprite = TrackUtil.images[sprites[2]];
                }
                if (sprite != null) {
                    g.drawImage(sprite, posX[i], posY[i], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static final void renderPulse(Graphics g, int slot) {
        // The quotient 0, 1 or 2 picks the bar, ring or strip style; any other quotient draws
        // nothing.
        switch (DCLoop.currentLevel / 5) {
            case 0:
                renderBar(g, slot);
                return;
            case 1:
                renderRing(g, slot);
                return;
            case 2:
                renderStrip(g, slot);
                break;
        }
    }

    private static final void renderBar(Graphics g, int slot) {
        int numFrames = TrackUtil.spriteInfo[75] >> 16;
        int frame = (ages[slot] / 3) % numFrames;
        int x = posX[slot];
        int y = posY[slot];

        // meta is a small state machine. In state 0 the bar slides right until randomInt(40)
        // returns 0 past a quarter of the width, state 1 picks a new state, state 2 slides left
        // and state 3 draws a white beam down the screen.
        switch (meta[slot]) {
            case 0:
                x += 3;
                if (Fleet.randomInt(40) == 0 && x > GameMIDlet.screenWidth >> 2) {
                    meta[slot] = 1;
                }
                break;

            case 1:
                // Draws of 0 and 4 are folded to 1 and 3, so the result is always 1, 2 or 3; a
                // result of 1 repeats the pick on the next paint.
                int r = Fleet.randomInt(5);
                if (r == 0) {
                    r = 1;
                }
                if (r == 4) {
                    r = 3;
                }
                meta[slot] = r;
                break;

            case 2:
                x -= 2;
                break;

            case 3:
                int c = Fleet.randomInt(6);
                if (c == 0) {
                    meta[slot] = 2;
                }
                // The beam is a white column 3 pixels wide, running one screen height down from
                // the effect; randomInt(6) returning 0 switches it to the left slide.
                g.setColor(0xFFFFFF);
                g.fillRect(x - 1, y, 3, GameMIDlet.screenHeight);
                break;
        }

        TrackUtil.drawFrame(g, sprites[effectTypes[slot]], x, y, frame, Graphics.HCENTER | Graphics.VCENTER);
        posX[slot] = x;
    }

    private static final void renderRing(Graphics g, int slot) {
        int age = ages[slot];
        int px = posX[slot];
        int py = posY[slot];
        int count = meta[slot];

        if (age > 14) {
            effectTypes[slot] = 0;
            return;
        }

        // The radii grow with the angle age*6, which runs from 6 to 84 over the ring's 14 ticks,
        // scaled to 45 and 25; after age 14 the ring frees itself.
        int outerR = Fleet.sinScaled(age * 6, 45);
        int innerR = Fleet.sinScaled(age * 6, 25);
        // meta is the point count, so the points are step degrees apart; a count of 6 gives 60.
        int step = ANGLE_STEPS / count;
        int frame = age / 3;
        if (frame > 3) {
            frame = 3;
        }

        int off = (slot & 1) * 4;

        for (int i = 0; i < count; i++) {
            int ox = Fleet.sinScaled(step * i + 90, outerR);
            int oy = Fleet.sinScaled(step * i, outerR);
            TrackUtil.drawFrame(g, sprites[effectTypes[slot]], ox + px, oy + py, frame + off, Graphics.HCENTER | Graphics.VCENTER);
        }

        for (int i = 0; i < count; i++) {
            int ix = Fleet.sinScaled(step * i + 90 + 35, innerR);
            int iy = Fleet.sinScaled(step * i + 35, innerR);
            TrackUtil.drawFrame(g, sprites[effectTypes[slot]], ix + px, iy + py, frame + off, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static final void renderStrip(Graphics g, int slot) {
        // x wobbles by up to 7 pixels as the angle age*10 turns, while the strip climbs 2 pixels
        // and moves left 1 pixel per paint.
        int osc = Fleet.sinScaled(ages[slot] * 10, 7);
        int px = posX[slot];
        int py = posY[slot];

        TrackUtil.drawFrame(g, sprites[effectTypes[slot]], px + osc, py, meta[slot], Graphics.HCENTER | Graphics.VCENTER);
        posY[slot] -= 2;
        posX[slot]--;
    }

    private static final void renderSpin(Graphics g, int slot) {
        int frame = (ages[slot] / 2) % 4;
        if (frame == 3) {
            frame = 1;
        }
        TrackUtil.drawFrame(g, sprites[effectTypes[slot]], posX[slot], posY[slot], frame, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void renderCoin(Graphics g, int slot) {
        int screenX = ((posX[slot] - (posX[slot] >> 31)) >> 12);
        int screenY = ((posY[slot] - (posY[slot] >> 31)) >> 12);

        int camX = (int) (DCLoop.cameraPosition >> 32 & 0xFFFFFFFF);
        int camY = (int) (DCLoop.cameraPosition & 0xFFFFFFFF);

        g.drawImage(TrackUtil.images[sprites[11]], screenX - camX, screenY - camY, Graphics.HCENTER | Graphics.BOTTOM);
        TrackUtil.drawFrame(g, 47, screenX - camX, screenY - camY, (ages[slot] / 10) & 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static final void renderScore(Graphics g, int slot) {
        int screenX = ((posX[slot] - (posX[slot] >> 31)) >> 12);
        int screenY = ((posY[slot] - (posY[slot] >> 31)) >> 12);

        int numIcons = TrackUtil.spriteInfo[21] >> 16;
        // The bubble's 6-tick life is split evenly over the icon frames. With 3 frames, each frame
        // lasts 2 ticks, and minInt holds the last frame at age 6.
        int stageThreshold = MAX_AGE[effectTypes[slot]] / numIcons;
        int iconFrame = Fleet.minInt(
            ages[slot] / stageThreshold,
            numIcons - 1
        );

        TrackUtil.drawFrame(
            g, sprites[TYPE_BUBBLE],
            screenX - (int) (DCLoop.cameraPosition >> 32 & 0xFFFFFFFF),
            screenY - (int) (DCLoop.cameraPosition & 0xFFFFFFFF),
            iconFrame, Graphics.HCENTER | Graphics.VCENTER
        );
    }

    private static final void renderIcon(Graphics g, int slot, boolean bounce) {
        int screenX = ((posX[slot] - (posX[slot] >> 31)) >> 12);
        int screenY = ((posY[slot] - (posY[slot] >> 31)) >> 12);

        // Rings wobble by up to 3 pixels, with y at twice the x angle, so the offset traces a
        // figure-eight at 9 degrees per tick.
        if (bounce) {
            int range = 3;
            int osc = ages[slot] * 9;
            screenX += Fleet.sinScaled(osc + 90, range);
            screenY += Fleet.sinScaled(osc << 1, range);
        }

        TrackUtil.drawFrame(
            g, sprites[bounce ? TYPE_ORBS_A : TYPE_ORBS],
            screenX - (int) (DCLoop.cameraPosition >> 32 & 0xFFFFFFFF),
            screenY - (int) (DCLoop.cameraPosition & 0xFFFFFFFF),
            meta[slot], Graphics.HCENTER | Graphics.BOTTOM
        );
    }

    private static final void renderArcBurst(Graphics g, int slot) {
        int px = posX[slot];
        int py = posY[slot];
        // size is 10 plus sinScaled with amplitude 90, and the angle age*9 spans 0 to 180 over the
        // MAX_AGE[9] = 20 ticks; the inner white disc is 10 smaller, which leaves a light-blue
        // rim.
        int size = Fleet.sinScaled((ages[slot] * ANGLE_STEPS) / (MAX_AGE[9] << 1), ANGLE_STEPS / 4) + 10;

        g.setColor(0xCCCCFF);
        g.fillArc(-(size / 2) + px, py - (size / 2), size, size, 0, ANGLE_STEPS);

        size -= 10;

        g.setColor(0xFFFFFF);
        g.fillArc(-(size / 2) + px, py - (size / 2), size, size, 0, ANGLE_STEPS);
    }

    private static final void renderArcPop(Graphics g, int slot) {
        int px = posX[slot];
        int py = posY[slot];
        int size = Fleet.sinScaled((ages[slot] * ANGLE_STEPS) / (MAX_AGE[9] << 1), GameMIDlet.screenWidth / 5) + 10;

        int liftY = size / 10;

        g.setColor(0xCCCCFF);
        g.fillArc(-(size / 2) + px, py - (size / 2) - liftY, size, size, 0, ANGLE_STEPS);

        size -= 10;

        g.setColor(0xFFFFFF);
        g.fillArc(-(size / 2) + px, py - (size / 2) - size / 10, size, size, 0, ANGLE_STEPS);

        // The glow image is drawn only until the age reaches 17, before the 20-tick life ends.
        if (ages[slot] < 17) {
            g.drawImage(TrackUtil.images[sprites[TYPE_GLOW]], px, py - size / 10, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    static final void clearAll() {
        for (int i = 0; i < POOL_SIZE; i++) {
            effectTypes[i] = 0;
        }
    }
}
