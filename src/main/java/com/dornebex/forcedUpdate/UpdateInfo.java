/*
 * Plain state for one download. Name, path and url are set only by the constructor, while both
 * lengths start at 0 and change only through their setters.
 */
package com.dornebex.forcedUpdate;

//下载信息：文件名称、下载路径、地址、总长度与已下载长度
public class UpdateInfo {
	private String name;
	private String path;
	private String url;
	/**
	 * Total byte count; it stays 0 until setContentLen is called.
	 */
	private long contentLen;
	private long completedLen;

	public UpdateInfo(String name, String path, String url){
		this.name = name;
		this.path = path;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getUrl() {
		return url;
	}

	public long getContentLen() {
		return contentLen;
	}

	public void setContentLen(long contentLen) {
		this.contentLen = contentLen;
	}

	public long getCompletedLen() {
		return completedLen;
	}

	public void setCompletedLen(long completedLen) {
		this.completedLen = completedLen;
	}
}
