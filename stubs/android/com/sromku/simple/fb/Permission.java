// Stand-in for simple-fb's Permission (not served): the permissions the app asks for.
package com.sromku.simple.fb;

/**
 * Constants carry no permission string here, unlike the library's.
 */
public enum Permission {
	USER_PHOTOS, EMAIL, PUBLISH_ACTION
}
