// Stand-in for the Facebook SDK's Facebook class (sign-in service, not rebuilt): only its DialogListener.
package com.facebook.android;

import android.os.Bundle;

public class Facebook {

	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
