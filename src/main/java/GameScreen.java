import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameMIDlet runs while RecordStorage.getLevel() selects it.
 */
public interface GameScreen {

    /** Advances the screen; time counts from the moment the current script screen was entered. */
    void update(int elapsed, int time);

    void paint(Graphics g, boolean needUpdate);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void commandSelected(Command command);

    /** Called once when the screen becomes the active one. */
    void onActivate();

    /** Carries out the screen change that the last update asked for. */
    void applyPending();
}
