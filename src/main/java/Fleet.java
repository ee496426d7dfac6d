/*
 * Simulates a chain of two to five points riding a segmented track and runs the level flow around
 * that ride. Every vector is a long whose high 32 bits hold x and whose low 32 bits hold y, in
 * 20.12 fixed point where 4096 is one unit. start() resets the arrays and lines the points up.
 * runStateMachine() is then called once per frame and calls simulateTick() while riding, settling
 * or crashing. Each tick relaxes spring constraints, integrates, pushes points out of the ground
 * and then checks crashes, air time and impacts. These feed effects, damage and award flags, which
 * the success states turn into slot rings, awards and score. All of it is static state shared
 * through the DCLoop passed to the constructor.
 */
import java.util.Random;

final class Fleet {
    /**
     * Shared game loop that every static method reads and writes. The constructor stores it, so a
     * Fleet must be built before any other member is used.
     */
    private static DCLoop loop;
    /**
     * Number of simulated points. initLayout() sets it to 5, or in game mode 3 to a value from 2
     * to 5. Every per-point loop stops here, so array entries above it are never touched during a
     * tick.
     */
    static int pointCount = 5;

        // velocities[p] = packed displacement of point p during the last step, fixed-point 20.12
        // high 32 bits = vx, low 32 bits = vy

    static long[] velocities = new long[6];

        /**
         * Refreshed on every inner iteration from SegmentTable.skipPassable(). It is compared with
         * peakSegments, and the last point's entry is tested against the track end in
         * checkCollisions().
         */
        static int[] segments = new int[6];

        // segments[p] = index of the segment point p is currently on

        // positions[p] = packed 64-bit world position of point p in fixed-point 20.12
        // high 32 bits = x, low 32 bits = y

        static
        long[] positions = new long[6];

        // airFrames[p] = consecutive ticks point p spent without touching its segment

        static
        int[] airFrames = new int[5];
        /**
         * Angle in degrees of the vector from point p+1 to point p, recomputed after every tick.
         * It gives the direction of the bubbles spawned at p. The last point keeps 0 because only
         * pointCount-1 entries are written.
         */
        static int[] segmentDirs = new int[5];
        /**
         * Grows by 11*(type+1) on each effect fired at a point, whichever side bits are set.
         * updateSlots() blends neighbouring entries into slot levels.
         */
        static int[] damage = new int[6];
        /**
         * Highest segment index point p has reached since reset(). applyEffect() stays silent
         * while the point is behind this, so rolling back over a stretch earns nothing.
         */
        static int[] peakSegments = new int[6];
        // onTrack[p] = true while point p touches the ground of its segment
        static boolean[] onTrack = new boolean[6];
        static long[] forces = new long[6];
        static long[] prevForces = new long[6];
        // forces[p]     = push-back from the ground accumulated across all 4 inner iterations
        //                 packed fixed-point 20.12, cleared at start of each tick
        // prevForces[p] = forces[p] from previous tick
        static int activeMask;
        // activeMask = two bits per point, one per side
        // bit (p*2+0) = first side of point p
        // bit (p*2+1) = second side of point p
        static int activeCount;  static int[] cooldowns = new int[5];
    // cooldowns[p] = tickCount from which point p may trigger its next effect
    // set to tickCount + 25 after each trigger
    static int[] slots = new int[10];

        // slots[s] = effect level of side slot s (two per point), -1 when empty

        static int slotCount;

        // slotCount = number of filled slots, played out one at a time by tickPhase()

        static long[] corrections = new long[6];
    /**
     * Award bits collected during the run. reset() sets bit 2 and addFlag(2) clears it. Every
     * other bit is set at most once. buildFlags() adds the alert bits and bit 1.
     */
    private static int stateFlags;
    /**
     * Input flags. braking and accelerating pick the drive force in simulateTick(). skipRequested
     * moves the result states on early and is cleared each time it is used.
     */
    boolean braking;
    boolean accelerating;
    boolean skipRequested;
    /**
     * Current state number for runStateMachine(). States 15 and 16 are the pause detour, and
     * prevState holds the state to go back to.
     */
    static int state;
    int prevState;
    /**
     * Time value passed with the last setState() call. Timed states compare the current targetTick
     * against it plus a delay.
     */
    private static int stateStartTick;
    private static int tickCount;

    // tickCount = number of simulated ticks since reset(), used as cooldown reference

        private static int stepCount;

        // stepCount = number of tickPhase() calls, paces the result effects

        private static boolean noBonus;
    /**
     * Start true in reset(). placeSlot() clears highAlert for each level-1 slot, midAlert for each
     * level-0 slot and lowAlert for each side that scores no slot. buildFlags() rewards only the
     * highest alert that is still true.
     */
    private static boolean lowAlert;
    private static boolean midAlert;
    private static boolean highAlert;

        // hitsQueued = guard flag to ensure hit effects are only spawned once
        // set on the first crash, cleared by reset()

        private static boolean hitsQueued = false;
    /**
     * Counts up to 10 while a successful run settles. It ramps the camera shift towards the tail
     * in simulateTick().
     */
    private static int retryCount;
    /**
     * Set when state 13 is entered so that state 14 commits scores and passengers once, however
     * many frames it waits for the fade.
     */
    private static boolean transitioning;
    /**
     * Index of the next filled slot that tickPhase() will turn into a ring.
     */
    int pendingIndex = 0;
    /**
     * Ascending lookup table of 46 entries searched by arcToAngle(). The index found is returned
     * as an angle in degrees.
     */
    private static final int[] inverseTable = { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009, 61113, 63287, 65536};
    /**
     * Table of 91 entries indexed by whole degrees 0 to 90. sinScaled() reaches the other
     * quadrants by symmetry.
     */
    static final int[] sinTable = { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536 };
    static final Random random = new Random();
    /**
     * The loop is kept in a static field, so the most recently built Fleet's loop serves every
     * instance and every static method.
     */
    Fleet(DCLoop loop){
        Fleet.loop = loop;
    }

    /**
     * Turns a blended damage value into a slot level. The thresholds are tickCount divided by
     * 3+slot, 5+slot and 8+slot, so a longer run or a higher slot needs less damage. Example:
     * tickCount 300 on slot 0 gives thresholds 100, 60 and 37; damage 70 scores level 1 and clears
     * highAlert. Damage of 37 or less leaves the slot empty at -1 and clears lowAlert.
     */
    private static final void placeSlot(int slot,int damage) {
        if (damage > tickCount/(3+slot)) {
            slotCount++;
            slots[slot] = 2;
        } else if (damage > tickCount/(5+slot)) {
            highAlert = false;
            slotCount++;
            slots[slot] = 1;
        } else if (damage > tickCount/(8+slot)) {
            midAlert = false;
            slotCount++;
            slots[slot] = 0;
        } else {
            lowAlert = false;
        }
    }
    /**
     * Takes one passenger away but never goes below 2, and returns new minus old. With 5
     * passengers the result is 4 and the return is -1. With 2 the count stays 2 and the return is
     * 0. State 12 shows a different dialog when the return is not negative.
     */
    private final static int losePassenger() {
        int nextScore = maxInt(loop.passengers - 1, 2);
        int delta =  (nextScore - loop.passengers);
        loop.passengers = nextScore;
        return delta;
    }
    /**
     * Scores the slot outcome for game mode 3. Active sides with an empty slot are counted against
     * filled ones. No empty active side gives +2, more filled than empty gives +1, and anything
     * else gives -1. Gains are capped so passengers reach at most 8: with 7 passengers a +2
     * becomes +1. A loss is turned into 0 when there are 2 or fewer passengers.
     */
    private final static int choosePassengerChange() {
        int type = 0;
        int visible = activeMask;
        int noCollision = 1;
        int count = 0;
        int entry = 0;
        // Walks 2*pointCount bits of activeMask, one per side. If no bit is set, noCollision stays
        // 1 and the result is +2.
        for (int si = 0; si < pointCount<<1; si++){
            if ( (visible&1) == 1) {
                if (slots[si] == -1) {
                    noCollision = 0;
                    count++;
                } else {
                    entry++;
                }
            }
            visible >>= 1;
        }
        if (noCollision != 0) {
            type = 2;
        } else if (entry > count) {
            type = 1;
        } else {
            type = -1;
        }
        if (type > 0) {
            return minInt(8-loop.passengers,type);
        } else if (loop.passengers <= 2) {
            return 0;
        }
        return type;
    }
    /**
     * Rebuilds every slot after a successful run. Each side of point p takes a weighted mix of
     * damage[p] and damage[p+1], then placeSlot() grades it. Only points 0 to pointCount-2 are
     * paired, so the last point's side bits never get a slot here.
     */
    private final static void updateSlots() {
        for (int i = 0; i < 10;i++) {
            slots[i] = -1;
        }
        slotCount = 0;
        for ( int p=0; p<pointCount-1; p++) {
            int i;
            if ( (i=activeMask>>(p*2)&3) != 0 ) {
                if ( (i&1)!=0 ) {
                    // The first side leans two thirds on this point. Example: damage 66 and 33
                    // give 44+11 = 55 here, while the second side gets 22+22 = 44.
                    int wish = damage[p]*2/3+ damage[p+1]/3;

                    placeSlot(p*2, wish);
                }
                if ( (i&2)!=0 ) {
                    int wish = damage[p]/3+ damage[p+1]*2/3;

                    placeSlot(p*2+1, wish);
                }
            }
        }
        // In game mode 3 the slot outcome also changes the next stage's passenger count, capped at
        // 8, and newMaxPassengers keeps the highest value seen.
        if (loop.gameMode == 3) {
            loop.passengerChange = choosePassengerChange();
            loop.newPassengers += loop.passengerChange;
            loop.newPassengers = loop.newPassengers >8?8:loop.newPassengers;
            loop.newMaxPassengers = maxInt(loop.newPassengers, loop.newMaxPassengers);
        }
    }

