/*
 * Runs a menu system described by a compact byte script loaded from the resource "m". The
 * constructor reads the script header and the per-key character sets. loadScreen positions a
 * reader at one screen's record and sets its type and two targets, and the next update call builds
 * that screen through buildScreen. Key presses and soft-key commands only set pending fields,
 * which update applies once per frame, so input never acts while a screen is being parsed. Entry
 * actions are bit masks decoded by runOpcodes, and RecordStorage holds the current screen number,
 * the stored slots and one remembered cursor row per screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen driven by the script data stored in the resource "m".
 */
public final class ScriptScreen implements GameScreen {
    /** Characters cycled through by each digit key. */
    private static String[] digitLabels = new String[10];

    /** Table read from the script header. */
    private static int[] stateTable;
    /** Per-entry data of the current screen. */
    private static int[][] entryTable;
    /** Labels of the selectable option values. */
    private static String[] itemLabels;
    /** Slot/value pairs read from the script. */
    private static int[] itemIndices;
    /** Number of entries shown. */
    private static int itemCount;
    /** Script buffer. */
    private static byte[] scriptData;
    /** Screen loaded on the forward result. */
    private static int firstTarget;
    /** Screen loaded on the back result. */
    private static int secondTarget;
    /** Type of the current screen. */
    private static int mode;
    /** Script reader. */
    private static DataInputStream reader;
    /** Set when the screen has to be built. */
    private static boolean pendingReset;
    /** Set when the selected entry has to be run. */
    private static boolean actionPending;
    /** Set when the back target has to be loaded. */
    private static boolean backPending;
    /** Pending cursor movement. */
    private static int moveDelta;
    /** Pending value change. */
    private static int valueDelta;
    /** Canvas holding the soft keys. */
    private static SoftKeyCanvas host;
    /** Commands of the current screen. */
    private static Command[] menuCommands;
    /** Set when the level has to be changed. */
    private static boolean dirty;
    /** Level to switch to. */
    private static int nextLevel;
    /** Value sent as "clk" with the service request. */
    private int clickCode;
    /** Text being entered. */
    private StringBuffer inputBuffer;
    /** Last digit key pressed. */
    private int lastDigit = -1;
    /** Position in the characters of the last digit key. */
    private int cycleIndex;
    /** Time left until the entered character is committed. */
    private int inputTimeout;
    /** Whether the entered character has been committed. */
    private boolean inputCommitted = true;
    /** Slot the entered text is stored in. */
    private int inputSlot;
    /** Input mode: 1 takes digits only. */
    private int inputMode;
    /** Command deleting the last character. */
    private Command deleteCommand;

    /**
     * Loads the script and shows the first screen.
     * 
     * @param hostCanvas canvas holding the soft keys
     */
    public ScriptScreen(final SoftKeyCanvas hostCanvas) {
        // Any failure while reading leaves the screen unloaded, because the exception is dropped.
        try {
            host = hostCanvas;

            reader = new DataInputStream(getClass().getResourceAsStream("m"));
            // The script is read into a fixed 870-byte buffer. The loop is needed because one read
            // call may return fewer bytes than asked, and it ends at end of stream or when the
            // buffer is full.
            scriptData = new byte[870];
            int read = 0;
            int n;
            while (read < scriptData.length
            && (n = reader.read(scriptData, read, scriptData.length - read)) > 0) {
                read += n;
            }
            reader.close();
            // From here on every read goes through the in-memory copy, so loadScreen can reopen it
            // at offset 0 as often as needed.
            reader = new DataInputStream(new ByteArrayInputStream(scriptData));

            int i = 0;
            stateTable = new int[9];
            // Header layout: one unsigned byte with the screen count, then two bytes per screen
            // that loadScreen follows, then nine ints, then a signed short giving a block length
            // to skip, then ten character sets.
            int screenCount = readValue(2);
            skip(screenCount * 2);
            for (i = 0; i < stateTable.length; i++) {
                stateTable[i] = readValue(4);
            }

            int j = readValue(3);
            skip(j);
            i = 0;
            // Each set is a length byte followed by one byte per character, so only character
            // codes up to 255 can be stored. Set i is the one cycled by digit key i.
            do {
                StringBuffer sb = new StringBuffer();
                int k = readValue(2);
                for (int l = 0; l < k; l++) {
                    sb.append((char) readValue(2));
                }

                digitLabels[i] = sb.toString();
            } while (++i < digitLabels.length);

            reader.close();
            reader = null;

            // Holds one remembered cursor row per screen, indexed by screen number minus one.
            RecordStorage.values = new int[screenCount];

            // The screen itself is built by the first update call, because loadScreen only sets
            // pendingReset.
            loadScreen(5);

        } catch (Exception ignored) { }
    }

