// Stand-in for simple-fb's Logger (not served): only its stack-trace flag.
package com.sromku.simple.fb.utils;

public class Logger {

	public static boolean DEBUG_WITH_STACKTRACE = false;
}
