// Stand-in for the host's com.zenrero.util.TimeZoneUtil.
package com.zenrero.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeZoneUtil {

	/** The time read in the first zone, written in the second, both in the given format. */
	public String convertTimeZone(String time, String format, String fromZoneId, String toZoneId) throws ParseException {
		SimpleDateFormat in = new SimpleDateFormat(format);
		in.setTimeZone(TimeZone.getTimeZone(fromZoneId));
		SimpleDateFormat out = new SimpleDateFormat(format);
		out.setTimeZone(TimeZone.getTimeZone(toZoneId));
		return out.format(in.parse(time));
	}
}
