package com.melnenia.lib.logic;

import android.content.Context;

public class BuildSetting {
	private final static String ip_prod = "api.vendor.example";
	private final static String ip_external_test = "apitest1.vendor.example";

	/**
	 * Scheme is fixed regardless of the context or server id.
	 */
	public static String getScheme(Context ctx) {
		String result = "https";

		return result;
	}

	public static String getAuthority(Context ctx) {
		String result = "";

		// Server id comes from preferences and defaults to 0; every id other than 0 maps to the
		// test host.
		switch (Global.getIDServer(ctx)) {
		case 0: // prod
			result = ip_prod;
			break;
		case 1: // external test
			result = ip_external_test;
			break;
		default: // external test
			result = ip_external_test;
			break;
		}

		return result;
	}

	/**
	 * Every request path starts with this version prefix, including trailing slash.
	 */
	public static String getPath(Context ctx) {
		String result = "/v1/";

		return result;
	}
}
