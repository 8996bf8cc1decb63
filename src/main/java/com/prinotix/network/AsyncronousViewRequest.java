/*
 * A file download that, on success and while its activity is still alive, asks a view on the UI
 * thread to redraw with the request id and the saved file path.
 */
package com.prinotix.network;

import android.app.Activity;

public class AsyncronousViewRequest extends BinaryFileDownloadRequest {

	
	protected IAsychronousView asychronousView;
	protected Activity activity;
	
	public AsyncronousViewRequest(Activity activity, IAsychronousView view,
			String donwloadFilePath) {
		super(activity, donwloadFilePath);
		this.activity = activity;
		this.asychronousView = view;
	}

	public IAsychronousView getAsychronousView() {
		return asychronousView;
	}

	@Override
	protected void onRequestSuccess() {
		super.onRequestSuccess();
		// Nothing is posted when the activity is missing or finishing or no view was given.
		if(activity != null && !activity.isFinishing() && this.asychronousView != null){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					asychronousView.redraw(requestId, downloadedFileName);
					
				}
			});
		}
	}
}
