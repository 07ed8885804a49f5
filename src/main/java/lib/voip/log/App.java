package lib.voip.log;

import common.util.log.Logger;

/** Holds the logger the application sets at start (VippieApplication). */
public class App {
	public static Logger Logger;
}
