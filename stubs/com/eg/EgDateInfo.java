// Stand-in for the host's com.eg.EgDateInfo: the manager's time zone is the JVM's default.
package com.eg;

import java.util.TimeZone;

public class EgDateInfo {

	public TimeZone getRealTimeZone() {
		return TimeZone.getDefault();
	}
}
