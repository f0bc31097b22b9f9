// Stand-in for the host's com.eg.EgTablesInfo: alert messages read from host-data.properties.
package com.eg;

import java.util.Hashtable;
import java.util.Map;

public class EgTablesInfo {

	public EgTablesInfo(String name) {
	}

	/** The message of the measure "testId:measureId", its $placeholders filled from the table. */
	public String getMeasureAlert(String key, String language, Hashtable table) {
		String message = EgMappingInfo.hostData.getProperty("alert." + key, key);
		for (Object entry : table.entrySet()) {
			Map.Entry field = (Map.Entry) entry;
			if (field.getValue() instanceof String) {
				message = message.replace((String) field.getKey(), (String) field.getValue());
			}
		}
		return message;
	}
}
