/*
 * Queues download requests and runs them one at a time on a single background worker thread.
 * addRequest appends under the instance lock and starts a worker when none is marked running; run
 * pops requests oldest first, sends each through the Apache HttpClient path with a 50 ms pause
 * between them, and exits once the queue is empty. Each request reads its own response in
 * onProcess and reports the outcome through onRequestSuccess or onRequestError. A static cookie
 * string, shared by every instance, is refreshed from Set-Cookie response headers and sent with
 * later requests. processRequest offers the same flow over HttpURLConnection.
 */
package com.prinotix.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.sa.tctap2018.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

//비동기식 한개의 스레드만 로컬 이미지를 여러개 받아야 할  때 사용되는 Class
public class AsyncImageDownloader implements Runnable{
	
	/**
	 * Pending requests in arrival order; every method that touches it is synchronized, so the
	 * worker and callers share it under the instance lock.
	 */
	private ArrayList<Request> queue = new ArrayList<Request>();

	/**
	 * Replaced each time addRequest starts a worker; a finished thread is never restarted.
	 */
	Thread downloadThread;
	HttpParams httpParams;
    ThreadSafeClientConnManager clientConnManager;
    /**
     * True from the moment addRequest starts a worker until pop finds the queue empty; it keeps a
     * second worker from being started.
     */
    boolean isRunning;

    /**
     * Static, so one cookie string is shared by all downloader instances; it starts null.
     */
    private static String mCookies;

	/**
	 * Connect and read timeouts are both 40 000 ms, and TCP_NODELAY turns off Nagle buffering so
	 * small requests go out at once.
	 */
	public AsyncImageDownloader() {
		super();
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpConnectionParams.setConnectionTimeout(httpParams,40*1000);
		HttpConnectionParams.setSoTimeout(httpParams, 40*1000);
		isRunning = false;
	}

	/**
	 * Builds a GET or POST, sends it with the stored cookie, merges every Set-Cookie header into
	 * the shared cookie, then hands the live response to req.onProcess before onRequestSuccess.
	 * Any failure, including one thrown by onProcess, ends in onRequestError: a RequestException
	 * passes through unchanged, and anything else becomes ERROR_NETWORK_ERROR.
	 */
	public void processRequestWithHttpClient(Request req) {
		HttpClient httpClient = new DefaultHttpClient(clientConnManager, httpParams);
		try{
			HttpUriRequest httpReq = null;
			
			// Any method other than GET and POST is reported as ERROR_INVALID_METHOD and nothing
			// is sent.
			if(req.method == Request.REQUEST_HTTP_METHOD_GET){
				httpReq = new HttpGet(req.getURL() );
			}else if(req.method == Request.REQUEST_HTTP_METHOD_POST){
				httpReq = new HttpPost(req.getURL());
				// A POST without a parameter entity goes out with no body.
				if(null != req.getParamList()){
					HttpPost httpPostReq = (HttpPost) httpReq;
					httpPostReq.setEntity(req.getParamList());
				}
			}else{
				throw new RequestException( ( "[" + req.getMethod() + "]" + req.context.getResources().getString(R.string.error_network_error) ), Request.ERROR_INVALID_METHOD);
			}
			httpReq.addHeader("mobile-agent", "Samsung Mobile");
			httpReq.addHeader("cookie", mCookies); 

			HttpResponse httpRes = httpClient.execute(httpReq);
			
			Header[] arr = httpRes.getAllHeaders();
			
			// Several Set-Cookie headers are joined with "; ", e.g. "a=1; path=/" and "b=2" become
			// "a=1; path=/; b=2".
			String cookie = "";
			if (null != arr) {
				for (int i = 0; i < arr.length; i++) {
					if ( (null != arr[i]) && ("SET-COOKIE".equalsIgnoreCase( arr[i].getName() )) ) {
						
						if (cookie.length()>0)  cookie += "; ";
						cookie += arr[i].getValue();
					}
				}
			}
		
			// An empty result keeps the previous cookie, so responses without Set-Cookie go on
			// sending the earlier one.
			if (cookie.length() >0 ) mCookies = cookie;
			// onProcess reads the response while the client is still open; the client is shut down
			// only after this returns.
			req.onProcess(httpClient, httpRes);
			req.onRequestSuccess();

		} catch(RequestException re){
			re.printStackTrace();
			req.onRequestError(re);
			return;
		} catch(Exception e){
			e.printStackTrace();
			req.onRequestError(new RequestException( req.context.getResources().getString(R.string.error_network_error), Request.ERROR_NETWORK_ERROR));
			return;
		}finally{
			// Runs on every path, including after errors. Each request has its own client, so its
			// connections are shut down with it.
			httpClient.getConnectionManager().shutdown();
		}
	}

