/*
 * A non-cancelable dialog whose whole content is a horizontal ProgressBar. The Builder makes the
 * dialog and keeps its bar, so progress goes through Builder.setProgress. Create must run first,
 * or the bar is still null.
 */
package com.dornebex.forcedUpdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

//下载进度框
public class UpdateProgressDialog extends Dialog {

	public UpdateProgressDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Activity activity;
		private ProgressBar progressBar;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public UpdateProgressDialog Create() {
			UpdateProgressDialog dialog = new UpdateProgressDialog(activity);
			progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
			// Max 100, so progress is a percentage.
			progressBar.setMax(100);
			dialog.setContentView(progressBar);
			dialog.setCancelable(false);
			return dialog;
		}

		//下载线程中调用，ProgressBar可在子线程更新
		public void setProgress(int progress) {
			progressBar.setProgress(progress);
		}
	}
}