    /**
     * Returns the bit position of the (i+1)-th side that is both active and has a filled slot, or
     * -1 when i exceeds slotCount.
     */
    private final int findActiveIndex(int i) {
        if (i > slotCount) return -1;
        int mask = activeMask;
        int point = 0;
        // The short-circuit order matters: i is only decremented on an active, filled side.
        // Example: mask 0b111 with slots -1, 2, 1 and i=1 skips side 0, counts side 1, and stops
        // at side 2.
        while ( (mask&1)!=1 || slots[point]==-1 || --i>=0) {
            mask>>=1;
            point++;
        }
        return point;
    }
    /**
     * Advances the slot display by one frame and returns true when state 6 may end. The first 10
     * steps only reset pendingIndex. After that one ring is spawned every 7th step, or on every
     * call while skipRequested is set.
     */
    private boolean tickPhase() {
        if ( stepCount < 10) {
            pendingIndex = 0;
        } else if ( (stepCount-10)%7 == 0 || skipRequested) {
            if (pendingIndex < slotCount) {
                int slot = findActiveIndex(pendingIndex);

                int point = slot / 2;
                // Ring offset from the point: x is a quarter of the upper 16-bit field of
                // TrackUtil.bounds[0], and y is three quarters of the lower field.
                int x = TrackUtil.toFixed(TrackUtil.bounds[0] >>16>>2);
                int height = TrackUtil.bounds[0] & 0xFFFF;
                int y = TrackUtil.toFixed(height - (height >> 2));
                int mx = (int)(positions[point]>>32&0xFFFFFFFFL);
                int my = (int)(positions[point]&0xFFFFFFFFL);
                // Later slots get shorter delays. With 3 filled slots the first ring waits 21 to
                // 23 frames, and the last waits 7 to 9.
                int delay = (slotCount- pendingIndex)*7+randomInt(3);
                if (slots[slot] != -1) {
                    // Odd slots are placed to the left of the point by the x offset and even slots
                    // to the right, both raised by y.
                    if ( (slot&1)==1 ) {
                        EffectPool.spawnRing( ((long)mx-(long)x)<<32 | ((my-y)&0xFFFFFFFFL) , 0L , slots[slot] , delay );
                    } else {
                        EffectPool.spawnRing( ((long)mx+(long)x)<<32 | ((my-y)&0xFFFFFFFFL) , 0L , slots[slot] , delay );
                    }
                    // Awards 50 per level step: level 0 gives 50 and level 2 gives 150.
                    loop.actionScore+= 50*(slots[slot]+1);
                }
                pendingIndex++;
            } else if (skipRequested) {
                return true;
            }
        }
        stepCount++;
        // Ends the phase on its own after activeCount*7+28 steps. With activeCount 3 it returns
        // true once stepCount reaches 50.
        if (stepCount > activeCount*7+28) {
            return true;
        }
        return false;
    }
    /**
     * Advances the level flow by one frame and returns true once the stage has faded out in state
     * 14. targetTick is a time value; most waits compare it with stateStartTick, but states 0 and
     * 16 compare it with 1000 directly. The intro runs 0, 1, 2, 3, 19, 20, 21, 4. Success runs 5,
     * 6, 7, 8, 9 or 10, then 10. Failure runs 11, 12. Every path ends in 13 and 14, and pause()
     * detours through 15 and 16.
     */
    final boolean runStateMachine(int delay, int targetTick) {
        boolean done = false;
        String message = null;

        switch(state) {
            case 0: {
                loop.canPause = true;
                loop.riding = false;
                // Compared with a fixed 1000, not with stateStartTick, so this wait depends on
                // where targetTick started.
                if (targetTick > 1000) {
                    setState(1, targetTick);
                }
                break;}
            // Builds the stage title dialog from string resources picked by the bonus stage index
            // or the current level. It then moves straight on.
            case 1:
                if (loop.gameMode == 8) {
                    loop.oneArg[0] = ResourceLoader.getString(83+DCLoop.bonusStageIndex);
                    message = ResourceLoader.getFormattedString(44, loop.oneArg);
                } else {
                    loop.gameParams[0] = ResourceLoader.getString(91+(DCLoop.currentLevel));
                    loop.gameParams[1] = ResourceLoader.getString(106+(DCLoop.currentLevel));
                    message = ResourceLoader.getFormattedString(60,loop.gameParams);
                }
                loop.showDialog ( message, 0);
                setState(2, targetTick);
                break;
            case 2:
                setState(3, targetTick);
                break;
            case 3:
                if (targetTick > stateStartTick + 1000) {
                    setState(19,targetTick);
                }
                break;
            case 19:
                if (targetTick > stateStartTick + 700) {
                    setState(20,targetTick);
                }
                break;
            case 20:
                if (targetTick > stateStartTick + 700) {
                    setState(21,targetTick);
                }
                break;
            // The last intro step: it hands control to the ride, with music held and riding
            // switched on.
            case 21:
                if (targetTick > stateStartTick + 700) {
                    setState(4,targetTick);
                    loop.holdMusic = true;
                    loop.riding = true;
                }
                break;
            case 4: {
                loop.canPause = true;
                simulateTick(targetTick);
                // Stays in the ride until loop.resultReady is set, which happens through
                // loop.setResult() on a crash or when the tail reaches the last segment.
                if (loop.resultReady) {
                    loop.holdMusic = false;
                    if (loop.success) {
                        setState(5,targetTick);
                    } else {
                        setState(11, targetTick);
                    }
                }
                break;
            }
            // After a success the simulation keeps running until every point moves less than half
            // a unit per step on each axis. A failure reported meanwhile goes to state 11.
            case 5:
                simulateTick(targetTick);

                if ( allWithinBounds() || !loop.success) {
                    if (loop.success) {

                        skipRequested = false;
                        setState(6,targetTick);
                        // Copies the current passengers as the starting point, because
                        // updateSlots() adds the passenger change to these copies in game mode 3.
                        loop.newPassengers = loop.passengers;
                        loop.newMaxPassengers = loop.maxPassengers;
                        updateSlots();
                        loop.pendingAwards = buildFlags();
                        loop.awardsWon = loop.awardsWon|loop.pendingAwards;
                    } else {
                        setState(11, targetTick);
                    }
                }
                break;
            // plays out the pending slot effects
            case 6: {
                if (tickPhase()) {
                    skipRequested = false;
                    if (loop.pendingAwards==0) {
                        setState(10, targetTick);
                    } else {
                        setState(7, targetTick);
                    }
                }
                break;
            }
            // Pause of 400 time units before the awards are listed one by one.
            case 7:
                if (targetTick > stateStartTick + 400) {
                    setState(8, targetTick);
                }
                break;
            case 8: {
                // Each call removes one award bit, adds 200 to actionScore and shows that award's
                // message. When none remain, game mode 3 goes straight to 10 and other modes first
                // wait in state 9.
                int award = takeLowestBit();
                if (award == -1) {
                    if (loop.gameMode == 3) {
                        setState(10, targetTick);
                        break;
                    }
                    setState(9, targetTick);
                } else {
                    loop.actionScore += 200;
                    EffectPool.spawnPuff ( TrackUtil.puffX, GameMIDlet.screenHeight / 15 + 5 );
                    loop.showBlockingMessage(award);
                }
                break;}
            case 9:
                if (targetTick > stateStartTick + 550) {
                    setState(10, targetTick);
                }
                break;
            // Game modes 8 and 4 show a score dialog and close at once. Other modes wait here
            // until skipRequested is set, then move into the score count-up of state 17.
            case 10:
                if (loop.gameMode == 8) {
                    loop.gameParams[0] = ResourceLoader.getString(83+DCLoop.bonusStageIndex);
                    loop.gameParams[1] = String.valueOf(loop.actionScore);
                    DCLoop.bonusCounts[DCLoop.bonusStageIndex] = loop.actionScore;
                    message = ResourceLoader.getFormattedString(62,loop.gameParams);
                    DCLoop.bonusCounts[DCLoop.bonusStageIndex] = loop.actionScore;
                    loop.showDialog ( message, 0);
                    setState(13,targetTick);
                } else if (loop.gameMode == 4) {
                    loop.oneArg[0] = String.valueOf(loop.actionScore);
                    message = ResourceLoader.getFormattedString(63,loop.oneArg);
                    loop.showDialog ( message, 0);
                    setState(13,targetTick);
                } else {
                    loop.showMessage("");
                    if (skipRequested) {
                        TextPanel.close();
                        RecordStorage.setMode(30);
                        setState(17,targetTick);
                        loop.bonus = DCLoop.runScore;
                        loop.scoreToCount = loop.actionScore;

                        loop.riding = false;
                        skipRequested = false;
                    }
                }
                break;
            // After a crash the chain keeps simulating for 2000 time units. applyConstraints()
            // drops its long springs in this state, so the chain goes slack.
            case 11:
                simulateTick(targetTick);

                if (targetTick > stateStartTick+2000) {
                    setState(12,targetTick);
                }
                break;
            case 12:
                if (loop.gameMode == 3) {
                    // Game mode 3 loses a passenger on failure, and the run's actionScore is wiped
                    // before the totals are committed in state 14.
                    int delta = losePassenger();
                    loop.newPassengers = loop.passengers;
                    loop.newMaxPassengers = loop.maxPassengers;
                    loop.bonus = DCLoop.runScore;
                    loop.scoreToCount = 0;
                    loop.actionScore = 0;
                    if (delta >= 0) {
                        loop.tryOpenDialog(78, 0);
                        setState(13, targetTick);
                    } else {
                        loop.oneArg[0] = String.valueOf(delta);
                        message = ResourceLoader.getFormattedString(77, loop.oneArg);
                        loop.showDialog(message, 0);
                        setState(13, targetTick);
                    }
                } else {
                    loop.tryOpenDialog(78, 0);
                    setState(13, targetTick);
                }
                break;
            case 13:
                loop.canvas.clearSoftKey( loop.softLeft );
                setState(14,targetTick);
                loop.riding = false;
                // Raised here and cleared in state 14 after its one-time commit, so the commit is
                // not repeated while the fade runs.
                transitioning = true;
                break;
            case 14:
                if (transitioning) {
                    // In game mode 3 a successful stage advances stageIndex, except on levels
                    // where currentLevel % 5 is 4. The run score and the passenger counts are
                    // committed once.
                    if (DCLoop.currentLevel % 5 != 4 && loop.success && loop.gameMode == 3) {
                        loop.stageIndex++;
                    }
                    if (loop.gameMode==3) {
                        DCLoop.runScore += loop.actionScore;
                        loop.passengers = loop.newPassengers;
                        loop.maxPassengers = loop.newMaxPassengers;
                    }
                    RecordStorage.setCounter(10,1);
                    loop.canPause = false;
                    transitioning = false;
                }
                // Returns done only after loop.fadeStep reaches 30.
                if (loop.fadeStep < 30) {
                    break;
                }
                done = true;
                break;
            // Pause entry: waits for the fade, then switches to state 16 without setState(), so
            // stateStartTick keeps its old value.
            case 15:
                if (loop.fadeStep < 30) {
                    break;
                }

                loop.holdMusic = false;
                state = 16;
                loop.pendingAction = 2;
                loop.fadeStep = 0;
                loop.fadeInStep = 0;
                break;
            case 16:
                // Back from the pause, setState() restores prevState with a fresh start time, so
                // any wait in that state starts again.
                if (targetTick > 1000) {
                    loop.holdMusic = true;
                    setState( prevState,targetTick);
                    loop.fadeStep = 0;
                    loop.fadeInStep = 0;
                }
                break;
            case 17:
                // moves a third of the remaining extra score into the bonus each call
                if (loop.scoreToCount > 0) {
                    // Moves a third of the remaining count, rounded down but at least 1. Example:
                    // 10 moves 3, then 7 moves 2, then 5 moves 1.
                    int score = loop.scoreToCount / 3;
                    if (score == 0) {
                        score = 1;
                    }
                    loop.scoreToCount-=score;
                    loop.bonus+=score;
                }

                loop.showMessage("");
                // The first skip with points left moves them all into the bonus at once. A skip
                // once the count is empty closes the panel and goes to state 18.
                if (skipRequested) {
                    if (loop.scoreToCount == 0) {
                        TextPanel.close();
                        RecordStorage.setMode(30);
                        loop.bonus += loop.scoreToCount;
                        setState(18,targetTick);
                        skipRequested = false;
                    } else {
                        loop.bonus += loop.scoreToCount;
                        loop.scoreToCount = 0;
                        skipRequested = false;
                    }
                }
                break;
            // Keeps the left soft key cleared for 550 time units, then joins the common ending in
            // state 13.
            case 18:
                loop.canvas.clearSoftKey( loop.softLeft );
                if (targetTick > stateStartTick + 550) {
                    setState(13,targetTick);
                }
                break;
        }
        return done;
    }
    /**
     * Returns stateFlags plus at most one alert bit, the highest alert still true (2048, 1024 or
     * 512), plus bit 1 when noBonus was never set.
     */
    private int buildFlags () {
        int flags = Fleet.stateFlags;
        if (highAlert) {
            flags |= 2048;
        } else if (midAlert) {
            flags |= 1024;
        } else if (lowAlert) {
            flags |= 512;
        }
        if (!noBonus) {
            flags |= 1;
        }
        return flags;
    }
    /**
     * Returns the index of the lowest set bit of loop.pendingAwards and clears that bit, or -1
     * once none remain. Example: 0b1010 returns 1 and leaves 0b1000.
     */
    final int takeLowestBit() {
        int flag = 1;
        int index = 0;
        while ( loop.pendingAwards != 0) {
            if ( (loop.pendingAwards&flag)!=0) {
                loop.pendingAwards&=~flag;
                return index;
            }
            flag <<= 1;
            index++;
        }
        return -1;
    }
    /**
     * Every timed state measures its delay from the ticks given here.
     */
    private final void setState(int i,int ticks) {
        Fleet.state = i;
        stateStartTick = ticks;
    }
    /**
     * Clears the per-run state before a stage. The 5-entry arrays skip index 5. stateFlags starts
     * with bit 2 set so that addFlag(2) can clear it, and the three alerts start true so that
     * placeSlot() can clear them.
     */
    final void reset() {
        for (int p = 0; p < 6; p++) {
            positions[p] = 0;
            velocities[p] = 0;

            segments[p] = 0;

            forces[p] = 0;
            prevForces[p] = 0;
            corrections[p] = 0;

            damage[p] = 0;
            peakSegments[p] = 0;
            onTrack[p] = true;
            if (p != 5) {
                cooldowns[p] = 0;
                airFrames[p] = 0;
                segmentDirs[p] = 0;
            }
        }
        braking = false;
        accelerating = false;
        tickCount = 0;
        loop.initialOffset = -8;
        activeMask = 0;
        stepCount = 0;
        noBonus =false;
        stateFlags = 0;
        stateFlags|=2;
        lowAlert = true;
        midAlert = true;
        highAlert = true;
        hitsQueued = false;
        retryCount = 0;
        SegmentTable.reset();
        EffectPool.clearAll();
    }
    /**
     * Resets, loads the level's segments and sizes the chain before placing the points. Points are
     * only placed after initLayout() because pointCount decides how many are set.
     */
    final void start() {
        System.gc();
        reset();
        SegmentTable.loadSegments(DCLoop.currentLevel);
        initLayout();

        for (int p = 0; p < pointCount; p++) {
            // Point p starts at x = -30*(p+1) units (-122880 is -30 in 20.12), which matches the
            // 0x1e000 rest length of the neighbour springs. Every point takes the y of segment 0's
            // position.
            positions[p] = ( (-122880L * (1+p))<<32) | ((long)(int)(SegmentTable.getPosition(0)&0xFFFFFFFFL)&0xFFFFFFFFL);
        }
        // Centres the camera on the head so the first frame shows the chain.
        setOffset(positions[0]);
    }
    private final void initLayout() {
        if (loop.gameMode == 3) {
            // Example: maxPassengers 4 gives 1+min(3,5) = 4 points; maxPassengers 8 gives 6, which
            // is then capped to 5.
            pointCount = 1 + minInt((loop.maxPassengers / 2) + 1, 5);
            pointCount = minInt(pointCount, 5);
            setSegmentCount(loop.passengers);
        } else {
            pointCount = 5;
            setSegmentCount(6);
        }
    }
    /**
     * Sets the lowest c bits of activeMask, two bits per point, and stores c in activeCount. A
     * count of 0 is raised to 1. Example: c = 3 gives 0b111, which is both sides of point 0 and
     * the first side of point 1.
     */
    private final void setSegmentCount(int c) {
        if (c == 0) {
            c = 1;
        }
        activeCount = c;
        activeMask = 0;
        for (int i = 0; i < c; i++) {
            activeMask |= 1 << i;
        }
    }
    /**
     * Spring between two points. Each position is moved by the projection of the relative velocity
     * onto that point's own velocity, and the distance between the two predicted positions is
     * measured. Stretch within one unit of restLength gives no force. Otherwise the result points
     * from p1 towards p2 with length stiffness*stretch, so adding it to p1 and subtracting it from
     * p2 pulls a stretched pair together and pushes a squashed one apart.
     */
    private final long computeCorrection(long p1, long v1, long p2, long v2, int restLength, int stiffness) {
        long val4 = projectVector( ( (((long)((int)(v1>>32&0xFFFFFFFFL)-(int)(v2>>32&0xFFFFFFFFL)))<<32) | ((long)(int)(v1&0xFFFFFFFFL)-(int)(v2&0xFFFFFFFFL)&0xFFFFFFFFL)) , v1);
        long val3 = ( ((long)(int)(p1>>32&0xFFFFFFFFL)+(int)(val4>>32&0xFFFFFFFFL)<<32) | ((long)(int)(p1&0xFFFFFFFFL)+(int)(val4&0xFFFFFFFFL) & 0xFFFFFFFFL));

        long val2	 = projectVector( ((long)((int)(v1>>32&0xFFFFFFFFL)-(int)(v2>>32&0xFFFFFFFFL))<<32) | ((long)(int)(v1&0xFFFFFFFFL) -(int)(v2&0xFFFFFFFFL) & 0xFFFFFFFFL), v2);
        val2 = ((long)(int)(p2>>32&0xFFFFFFFFL)+(int)(val2>>32&0xFFFFFFFFL)<<32) | ((long)(int)(p2&0xFFFFFFFFL) +(int)(val2&0xFFFFFFFFL)&0xFFFFFFFFL);

        int dx = ((int)(val2 >>32&0xFFFFFFFFL) - (int)(val3>>32&0xFFFFFFFFL));
        int dy = ((int)(val2&0xFFFFFFFFL) -(int)(val3&0xFFFFFFFFL));
        // The distance is measured in whole units before squaring so that sx*sx+sy*sy stays within
        // an int for normal spacings. The precision lost is below one unit.
        int sx = dx >> 12;
        int sy = dy >> 12;
        int length = integerSqrt(sx * sx + sy * sy) << 12;
        int stretch = length - restLength;
        // vectorAngle() measures with y as given while polarVector() negates y, so the angle is
        // negated to make the result point along (dx, dy).
        int angle = -vectorAngle (((long)sx << 32) | ((long)sy&0xFFFFFFFFL));

        if (length == 0) {
            angle = 0;
        }
        if (stretch <= 4096 && stretch >= -4096) {
            return 0;
        }
        // Example: a length of 35 units against the 30-unit rest is a stretch of 20480. With
        // stiffness 0x3cc this gives 972*20480>>12 = 4860, about 1.19 units.
        return polarVector(angle, fixedMul(stiffness, stretch));
    }
    /**
     * Builds equal and opposite corrections. Neighbours share a stiff 30-unit spring, and points
     * two apart share a softer 60-unit spring that holds the chain straight. Corrections are
     * rebuilt from zero on each of the four inner passes.
     */
    private final void applyConstraints() {
        for (int p = 0; p < pointCount; p++) {
            corrections[p] = 0;
        }
        for (int p = 0; p < pointCount-1; p++) {
            long corrStep = computeCorrection(positions[p],velocities[p],positions[p+1],velocities[p+1],0x1e000, 0x3cc);
            corrections[p] = ( (long)(int)(corrections[p]>>32&0xFFFFFFFFL) +(long)(int)(corrStep>>32&0xFFFFFFFFL))<<32 | ( (long)(int)(corrections[p]&0xFFFFFFFFL) +(long)(int)(corrStep&0xFFFFFFFFL) &0xFFFFFFFFL);
            corrections[p+1] = ( (long)(int)(corrections[p+1]>>32&0xFFFFFFFFL) - (long)(int)(corrStep>>32&0xFFFFFFFFL))<<32 | ( (long)(int)(corrections[p+1]&0xFFFFFFFFL) - (long)(int)(corrStep&0xFFFFFFFFL) &0xFFFFFFFFL);
        }
        // In the crash state 11 the long springs are dropped and only the neighbour links remain.
        if (state != 11) {
            for (int p = 0; p < pointCount-2; p++) {
                long corrStep = computeCorrection(positions[p],velocities[p],positions[p+2],velocities[p+2], 0x3c000 ,256);
                corrections[p] = ( (long)(int)(corrections[p]>>32&0xFFFFFFFFL) + (long)(int)(corrStep>>32&0xFFFFFFFFL))<<32 | ( (long)(int)(corrections[p]&0xFFFFFFFFL) + (long)(int)(corrStep&0xFFFFFFFFL) & 0xFFFFFFFFL);
                corrections[p+2] = ( (long)(int)(corrections[p+2]>>32&0xFFFFFFFFL) - (long)(int)(corrStep>>32&0xFFFFFFFFL))<<32 | ( (long)(int)(corrections[p+2]&0xFFFFFFFFL) - (long)(int)(corrStep&0xFFFFFFFFL)&0xFFFFFFFFL);
            }
        }
    }
    /**
     * True only when every point's last step is at most 2048, half a unit, in absolute value on
     * both axes. State 5 uses it to wait until the chain has come to rest.
     */
    private final boolean allWithinBounds() {
        for (int p = 0; p < pointCount; p++) {
            int val = (int)(velocities[p]>>32&0xFFFFFFFFL);
            int val2 = (int)(velocities[p]&0xFFFFFFFFL);
            if ( (val < 0 ? -val : val) > 2048 || (val2 < 0 ? -val2 : val2 ) > 2048) {
                return false;
            }
        }
        return true;
    }
    /**
     * Runs one physics tick. Four passes each apply the springs, then drive, gravity and ground
     * projection for every point. After them come link angles, crash and finish checks, air-time
     * effects, impact effects and the camera. velocities holds each point's actual displacement
     * over a pass, so ground pushes also change the next pass's speed. tickCount advances even
     * while paused, which moves the cooldown clock.
     */
    private final void simulateTick(int dt) {
        tickCount++;
        if (DCLoop.paused)
            return;
        // Ambient effects appear only while the camera x is positive, each with its own odds per
        // tick: 1 in 100, 50, 100 and 150.
        if (randomInt(100)==0) {
            if ((int)(DCLoop.cameraPosition>>32&0xFFFFFFFF)>0) {
                EffectPool.spawnDust();
            }
        }
        if (randomInt(50)==0) {
            if ((int)(DCLoop.cameraPosition>>32&0xFFFFFFFF)>0) {
                EffectPool.spawnSpark( (int)(DCLoop.cameraPosition>>32&0xFFFFFFFF));
            }
        }



        if (randomInt(100)==0) {
            if ((int)(DCLoop.cameraPosition>>32&0xFFFFFFFF)>0){
                EffectPool.spawnScore(DCLoop.currentLevel/5, randomInt(GameMIDlet.screenWidth), GameMIDlet.screenHeight);
            }
        }
        if (randomInt(150)==0) {
            if ((int)(DCLoop.cameraPosition>>32&0xFFFFFFFF)>0) {
                EffectPool.spawnStar(-20, randomInt(GameMIDlet.screenHeight / 2));
            }
        }
        // Clear the ground push-back accumulated in the previous tick
        for (int p = 0; p < Fleet.pointCount; p++) {
            forces[p] = 0;
        }
        for (int iteration = 0; iteration < 4; iteration++) {
            applyConstraints();
            for (int point = 0; point < pointCount; point++) {
                // Finds the segment under the point, starting from the one it was on. The surface
                // test uses a point one unit out along angle+90 from the segment start as its
                // reference side.
                int closest = SegmentTable.skipPassable(segments[point], positions[point]);
                int delta = SegmentTable.getAngle(closest);
                long accel = 0;
                long vector3 = SegmentTable.getPosition(closest);
                long vector1 = polarVector( SegmentTable.getAngle(closest) + 90 ,4096);
                vector3 = ( (long)(int)(vector3 >> 32 & 0xFFFFFFFFL) + (long)(int)(vector1>>32&0xFFFFFFFFL)) << 32 | ( (long)(int)(vector3&0xFFFFFFFFL) + (long)(int)(vector1&0xFFFFFFFFL) & 0xFFFFFFFFL);

                boolean touching = !SegmentTable.isGap(closest) && isOnSameSide( SegmentTable.getSpan(closest), vector3, positions[point]);
                onTrack[point] = touching;
                long velocity = velocities[point];
                if (touching) {
                    // Landing check for a point that was airborne last tick. It compares the
                    // segment angle with the direction to the next point, folded into -180..180.
                    // More than 60 degrees for the head or 120 for any other point is a crash.
                    if ( (point < pointCount-1 && touching) && airFrames[point] != 0 ) {
                        int turn = delta - (360 - vectorAngle (
                                ( (long)(int)(positions[point] >> 32&0xFFFFFFFFL) - (long)(int)(positions[point+1] >> 32&0xFFFFFFFFL)) <<32 |
                                        ( (long)(int)(positions[point]&0xFFFFFFFFL) - (long)(int)(positions[point+1]&0xFFFFFFFFL)&0xFFFFFFFFL)
                        ));
                        if (turn > 180) {
                            turn = 360 - turn;
                        } else if (turn < -180) {
                            turn = 360 + turn;
                        }
                        if ( (turn < 0 ? -turn : turn) > (point == 0 ? 60 : 120) ) {
                            notifyHits();
                            loop.setResult(false);
                            for (int i = 0; i < 3; i++) {
                                EffectPool.spawnBubble ( (int)(positions[point]>>32&0xFFFFFFFFL) , (int)(positions[point]&0xFFFFFFFFL), segmentDirs[point] );
                            }
                        }

                    }
                    // Accelerating on the ground adds a push along the slope until the speed
                    // reaches 2 units per step (speed squared 0x4000000). The push is 640 on steep
                    // climbs of the lead segment and 128 otherwise, plus 16 per point below six.
                    // Example: 5 points on flat track gives 128+16 = 144.
                    if (!braking && state != 5 ) {
                        if ( accelerating ) {
                            int leadAngle = SegmentTable.getAngle(segments[0]);
                            long vx = (int)(velocity >> 32 & 0xFFFFFFFFL);
                            long vy = (int)(velocity & 0xFFFFFFFFL);

                            if ( vx * vx + vy * vy < 0x4000000 ) {
                                accel = polarVector(delta, ( ( (leadAngle > 60 && delta <= 90) ?640:128 ) + (6 - pointCount) * 16) );
                            }
                        }
                    } else {
                        // Braking, or settling in state 5, applies a 256 push against the slope
                        // direction once the speed is above 8 raw units. If the braked velocity
                        // would turn more than 90 degrees from the slope, the push is reversed.
                        long vx = (int)(velocity >> 32 & 0xFFFFFFFFL);
                        long vy = (int)(velocity & 0xFFFFFFFFL);
                        long factor = vx * vx + vy * vy;
                        if (factor > 64) {
                            accel = polarVector(delta+180, 256);

                            int angle = 360 - vectorAngle( ( (long)(int)(velocity >> 32&0xFFFFFFFFL) + (int)(accel >> 32&0xFFFFFFFFL)) << 32 |
                                    ( (long)(int)(velocity&0xFFFFFFFFL) + (long)(int)(accel&0xFFFFFFFFL)&0xFFFFFFFFL)
                            );

                            int drift = angle - delta;

                            angle-=delta;
                            if ( ( (drift < 0 ? -drift : drift) > 90) && ( (angle < 0 ? -angle : angle) < 270) ) {
                                accel = (long)(int)(accel>>32&0xFFFFFFFFL)*-1<<32|(long)(int)(accel&0xFFFFFFFFL)*-1&0xFFFFFFFFL;
                            }
                            if ( iteration == 0 && point != pointCount-1) {
                                // randomInt(3) gives 0, 1 or 2, so the bubble appears for 0 and 2,
                                // two times in three, and only on the first pass.
                                if ( (randomInt(3) &1) == 0) {
                                    EffectPool.spawnBubble((int) ( positions[point] >> 32&0xFFFFFFFFL), (int) (positions[point]&0xFFFFFFFFL), segmentDirs[point]);
                                }
                            }
                        }
                        // Braking on the ground during the ride sets noBonus, which keeps bit 1
                        // out of the award flags.
                        if (state == 4) {
                            noBonus=true;
                        }
                    }
                }
                velocity = ((long)(int)(velocity >> 32 & 0xFFFFFFFFL) +(long)(int)(corrections[point]>>32&0xFFFFFFFFL))<<32
                        | (
                            ((long)(int)(velocity & 0xFFFFFFFFL) + (long)(int)(corrections[point]&0xFFFFFFFFL)) & 0xFFFFFFFFL
                );
                // On segments with angles strictly between 0 and 45, or above 225, a small push
                // along angle-90 is added: 112 for the tail and 48 for the others.
                if ( (delta > 0 && delta < 45) || delta > 225) {
                    vector1 = polarVector(delta - 90, point == pointCount-1 ? 112 : 48);

                    velocity = ((long)(int)(velocity >> 32&0xFFFFFFFFL) + (long)(int)(vector1>>32&0xFFFFFFFFL))<<32
                            | (((long)(int)(velocity&0xFFFFFFFFL) + (long)(int)(vector1&0xFFFFFFFFL)) &0xFFFFFFFFL);
                }
                velocity = ( (long)(int)(velocity >> 32 & 0xFFFFFFFFL) + (long)(int)(accel>>32&0xFFFFFFFFL))<<32
                        | (((long)(int)(velocity&0xFFFFFFFFL) + (long)(int)(accel&0xFFFFFFFFL)) & 0xFFFFFFFFL);
                // gravity pulls y down by 128 per step
                long drift = ((long)(int)(velocity>>32&0xFFFFFFFFL))<<32|((int)(velocity&0xFFFFFFFFL) + 128 & 0xFFFFFFFFL);
                // The gravity-adjusted step is added to the position. The resulting newPos is
                // tested against the track before it is accepted.
                long newPos = ((long)(int)(positions[point] >> 32 & 0xFFFFFFFFL) + (long)(int)(drift >> 32 & 0xFFFFFFFFL))<<32 |
                        ( (long)(int)((positions[point]&0xFFFFFFFFL)) + (long)(int)(drift&0xFFFFFFFFL) &0xFFFFFFFFL);

                int nextSegment = SegmentTable.skipPassable(closest, newPos );

                long span = SegmentTable.getSpan(nextSegment);
                long pushed = 0;
                // Ground response applies only on non-gap segments and only while the run is
                // undecided or has succeeded, so a failed chain falls through the track.
                if (!SegmentTable.isGap(closest) && (!loop.resultReady || loop.success)) {
                    long anchor = SegmentTable.getPosition(nextSegment);
                    if (isOnSameSide(span, anchor, newPos)) {
                        // Projecting the step onto the segment and subtracting the step gives
                        // minus its component across the surface. Adding that leaves only the
                        // slide along the segment, and pushed records the correction for the
                        // impact checks.
                        vector1 = projectVector(span, drift);
                        vector1 = subtractVectors(vector1, drift);
                        newPos = ( (long)(int)(newPos>>32&0xFFFFFFFFL) +(long)(int)(vector1>>32&0xFFFFFFFFL))<<32|
                                ((long)(int)(newPos&0xFFFFFFFFL)+
                                        (long)(int)((vector1&0xFFFFFFFFL)))&0xFFFFFFFFL;

                        pushed = vector1;
                    }
                    if (isOnSameSide(span, anchor, newPos)) {
                        // Second push against the start of the following segment, or of the
                        // segment itself when the point moved back, which catches a point that has
                        // passed a corner.
                        int ahead = 1;
                        if (closest > nextSegment) {
                            ahead = 0;
                        }
                        vector1 = SegmentTable.getPosition(nextSegment+ahead);
                        vector1 = subtractVectors(vector1,newPos);
                        vector3 = projectVector(vector1,drift);
                        vector1 = subtractVectors(vector3,drift);
                        newPos = ((long)(int)(newPos>>32&0xFFFFFFFFL)+(long)(int)(vector1>>32&0xFFFFFFFFL))<<32 |
                                ( (long)(int)(newPos&0xFFFFFFFFL)+(long)(int)(vector1&0xFFFFFFFFL))&0xFFFFFFFFL;
                        pushed = ((long)(int)(pushed>>32&0xFFFFFFFFL)+(long)(int)(vector1>>32&0xFFFFFFFFL))<<32 |
                                ( (long)(int)(pushed&0xFFFFFFFFL)+(long)(int)(vector1&0xFFFFFFFFL))&0xFFFFFFFFL;
                    }
                    // A reference point 16 units out on the angle-90 side of the segment start. If
                    // the old position lies on that side, the point has gone through the track,
                    // which counts as a crash.
                    vector3 = SegmentTable.getPosition(closest);
                    vector1 = polarVector(SegmentTable.getAngle(closest) - 90, 65536);
                    vector3 = ( (long)(int)(vector3>>32&0xFFFFFFFFL) +(long)(int)(vector1>>32&0xFFFFFFFFL))<<32
                            |((long)(int)(vector3&0xFFFFFFFFL) +(long)(int)((long)vector1&0xFFFFFFFFL) & 0xFFFFFFFFL);

                    boolean onSameSide = isOnSameSide( SegmentTable.getSpan(closest), vector3, positions[point]);
                    if (onSameSide) {
                        // hit obstacle
                        notifyHits();
                        loop.setResult(false);

                    }
                }
                peakSegments[point] = maxInt(nextSegment, peakSegments[point]);
                segments[point] = nextSegment;
                drift = ((long)(int)(newPos >>32&0xFFFFFFFFL)-(long)(int)(positions[point] >>32&0xFFFFFFFFL) )<<32 |
                        ( ((long)(int)(newPos&0xFFFFFFFFL)-(long)(int)(positions[point]&0xFFFFFFFFL) &0xFFFFFFFFL));
                // The stored velocity is the real displacement after all pushes, not the velocity
                // that was integrated.
                velocities[point] = drift;
                positions[point] = newPos;
                long stepX = (int)(drift>>32&0xFFFFFFFFL);
                long stepY = (int)(drift&0xFFFFFFFFL);
                long stepSq = stepX * stepX + stepY * stepY;
                // A step longer than 4 units (16384 raw, squared 0x10000000) clears flag 2. One
                // longer than 8 units (squared 2^30) sets flag 4.
                if ( stepSq > 0x10000000L) {
                    addFlag(2);
                }
                if ( stepSq > 1073741824L) {
                    addFlag(4);
                }
                drift = forces[point];

                // Adds this pass's push to the tick total. Four passes build up forces[p], which
                // is compared with the previous tick later on.
                forces[point] = ( (long)(int)(drift>>32&0xFFFFFFFFL)+(long)(int)(pushed>>32&0xFFFFFFFFL))<<32
                        | ( (long)(int)(drift&0xFFFFFFFFL)+(long)(int)(pushed&0xFFFFFFFFL)&0xFFFFFFFFL);
            }
        }
        for (int p = 0;
             p < pointCount-1 ; p++) {
            long drift = positions[p];
            long accel = positions[p+1];
            segmentDirs[p] = vectorAngle(
                    (((long)(int)(drift>>32&0xFFFFFFFFL)-(long)(int)(accel>>32&0xFFFFFFFFL))<<32)|
                            ((long)(int)(drift&0xFFFFFFFFL)-(long)(int)(accel&0xFFFFFFFFL)&0xFFFFFFFFL)
            );
        }
        // Runs after all passes so that crash and finish are judged on the final positions of the
        // tick.
        checkCollisions();
        for (int p = 0; p < pointCount; p++) {
            if ( onTrack[p]) {
                int delta = airFrames[p];
                // Landing after more than 3 airborne ticks spawns a bubble. More than 12 fires an
                // effect rising with air time (levels at 13, 19 and 25 ticks), and long flights of
                // more than 45 or 60 ticks add flag 0x20 or 0x40.
                if ( delta > 3) {
                    EffectPool.spawnBubble( (int) (positions[p]>>32&0xFFFFFFFFL), (int) (positions[p]&0xFFFFFFFFL), segmentDirs[p] );
                }
                if ( delta > 12) {
                    if (delta > 24) {
                        applyEffect(p, 2);
                    } else {
                        if (delta > 18) {
                            applyEffect(p, 1);
                        } else {
                            applyEffect(p, 0);
                        }
                    }
                    if (delta > 60) {
                        addFlag(0x40);
                    } else {
                        if (delta > 45) {
                            addFlag(0x20);
                        }
                    }
                }
                airFrames[p] = 0;
            } else {
                airFrames[p]++;
                int delta = airFrames[p];
                int lift = -(int)(velocities[p]&0xFFFFFFFFL);
                // While still airborne past 8 ticks and rising by less than one unit per step,
                // near the top of a jump, effects of level 0, 1 or 2 fire after 12, 16 or 20
                // ticks. Only the head earns flags 8 and 16.
                if ( ( delta > 8 && lift > 0) && lift < 4096) {
                    if (delta > 20) {
                        applyEffect(p, 2);
                    } else {
                        if (delta > 16) {
                            applyEffect(p, 1);
                        } else {
                            if (delta > 12) {
                                applyEffect(p, 0);
                            }
                        }
                    }
                    if (p == 0) {
                        if (delta > 30) {
                            addFlag(16);
                        } else {
                            if (delta > 24) {
                                addFlag(8);
                            }
                        }
                    }
                }
            }
        }
        for (int p = 0; p<pointCount; p++) {
            long drift = forces[p];
            // Compares the packed longs directly, so the x half decides the order unless the x
            // halves are equal.
            if (drift < prevForces[p]) {
                long fx = (long)(int)(drift>>32&0xFFFFFFFFL);
                long fy = (long)(int)(drift&0xFFFFFFFFL);
                // Push sizes are compared squared. Above 4096 (0x1000000) counts as an impact, and
                // below 0x2000000 it is light, with a 50% chance of a level-0 effect. Stronger
                // pushes grade to levels 0, 1 and 2 at 0x3000000 and 0x6000000, and the largest
                // add flag 0x80 or 0x100.
                if ( ((fx * fx) + (fy * fy)) > 0x1000000) {
                    if ( ((fx * fx) + (fy * fy)) < 0x2000000) {
                        // light
                        if (randomInt(100) < 50) {
                            applyEffect(p, 0);
                        }
                    } else {
                        if ( ((fx * fx) + (fy * fy)) > 0x3000000) {
                            if ( ((fx * fx) + (fy * fy)) > 0x6000000) {
                                applyEffect(p, 2);
                            } else {
                                applyEffect(p, 1);
                            }
                        } else {
                            applyEffect(p, 0);
                        }
                        if (((fx * fx) + (fy * fy)) > 0x7800000) {
                            addFlag(0x100);
                        } else {
                            long l2 = (fx * fx) + (fy * fy);
                            if (l2 > 0x6C00000L) {
                                addFlag(0x80);
                            }
                        }
                    }
                }
            }
            prevForces[p] = forces[p];
        }
        long scrollStep = 0;

        // After a failure the camera stays where it is, so scrollStep stays 0.
        if (loop.resultReady && !loop.success) {
            if (!loop.resultReady) {
                retryCount = 0;
            }
        }
        else {
            long previousOffset = DCLoop.cameraPosition;
            long newPos = positions[0];
            if (loop.success) {
                if (retryCount < 10) {
                    retryCount++;
                }
                // shift the camera towards the tail of the chain
                int headY = (int)(positions[0]&0xFFFFFFFFL);
                int headX = (int)(positions[0]>>32&0xFFFFFFFFL);
                int lag = headX-( (int)(positions[pointCount-1]>>32&0xFFFFFFFFL) );
                // Works out to (headX - tailX) * retryCount / 20. Example: a 120-unit chain after
                // 10 settling ticks shifts the camera 60 units back, to the middle of the chain.
                lag = fixedDiv(lag, 8192);
                lag = fixedMul(lag,retryCount<<12);
                lag = fixedDiv(lag,40960);
                newPos = ((long)(headX-lag)<<32)|(long)headY&0xFFFFFFFFL;
            }
            setOffset(newPos);
            newPos = DCLoop.cameraPosition;
            // scrollStep is the camera move in whole pixels for this tick.
            scrollStep = ( ((long)(int)(newPos>>32&0xFFFFFFFFL)) - ((long)(int)(previousOffset>>32&0xFFFFFFFFL)) )<<32  |
                    ( ((long)(int)(newPos&0xFFFFFFFFL)) - ((long)(int)(previousOffset&0xFFFFFFFFL))&0xFFFFFFFFL );
        }

        loop.scrollStep = scrollStep;
    }
    /**
     * A crash when any two points are closer than about 5.66 units (distance squared below
     * 0x20000000). Each pair is checked in both orders and the first hit ends the check. With no
     * crash, success is reported once the last point reaches the final segment.
     */
    private final void checkCollisions() {
        if (loop.resultReady)
            return;

        for (int p1 = 0; p1 < pointCount; p1++) {
            for (int p2 = 0; p2 < pointCount; p2++) {
                if (p1 == p2) {
                    continue;
                } else {
                    long vector3 = positions[p1];
                    long vector1 = positions[p2];
                    vector3 = ((long)(int)(vector3>>32&0xFFFFFFFFL)-(long)(int)(vector1>>32&0xFFFFFFFFL))<<32 | ((long)(int)(vector3&0xFFFFFFFFL)-(long)(int)(vector1&0xFFFFFFFFL)&0xFFFFFFFFL);
                    int x = (int)(vector3>>32&0xFFFFFFFFL);
                    int y = (int)(vector3&0xFFFFFFFFL);
                    long distanceSq = ( (long)x*x + (long)y*y);
                    if (distanceSq < 0x20000000) {
                        notifyHits();
                        loop.setResult(false);
                        return;
                    }
                }
            }
        }
        if (segments[pointCount-1] >= SegmentTable.count - 1) {
            loop.setResult( true );
        }

    }
    /**
     * Fires an effect of the given level at point p at most once every 25 ticks. It is skipped
     * while the point is behind its furthest segment or once the result is known. One trail starts
     * per active side, at four times the point's last step, and addScore() credits it.
     */
    private static final void applyEffect(int p, int type) {
        if (peakSegments[p] > segments[p]) {
            return;
        }
        if (loop.resultReady) {
            return;
        }
        if (cooldowns[p] <= tickCount) {
            cooldowns[p] = tickCount+25;
            long drift = velocities[p];
            int x = fixedMul((int)(drift>>32&0xFFFFFFFFL), 0x4000);
            int y = fixedMul((int)(drift&0xFFFFFFFFL), 0x4000);
            drift = ((long)x << 32) | ((long)y&0xFFFFFFFFL);
            // Extracts point p's two side bits: bit 0 is the first side and bit 1 the second.
            x = (activeMask& (3 << (p<<1)))>>(p<<1);
            if ( (x&1)!=0 ) {
                spawnEffect( drift, p, type );
            }
            if ( (x&2)!=0 ) {
                spawnEffect( drift, p, type );
            }
            addScore(p,type);
        }
    }
    private static final void spawnEffect(long drift, int p, int type) {
        loop.tryOpenDialog(134,1);
        // A random direction from 0 to 179 degrees with a length of 32 units (0x20000) is added to
        // the scaled step to spread the trails.
        long vector1 = polarVector(randomInt(180),0x20000);


        EffectPool.spawnTrail(positions[p], ((long)(int)(drift>>32&0xFFFFFFFFL)+(long)(int)(vector1>>32&0xFFFFFFFFL))<<32 | ((long)(int)(drift&0xFFFFFFFFL)+(long)(int)(vector1&0xFFFFFFFFL)&0xFFFFFFFFL), type);
    }
    /**
     * Adds 11*(type+1) to actionScore for each active side but to damage[p] only once. Example:
     * level 2 with both sides active adds 66 score and 33 damage.
     */
    private static final void addScore(int p, int type) {
        int x = (activeMask& (3 << (p<<1)))>>(p<<1);
        int score = 0;
        type++;
        if ( (x&1)!=0 ) {
            score += 11 * type;
        }
        if ( (x&2)!=0 ) {
            score += 11 * type;
        }
        damage[p]+=11 * type;
        loop.actionScore+=score;
    }
    /**
     * Converts the fixed-point point to whole pixels and subtracts half the screen, so that the
     * point sits at the screen centre. Negative values get 1 added before the shift: -1 maps to 0,
     * and 8192 maps to 2.
     */
    private final void setOffset(long offset) {
        int posX = (int)(offset>>32&0xFFFFFFFFL);
        int posY = (int)(offset&0xFFFFFFFFL);
        DCLoop.cameraPosition = (long)((((posX-(posX>>31))>>12) - ((GameMIDlet.screenWidth)>>1)))<<32|
                ((((posY-(posY>>31))>>12) - ((GameMIDlet.screenHeight)>>1))&0xFFFFFFFFL);
    }
    /**
     * Clears effects and, in record mode 30, parks the state machine in state 15, saving the state
     * to return to unless it is already in the pause states. Open panels are closed.
     */
    final void pause() {
        EffectPool.clearAll();
        if (RecordStorage.getMode() == 30) {
            if (state != 15 && state != 16) {
                prevState = state;
            }
            state = 15;
        }
        if (DCLoop.paused)
        {
            TextPanel.close();
            DCLoop.paused = false;
        }
        if (DCLoop.hintShown)
        {
            TextPanel.close();
            DCLoop.hintShown = false;
        }
    }
    /**
     * Ignored once the result is known. Flag 2 is only ever cleared. Any other flag is set the
     * first time, with a dialog and a glow, and later calls do nothing.
     */
    private static final void addFlag(int flag) {
        if ( loop.resultReady ) {
            return;
        }
        if (flag==2) {
            if ((stateFlags&flag) == 0 )
                return;
            stateFlags&=~flag;
            return;
        }
        if ((stateFlags&flag) != 0 ) {
            return;
        }
        stateFlags|=flag;
        loop.tryOpenDialog(135,2);
        EffectPool.spawnGlow();
    }
    /**
     * Spawns one flake per active side at its point, with a random x offset of less than
     * screenWidth/10 raw. hitsQueued limits this to once per run.
     */
    private final void notifyHits() {
        if (hitsQueued) {
            return;
        }
        hitsQueued = true;
        int visibilityMask = activeMask;
        for (int p = 0; p < pointCount; p++) {
            for (int side = 0; side < 2; side++) {
                if ((visibilityMask&1)==1) {
                    EffectPool.spawnFlake( ((long)(int)(positions[p]>>32&0xFFFFFFFFL) + randomInt(GameMIDlet.screenWidth/10))<<32 |
                            ((int)(positions[p]&0xFFFFFFFFL) & 0xFFFFFFFFL)
                    );
                }
                visibilityMask >>= 1;
            }
        }
    }
    /**
     * Multiplies two 20.12 values through a long to avoid overflow. Example: 8192 * 6144 >> 12 =
     * 12288, that is 2.0 * 1.5 = 3.0.
     */
    static final int fixedMul(int a, int b) {
        return (int)(((long)a * b) >> 12);
    }
    /**
     * Divides two 20.12 values by shifting the dividend first. Example: fixedDiv(4096, 8192) =
     * 2048, that is 0.5. b must not be 0, since long division by zero throws.
     */
    private static final int fixedDiv(int a, int b) {
        return (int)(((long)a<<12)/b);
    }
    /**
     * Binary search of inverseTable for an entry within 0x23C of x<<4, returning its index as
     * degrees. x is a 20.12 ratio between 0 and 1.0. Example: x = 4096 becomes 65536, and the
     * search ends at index 45.
     */
    private static final int arcToAngle(int x) {
        int val = x<<4;
        int low=0;
        int high = inverseTable.length-1;
        int middle = (low + high) / 2;
        int middleValue = inverseTable[middle], distance;
        if ( (distance=middleValue-val) < 0 ) {
            distance = -distance;
        }
        while( distance >= 0x23C) {
            if (middleValue > val) {
                high = middle - 1;
            } else {
                low = middle+1;
            }
            // Stops when the range has shrunk to its top, so the search always ends even when no
            // entry is close enough.
            if ( (middle = (low + high) / 2) >= high)
                return middle;
            middleValue = inverseTable[middle];
            if ( (distance=middleValue-val) < 0 ) {
                distance = -distance;
            }
        }
        return middle;
    }
    // projects vector onto direction
    private static final long projectVector(long direction, long vector) {
        // Returns the projection of vector onto direction: direction scaled by dot / |direction|².
        // Example: direction (4096, 0) with vector (8192, 4096) gives dot 8192, factor 8192 and
        // result (8192, 0).
        int vecx = (int)(direction>>32&0xFFFFFFFFL);
        int vecy = (int)(direction&0xFFFFFFFFL);
        int lengthSq = fixedMul(vecx, vecx) + fixedMul(vecy, vecy);
        int dot = fixedMul(vecx, (int)(vector>>32&0xFFFFFFFFL)) + fixedMul(vecy, (int)(vector&0xFFFFFFFFL));
        // A zero direction returns the vector unchanged instead of dividing by zero.
        if (lengthSq == 0) {
            return vector;
        } else {
            int factor = (int)(((long)dot<<12)/lengthSq);
            return ( ((long)fixedMul(vecx, factor)<<32) | fixedMul(vecy, factor)&0xFFFFFFFFL );
        }
    }

