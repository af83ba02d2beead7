// Stand-in for simple-fb's SimpleFacebook (not served): holds the global configuration.
package com.sromku.simple.fb;

public class SimpleFacebook {

	private static SimpleFacebookConfiguration sConfiguration;

	public static void setConfiguration(SimpleFacebookConfiguration configuration) {
		// Only stored; nothing here reads it, unlike the library.
		sConfiguration = configuration;
	}
}
