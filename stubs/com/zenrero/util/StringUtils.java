// Stand-in for the host's com.zenrero.util.StringUtils.
package com.zenrero.util;

public class StringUtils {

	/** True for null or blank text. */
	public static boolean isNull(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Replaces every occurrence of find, literally. */
	public static String replace(String source, String find, String with) {
		return source.replace(find, with);
	}
}
