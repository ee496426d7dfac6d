/*
 * Runs the game: the constructor builds the canvas and records the screen size, and startApp
 * starts one thread whose run method makes the sound player, score service, script and SMS
 * screens, then plays the splash until updateSplash returns false. After that, each frame picks
 * the active screen from RecordStorage.getLevel(), applies pending screen changes, hands that
 * screen the keys queued by other threads, updates it and repaints. Keys and soft keys reach the
 * frame loop through keyQueue and pendingCommand under the queue's lock, so screens only see input
 * in the loop's thread. Level 4 saves data and ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet frame: makes the parts, runs the frame loop and hands the keys and soft keys
 * to the screen that RecordStorage.getLevel() selects (0 menus, 1 game, 2 scores, 3 SMS, 4 quit).
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {

    /**
     * Read once from the canvas in the constructor; other classes lay out against these two
     * values.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Set by the constructor, so getInstance returns null until a subclass has been constructed.
     */
    private static GameMIDlet instance;

    /** Frame length in milliseconds. */
    private static final int FRAME = 50;

    public SoftKeyCanvas canvas;
    public MidiPlayer soundPlayer;
    public Listener scoreService;
    public ScriptScreen scriptScreen;
    public SmsScreen smsScreen;

    private Thread thread;
    /**
     * True until the splash loop ends; while true, keys go to this object as a GameScreen, soft
     * keys are dropped and paintGame draws only the splash.
     */
    private boolean splash = true;
    /**
     * Cleared by destroyApp, which may run in another thread, or on level 4; volatile so the frame
     * loop sees the change.
     */
    private volatile boolean running;
    /**
     * Language last loaded; starts at 0, so the locale is reloaded only once slot 2 differs from
     * it.
     */
    private int language;
    /**
     * Key code of the last press handed to a screen, 0 after a release, so resetKeys knows what to
     * release.
     */
    private int heldKey;

    /** Key events (key code, game action; command) waiting for the frame loop. */
    private final int[] keyQueue = new int[32];
    /**
     * Ints in use, always a multiple of three; with 32 ints at most ten events wait, and later
     * ones are dropped until the next frame.
     */
    private int keyCount;
    /**
     * Only the latest soft key waits; a second one before the next frame replaces the first.
     */
    private Command pendingCommand;

    /**
     * instance is set first so that code reached from the factory or the loader can already call
     * getInstance.
     */
    protected GameMIDlet() {
        instance = this;
        canvas = Factory.newCanvas();
        canvas.game = this;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        ResourceLoader.load();
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected abstract void loadSplash();

    protected abstract boolean updateSplash(int delta, int time);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void initGame();

    protected abstract void loadData();

    protected abstract void saveData();

    protected abstract void loadResources();

    protected abstract void updateSoundSetting();

    protected abstract void onPause();

    protected abstract void paintBackground(Graphics graphics);

    public abstract int[][] getLabelIds();

    public abstract String formatScore(int slot, int column, int value);

    /**
     * Reactivates the canvas on every start or resume, but creates the frame thread only the first
     * time.
     */
    protected void startApp() {
        canvas.setActive(true);
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
        onPause();
    }

    /**
     * Only stops the loop and saves; the thread ends when it next checks running.
     */
    protected void destroyApp(boolean unconditional) {
        running = false;
        saveData();
    }

    final void resumeGame() {
        canvas.repaint();
    }

    /**
     * The parts are made in this thread before any frame; scoreService.start receives the script
     * screen and canvas made just above, so it must stay after them.
     */
    public void run() {
        loadSplash();
        soundPlayer = Factory.newMidiPlayer();
        scoreService = Factory.newScoreController();
        scriptScreen = new ScriptScreen(canvas);
        smsScreen = new SmsScreen();
        smsScreen.init(this, scriptScreen, canvas);
        initGame();
        loadData();
        scoreService.start(this, scriptScreen, canvas);
        long start = System.currentTimeMillis();
        long last = start;
        // Both times are taken afresh in the condition: ms since the previous splash frame and
        // since the splash began; e.g. start 1000, last 1050, now 1102 gives 52 and 102.
        while (running && updateSplash((int) (System.currentTimeMillis() - last), (int) (System.currentTimeMillis() - start))) {
            last = System.currentTimeMillis();
            flushKeys();
            frameEnd(last);
        }
        splash = false;
        loadResources();
        // -1 matches no mode, so the first frame sets start to now.
        int mode = -1;
        last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Pending changes are applied before the level check, so a screen that chose level 4
            // during the last update quits on this frame.
            activeScreen().applyPending();
            scriptScreen.applyPending();
            if (RecordStorage.getLevel() == 4) {
                running = false;
                saveData();
                notifyDestroyed();
                return;
            }
            // dirty false marks a newly chosen screen; setting it back to true makes onActivate
            // run once per change.
            if (!RecordStorage.dirty) {
                RecordStorage.dirty = true;
                activeScreen().onActivate();
            }
            if (RecordStorage.getMode() != mode) {
                mode = RecordStorage.getMode();
                // The time given to update counts from here, so it restarts at 0 whenever the mode
                // changes.
                start = now;
            }
            flushKeys();
            activeScreen().update((int) (now - last), (int) (now - start));
            last = now;
            updateSoundSetting();
            // Slot 2 holds the language; a change reloads the locale before this frame is painted.
            if (RecordStorage.getIntSlot(2) != language) {
                language = RecordStorage.getIntSlot(2);
                ResourceLoader.loadLocale(language);
            }
            frameEnd(now);
        }
    }

    /**
     * Paints synchronously, then sleeps for what is left of the 50 ms frame counted from
     * frameStart, but at least 5 ms; e.g. 42 ms of work sleeps 8, 48 ms sleeps 5.
     */
    private void frameEnd(long frameStart) {
        canvas.repaint();
        canvas.serviceRepaints();
        long wait = FRAME - (System.currentTimeMillis() - frameStart);
        try {
            Thread.sleep(wait > 5 ? wait : 5);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Level 1 casts this object to GameScreen, so the concrete subclass must implement it or the
     * cast fails; 2 is the score service, 3 SMS, and every other level the script screen.
     */
    private GameScreen activeScreen() {
        switch (RecordStorage.getLevel()) {
        case 1:
            return (GameScreen) this;
        case 2:
            return scoreService;
        case 3:
            return smsScreen;
        default:
            return scriptScreen;
        }
    }

    /** Hands the queued keys and soft key to the active screen, in the frame loop's thread. */
    private void flushKeys() {
        int[] keys;
        int count;
        Command command;
        // Copies and clears the queue under the lock, then calls the screen outside it, so the
        // canvas thread never waits on screen code.
        synchronized (keyQueue) {
            count = keyCount;
            keys = new int[count];
            System.arraycopy(keyQueue, 0, keys, 0, count);
            keyCount = 0;
            command = pendingCommand;
            pendingCommand = null;
        }
        GameScreen screen = splash ? (GameScreen) this : activeScreen();
        // Each event is three ints: 0 for press or 1 for release, the key code and its game
        // action.
        for (int i = 0; i < count; i += 3) {
            if (keys[i] == 0) {
                heldKey = keys[i + 1];
                screen.keyPressed(keys[i + 1], keys[i + 2]);
            } else {
                heldKey = 0;
                screen.keyReleased(keys[i + 1], keys[i + 2]);
            }
        }
        // During the splash the command taken from the queue is discarded.
        if (command != null && !splash) {
            screen.commandSelected(command);
        }
    }

    /**
     * The game action is looked up here, in the thread that reports the key.
     */
    private void queueKey(int released, int keyCode) {
        synchronized (keyQueue) {
            if (keyCount + 3 <= keyQueue.length) {
                keyQueue[keyCount++] = released;
                keyQueue[keyCount++] = keyCode;
                keyQueue[keyCount++] = canvas.getGameAction(keyCode);
            }
        }
    }

    /** Releases a key still held when the screen changes. */
    protected final void resetKeys() {
        // Sends the release straight to the current screen in the calling thread, not through the
        // queue.
        if (heldKey != 0) {
            activeScreen().keyReleased(heldKey, canvas.getGameAction(heldKey));
            heldKey = 0;
        }
    }

    final void handleKeyPress(int keyCode) {
        queueKey(0, keyCode);
    }

    /**
     * A repeat is queued as one more press.
     */
    final void handleKeyRepeat(int keyCode) {
        queueKey(0, keyCode);
    }

    final void handleKeyRelease(int keyCode) {
        queueKey(1, keyCode);
    }

    final void handleCommand(Command command) {
        synchronized (keyQueue) {
            pendingCommand = command;
        }
    }

    /**
     * Level 1 draws its own background; every other screen is drawn over paintBackground.
     */
    final void paintGame(Graphics graphics) {
        if (splash) {
            paintSplash(graphics);
            return;
        }
        int level = RecordStorage.getLevel();
        if (level != 1) {
            paintBackground(graphics);
        }
        activeScreen().paint(graphics, true);
    }
}
