/*
 * A non-cancelable two-button alert. Its Builder collects the message, the two button texts and
 * their listeners. Create puts leftText on BUTTON_POSITIVE and rightText on BUTTON_NEGATIVE, and
 * registers the Builder itself for both. The Builder's onClick then forwards each click to the
 * positive or negative listener by the button's id.
 */
package com.dornebex.forcedUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

//更新提示框：左按钮确定，右按钮取消
public class UpdateWarnDialog extends AlertDialog {

	public UpdateWarnDialog(Context context) {
		super(context);
	}

	public static class Builder implements DialogInterface.OnClickListener {
		private Activity activity;
		private String message;
		private String leftText;
		private String rightText;
		private DialogInterface.OnClickListener positiveListener;
		/**
		 * Both listeners must be set before a button is clicked, since onClick calls the chosen
		 * one without a null check.
		 */
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setLeftText(String leftText) {
			this.leftText = leftText;
		}

		public void setRightText(String rightText) {
			this.rightText = rightText;
		}

		public void setPositiveButton(DialogInterface.OnClickListener listener) {
			this.positiveListener = listener;
		}

		public void setnegativeButton(DialogInterface.OnClickListener listener) {
			this.negativeListener = listener;
		}

		public UpdateWarnDialog Create() {
			UpdateWarnDialog dialog = new UpdateWarnDialog(activity);
			dialog.setMessage(message);
			dialog.setButton(BUTTON_POSITIVE, leftText, this);
			dialog.setButton(BUTTON_NEGATIVE, rightText, this);
			// Back presses can't close it, so one of the two buttons has to.
			dialog.setCancelable(false);
			return dialog;
		}

		//按钮点击时才取监听，Create()之后设置的监听也生效
		@Override
		public void onClick(DialogInterface dialog, int which) {
			(which == BUTTON_POSITIVE ? positiveListener : negativeListener).onClick(dialog, which);
		}
	}
}
