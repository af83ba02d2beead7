/*
 * Installed as an uncaught exception handler, it turns a crash into a fresh splash screen launch
 * that carries the stack trace text under crashReport, then ends the process.
 */
package cr.co.trackit.navigar.utils;

import android.app.Activity;
import android.content.Intent;

import cr.co.trackit.navigarnica.SplashScreen;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Relaunches the splash screen with the stack trace, which offers to mail it.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity act;

	public ExceptionHandler(Activity act) {
		this.act = act;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));

		Intent intent = new Intent(act, SplashScreen.class);
		intent.putExtra("crashReport", trace.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(intent);

		// Ends the crashed process at once, so no code keeps running in its broken state.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
