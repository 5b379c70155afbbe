/*
 * Getter-only holder that MainActivity builds from the intent extras; md5 is null when the
 * update_md5 extra is missing.
 */
package com.dornebex.forcedUpdate;

//强制更新的检查信息：下载地址与签名MD5
public class UpdateCheckInfo {
	private String url;
	private String md5;

	public UpdateCheckInfo(String url, String md5){
		this.url = url;
		this.md5 = md5;
	}

	public String getUrl() {
		return url;
	}

	public String getMd5() {
		return md5;
	}
}
