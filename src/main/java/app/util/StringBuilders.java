package app.util;

import java.io.File;

/**
 * Small string and time helpers shared across the app (the release build outlined them into
 * R8's GeneratedOutlineSupport).
 */
public final class StringBuilders {

	private StringBuilders() {
	}

	/** A builder holding the given parts, appended in order. */
	public static StringBuilder create(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb;
	}

	/** The given parts joined, e.g. concat("Error: ", e) or concat(builder, name, ".jpg"). */
	public static String concat(Object... parts) {
		return create(parts).toString();
	}

	/** The current time in milliseconds, also used as the id/timestamp of a new event. */
	public static long now() {
		return System.currentTimeMillis();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
