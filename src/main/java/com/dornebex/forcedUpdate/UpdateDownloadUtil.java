/*
 * Downloads an update package on a background thread into info's path and name. It reads the total
 * length from the first response, sends a Range request on later calls to resume from info's
 * completed length, writes through a RandomAccessFile and keeps info's completed length current.
 * Progress is reported at most every 200 ms, and the final result goes to the callback.
 */
package com.dornebex.forcedUpdate;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

//网络资源下载
public class UpdateDownloadUtil {
	private boolean isStop;
	private int completedLen = 0;
	/**
	 * isTimeOut marks a resumed download: the response length then covers only the remaining
	 * bytes. Example: for a 4 MB file resumed at 1 MB, the header says 3 MB; after 2 MB more,
	 * downloadSize is 3 MB and progress is 3/(1+3), or 75.
	 */
	public void downLoad(final UpdateInfo info, final boolean isTimeOut, final UpdateDownloadCallback callback){
		//开启子线程下载更新包
		new Thread(new Runnable() {
			@Override
			public void run() {
					
				byte[] buffer=new byte[1024*8];
		    	int len=0;
		    	RandomAccessFile raf;
		    	URL url;
				try {
					File dir = new File(info.getPath());
					if(!dir.exists()){
						dir.mkdirs();
					}
					File file =new File(info.getPath() + "/" + info.getName());
					// "rwd" mode writes file content to storage as each write happens.
					raf = new RandomAccessFile(file,"rwd");
					url = new URL(info.getUrl());//下载路径
					HttpURLConnection conn=(HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					conn.setRequestMethod("GET");//数据请求方式为get
					// Reading the header connects; a missing content-length makes parseLong throw
					// NumberFormatException, which reports failure.
					if(info.getContentLen()==0){
						info.setContentLen(Long.parseLong(conn.getHeaderField("content-length")));
					}else{
						conn.setRequestProperty("Range","bytes="+ info.getCompletedLen() + "-" + info.getContentLen());
					}
					// Truncating to the completed length drops any bytes past the resume point
					// before appending.
					raf.setLength(info.getCompletedLen());
					raf.seek(info.getCompletedLen());
					conn.connect();
					
					BufferedInputStream bis =new BufferedInputStream(conn.getInputStream());
					long sTime = System.currentTimeMillis();
					// Start offset, kept for the progress formula in resumed downloads.
					completedLen = (int) info.getCompletedLen();
					while (!isStop && (len = bis.read(buffer))!= -1) {
						raf.write(buffer, 0, len);
						info.setCompletedLen(info.getCompletedLen() + len);
						int downloadSize = (int) info.getCompletedLen();
						long eTime = System.currentTimeMillis(); 
						if(eTime - sTime >200){
							int progress = 0;
							if(isTimeOut){
								progress = (int)(downloadSize*100.0f/(completedLen+Long.parseLong(conn.getHeaderField("content-length"))));
							}else{
								progress = (int)(downloadSize*100.0f/(Long.parseLong(conn.getHeaderField("content-length"))));
							}

							sTime = eTime;
							if(callback!=null){
								callback.onProgress(progress);
							}
							Log.i("SHLog","进度"+downloadSize);
						}
					}
					bis.close();
					raf.close();
					conn.disconnect();
					// len is -1 only at end of stream; a loop stopped by isStop reports no result.
					if(len==-1){
						callback.onDownloadResult(true);
					}
				} catch (IOException | NumberFormatException e) {
					callback.onDownloadResult(false);
					e.printStackTrace();
					Log.i("SHLog", e.toString());
				}
			}
		}).start();
	}

}
