// Stand-in for the host's com.eg.EgSSL. SSL is built into the JDK, so there is nothing to switch on.
package com.eg;

public class EgSSL {

	private static final EgSSL instance = new EgSSL();

	public static EgSSL getInstance() {
		return instance;
	}

	public static void enableSSL() {
	}
}