    /**
     * Tests which side of the line through origin along direction the point lies on. It is true
     * when direction.x*rel.y - direction.y*rel.x is positive, with rel = point - origin, up to the
     * rounding of the fixed-point slopes. Example: direction (1, 0) is true for points with
     * greater y than the origin.
     */
    static final boolean isOnSameSide ( long direction, long origin, long point) {
        int vecX3 = (int)(point>>32&0xFFFFFFFFL) - (int) (origin>>32&0xFFFFFFFFL);
        int vecY3 = (int)(point&0xFFFFFFFFL) - (int) (origin&0xFFFFFFFFL);

        int vecX	= (int)(direction>>32&0xFFFFFFFFL);
        int vecY	= (int)(direction&0xFFFFFFFFL);
        // A point straight above or below the origin is judged by direction.x alone, and a zero
        // direction.x returns false.
        if (vecX3 == 0) {
            if (vecX > 0 && vecY3 > 0) {
                return true;
            }
            if (vecX >= 0 || vecY3 >= 0) {
                return false;
            } else {
                return true;
            }
        } else {
            if (vecX==0) {
                if (vecY < 0) {
                    return vecX3 > 0;
                } else {
                    if (vecX3 < 0) {
                        return true;
                    }
                    return false;
                }
            } else {
                // Compares slopes instead of multiplying, and flips the comparison when the two x
                // values have opposite signs, because dividing by a negative reverses the
                // inequality.
                int vecSlopeX = (int)(((long)vecY3<<12)/vecX3);
                int vecSlopeY = (int)(((long)vecY<<12)/vecX);
                if (vecX3 > 0 && vecX > 0 || vecX3 < 0 && vecX < 0) {
                    return vecSlopeX > vecSlopeY;
                } else {
                    return vecSlopeX < vecSlopeY;
                }
            }
        }
    }
    /**
     * Returns (r·sin(angle+90), -r·sin(angle)), so angle 0 points along +x and angle 90 along -y.
     * Example: polarVector(90, 4096) is (0, -4096).
     */
    static final long polarVector(int angle, int radius) {
        return ( ( (long)sinScaled(angle+90, radius)<<32) | (-sinScaled(angle, radius)&0xFFFFFFFFL));
    }
    /**
     * Returns an angle from 0 to 359 degrees, with y taken as given, so (0, 5) gives 90 and (-3,
     * 0) gives 180. A zero vector returns 270. Octants use the smaller-over-larger ratio through
     * arcToAngle(), so equal components, as in (7, 7), give 90 - 45 = 45.
     */
    private static final int vectorAngle(long vector) {
        int x = (int)(vector>>32&0xFFFFFFFFL);
        int y = (int)(vector&0xFFFFFFFFL);
        if (x == 0) {
            if (y > 0) {
                return 90;
            } else {
                return 270;
            }
        }
        if (y == 0) {
            if (x > 0) return 0;
            else return 180;
        }
        int gradientX = x < 0 ? -x : x;
        int gradientY = y < 0 ? -y : y;
        if (x > 0) {
            if (y > 0) {
                if (gradientX > gradientY) {
                    return arcToAngle(fixedDiv(gradientY,gradientX));
                } else {
                    return 90-arcToAngle(fixedDiv(gradientX,gradientY));
                }
            } else {
                if (gradientX > gradientY) {
                    return 360-arcToAngle(fixedDiv(gradientY,gradientX));
                } else {
                    return 270+ arcToAngle(fixedDiv(gradientX,gradientY));
                }
            }
        } else {
            if (y> 0) {
                if (gradientX>gradientY) {
                    return 180 - arcToAngle(fixedDiv(gradientY,gradientX));
                } else {
                    return 90 + arcToAngle(fixedDiv(gradientX,gradientY));
                }
            } else {
                if (gradientX>gradientY) {
                    return 180+arcToAngle(fixedDiv(gradientY,gradientX));
                }
                else {
                    return 270- arcToAngle(fixedDiv(gradientX,gradientY));
                }
            }
        }
    }
    /**
     * Returns a value from 0 to limit-1, since the remainder of nextInt() is smaller than limit in
     * size. limit must be positive and non-zero.
     */
    static final int randomInt(int limit) {
        int output = random.nextInt() % limit;
        if (output < 0)
            return -output;
        else
            return output;
    }
    /**
     * Brings angle into 0 to 359, including negatives, reads sinTable by quadrant symmetry and
     * scales by (raw*scale)>>16. Example: sinScaled(90, 4096) = 65536*4096>>16 = 4096;
     * sinScaled(270, 4096) = -4096.
     */
    final static int sinScaled(int angle, int scale) {
        long rawSine = 0;
        angle %= 360;
        if (angle < 0)
            angle+=360;
        switch(angle/90) {
            case 0:
                rawSine = sinTable[angle];
                break;
            case 1:
                rawSine = sinTable[180-angle];
                break;
            case 2:
                rawSine = -sinTable[angle-180];
                break;
            case 3:
                rawSine = -sinTable[360-angle];
                break;
        }
        return (int)((rawSine*scale) >> 0x10);
    }
    /**
     * Component-wise v1 - v2, with each half wrapping as a 32-bit int.
     */
    private static final long subtractVectors(long v1, long v2) {
        int x1=(int)(v1>>32&0xFFFFFFFFL);
        int y1=(int)(v1&0xFFFFFFFFL);
        int x2=(int)(v2>>32&0xFFFFFFFFL);
        int y2=(int)(v2&0xFFFFFFFFL);
        return ( ((long)(x1-x2))<<32) | ((long) (y1 - y2) & 0xFFFFFFFFL);
    }
    /**
     * Bit-by-bit square root that treats a as unsigned and returns floor(sqrt(a)). Each of the 16
     * rounds brings in two more bits of a and keeps the next root bit when 4r+1 fits in the
     * remainder. Example: 50 gives 7.
     */
    static final int integerSqrt(int a) {
        int remHi = 0;
        int remLo = a;
        int root  = 0;
        for (int i = 0; i < 16; i++) {
            root += root;
            remHi = (remHi << 2) + (remLo >>> 30);
            remLo <<= 2;
            int divisor = root + root + 1;
            if (divisor <= remHi) {
                remHi -= divisor;
                root++;
            }
        }
        return root;
    }
    static final int minInt(int a, int b) {
        return a < b ? a : b;
    }
    static final int maxInt(int a, int b) {
        return a > b ? a : b;
    }
}
