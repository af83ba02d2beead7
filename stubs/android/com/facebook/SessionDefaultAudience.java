// Stand-in for the Facebook SDK's SessionDefaultAudience (sign-in service, not rebuilt).
package com.facebook;

public enum SessionDefaultAudience {
	/**
	 * Only FRIENDS here; the SDK's enum also has NONE, ONLY_ME and EVERYONE.
	 */
	FRIENDS
}
