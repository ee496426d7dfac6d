public final class Factory {

    public static final SoftKeyCanvas newPrimary()      { return new SoftKeyCanvas(); }
    public static final MidiPlayer newMidiPlayer()      { return new MidiPlayer(); }
    public static final ScoreController newTertiary()   { return new ScoreController(); }
}
