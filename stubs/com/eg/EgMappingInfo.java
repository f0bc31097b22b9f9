// Stand-in for the host's com.eg.EgMappingInfo: test and component type names read from host-data.properties.
package com.eg;

import java.io.InputStream;
import java.util.Properties;

public class EgMappingInfo {

	static final Properties hostData = new Properties();

	static {
		try (InputStream in = EgMappingInfo.class.getResourceAsStream("host-data.properties")) {
			hostData.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public EgMappingInfo(String language) {
	}

	public String getTestDescription(String testId) {
		return hostData.getProperty("test." + testId, testId);
	}

	public String getComponentTypeDescription(String componentType) {
		return hostData.getProperty("type." + componentType, componentType);
	}
}
