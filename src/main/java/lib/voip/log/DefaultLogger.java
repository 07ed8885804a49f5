package lib.voip.log;

/** The default logger: writes to android.util.Log. */
public class DefaultLogger extends common.util.log.Logger {
}
