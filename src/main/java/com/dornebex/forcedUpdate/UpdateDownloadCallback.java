/*
 * Download listener; its AllSAME constant is also the success code of CompareSignNameUtil.compare.
 */
package com.dornebex.forcedUpdate;

public interface UpdateDownloadCallback {
	//包名与签名都一致
	int AllSAME = 3;

	void onProgress(int progress);

	void onDownloadResult(boolean result);
}
