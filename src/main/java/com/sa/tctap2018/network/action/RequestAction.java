/*
 * Base for server requests: start() calls the subclass's request(), which uses one of the request
 * or addRequest helpers to derive an offline file name from the URL and body, hand the call to
 * Protocols with this object as listener, and show a loading dialog and spinning view. The network
 * callbacks onSuccess and onError only post messages to handler, so stop() and error reporting run
 * on the handler's thread. Success stores the parsed response and then stops; an error in offline
 * mode becomes a stop when getOfflineData() returns true, and otherwise it is reported through
 * requestOnError. The dialog, response fields and offline folder and file names are shared state
 * that each new request overwrites.
 */
package com.sa.tctap2018.network.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.sa.tctap2018.R;
import com.sa.tctap2018.network.JSONRequest;
import com.sa.tctap2018.network.Protocols;
import com.sa.tctap2018.network.data.ResponseData;
import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.RequestException;
import com.prinotix.network.multipart.MultipartEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 서버에 요청하는 클래스에 상속하는 기본 클래스
 */
public abstract class RequestAction extends RequestStateAction implements OnRequestListener {

	final protected static String HTTP_URL = Protocols.getHttpUrl();
	final protected static String HTTPS_URL = Protocols.getHttpsUrl();

	/**
	 * Message codes switched on in handleMessage, so each value must stay distinct.
	 */
	final static private int ACTION_START = 21;
	final static private int ACTION_PAUSE = 22;
	final static private int ACTION_RESUME = 23;
	final static private int ACTION_STOP = 24;
	final static private int ACTION_STOP_OFFLINE = 25; // 로컬 파일에 저장되어 있는 데이터를 로드한다.
	private final static int CLOSE_DIALOG = 10;
	final static private int ON_ERROR = 31;
	final static private int ON_SUCCESS = 32;

	/**
	 * Filled only in onSuccess and only when the request is a JSONRequest; it stays null until
	 * then.
	 */
	protected ResponseData resData;
	/**
	 * The loading dialog most recently shown. Each request helper replaces it without dismissing
	 * the previous one, and it is set back to null only when it is dismissed.
	 */
	Dialog dialog;

	/**
	 * Optional view that spins while a request runs; while it is null, showLoadingView does
	 * nothing.
	 */
	View mLoadingView;

	static final int ROTATION_ANIMATION_DURATION = 1200;
	static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
	static final int FLIP_ANIMATION_DURATION = 150;
	private Animation mRotationAni;

	/**
	 * When true, onError asks getOfflineData() whether to finish as a stop, and error messages are
	 * prefixed with the offline folder and file names.
	 */
	protected boolean mUseOfflineMode = false;
	protected String mJsonText;
	/**
	 * Set by setFileData before every request is dispatched, so it is ready before any callback
	 * reads it.
	 */
	protected String mJsonFileName; // 저장되는 파일 이름
	protected String mJsonFolderName; // 파일이 저장되는 디렉토리 이름
	String mTID = null;

	/**
	 * Built without an explicit Looper, so it belongs to the thread that constructed the action;
	 * the network callbacks post here so that dialog and view work happen on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ON_ERROR:
				// The cast holds because onError wraps every failure in an ActionException before
				// sending it.
				requestOnError((ActionException) msg.obj);
				break;
			// Unlike hideDialog, this dismisses the dialog even when the activity is finishing.
			case CLOSE_DIALOG:
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				break;
			case ACTION_START:
				try {
					start();
				} catch(ActionException aException) {
					requestOnError(aException);
				}
				break;
			case ACTION_PAUSE:
				try {
					pause();
				} catch(ActionException aException) {
					requestOnError(aException);
				}
				break;
			case ACTION_RESUME:
				try {
					// Resuming runs start() again, which calls request() and so sends a new
					// request.
					start();
				} catch(ActionException aException) {
					requestOnError(aException);
				}
				break;
			case ACTION_STOP:
				try {
					stop();
				} catch(ActionException aException) {
					requestOnError(aException);
				}
				break;
			case ACTION_STOP_OFFLINE:	// 오프라인모드 처리
				try {
					// Stops exactly like a normal success, so resData and jsonObj keep whatever
					// values they held before the failure.
					stop();
				} catch(ActionException aException) {
					requestOnError(aException);
				}
				
				break;
			default:
				break;
			}
		}
	};

	protected JSONObject jsonObj;
	protected boolean isShowDialog;

	/**
	 * Both constructors leave the loading dialog enabled; this one also turns offline mode off.
	 */
	public RequestAction(Context context) {
		super(context);
		mUseOfflineMode = false;
		isShowDialog = true;
	}

