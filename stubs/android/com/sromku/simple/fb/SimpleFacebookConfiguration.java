// Stand-in for simple-fb's SimpleFacebookConfiguration (not served): keeps the values its Builder is given.
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

public class SimpleFacebookConfiguration {

	private String mAppId;
	private String mNamespace;
	private Permission[] mPermissions;
	private SessionDefaultAudience mDefaultAudience;

	public static class Builder {

		private SimpleFacebookConfiguration mConfiguration = new SimpleFacebookConfiguration();

		public Builder setAppId(String appId) {
			mConfiguration.mAppId = appId;
			return this;
		}

		public Builder setNamespace(String namespace) {
			mConfiguration.mNamespace = namespace;
			return this;
		}

		public Builder setPermissions(Permission[] permissions) {
			mConfiguration.mPermissions = permissions;
			return this;
		}

		public Builder setDefaultAudience(SessionDefaultAudience audience) {
			mConfiguration.mDefaultAudience = audience;
			return this;
		}

		/**
		 * Hands back the same object each time, so setters called later still change it; the
		 * library builds a fresh one.
		 */
		public SimpleFacebookConfiguration build() {
			return mConfiguration;
		}
	}
}
