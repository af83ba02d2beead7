/*
 * First screen. It initializes StaticData and then takes one of three paths. A link with the
 * expected prefix and a pid or geo parameter goes straight to MainActivity. An intent with a
 * crashReport extra shows a dialog that offers to mail the report or restart. Otherwise a
 * background thread waits about three seconds and then opens Terms. isRunning ties the timer to
 * the back key, so leaving early cancels the move to Terms.
 */
package cr.co.trackit.navigarnica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import cr.co.trackit.navigar.utils.StaticData;

public class SplashScreen extends Activity {
    private boolean isRunning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the shared data is ready before any other setup.
        StaticData.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        String data = getIntent().getDataString();
        if (data != null && data.startsWith("http://places.example/?")) {
            Uri uri = getIntent().getData();
            String geo = uri.getQueryParameter("geo");
            String pid = uri.getQueryParameter("pid");
            // Either parameter alone is enough; the missing one is passed as a null extra.
            if (pid != null || geo != null) {
                Intent intent = new Intent(this, MainActivity.class);
                // Clears any activities above an existing MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("geo", geo);
                intent.putExtra("pid", pid);
                startActivity(intent);
                finish();
                return;
            }
        }
        String crash = getIntent().getStringExtra("crashReport");
        if (crash == null) {
            startSplash();
        } else {
            showCrashDialog(crash);
        }
    }
    public void showCrashDialog(final String report) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App Crashed");
        // Device details form a header above the report text. The dialog itself shows only a fixed
        // bilingual message.
        String reporteestructura="";
          reporteestructura+= "Build " + Build.VERSION.SDK_INT + "\n";
          reporteestructura+= "Release " + Build.VERSION.RELEASE + "\n";
          reporteestructura+= "Model " + Build.MODEL + "\n";
          reporteestructura+= "Device " + Build.DEVICE + "\n";
          reporteestructura+= "HARDWARE " + Build.HARDWARE + "\n";
          reporteestructura+= "MANUFACTURER " + Build.MANUFACTURER;
          reporteestructura +=  "\n\n";
          final String reporteCompleto=reporteestructura+report;
          builder.setMessage("Oops! The app crashed, reporting the issue will help us to fix the problem . \n\n" +
        		  "Oops! La app ha fallado, reporta el inconveniente para ayudarnos a repararlo . \n\n");
        DialogInterface.OnClickListener listener = new  DialogInterface.OnClickListener() {
            @Override 
            public void onClick(DialogInterface dialog, int which) 
            { 
                // The positive button sends the report through a mail chooser and closes; the
                // negative button starts the normal splash flow.
                if (which == DialogInterface.BUTTON_POSITIVE) {    
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);  
                    sendIntent.setType("text/html");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@crashreports.example"});
                    sendIntent.putExtra(Intent.EXTRA_TEXT, reporteCompleto);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "App Crashed");
                    startActivity(Intent.createChooser(sendIntent, "Send Mail via:"));  
                    finish();
                }
                else {
                    startSplash();
                }
            }
        };
        // Not cancelable, so one of the two buttons must be pressed.
        builder.setCancelable(false);
        builder.setPositiveButton("Send Report", listener);
        builder.setNegativeButton("Restart", listener);
        builder.create().show();
    }

    private void startSplash() {
        isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long firstTime = System.currentTimeMillis();
                    // firstTime is taken just before this, so delay is about 3000 ms and the
                    // thread sleeps roughly three seconds.
                    long delay = 3000 - (System.currentTimeMillis() - firstTime);
                    if (delay > 100)
                        Thread.sleep(delay);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // This is in finally, so doFinish is posted even if the sleep is interrupted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doFinish();
                        }
                    });
                }			
            }
        }).start();
    }

    private synchronized void doFinish() {
        // Runs at most once: the flag is cleared before leaving, and a back press that clears it
        // first stops the move to Terms.
        if (isRunning) {
            isRunning = false;
            Intent intent = new Intent(this, Terms.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clearing the flag here makes the pending doFinish do nothing.
            isRunning = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