	public RequestAction(Context context, boolean useofflinemode) {
		super(context);
		mUseOfflineMode = useofflinemode;
		isShowDialog = true;
	}
	
	/** 응답 받은 데이터를 전달 받기위한 메소드 */
	public ResponseData getResponseData() {
		return resData;
	}

	@Override
	public void start() throws ActionException {
		super.start();
		request();
	}

	@Override
	public void stop() throws ActionException {
		super.stop();
		hideDialog();
	}
	
	/** 응답 받기전 다이얼로그를 표시할지 설정 */
	public void isShowDialog(boolean is){
		isShowDialog = is;
	}

	/**
	 * Casts context to Activity, so any other Context throws ClassCastException. The dialog is
	 * skipped while the activity is finishing, but the loading view still spins.
	 */
	public void showDialog() {
		if (isShowDialog && !((Activity) context).isFinishing()) {
			dialog = createDialog(context);
			dialog.show();
		}

		showLoadingView(true);
	}
	
	public void hideDialog() {
		// While the activity is finishing, the dialog is left as it is and the field keeps its
		// reference; the loading view is stopped in either case.
		if(dialog != null && dialog.isShowing() && !((Activity) context).isFinishing()) {
			dialog.dismiss();
			dialog = null;
		}
		
		showLoadingView(false);
	}
	
	/**
	 * 메소드를 호출하기전에 헤더에 요청에 필요한 입력값을 추가 해야 한다.
	 * @param strUrl
	 * @throws ActionException
	 */
	protected void request(String strUrl) throws ActionException {
		setFileData(strUrl);
		Protocols.request(context, this, strUrl);
		if(isShowDialog && !((Activity) context).isFinishing()) {
			dialog = createDialog(context);
			dialog.show();
		}

		showLoadingView(true);
	}

	/**
	 * 외부 API Request
	 * @param strUrl
	 * @throws ActionException
	 */
	protected void requestExteranlApi(String strUrl) throws ActionException {
		setFileData(strUrl);
		Protocols.requestExternalApi(context, this, strUrl);
		if(isShowDialog && !((Activity) context).isFinishing()) {
			dialog = createDialog(context);
			dialog.show();
		}

		showLoadingView(true);
	}

