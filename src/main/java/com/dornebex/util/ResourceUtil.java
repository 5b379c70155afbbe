/*
 * Resolves a string resource name to its id in the app's own package; getIdentifier gives 0 for an
 * unknown name.
 */
package com.dornebex.util;

import android.content.Context;

public class ResourceUtil {
	//按名称取本应用的字符串资源id
	public static int getStringId(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