	//ssl bypass 처리를 하는 클래스정의 
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
	    public boolean verify(String hostname, SSLSession session) {
	        return true;
	    }
	};
	
	/**
	 * Same flow over HttpURLConnection: a POST body is streamed from the request's parameter
	 * entity, and the response stream goes to onProcess(InputStream). Response headers are not
	 * read here, so the shared cookie is sent but not updated on this path.
	 */
	public void processRequest(Request req) {
		HttpURLConnection httpUrlConnection = null;
		URL httpRequest = null;
		InputStream is = null;
		OutputStream os = null;
		InputStream cis = null;
		
		try{
			//HTTP 프로토콜을 사용하여 http 요청을 한다.
			httpRequest = new URL(req.requestURL);
			if (httpRequest.getProtocol().toLowerCase().equals("https")) {
		        httpUrlConnection = (HttpsURLConnection) httpRequest.openConnection();
		    } else {
		        httpUrlConnection = (HttpURLConnection) httpRequest.openConnection();
		    }
			httpUrlConnection.setConnectTimeout(40*1000);
			httpUrlConnection.setReadTimeout(40*1000);

			if (null != mCookies) httpUrlConnection.setRequestProperty("cookie", mCookies);
			
			if(req.method == Request.REQUEST_HTTP_METHOD_GET){
				//하지 아무것도 하지 않는다.
		    }else if(req.method == Request.REQUEST_HTTP_METHOD_POST){
		    	// setDoOutput must precede getOutputStream. The body is copied in 4096-byte chunks
		    	// until read returns 0 or -1. A POST with no parameter entity fails on getContent
		    	// with a NullPointerException, which is reported as ERROR_NETWORK_ERROR.
		    	httpUrlConnection.setDoOutput(true);
		    	//파라메터를 가져와서 파리메터리스트의 내용을 처리한다. 
		    	HttpEntity httpEntity = req.getParamList();
		    	os = httpUrlConnection.getOutputStream();
		    	cis = httpEntity.getContent();
		    	final int bufSize = 4096 ;
		    	byte[] buf = new byte[bufSize];
		    	int readlen = 0;
	    		while( (readlen = cis.read(buf)) > 0 ){
	    			os.write(buf, 0, readlen);
				} 
	    		os.flush();
	    		os.close();
			}else{
				throw new RequestException( ( "[" + req.getMethod() + "]" + req.context.getResources().getString(R.string.error_network_error) ), Request.ERROR_INVALID_METHOD);
			}
			// HTTP 프로토콜로 데이터를 요청한다.
			is = httpUrlConnection.getInputStream();
			// getInputStream sends the request and waits for the response; an HTTP error status
			// makes it throw an IOException, which is reported as ERROR_NETWORK_ERROR.
			req.onProcess(is);

	    	req.onRequestSuccess();
		} catch(RequestException re){
			re.printStackTrace();
			req.onRequestError(re);
		} catch(Exception e){
			e.printStackTrace();
			req.onRequestError(new RequestException( req.context.getResources().getString(R.string.error_network_error), Request.ERROR_NETWORK_ERROR));
		}finally{
			// All three streams are closed whatever the outcome. Close errors are only logged, so
			// they never change the reported result.
			if (null != os) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(null != is) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(null != cis) {
				try {
					cis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Joins every non-null Set-Cookie value with commas, e.g. "a=1" and "b=2" give "a=1,b=2", and
	 * stores the result as the shared cookie; with no Set-Cookie header the shared cookie becomes
	 * null. The null key that HttpURLConnection uses for the status line fails the name check and
	 * is skipped.
	 */
	private void setCookie(URLConnection urlConn)
	{
	    Map<String,List<String>> headerMap=urlConn.getHeaderFields();
	    Set<String> headerField = headerMap.keySet();
	     
	    String cookie = null; 
	    
	    if (null != headerField && headerField.size() > 0 ) {

    		Iterator<String> it = headerField.iterator();

    		while (it.hasNext()) {
    			String keyname = it.next();
    			List<String> valuelist = headerMap.get(keyname);
    			if (!"SET-COOKIE".equalsIgnoreCase(keyname)) continue;
 				
    			Iterator<String> itValue = valuelist.iterator();
    			while(itValue.hasNext()) { 
    				String value = itValue.next();
    				
    				if (null == value) continue;
    				
    				if (null != cookie) {
	    				cookie += ",";
	    				cookie += value;
    				} else {
    					cookie = value;
    				}
    			}
	    }
	    }

	    mCookies = cookie;
	} 

	/** Run loop */
	@Override
	public void run() {
		// The worker drains the queue and exits once pop returns null. pop clears isRunning under
		// the same lock as addRequest, so a request added after that starts a new worker.
		while (isRunning) {
			Request reqEntry = pop();
			if(reqEntry != null){
				processRequestWithHttpClient(reqEntry);
				
				try {
					// An interrupt only cuts the pause short; the loop carries on with the next
					// request.
					Thread.sleep(50); // 요청 사이의 간격을 50ms로 함.
				} catch (Exception ignore) {
				}
			}else{
				break;
			}
		}
	}

	//=============  queue operation ===========
	
	

	public synchronized void removeAll(){
		// Drops pending requests only; a request the worker has already popped still runs to
		// completion.
		queue.clear();
	}
	
	/**
	 * Returns the oldest request, or null when the queue is empty; the worker then stops running.
	 */
	public synchronized Request pop() {
		if (queue.size() > 0) return queue.remove(0);
		isRunning = false;
		return null;
	}

	/**
	 * Starts a worker thread only when none is marked running, and marks it running at once.
	 */
	public synchronized void addRequest(Request req) {
		queue.add(req);
        if(!isRunning){
			isRunning = true;
			downloadThread = new Thread(this);
			downloadThread.start();
		}
	}

	public synchronized void removeRequest(Request req){
		// Removes the first queued entry equal to req by equals; a request already taken by the
		// worker is unaffected.
		queue.remove(req);
	}
	
	/**
	 * Removes only the first queued request whose URL equals url; later duplicates stay queued.
	 */
	public synchronized void removeRequest(String url){
		for(int i=0; i<queue.size();i++){
			Request r = queue.get(i);
			if(r.requestURL != null && r.requestURL.equals(url)){
				
				queue.remove(r);
				break;
			}
		}
	} 
	
	/**
	 * Shows a transparent loading dialog: show posts this runnable to the activity's UI thread,
	 * and run builds and displays the dialog there.
	 */
	class ReqProgressDialog implements Runnable{
		
		Activity activity;
		Dialog dialog;
		public ReqProgressDialog(Activity activity){
			this.activity = activity;
		}

		@Override
		public void run() {
			dialog = new Dialog(this.activity, R.style.Theme_Transparent);
			View progressView = this.activity.getLayoutInflater().inflate(R.layout.layout_loading, null);			
			dialog.setContentView(progressView);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.show();
		}
		
		public void show(){
			if(activity != null){
				activity.runOnUiThread(this);
			}
		}
		
		/**
		 * Acts only once run has created the dialog; called before that, it does nothing and the
		 * dialog still appears afterwards.
		 */
		public void cancel(){
			if(dialog != null){
				dialog.cancel();
			}
		}
		
	}
	
	/**
	 * Runs one request through the HttpClient path on whatever thread runs it, outside the queue
	 * and without the 50 ms pacing.
	 */
	class RequestRunnable implements Runnable{
		Request req;
		
		public RequestRunnable(Request req) {
			super();
			this.req = req;
		}

		@Override
		public void run() {
			processRequestWithHttpClient(req);
		}
	}
}