    /**
     * Returns the table read from the script header.
     * 
     * @return the table
     */
    public int[] getStateTable() {
        return stateTable;
    }

    /**
     * Shows a screen that was built outside the script.
     * 
     * @param m screen type
     * @param count entry count, or the input mode for text input
     * @param commands commands to show
     */
    public void enter(final int m, final int count, final Command[] commands) {
        // The screen type and count are set directly instead of being parsed from the script, and
        // the cursor row is reset to 0.
        mode = m;
        itemCount = count;
        RecordStorage.value = 0;

        // For text entry the count argument becomes the input mode and the text always goes to
        // string slot 0. The trailing underscore marks the cursor.
        if (mode == 3) {
            deleteCommand = new Command(ResourceLoader.getString(194),
            Command.CANCEL, 1);
            inputMode = count;
            inputSlot = 0;

            String str = RecordStorage.getStringSlot(0);
            inputBuffer = new StringBuffer();
            if (str != null) {
                inputBuffer.append(str);
            }

            TextPanel.setText(inputBuffer.toString() + "_");
        }

        menuCommands = commands;
        // With null commands the soft keys stay as loadScreen cleared them.
        if (menuCommands != null) {
            refreshCommands();
        }
    }

    /**
     * Starts loading the given script screen.
     * 
     * @param index screen number
     */
    public void loadScreen(final int index) {
        // Screen number 22 has no record. Instead it runs action bit 1 for the entry under the
        // cursor, which opens the address only on screen 23 and otherwise just queues level 4.
        if (index == 22) {
            runOpcodes(2);
            return;
        }

        reader = new DataInputStream(new ByteArrayInputStream(scriptData));
        // Entry k of the offset table starts at byte 2k-1, after the count byte. Worked example:
        // index 5 skips 9 bytes, reads the short at bytes 9-10, then skips that many bytes past
        // byte 11 to reach the screen record.
        skip(2 * index - 1);
        skip(readValue(3));
        // The reader stays open and positioned after the fields read here, because buildScreen
        // continues reading from this exact position.
        mode = readValue(2);

        if (mode == 7) {
            // jump to the screen selected by a stored value
            readValue(2);
            // A type 7 record is an unused byte, a slot number, then a byte table. The int stored
            // in that slot is the byte offset into the table, so a value of 2 picks the third byte
            // as the next screen number, and the call recurses until it reaches a screen of
            // another type.
            int slot = readValue(2);
            int val = RecordStorage.getIntSlot(slot);
            skip(val);
            loadScreen(readValue(2));

        } else {
            firstTarget = readValue(2);
            secondTarget = readValue(2);

            // Types 4 to 6 select levels 1 to 3 and build no menu. All other types use level 0 and
            // are built on the next update.
            switch (mode) {
            case 4:
                nextLevel = 1;
                break;
            case 5:
                nextLevel = 2;
                break;
            case 6:
                nextLevel = 3;
                break;
            default:
                nextLevel = 0;
                pendingReset = true;
                break;
            }

            // The level switch is deferred to applyPending, which closes the panel there rather
            // than in the middle of loading.
            if (RecordStorage.getLevel() != nextLevel) {
                RecordStorage.dirty = false;
                dirty = true;
            }
            // The current screen number is kept in RecordStorage, where buildScreen, runOpcodes
            // and update read it back.
            RecordStorage.setMode(index);
        }

        // Old soft keys are removed here. New ones are installed only by buildScreen or enter, so
        // the screen has no commands until then.
        if (menuCommands != null) {
            for (int i = 0; i < menuCommands.length; i++) {
                if (menuCommands[i] != null) {
                    host.clearSoftKey(menuCommands[i]);
                }
            }
        }

        menuCommands = null;
        deleteCommand = null;
    }