	/**
	 * 메소드를 호출하기전에 헤더에 요청에 필요한 입력값을 추가 해야 한다.
	 * @param strUrl
	 * @throws ActionException
	 */
	protected void request(String strUrl, UrlEncodedFormEntity postEntity) throws ActionException {
		// The form body is read to build the offline file name before the same entity is passed on
		// to Protocols.
		setFileData(strUrl, postEntity);
		Protocols.request(context, this, strUrl, postEntity);
		if(isShowDialog && !((Activity) context).isFinishing()) {
			dialog = createDialog(context);
			// A failure to show the dialog is printed and swallowed, so the request already sent
			// and the loading view still proceed.
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		showLoadingView(true);
	}

	/**
	 * 메소드를 호출하기전에 헤더에 요청에 필요한 입력값을 추가 해야 한다.
	 * @param strUrl
	 * @throws ActionException
	 */
	protected void request(String strUrl, MultipartEntity postEntity) throws ActionException {
		// Same steps as the form version, but with a multipart body as the source of the file
		// name.
		setFileData(strUrl, postEntity);
		Protocols.request(context, this, strUrl, postEntity);
		if (isShowDialog && !((Activity) context).isFinishing()) {
			dialog = createDialog(context);
			dialog.show();
		}

		showLoadingView(true);
	}

	/**
	 * add Request
	 * @param strUrl
	 * @throws ActionException
	 */
	protected void addRequest(String strUrl, UrlEncodedFormEntity postEntity) throws ActionException {
		// Same preparation and dialog handling as request, but the call goes to
		// Protocols.addRequest.
		setFileData(strUrl, postEntity);
		Protocols.addRequest(context, this, strUrl, postEntity);
		if(isShowDialog && !((Activity) context).isFinishing()) {
			dialog = createDialog(context);
			dialog.show();
		}

		showLoadingView(true);
	}

	protected void addRequest(String strUrl, MultipartEntity postEntity) throws ActionException {
		setFileData(strUrl, postEntity);
		// The method name addrRequest is used as Protocols declares it.
		Protocols.addrRequest(context, this, strUrl, postEntity);
		if (isShowDialog && !((Activity) context).isFinishing()) {
			dialog = createDialog(context);
			dialog.show();
		}

		showLoadingView(true);
	}

	/**
	 * Called by start(); implementations choose the URL and body and send them through one of the
	 * helpers above.
	 */
	protected abstract void request() throws ActionException;

	/**
	 * The empty cancel listener means that cancelling only closes the dialog; nothing here stops
	 * the request.
	 */
	protected Dialog createDialog(Context context) {

		Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.layout_loading, null);
		dialog.setContentView(layout);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		View img_loading = layout.findViewById(R.id.img_loading);
		img_loading.setBackgroundResource(R.drawable.loading_anim);
		((AnimationDrawable)img_loading.getBackground()).start();

		return dialog;
	}

	@Override
	protected void requestOnError(ActionException aException) {
		if(mUseOfflineMode) {
			aException = new ActionException(aException.getType(), aException.getTitle(), "["+mJsonFolderName +"]("+mJsonFileName+")" + aException.getErrorMessage(), aException.getCode());
		}

		super.requestOnError(aException);
		hideDialog();
	}

	@Override
	public void onError(Request req, RequestException aException) {
		if( mUseOfflineMode ) {
			if (getOfflineData()) {
				handler.sendEmptyMessage(ACTION_STOP_OFFLINE);
			} else {
				handler.sendMessage(handler.obtainMessage(ON_ERROR, new ActionException(aException)));
			}
		} else {
			handler.sendMessage(handler.obtainMessage(ON_ERROR, new ActionException(aException)));
		}
	}

