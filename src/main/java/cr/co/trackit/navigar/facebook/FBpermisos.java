/*
 * Application subclass that configures the Simple Facebook library once when the process starts.
 * It sets the app id, namespace, the photo, email and publish permissions, and a friends default
 * audience into one configuration object. Since onCreate here runs before any activity, the
 * configuration is in place for every later Simple Facebook use in the app.
 */
package cr.co.trackit.navigar.facebook;

import android.app.Application;

import com.facebook.SessionDefaultAudience;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.utils.Logger;

public class FBpermisos extends Application {

    final private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
    final private static String APP_NAMESPACE = "navigar";

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes the library's logger include stack traces in its debug output.
        Logger.DEBUG_WITH_STACKTRACE = true;
	 	// Set the Permissions for the App
		Permission[] permissions = new Permission[] {
			    Permission.USER_PHOTOS,
			    Permission.EMAIL,
			    Permission.PUBLISH_ACTION 
			};

		// Set your appId, namespace (optional), and permissions, etc.
		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
			    .setAppId(APP_ID)
			    .setNamespace(APP_NAMESPACE)
			    .setPermissions(permissions)
			    .setDefaultAudience(
			    	SessionDefaultAudience.FRIENDS)
			    .build();
		
		// Stored globally in the library, so it applies process-wide rather than to one activity.
		SimpleFacebook.setConfiguration(configuration);
    }
    
	public static void main(String[] args) {
	}

}
