/*
 * Drives a forced app update. The constructor builds a confirm dialog, a progress dialog and an
 * UpdateInfo for release.apk under shgame on external storage. updateGame shows the confirm
 * dialog: accepting starts UpdateDownloadUtil with this object as callback, and declining reports
 * false to ForceUpdateCallback. Download progress feeds the progress dialog; on success the file
 * is checked by CompareSignNameUtil against md5 and either installed or an error dialog is shown
 * through mHandler on the main thread. A failed download leads to a dialog that can resume it with
 * isTimeOut set.
 */
package com.dornebex.forcedUpdate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dornebex.util.ResourceUtil;
import com.dornebex.util.SHLog;

public class UpdateGame implements UpdateDownloadCallback{
	private UpdateWarnDialog.Builder warnBuilder;
	private UpdateWarnDialog updateWarnDialog;
	private UpdateProgressDialog.Builder progressBuilder;
	private UpdateProgressDialog updateProgressDialog;
	private ForceUpdateCallback forceUpdateCallback;
	private UpdateDownloadCallback updateDownloadCallback;
	private UpdateInfo updateInfo;
	private UpdateDownloadUtil updateDownloadUtil;
	private final String dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/shgame";//下载路径
	private final String fileName = "release.apk";//文件名称
	private Activity activity;
	private String url = "";
	private String md5 = "";
	private String installPath;


	public UpdateGame(Activity activity,UpdateCheckInfo updateCheckInfo){
		this.activity = activity;
		url = updateCheckInfo.getUrl();
		md5 = updateCheckInfo.getMd5();

		//构建APP版本更新
		warnBuilder = new UpdateWarnDialog.Builder(activity);
		warnBuilder.setLeftText(activity.getString(ResourceUtil.getStringId(activity,"sh_update")));
		warnBuilder.setMessage(activity.getString(ResourceUtil.getStringId(activity, "sh_issure_update")));
		warnBuilder.setRightText(activity.getString(ResourceUtil.getStringId(activity, "sh_cancel")));
		updateWarnDialog = warnBuilder.Create();

		//更新进度条
		progressBuilder = new UpdateProgressDialog.Builder(activity);
		updateProgressDialog = progressBuilder.Create();


		updateInfo = new UpdateInfo(fileName, dir, url);
		updateDownloadUtil = new UpdateDownloadUtil();
		// Points download callbacks at this object, so onProgress and onDownloadResult receive
		// UpdateDownloadUtil's reports.
		setUpdateDownloadCallback(this);
	}

	//APP版本更新
	public void updateGame(final ForceUpdateCallback forceUpdateCallback){
		this.forceUpdateCallback = forceUpdateCallback;
		warnBuilder.setPositiveButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// false because this is a fresh download, so progress is measured against the full
				// length.
				updateDownloadUtil.downLoad(updateInfo,false, updateDownloadCallback);
				updateProgressDialog.show();
				dialog.dismiss();
			}
		});
		warnBuilder.setnegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				forceUpdateCallback.callback(false);
			}
		});
		updateWarnDialog.show();
	}

	//安装APP
	private void install(Activity activity,String installPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + installPath), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}


	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so UpdateGame must be
	 * built on a thread with one; onDownloadResult runs on the download thread and posts here to
	 * reach it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SIGN_DIFFERENT:
					showErrorDialog(activity,SIGN_DIFFERENT);
					break;
				case APPID_DIFFERENT:
					showErrorDialog(activity,APPID_DIFFERENT);
					break;
				case TIMEOUT_ERROR:
					showErrorDialog(activity,TIMEOUT_ERROR);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * These codes are also matched against CompareSignNameUtil.compare's return value.
	 */
	public static final int SIGN_DIFFERENT = 0;
	public static final int APPID_DIFFERENT = 1;
	public static final int TIMEOUT_ERROR = 2;
	private void showErrorDialog(Activity activity,final int type){
		// Replaces warnBuilder with a new builder, so the confirm dialog's builder is no longer
		// held.
		warnBuilder = new UpdateWarnDialog.Builder(activity);
		warnBuilder.setLeftText(activity.getString(ResourceUtil.getStringId(activity, "sh_continue_download")));
		warnBuilder.setMessage(activity.getString(ResourceUtil.getStringId(activity, "sh_update_sign_error")));
		warnBuilder.setRightText(activity.getString(ResourceUtil.getStringId(activity, "sh_cancel")));
		warnBuilder.setPositiveButton(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// updateInfo still holds the total and completed lengths, so this call sends a
				// Range request and resumes.
				if(type==TIMEOUT_ERROR){
					updateDownloadUtil = new UpdateDownloadUtil();
					updateDownloadUtil.downLoad(updateInfo,true, updateDownloadCallback);
				}else if(type == SIGN_DIFFERENT){
					// Sets progress to 99 and posts APPID_DIFFERENT after 15 s, which shows this
					// dialog again.
					progressBuilder.setProgress(99);
					mHandler.sendEmptyMessageDelayed(APPID_DIFFERENT,15000);
				}else{
					progressBuilder.setProgress(99);
					mHandler.sendEmptyMessageDelayed(APPID_DIFFERENT,15000);
				}
				dialog.dismiss();
			}
		});
		warnBuilder.setnegativeButton(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				forceUpdateCallback.callback(false);
			}
		});
		warnBuilder.Create().show();
	}

	@Override
	public void onProgress(int progress) {
		progressBuilder.setProgress(progress);
	}

	@Override
	public void onDownloadResult(boolean result) {
		if(result){
			CompareSignNameUtil compareSignNameUtil = new CompareSignNameUtil();
			// Built from the same dir and fileName given to UpdateInfo, so it points at the
			// downloaded file.
			installPath = dir + "/" + fileName;
			int res = compareSignNameUtil.compare(activity,installPath,md5);
			switch(res){
				case SIGN_DIFFERENT:
					SHLog.i("签名不一致");
					mHandler.sendEmptyMessage(SIGN_DIFFERENT);
					break;
				case APPID_DIFFERENT:
					SHLog.i("包名不一致");
					mHandler.sendEmptyMessage(APPID_DIFFERENT);
					break;
				case AllSAME:
					install(activity,installPath);
					break;
				default:
					break;
			}
		}else{
			SHLog.i("网络读写超时");
			// Any IOException or missing length in the download arrives here as false and opens
			// the resume dialog.
			mHandler.sendEmptyMessage(TIMEOUT_ERROR);
		}
	}

	public void setUpdateDownloadCallback(UpdateDownloadCallback updateDownloadCallback) {
		this.updateDownloadCallback = updateDownloadCallback;
	}
}