	@Override
	public void onSuccess(Request req) {
		try {
			if (req instanceof JSONRequest) {
				resData = ((JSONRequest) req).getResponseData();
				jsonObj = ((JSONRequest) req).getJSONObject();
				mJsonText = ((JSONRequest) req).getResponseText();
			}
			handler.sendEmptyMessage(ACTION_STOP);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 디렉토리 확인 및 없으면 생성.
	 * 
	 * @param desination
	 *            : 기본 디렉토리
	 * @param name
	 *            : 기본 디렉토리 하위
	 */
	private void dirChecker(String desination, String name) {

		// The two parts are joined with no separator, so desination must end with "/" to get a
		// nested folder.
		File f = new File(desination + name); // 해당 경로에 폴더가 있는지 검사하고

		if (!f.exists()) { // 폴더가 없다면
			f.mkdirs(); // 폴더 생성
		}
	}
	
	public void setLoadingView(View view) {
		mLoadingView = view;
	}

	private void initAnimation() {
		// Two full turns every 1200 ms around the view's centre at a linear rate, which is 600 ms
		// per turn, repeating without end.
		mRotationAni = new RotateAnimation(0.0f, 720.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotationAni.setFillAfter(false);
		mRotationAni.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotationAni.setDuration(RequestAction.ROTATION_ANIMATION_DURATION);
		mRotationAni.setRepeatCount(Animation.INFINITE);
		mRotationAni.setRepeatMode(Animation.RESTART);
	}

	public void showLoadingView(boolean bShow) {
		if (mLoadingView == null) {
			return;
		}

		// The animation is built once on first use and reused for later requests.
		if (bShow) {
			// Setup Rotation Animation
			if (mRotationAni == null) {
				initAnimation();
			}
			mLoadingView.startAnimation(mRotationAni);
		} else {
			mLoadingView.clearAnimation();
		}
	}

	public String getTrasactionID() {
		return mTID;
	}

	public void setTrasactionID(String id) {
		mTID = id;
	}

	/**
	 * Decides in onError whether an offline-mode failure ends as a stop (true) or is reported as
	 * an error (false).
	 */
	public boolean getOfflineData() {
		return true;
	}
	/**
	 * start 후에 바로 stop()를 하고 싶을때 사용한다.
	 */
	public void forceStopMessage() {
		// Posts ACTION_STOP 500 ms later, so stop() runs after start() has already dispatched the
		// request.
		handler.sendEmptyMessageDelayed(ACTION_STOP, 500);

	}


	/** http:// 또는 https:// 로 시작하지 않는 경우 true */
	public boolean isLocalFile(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return false;
		} else {
			return true;
		}
	}

	/** 오프라인 모드시 읽는 JSON 데이터의 파일 디렉토리 이름 */
	public String getOfflineFolderName() {
		return mJsonFolderName;
	}

	/** 오프라인 모드시 읽는 JSON 데이터의 파일 이름 */
	public String getOfflineFileName() {
		return mJsonFileName;
	}

	// json file 저장 장소 정하기. url의 마지막 경로를 폴더 이름으로 사용한다.
	private void setFileData(String url) {
		String [] arr = url.split("/");
		
		mJsonFolderName = arr[arr.length -1];
		mJsonFileName = "annual" +"="+ "2021"+ ".json";
	}

	// json file 저장 장소 정하기. 입력값을 getContent를 통해 inputstream으로 받아 파일 이름을 만든다.
	private void setFileData(String url, UrlEncodedFormEntity postEntity) {
		String [] arr = url.split("/");
		String strFileName = "";

		mJsonFolderName = arr[arr.length -1];
		
		InputStream in = null;
		BufferedReader reader = null;
		try {
			in = postEntity.getContent();
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String str = null;
			// Lines are joined with no separator between them.
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}
			strFileName = sb.toString();
		} catch (IOException e) {
			// On a read failure strFileName stays "", so mJsonFileName becomes "" and the offline
			// file helpers skip reading and writing.
			e.printStackTrace();
		}finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		// The folder name is set earlier in this method, but the file name is only assigned once
		// the body has been read.
		mJsonFileName = getFileNameFromParams(strFileName);
	}
	/** MultipartEntity 의 내용을 getContent로 읽어 fileName을 분석함.*/
	private void setFileData(String url, MultipartEntity postEntity) {
		String [] arr = url.split("/");
		String strFileName = "";
		mJsonFolderName = arr[arr.length -1];

		InputStream in = null;
		BufferedReader reader = null;
		try {
			in = postEntity.getContent();
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String str = null;
			// Multipart bodies are flattened the same way, so the file name is built from the
			// whole encoded body text.
			while ((str = reader.readLine()) != null) {
				sb.append(str);
			}
			strFileName = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		mJsonFileName = getFileNameFromParams(strFileName);
	}

	/** 파일 이름 설정 규칙에 맞춰 호출할 때. device_id, platform, platform_version, app_version 파라메터를 뺀다 */
	private String getFileNameFromParams(String strParams) {
		// Empty input gives an empty name, not the annual=2021 default that is used further down.
		if(strParams == null || strParams.length() <= 0)
			return "";

		String strFileName = strParams;
		// Positions come from the original string, but each matched text is removed from the
		// working copy wherever it appears, and the "&" left behind is collapsed. For example
		// "device_id=a&platform=p&platform_version=9&app_version=1&year=2021" reduces step by step
		// to "&year=2021".
		int nStartIndex = strParams.indexOf("device_id");
		if (nStartIndex != -1)
		{
			int nEndIndex = strParams.indexOf("&", nStartIndex);
			nEndIndex = nEndIndex == -1 ? strParams.length() : nEndIndex;
			strFileName = strFileName.replace(strParams.substring(nStartIndex, nEndIndex), "").replace("&&", "&");
		}
		// indexOf finds the first "platform", so when platform_version comes before platform in
		// the body, that pair is the one removed here.
		nStartIndex = strParams.indexOf("platform");
		if (nStartIndex != -1)
		{
			int nEndIndex = strParams.indexOf("&", nStartIndex);
			nEndIndex = nEndIndex == -1 ? strParams.length() : nEndIndex;
			strFileName = strFileName.replace(strParams.substring(nStartIndex, nEndIndex), "").replace("&&", "&");
		}
		nStartIndex = strParams.indexOf("platform_version");
		if (nStartIndex != -1)
		{
			int nEndIndex = strParams.indexOf("&", nStartIndex);
			nEndIndex = nEndIndex == -1 ? strParams.length() : nEndIndex;
			strFileName = strFileName.replace(strParams.substring(nStartIndex, nEndIndex), "").replace("&&", "&");
		}
		nStartIndex = strParams.indexOf("app_version");
		if (nStartIndex != -1)
		{
			int nEndIndex = strParams.indexOf("&", nStartIndex);
			nEndIndex = nEndIndex == -1 ? strParams.length() : nEndIndex;
			strFileName = strFileName.replace(strParams.substring(nStartIndex, nEndIndex), "").replace("&&", "&");
		}
		// Trims the single "&" left at either end, so "&year=2021" becomes "year=2021" and the
		// result is "year=2021.json".
		if (strFileName.startsWith("&"))
			strFileName = strFileName.substring(1);

		if (strFileName.endsWith("&"))
			strFileName = strFileName.substring(0, strFileName.length() - 1);

		if (strFileName.length() == 0)
			strFileName = "annual" +"="+"2021";

		strFileName += ".json";
		return strFileName;
	}

	// json 파일을 읽어와 jsonObject로 반환함 특정 위치에 저장된 JSON 데이터를 가져오는 함수.
	protected JSONObject FileToJson(String FolderName, String FileName) {
		// Returns null for missing names, a missing or unreadable file, empty content or invalid
		// JSON. The path is the two names joined directly, so FolderName needs a trailing
		// separator.
		if(FolderName == null || FolderName.length() == 0 || FileName == null || FileName.length() == 0)
			return null;
		
		String JSONstring = "";
		FileReader fileeader = null;
		BufferedReader bufreader = null;
		try {
			File file = new File(FolderName + FileName);
			fileeader = new FileReader(file);
			bufreader = new BufferedReader(fileeader);
			String line = ""; 
			
			StringBuilder sb = new StringBuilder();
			
			while(( line = bufreader.readLine() ) != null){
				// Joining lines without separators does not change the JSON, because JSON strings
				// cannot hold a raw line break.
				sb.append(line);
			}
			JSONstring = sb.toString();

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufreader != null) {
				try {
					bufreader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (fileeader != null)
					fileeader.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(JSONstring.length() == 0) {
			return null;
		} else {

			try {
				return new JSONObject(JSONstring);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// json 문자열을 파일로 저장하는 로직
	protected void JsonToFile(String obj, String FolderName, String FileName)  {
		// Missing names mean nothing is written; the path is formed as in FileToJson.
		if(FolderName == null || FolderName.length() == 0 || FileName == null || FileName.length() == 0)
			return;

		File filedelete = new File(FolderName + FileName);

		if(filedelete.exists() == true) {
			// The old file is removed first, so if the write below fails, no cached file remains.
			filedelete.delete();
		} 

		FileWriter fileWriter = null;
		File file = new File(FolderName + FileName);
		try {
			fileWriter = new FileWriter(file);
			fileWriter.write(obj);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (fileWriter != null) {
					// Flushing before close makes sure the buffered text reaches the file.
					fileWriter.flush();
					fileWriter.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
