// Stand-in for the host's com.zenrero.ini.IniUI: the manager's language is the JVM's default.
package com.zenrero.ini;

import java.util.Locale;

public class IniUI {

	private static final IniUI instance = new IniUI();

	public static IniUI getInstance() {
		return instance;
	}

	public String getDefaultLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
