/**
 * Returns a new canvas, MIDI player or score controller on every call, and keeps no state.
 */
public final class Factory {

    public static final SoftKeyCanvas newCanvas()            { return new SoftKeyCanvas(); }
    public static final MidiPlayer newMidiPlayer()           { return new MidiPlayer(); }
    public static final ScoreController newScoreController() { return new ScoreController(); }
}
