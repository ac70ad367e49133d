/*
 * Builds a Dialog from a caller-supplied layout, binding an optional title view and two optional
 * buttons by id so callers can set their texts and click listeners. setCustomDialog must run first
 * with the needed ids non-zero, because every setter uses its field without a null check.
 * showUpdateDialog does not use the receiving dialog's own views: it builds and shows a fresh
 * CustomDialog at the bottom of the screen. Its positive button unzips an archive on a worker
 * thread, then reports the result and, on success, starts RestartWebViewActivity.
 */
package com.synoza.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.synoza.appdialog.DownloadManagerTask;
import com.synoza.appdialog.R;
import com.synoza.appdialog.RestartWebViewActivity;

import java.io.File;

public class CustomDialog extends Dialog {
	private TextView title;
	
	private Button positiveButton;
	private Button negativeButton;
	
	public CustomDialog(Context context,int theme) {
		super(context,theme);
	}
	
	public CustomDialog(Context context) {
		super(context,R.style.dialog);		
	}
	
	/**
	 * An id of 0 skips that lookup and leaves the field as it was; lookups search only inside
	 * mView, which then becomes the content view.
	 */
	public void setCustomDialog(View mView,int pos_bt,int neg_bt,int title_id){
		if(title_id!=0){
			title= (TextView) mView.findViewById(title_id);
		}
		
		if(pos_bt!=0){
			positiveButton = (Button) mView.findViewById(pos_bt);
		}
		if(neg_bt!=0){
			negativeButton = (Button) mView.findViewById(neg_bt);
		}
		super.setContentView(mView);
	}
	
	public void setOnTitleText(String titleText){
		title.setText(titleText);
	}
	
	
	public void setOnPositiveButtonText(String positiveButtonText){
		positiveButton.setText(positiveButtonText);
	}
	
	public void setOnPositiveListener(View.OnClickListener listener){
		positiveButton.setOnClickListener(listener);
	}

	public void setOnNegativeButtonText(String negativeButtonText){
		negativeButton.setText(negativeButtonText);
	}
	
	public void setOnNegativeListener(View.OnClickListener listener){
		negativeButton.setOnClickListener(listener);
	}
	
	/**
	 * fullunzip selects DownloadManagerTask.fullUnzip, otherwise doUnzip, and each is given
	 * saveZipFile and fileFolder.
	 */
	public void showUpdateDialog(final Context mContext,final boolean fullunzip,final File saveZipFile ,final File fileFolder){
		final CustomDialog dialog = new CustomDialog(mContext);
	
		View mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_toast,null);
		dialog.setCustomDialog(mView, R.id.positiveButton, R.id.negativeButton, R.id.toast_title);
		// Touches outside the dialog do not dismiss it, so it closes only through a button or the
		// back key.
		dialog.setCanceledOnTouchOutside(false);
		String bt_no = mContext.getResources().getString(R.string.download_toast_bt_n);
		String bt_yes = mContext.getResources().getString(R.string.yes_btn);		
		String title = mContext.getResources().getString(R.string.download_toast_info);
		
		dialog.setOnTitleText(title);
		
		// Declining only dismisses the dialog, and no unzip runs.
		dialog.setOnNegativeListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
		dialog.dismiss();
		}
		});
		
		dialog.setOnNegativeButtonText(bt_no);
		dialog.setOnPositiveButtonText(bt_yes );
		
		dialog.setOnPositiveListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Unzipping runs on a worker thread and its result is shown on the UI thread; the
				// button stays disabled meanwhile, so that a second tap starts no second unzip.
				v.setEnabled(false);
				new Thread(new Runnable() {

					@Override
					public void run() {
						int result = Config.NON_UPDATE;
						DownloadManagerTask download = new DownloadManagerTask();

						if( fullunzip ){
							result = download.fullUnzip(saveZipFile, fileFolder);
						}else{
							result = download.doUnzip(saveZipFile, fileFolder);
						}
						// result is assigned more than once, so it is not effectively final; this
						// copy lets the posted Runnable capture it.
						final int unzipResult = result;
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								// Only TO_UPDATE (1) counts as success; NON_UPDATE (0) and the
								// Config error codes fall through to the error toast. Both
								// branches dismiss the dialog first.
								if( unzipResult == Config.TO_UPDATE) {

									dialog.dismiss();
									Toast.makeText(mContext,R.string.install_finish,Toast.LENGTH_LONG).show();
									Intent intent = new Intent();
									intent.setClass(mContext, RestartWebViewActivity.class);
									mContext.startActivity(intent);

								} else {

									dialog.dismiss();
									Toast.makeText(mContext,R.string.versioncheck_error,Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}).start();
			}
		});
		
		// Gravity is set on the window before show, so the dialog appears at the bottom.
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.show();
	}
	
}
