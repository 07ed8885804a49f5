package unique.packagename.messages.model;

/**
 * How the threads list reacts to taps; passed in arguments by ordinal.
 */
public enum MsgThreadsPickMode {
    NORMAL,
    SINGLE,
    MULTIPLE
}
