/*
 * Drives a short sequence of pages around sending a text message: an info page, a form for the
 * phone number, and success or error pages, each identified by a state number. Keys and commands
 * set pendingState or exitRequested, and update turns these into the next page through showState
 * once per frame. Text pages are drawn by TextPanel, with ScriptScreen providing scrolling and
 * soft keys through enter, while the form takes over the display until it is left. Setting
 * activeState makes applyPending hand control back to ScriptScreen, which loads returnScreen and
 * applies its level change.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Screen sending an SMS message.
 */
public final class SmsScreen implements GameScreen, CommandListener {
    /** GameMIDlet. */
    private GameMIDlet midlet;
    /** Script screen. */
    private ScriptScreen scriptScreen;
    /** Canvas holding the soft keys. */
    private SoftKeyCanvas host;

    /** Command list. */
    private Command[] commands;
    /** Back command. */
    private Command backCommand;
    /** Send command. */
    private Command sendCommand;

    /** State to show next. */
    private int pendingState;
    /** Last state shown. */
    private int lastState;
    /** State shown on the back command. */
    private int returnState;
    /** Result passed on when leaving. */
    private int activeState = 0;
    /** Flag for exit request. */
    private boolean exitRequested;
    /** Message text. */
    private String message = "";
    /** SMS text. */
    public String smsText;
    /** Screen loaded when leaving. */
    public int returnScreen = 5;

    /** A form. */
    private Form form;
    /** A phone number text field. */
    private TextField phoneField;

    /**
     * Initialize this screen.
     * 
     * @param gameMidlet GameMIDlet
     * @param screen script screen
     * @param hostCanvas canvas holding the soft keys
     */
    public void init(final GameMIDlet gameMidlet,
    final ScriptScreen screen, final SoftKeyCanvas hostCanvas) {
        // init must run before onActivate, because showState and applyPending use all three
        // references.
        midlet = gameMidlet;
        scriptScreen = screen;
        host = hostCanvas;
    }

    /**
     * Shows the pending state.
     */
    private void showState() {
        // Clear the commands
        if (commands != null) {
            // The old page's soft keys are removed before the new page sets its own.
            for (int i = 0; i < commands.length; ++i) {
                host.clearSoftKey(commands[i]);
            }
        }
        commands = null;

        int title = 0;
        // By default back leads to state 2, which leaves the screen.
        returnState = 2;

        switch (pendingState) {
        // State 2 sets the result that applyPending reads. The empty page opened below is not
        // painted while activeState is 2.
        case 2:
            activeState = 2;
            break;
            
        case 3:
            title = 150;
            message = ResourceLoader.getString(151);
            commands = new Command[] { 
                new Command(ResourceLoader.getString(7),
                Command.OK, 1),
                new Command(ResourceLoader.getString(9),
                Command.BACK, 1) };
            break;

        case 5:
            title = 152;
            message = ResourceLoader.getString(153);
            commands = new Command[] { 
                new Command(ResourceLoader.getString(7),
                Command.OK, 1) };
            break;

        case 4:
            // The form takes over the display, so the canvas stays inactive until commandAction
            // reactivates it. This state returns before the panel code below.
            host.setActive(false);
            phoneField = new TextField(ResourceLoader.getString(157),
                "", 15, TextField.PHONENUMBER);
            form = new Form(ResourceLoader.getString(158));
            form.append(phoneField);
            form.append(smsText);
            sendCommand = new Command(ResourceLoader.getString(159),
            Command.SCREEN, 1);
            form.addCommand(sendCommand);
            backCommand = new Command(ResourceLoader.getString(10),
            Command.BACK, 1);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(form);
            return;

        case 6:
            title = 154;
            // The Java literal puts a backslash and the letter n twice into the text. Any earlier
            // message, such as the missing-number text, follows it.
            message = ResourceLoader.getString(155) + "\\n\\n" + message;
            // Back from the error page reopens the form.
            returnState = 4;
            commands = new Command[] { 
                new Command(ResourceLoader.getString(9),
                Command.BACK, 1) };
            break;

        default:
        }

        // Mode 1 with one entry gives the page ScriptScreen's scrolling and soft-key handling.
        scriptScreen.enter(1, 1, commands);
        TextPanel.openPage(null, ResourceLoader.getString(title),
            0, 0, 0, -1, -1, null);
        TextPanel.setText(message);
        // The message is cleared after showing, so old text does not reach a later error page.
        message = "";

        lastState = pendingState;
    }

