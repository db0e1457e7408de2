/*
 * Builds a centered loading dialog, either plain or with a message, and keeps the most recently
 * created one in a static field. Each factory call replaces that field, and dismiss clears it only
 * when the dialog being dismissed is still the one stored.
 */
package com.beldarix.read;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.beldarix.R;
import com.beldarix.utils.LogUtil;

/**
 * 进度对话框
 */
public class ProgressDialog extends Dialog {
	
	/**
	 * Holds the dialog from the latest createLoadingDialog or createMessageDialog call; null after
	 * that dialog is dismissed.
	 */
	private static ProgressDialog instance=null;

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static ProgressDialog createLoadingDialog(Context context){
		instance = new ProgressDialog(context, R.style.reader_loading_dialog);
		instance.setContentView(R.layout.reader_loading_dialog);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		return instance;
	}

	public static ProgressDialog createMessageDialog(Context context,String message){
		instance = new ProgressDialog(context, R.style.reader_loading_dialog);
		instance.setContentView(R.layout.reader_loading_message_dialog);
		instance.getWindow().getAttributes().gravity = Gravity.CENTER;
		TextView views = (TextView) instance.findViewById(R.id.msg_tv);
		views.setText(message);
		return instance;
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {		
		if(instance==null) return;
	}

	@Override
	public void dismiss() {
		// Any Throwable from the framework dismiss is logged rather than rethrown, so the static
		// reference below is still cleared.
		try {
			super.dismiss();
		} catch (Throwable e) {
			LogUtil.logException(e);
		}
		if (instance == this) {
			instance = null;
		}
	}

}
