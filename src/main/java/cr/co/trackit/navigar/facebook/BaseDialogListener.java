/*
 * Base Facebook dialog listener with default error and cancel handling, leaving the remaining
 * callbacks to subclasses; errors are logged and cancel is ignored.
 */
package cr.co.trackit.navigar.facebook;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public abstract class BaseDialogListener implements Facebook.DialogListener {

    public void onFacebookError(FacebookError e) {
    	e.printStackTrace();
    }
    
    public void onError(DialogError e) {
    	Log.e("Facebook", e.getMessage());
    	e.printStackTrace();
    }

    public void onCancel() { }
    
}
