/*
 * Base for network actions that tracks a lifecycle state and reports state changes and errors to
 * one optional listener. start, pause, resume and stop all go through setState. requestOnError
 * turns an ActionException into a dialog. A missing-token error always shows a dialog that leads
 * back to the main activity. Other errors show a dialog only when isShowError is on, and then
 * reach the listener.
 */
package com.sa.tctap2018.network.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.sa.tctap2018.R;
import com.sa.tctap2018.common.BaseActivity;
import com.sa.tctap2018.common.CustomAlertDialog;
import com.sa.tctap2018.util.Utils;

public abstract class RequestStateAction {

	public interface OnChangeStateListener {
		public void onChangeState(RequestStateAction action, int state);
		public void onErrorActivity(RequestStateAction action, ActionException e);
	}

	public final static int RES_CODE_SUCCESS = 0;
	public final static int RES_CODE_ERROR = 1;

	/**
	 * These state values are distinct from the result codes above; a new action starts in
	 * STATE_BEFORE_START.
	 */
	public static final int STATE_BEFORE_START = 0xff000001;
	public static final int STATE_DOING = 0xff000002;
	public static final int STATE_PAUSE = 0xff000003;
	public static final int STATE_FINISH = 0xff000004;

	protected int state = STATE_BEFORE_START;
	protected int errorCode = 0;

	protected Context context;

	OnChangeStateListener listener;
	
	boolean isShowError;
	public RequestStateAction(Context context) {
		this.context = context;
		isShowError = true;
	}
	
	public void setOnChangeStateListener(OnChangeStateListener listener) {
		this.listener = listener;
	}

	public void start() throws ActionException {
		setState(STATE_DOING);
	}

	public void resume() throws ActionException {
		// Because state is assigned first, setState sees no change, so resume never fires
		// onChangeState.
		state = STATE_DOING;
		setState(STATE_DOING);
	}

	public void pause() throws ActionException {
		setState(STATE_PAUSE);
	}

	public void stop() throws ActionException {
		setState(STATE_FINISH);
	}
	public void isShowErrorDialog(boolean isShow){isShowError = isShow;}

	protected void setState(int state) {
		// A repeated call with the current state is ignored, so the listener hears each transition
		// once.
		if (this.state != state) {
			this.state = state;
			if (this.listener != null) {
				this.listener.onChangeState(this, state);
			}
		}
	}

	public int getState() {
		return this.state;
	}

	protected void requestOnError(ActionException e) {
		// The token case ignores isShowError and never calls onErrorActivity. The message falls
		// back from error message to title to a fixed text.
		if (e.getCode() == ActionException.ERROR_NO_TOKEN) {//session
			String error = e.getErrorMessage();
			if (error == null || error.length() < 1) {
				error= e.getTitle();
			}
			
			if (error == null || error.length()< 1) {
				error= "로그인 세션이 유효하지 않습니다.다시 로그인 해 주세요.";
			}
			
			CustomAlertDialog.makeAlertDialog(context, error, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the dialog from the clicked view's tag; the navigation still runs when
					// the tag is null.
					Dialog d = (Dialog) v.getTag();
					if (d != null) {
						d.dismiss();
					}
					BaseActivity.gotoMainActivity(context, null, null);
				}
			}).show();
			
		} else {
			if(isShowError){
				String error = e.getErrorMessage();
				if (error == null || error.length() < 1) {
					error = e.getTitle();
				}
					
				// Casts context to Activity, so a non-Activity context throws ClassCastException
				// here; a finishing activity gets no dialog.
				if(!((Activity) context).isFinishing()){
					if (!Utils.isNetworkStatus(context)) {
						CustomAlertDialog.makeAlertDialog(context, context.getResources().getString(R.string.str_msg_on_off_line)).show();
					} else {
						if(error != null && error.length() > 0){
							CustomAlertDialog.makeAlertDialog(context, error).show();
						}
					}
				}
				
				
			}
			// The listener is told of the error whether or not a dialog was shown.
			if (this.listener != null) {
				this.listener.onErrorActivity(this, e);
			}
			
		}
	}
	
	public int getError() {
		return errorCode;
	}



}
