/**
 * The score screen: local score tables, or the online score service.
 */
public interface Listener extends GameScreen {

    void start(GameMIDlet midlet, ScriptScreen screen, SoftKeyCanvas canvas);

    /** Enters a score into a table (-1: time statistics for the service); returns the rank. */
    int submitScore(int table, int[] values, String name);
}