    /**
     * Builds the current screen from the script.
     */
    private void buildScreen() {
        // Continues the record left open by loadScreen: a background colour byte, then the title
        // string index as a short.
        int bgColor = readValue(2);
        int title = readValue(3);

        // This one-row default lets the text page types use entryTable[0].
        entryTable = new int[1][8];
        if (mode == 2) {
            // A type 2 box is inset by 20 pixels on every side and shows only the title text. It
            // returns before the reader is closed and before any commands are set, and update
            // closes it on the action key or when moving down past the end.
            TextPanel.openBox(20, 20,
                GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 0xff, bgColor,
                new int[] { -1, -1, -1 });
            TextPanel.setText(ResourceLoader.getString(title));
            return;

        } else {
            int imgIndex = readValue(4);
            Image image = ResourceLoader.getImage(imgIndex);
            String caption = ResourceLoader.getString(title);
            // A non-zero signed byte hides the caption.
            int hideCaption = readValue(1);
            if (hideCaption != 0) {
                caption = null;
            }

            // Menu commands
            int commandCount = readValue(2);
            menuCommands = new Command[commandCount];
            for (int i = 0; i < commandCount; i++) {
                // Each command is a label string index (short) followed by a command type byte.
                // Java evaluates the arguments left to right, so the label is read before the
                // type.
                menuCommands[i] = new Command(
                    ResourceLoader.getString(readValue(3)), readValue(2), 1);
            }

            if (mode == 0) {
                itemCount = 0;

                // On screen 41 the entries come from the locale names, not the script. The cursor
                // starts on the language stored in int slot 2, which is also saved as this
                // screen's remembered row.
                if (RecordStorage.getMode() == 41) {
                    // language list
                    String[] languages = ResourceLoader.getLocaleNames();
                    TextPanel.openList(languages.length, image,
                        ResourceLoader.getString(title), bgColor, 0, 0, -1, -1,
                        null);
                    for (int i = 0; i < languages.length; i++) {
                        TextPanel.setItem(i, null, languages[i], 0);
                        itemCount++;
                    }
                    RecordStorage.value = RecordStorage.values[
                        RecordStorage.getMode() - 1] = RecordStorage.getIntSlot(2);

                    // update highlighted item
                    TextPanel.scroll(0);


                } else {
                    int menuSize = readValue(2);
                    TextPanel.openList(menuSize, image, caption, bgColor, 0,
                        0, -1, -1, null);
                    // Columns of entryTable: 0 option slot, 1 target screen, 2 action bits, 3
                    // label count, 4 first label in itemLabels, 5 byte count in itemIndices, 6
                    // first byte there, 7 entry state.
                    entryTable = new int[menuSize][8];
                    // The screen-wide totals of labels and index bytes come before the entries, so
                    // both arrays are filled using running offsets.
                    itemLabels = new String[readValue(2)];
                    itemIndices = new int[readValue(2)];
                    int ofsLabel = 0;
                    int ofsIdx = 0;
                    for (int i = 0; i < menuSize; i++) {
                        int slotIndex = readValue(2);
                        int entryState = readValue(2);
                        // A zero state byte keeps the entry enabled. Otherwise the real state is
                        // the counter of the entry's slot, and state 1 hides the entry.
                        if (entryState != 0) {
                            entryState = RecordStorage.getCounter(slotIndex);
                        }
                        // Hidden entries are not counted, so rows stay compact and each cursor row
                        // matches a visible entry. A hidden entry's state write is overwritten by
                        // the next entry.
                        entryTable[itemCount][7] = entryState;
                        if (entryState == 1) {
                            // hidden entry: skip its data
                            skip(8);
                            int labelCount = readValue(2);
                            skip(Math.min(1, labelCount) + 2 * labelCount);
                            skip(readValue(2));
                        } else {
                            entryTable[itemCount][0] = slotIndex;
                            String subtitle = ResourceLoader.getString(
                                readValue(3));
                            Image img = ResourceLoader.getImage(readValue(4));
                            entryTable[itemCount][1] = readValue(2);
                            entryTable[itemCount][2] = readValue(2);
                            int numLabels = readValue(2);
                            entryTable[itemCount][3] = numLabels;
                            entryTable[itemCount][4] = ofsLabel;
                            if (numLabels > 0) {
                                // the entry selects one of several values
                                entryTable[itemCount][0] = readValue(2);
                                // Worked example: labels starting at offset 4 with a stored value
                                // of 2 show itemLabels[6], the third label. The stored value must
                                // be below the label count.
                                int x = ofsLabel + RecordStorage.getIntSlot(
                                    entryTable[itemCount][0]);
                                for (int i2 = 0; i2 < numLabels; i2++) {
                                    // Every label is shown as the entry's subtitle followed by the
                                    // label in square brackets.
                                    itemLabels[ofsLabel] =
                                        subtitle + " ["
                                        + ResourceLoader.getString(
                                        readValue(3)) + "]";
                                    ofsLabel++;
                                }
                                subtitle = itemLabels[x];
                            }
                            
                            // Index bytes are stored flat as slot, value, slot, value, and action
                            // bit 5 reads them in pairs.
                            int numMIndices = readValue(2);
                            entryTable[itemCount][5] = numMIndices;
                            entryTable[itemCount][6] = ofsIdx;
                            if (numMIndices > 0) {
                                for (int i3 = 0; i3 < numMIndices; i3++) {
                                    itemIndices[ofsIdx] = readValue(2);
                                    ofsIdx++;
                                }
                            }

                            // The row number is the visible count, not the entry's position in the
                            // script.
                            TextPanel.setItem(itemCount, img, subtitle,
                                entryState);

                            itemCount++;
                        }
                    }
                }
            } else {
                String text = null;
                // Type 3 is text entry, with the slot and input mode taken from the script.
                // inputCommitted is cleared so the next update redraws the text with the cursor
                // mark.
                if (mode == 3) {
                    deleteCommand = new Command(ResourceLoader.getString(194),
                    Command.CANCEL, 1);
                    inputSlot = readValue(2);
                    inputMode = readValue(2);

                    text = RecordStorage.getStringSlot(inputSlot);
                    inputBuffer = new StringBuffer();
                    if (text != null) {
                        inputBuffer.append(text);
                    }
                    text = inputBuffer.toString();
                    inputCommitted = false;

                } else if (mode == 1) {
                    text = ResourceLoader.getString(readValue(3));
                }
                // A text page has a single entry, whose target is the forward target and whose
                // action byte and pair bytes follow in the script. Column 6 stays 0, so the pairs
                // start at the front of itemIndices.
                entryTable[0][7] = 0;
                entryTable[0][1] = firstTarget;
                entryTable[0][2] = readValue(2);
                int indexCount = readValue(2);
                entryTable[0][5] = indexCount;
                itemIndices = new int[indexCount * 2];
                for (int i = 0; i < indexCount; i++) {
                    itemIndices[i] = readValue(2);
                }

                TextPanel.openPage(image, caption, bgColor, 0, 
                    0, -1, -1, null);
                TextPanel.setText(text);
            }
        }

        try {
            reader.close();
        } catch (Exception ex) { }
        reader = null;

        // Restores the cursor row remembered for this screen, indexed by screen number minus one.
        RecordStorage.value = 
            RecordStorage.values[RecordStorage.getMode() - 1];

        refreshCommands();
        TextPanel.scroll(0);
    }

