package com.melnenia.lib.logic;

import android.content.Context;
import android.net.Uri;

public class BuildSetting {
	private final static String ip_prod = "api.vendor.example";
	private final static String ip_external_test = "apitest1.vendor.example";

	/**
	 * Stored server address such as "http://127.0.0.1:8080"; when set, its scheme and authority
	 * replace the given ones.
	 */
	public final static String SERVER_ADDRESS_PREF = "com.melnenia.settings.server_address";

	/**
	 * https, unless a server address is stored.
	 */
	public static String getScheme(Context ctx) {
		String result = "https";

		Uri address = getServerAddress(ctx);
		if (address != null)
			result = address.getScheme();

		return result;
	}

	public static String getAuthority(Context ctx) {
		String result = "";

		Uri address = getServerAddress(ctx);
		if (address != null)
			return address.getEncodedAuthority();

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

	private static Uri getServerAddress(Context ctx) {
		String address = (String) Preferences.instance(ctx).getParamPref(SERVER_ADDRESS_PREF, "");
		return address.isEmpty() ? null : Uri.parse(address);
	}

	/**
	 * Every request path starts with this version prefix, including trailing slash.
	 */
	public static String getPath(Context ctx) {
		return "/v1/";
	}
}
