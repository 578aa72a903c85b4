/*
 * Stand-in for the outside facade library's message dialog: a message with a positive and a
 * negative button; a null listener just closes it.
 */
package com.samsoft.facade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CCommonDlg {
	private final Context mContext;
	private final AlertDialog.Builder mBuilder;
	private AlertDialog mDialog = null;
	private boolean mCancelable = true;

	public CCommonDlg(Context context, boolean hasPositive, boolean hasNegative) {
		mContext = context;
		mBuilder = new AlertDialog.Builder(context);
	}

	public void setMessage(String msg) {
		mBuilder.setMessage(msg);
	}

	public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		setPositiveButton(mContext.getString(textId), listener);
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		mBuilder.setPositiveButton(text, listener);
	}

	public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		setNegativeButton(mContext.getString(textId), listener);
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		mBuilder.setNegativeButton(text, listener);
	}

	public void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		mBuilder.setCancelable(cancelable);
		if (mDialog != null) {
			mDialog.setCancelable(cancelable);
		}
	}

	public void show() {
		if (mDialog == null) {
			mDialog = mBuilder.create();
			mDialog.setCancelable(mCancelable);
		}
		mDialog.show();
	}

	public void hide() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