    /**
     * Puts the commands of the current screen on the soft keys.
     */
    private void refreshCommands() {
        // Every command is cleared before it is set, so repeated calls do not add duplicates.
        // menuCommands must be non-null here.
        if (deleteCommand != null) {
            host.clearSoftKey(deleteCommand);
        }
        for (int i = 0; i < menuCommands.length; i++) {
            host.clearSoftKey(menuCommands[i]);
            // while text is entered the delete command replaces BACK
            if (mode == 3 && inputBuffer.length() != 0
            && menuCommands[i].getCommandType() == Command.BACK) {
                continue;
            } else {
                host.setSoftKey(menuCommands[i], null);
            }
        }
        // While text is present the delete command takes the place of BACK. keyPressed calls this
        // when the length reaches 1, and editInput calls it when the length drops to 0.
        if (mode == 3 && inputBuffer.length() != 0) {
            host.setSoftKey(deleteCommand, null);
        }
    }

    /**
     * Runs the actions whose bits are set, highest bit first.
     * 
     * @param action action bits
     */
    private void runOpcodes(int action) {
        // Decodes action as a bit mask from bit 7 down: bit i counts as set when the remaining
        // value is at least 2^i, and it is subtracted after its case runs. Worked example: action
        // 33 runs bit 5 (store pairs), then bit 0 (load the target), so slots are written before
        // the next screen reads them. Bits 3, 4, 6 and 7 are consumed without an effect.
        for (int i = 7; i >= 0; i--) {
            int bit = 1;
            for (int k = 0; k < i; k++) {
                bit <<= 1;
            }
            if (action < bit) {
                continue;
            }
            // The target comes from the entry under the cursor, so RecordStorage.value must be a
            // valid row of entryTable.
            int target = entryTable[RecordStorage.value][1];

            switch (i) {
            case 0: // go to the target screen
                // Going from screen 5 to screen 23 resets the click value sent in the address.
                if (RecordStorage.getMode() == 5) {
                    if (target == 23) {
                        clickCode = 0;
                    }
                }

                // The target screen opens with its cursor on the first row.
                RecordStorage.values[target - 1] = 0;

                loadScreen(target);
                break;

            case 1: // open the more-games URL
                // Only screen 23 opens the address. On any screen, level 4 is then queued for
                // applyPending.
                if (RecordStorage.getMode() == 23) {
                    GameMIDlet midlet = GameMIDlet.getInstance();
                    String url = RecordStorage.moreGamesUrl;
                    if (url != null) {
                        // Worked example: a stored address ending in '?' gets "aid=75&clk=0"
                        // appended directly, and any other ending first gets '&'. The carrier
                        // follows, then the language code at the index stored in int slot 2.
                        if (url.charAt(url.length() - 1) != '?') {
                            url = url + "&";
                        }
                        url = url + "aid=75";
                        url = url + "&clk=" + clickCode;
                        String carrier = RecordStorage.carrier;
                        if (carrier != null) {
                            url = url + "&car=" + carrier;
                        }
                        String localeCodes[] = ResourceLoader.getLocaleCodes();
                        url = url +
                            "&lng=" + localeCodes[RecordStorage.getIntSlot(2)];

                        // The canvas and sound are stopped before the address is handed to the
                        // platform.
                        midlet.canvas.setActive(false);
                        midlet.soundPlayer.pause();

                        try {
                            midlet.platformRequest(url);
                        } catch (Exception ex) { }
                    }
                }

                nextLevel = 4;
                dirty = true;
                break;

            case 2: // step the selected value
            case 5: // store the slot/value pairs
                if (i == 2) {
                    // Worked example with 3 labels: value 2 and delta +1 gives 3 % 3 = 0. Value 0
                    // and delta -1 gives -1, which Java's remainder keeps negative, so it wraps to
                    // 2. The label count is the modulus and must be above zero.
                    int value =
                        RecordStorage.getIntSlot(
                            entryTable[RecordStorage.value][0]);
                    int max = entryTable[RecordStorage.value][3];
                    value = (value + valueDelta) % max;
                    if (value < 0) {
                        value = max - 1;
                    }
                    RecordStorage.setIntSlot(
                        entryTable[RecordStorage.value][0], value);

                    int x = entryTable[RecordStorage.value][4];
                    // The row text is replaced by the label for the new value.
                    TextPanel.setItem(
                        RecordStorage.value, null, itemLabels[x + value], 0);
                    TextPanel.scroll(0);

                } else {
                    int indexCount = entryTable[RecordStorage.value][5];
                    int x = entryTable[RecordStorage.value][6];

                    // iterates in pairs (index, value)
                    int c = 0;
                    // Example: the bytes 3, 1, 7, 0 set int slot 3 to 1 and int slot 7 to 0.
                    while (c < indexCount) {
                        int index = itemIndices[x + c];
                        c++;
                        int value = itemIndices[x + c];
                        c++;
                        RecordStorage.setIntSlot(index, value);
                    }
                }
                break;
            default:
            }

            action -= bit;
        }
    }