    /**
     * Leaves this screen once a result is set.
     */
    public void applyPending() {
        // A non-zero result makes ScriptScreen load returnScreen for result 2, or its forward
        // target for result 1, and apply the pending level at once. returnScreen then goes back to
        // 5 for the next visit.
        if (activeState != 0) {
            // Remove the commands.
            if (commands != null) {
                for (int i = 0; i < commands.length; ++i) {
                    host.clearSoftKey(commands[i]);
                }
            }
            scriptScreen.setTarget(2, returnScreen);
            scriptScreen.handleResult(activeState);
            scriptScreen.applyPending();
            returnScreen = 5;
            activeState = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onActivate() {
        // Each activation starts at the info page.
        pendingState = 3;
    }

    /**
     * {@inheritDoc}
     */
    public void update(final int elapsed, final int time) {

        if (pendingState != 0) {
            showState();
            pendingState = 0;
        }
        // Confirming on the info page (state 3) opens the form, and on the success page (state 5)
        // it leaves. On other pages it does nothing, and this frame skips ScriptScreen's update.
        if (exitRequested) {
            if (lastState == 3) {
                pendingState = 4;
            } else if (lastState == 5) {
                pendingState = 2;
            }
            exitRequested = false;
            return;
        }

        scriptScreen.update(elapsed, time);
    }

    /**
     * {@inheritDoc}
     */
    public void paint(final Graphics g, final boolean needUpdate) {
        if (activeState != 2) {
            TextPanel.paint(g);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void keyPressed(final int keyCode, final int gameAction) {

        // key 5 or fire confirms
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            // Key 5 and fire never reach ScriptScreen here, so its action handling does not run on
            // these pages.
            exitRequested = true;
        } else {
            scriptScreen.keyPressed(keyCode, gameAction);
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
        switch (command.getCommandType()) {
        case Command.OK:
            exitRequested = true;
            break;

        case Command.BACK:
            // Back goes to the page chosen by the last showState call.
            pendingState = returnState;
            break;
        default:
        }
    }

    /**
     * {@inheritDoc}
     */
    public void commandAction(final Command c, final Displayable s) {
        String url = "sms://" + phoneField.getString();
        if (c == backCommand) {
            // The label test compares String objects with ==, so it holds only for the very same
            // object. When it fails, back drops the form, sets state 2 and reactivates the canvas.
            if ((phoneField != null) && (phoneField.getString().equals("")) 
            && (backCommand.getLabel() == ResourceLoader.getString(9))) {
                pendingState = 4;
            } else {
                form = null;
                phoneField = null;
                pendingState = 2;
                host.setActive(true);
            }
            return;

        } else if (c == sendCommand) {
            try {
                // The form is emptied first, and errors while removing are ignored.
                form.removeCommand(sendCommand);
                form.removeCommand(backCommand);
                form.deleteAll();
            } catch (Exception ex) { }

            if (url.equals("sms://")) {
                // no number entered
                message = ResourceLoader.getString(160);
                pendingState = 6;
                host.setActive(true);
            } else {
                // try to send the sms to the entered number,
                // or show an error.
                MessageConnection clientMsgConn = null;
                try {
                    form.append(ResourceLoader.getString(161));
                    // Opening, sending and closing all happen inside this call, and any exception
                    // leads to the error page. Closing a connection that was never opened throws
                    // into the ignored catch.
                    clientMsgConn = (MessageConnection) Connector.open(url);
                    TextMessage textMsg = (TextMessage)
                        clientMsgConn.newMessage(MessageConnection.TEXT_MESSAGE);

                    textMsg.setAddress(url);
                    textMsg.setPayloadText(smsText);
                    clientMsgConn.send(textMsg);
                    clientMsgConn.close();
                    // Success shows state 5, and the canvas is reactivated on every path.
                    pendingState = 5;
                    host.setActive(true);
                    
                } catch (Exception e) { 
                    try {
                        clientMsgConn.close();
                    } catch (Exception ex) { }
                    pendingState = 6;
                    host.setActive(true);
                }
            }

            // The form is dropped after each send attempt, and showing state 4 again builds a new
            // one.
            form = null;
            phoneField = null;
        }
    }

}
