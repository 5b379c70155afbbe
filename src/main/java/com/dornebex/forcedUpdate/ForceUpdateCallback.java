/*
 * One-method callback with a boolean, which MainActivity hands to UpdateGame.updateGame.
 */
package com.dornebex.forcedUpdate;

public interface ForceUpdateCallback {
	void callback(boolean isUpdate);
}