    /**
     * Loads the screen belonging to a result.
     * 
     * @param result 1 for the first target, 2 for the second
     */
    public void handleResult(final int result) {
        // Level 0 is set before the load, and a level screen target then queues its own level
        // through dirty. Any other result leaves the screen unchanged.
        RecordStorage.setLevel(0);

        switch (result) {
        case 1:
            loadScreen(firstTarget);
            break;

        case 2:
            loadScreen(secondTarget);
            break;

        default:
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void applyPending() {
        // The panel is closed before the level change. Clearing dirty makes this run once per
        // request.
        if (dirty) {
            TextPanel.close();
            RecordStorage.setLevel(nextLevel);
            dirty = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onActivate() { 


    }

    /**
     * {@inheritDoc}
     */
    public void update(final int elapsed, final int time) {
        // The character commit timeout counts down by elapsed and stops at 0.
        inputTimeout -= elapsed;
        inputTimeout = Math.max(0, inputTimeout);
        // When the timeout runs out the pending character is committed. lastDigit is reset so the
        // same key starts a new character, and input mode 0 gets the cursor mark back. This only
        // happens while the text is under 20 characters.
        if (inputTimeout == 0 && !inputCommitted && mode == 3
        && inputBuffer.length() < 20) {
            lastDigit = -1;
            String str = inputBuffer.toString();
            if (inputMode == 0) {
                str = str + "_";
            }
            TextPanel.setText(str);
            TextPanel.scroll(0);
            inputCommitted = true;
        }

        // The screen is built one frame after loadScreen. Moves, value changes and actions queued
        // before the build are dropped so they do not act on the new screen.
        if (pendingReset) {
            buildScreen();
            pendingReset = false;
            moveDelta = 0;
            valueDelta = 0;
            actionPending = false;
        }

        if (moveDelta != 0) {
            if (mode == 0) {
                // The cursor only moves within 0 to itemCount-1, and the new row is remembered for
                // this screen.
                if (RecordStorage.value + moveDelta >= 0 && RecordStorage.value
                + moveDelta < itemCount) {
                    // move the cursor
                    RecordStorage.value += moveDelta;
                    TextPanel.scroll(moveDelta);
                    RecordStorage.values[RecordStorage.getMode() - 1] = 
                        RecordStorage.value;
                }

            } else if (mode == 2 && moveDelta == 1 && TextPanel.isAtEnd()) {
                // In a type 2 box, moving down past the end leaves through the back target.
                TextPanel.close();
                loadScreen(secondTarget);

            } else {
                TextPanel.scroll(moveDelta);
            }
            moveDelta = 0;
        }

        if (valueDelta != 0) {
            // Left and right only change option entries, meaning action exactly 4 and state 0. The
            // row check keeps the index inside entryTable.
            if (mode == 0 && RecordStorage.value < entryTable.length && 
                entryTable[RecordStorage.value][2] == 4
                && entryTable[RecordStorage.value][7] == 0) {
                    runOpcodes(4);
            }
            valueDelta = 0;
        }
        if (actionPending) {
            actionPending = false;
            // The action key closes a type 2 box through the back target.
            if (mode == 2) {
                TextPanel.close();
                loadScreen(secondTarget);
            } else if (RecordStorage.getMode() == 41) {
                // change language
                RecordStorage.setIntSlot(2, RecordStorage.value);
                TextPanel.close();
                loadScreen(firstTarget);

            } else {
                // Entries whose state is not 0 ignore the action key. Action 4 runs with a delta
                // of +1, so the action key steps the option forward.
                if (entryTable[RecordStorage.value][7] == 0) {
                    int action = entryTable[RecordStorage.value][2];
                    if (action == 4) {
                        valueDelta = 1;
                        runOpcodes(action);
                        valueDelta = 0;
                    } else {
                        runOpcodes(action);
                    }
                }
            }
        }

        // Back is applied last, after any action of the same frame.
        if (backPending) {
            loadScreen(secondTarget);
            backPending = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void paint(final Graphics g, final boolean needUpdate) {
        TextPanel.paint(g);
    }

    /**
     * {@inheritDoc}
     */
    public void keyPressed(final int keyCode, final int gameAction) {

        // During text entry every key goes to the editor. Other screen types only record pending
        // moves for update.
        if (mode == 3) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                int value = keyCode - Canvas.KEY_NUM0;
                // Input mode 1 appends the digit itself, since adding 48 gives the character codes
                // of '0' to '9'.
                if (inputMode == 1) {
                    editInput((char) (value + 48));
                } else {
                    // Pressing the same digit again before the commit replaces the last character
                    // with the next one in that key's set. Worked example: with a four-character
                    // set, presses one to four give indexes 0 to 3, and a fifth press wraps to 0.
                    if (value == lastDigit) {
                        cycleIndex = (cycleIndex + 1) 
                            % digitLabels[value].length();
                        inputBuffer.setCharAt(inputBuffer.length() - 1, 
                            digitLabels[value].charAt(cycleIndex));
                        RecordStorage.setStringSlot(inputSlot, 
                            inputBuffer.toString());
                    } else {
                        cycleIndex = 0;
                        editInput(
                            digitLabels[value].charAt(cycleIndex));
                    }
                }

                // The first character swaps BACK for the delete command.
                if (inputBuffer.length() == 1) {
                    refreshCommands();
                }
                lastDigit = value;
                // Each digit restarts the 1200 timeout, counted in update's elapsed units. The
                // text is shown without the cursor mark while the character can still change.
                inputTimeout = 1200;
                TextPanel.setText(inputBuffer.toString());
                TextPanel.scroll(0);

            } else if (keyCode == Canvas.KEY_POUND 
            || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                // Pound or down ends the cycle at once, so the next update commits the character.
                inputTimeout = 0;
                lastDigit = -1;
            }
            // This is cleared on every key so that the next update with the timeout at 0 redraws
            // the text.
            inputCommitted = false;

            // Key code -8 deletes only when there is text, because editInput removes a character
            // without checking.
            if (keyCode == -8 && mode == 3 && inputBuffer.length() != 0) {
                // delete the last character
                editInput((char) 0);
            }

        } else {
            // Keys 2, 8, 5, 4 and 6 act like up, down, fire, left and right.
            if (keyCode == Canvas.KEY_NUM2) {
                moveDelta = -1;
            } else if (keyCode == Canvas.KEY_NUM8) {
                moveDelta = 1;
            } else if (keyCode == Canvas.KEY_NUM5) {
                actionPending = true;
            } else if (keyCode == Canvas.KEY_NUM4) {
                valueDelta = -1;
            } else if (keyCode == Canvas.KEY_NUM6) {
                valueDelta = 1;

            } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
            || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
                // other keypad keys are ignored
            } else {
                // Keys outside the keypad are mapped through their game action.
                if (gameAction == Canvas.UP) {
                    moveDelta = -1;
                } else if (gameAction == Canvas.DOWN) {
                    moveDelta = 1;
                } else if (gameAction == Canvas.FIRE) {
                    actionPending = true;
                } else if (gameAction == Canvas.LEFT) {
                    valueDelta = -1;
                } else if (gameAction == Canvas.RIGHT) {
                    valueDelta = 1;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void keyReleased(final int keyCode, final int gameAction) {
        
    }

    /**
     * {@inheritDoc}
     */
    public void commandSelected(final Command command) {

        // Commands only set pending flags, except EXIT, which runs action bit 1 at once for the
        // entry under the cursor.
        switch (command.getCommandType()) {
        case Command.CANCEL:
            if (mode == 3 && inputBuffer.length() != 0) {
                editInput((char) 0);
            }
            break;

        case Command.BACK:
            // Back only acts on menu, text page and text entry screens, and it loads the back
            // target in the next update.
            if (mode == 0 || mode == 1 || mode == 3) {
                backPending = true;
            }
            break;

        case Command.OK:
            actionPending = true;
            break;

        case Command.EXIT:
            runOpcodes(2);
            break;

        default:
        }
    }

    /**
     * Adds a character to the entered text, or deletes the last one.
     * 
     * @param c character to add, 0 to delete
     */
    private void editInput(final char c) {
        // A value of 0 means delete, so callers must check that the text is not empty first.
        // Deleting also ends any key cycle, and an emptied field puts BACK back on the soft keys.
        if (c == 0) { 
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            inputCommitted = false;
            lastDigit = -1;
            if (inputBuffer.length() == 0) {
                refreshCommands();
            }
        } else if (inputBuffer.length() < 20) {
            // Text is capped at 20 characters. At the cap, a new character overwrites the last
            // one.
            inputBuffer.append(c);
        } else {
            inputBuffer.setCharAt(inputBuffer.length() - 1, c);
        }
        // Every edit is saved to the slot at once, so the stored string matches the field.
        RecordStorage.setStringSlot(inputSlot, inputBuffer.toString());
    }

    /**
     * Reads a value from the script, or skips bytes for a negative size.
     * 
     * @param size 1 signed byte, 2 unsigned byte, 3 short, 4 int
     * @return the value read, 0 on error
     */
    private static int readValue(final int size) {
        // Errors such as reading past the end yield 0, so a short script reads as zeros instead of
        // failing. Ranges: size 1 gives -128..127, size 2 gives 0..255, size 3 a signed short and
        // size 4 an int. A negative size skips that many bytes and returns 0.
        int result = 0;
        try {
            switch (size) {
            case 1:
                result = reader.readByte();
                break;
            case 2:
                result = reader.readUnsignedByte();
                break;
            case 3:
                result = reader.readShort();
                break;
            case 4:
                result = reader.readInt();
                break;
            default:
                skip(-size);
            }
        } catch (Exception ex) { }
        return result;
    }

    /**
     * Skips bytes of the script.
     * 
     * @param ofs number of bytes
     */
    private static void skip(final int ofs) {
        try {
            // skipBytes may skip fewer bytes at the end of the data, and errors are ignored.
            reader.skipBytes(ofs);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets one of the result targets.
     * 
     * @param stateId 1 for the first target, otherwise the second
     * @param state screen number
     */
    public void setTarget(final int stateId, final int state) {
        // SmsScreen uses id 2 to choose the screen that handleResult(2) loads.
        switch (stateId) {
        case 1:
            firstTarget = state;
            break;

        default:
            secondTarget = state;
        }
    }

}
