/*
 * Sends HTTP requests described by Request objects and reports each result through that request's
 * onProcess, onRequestSuccess and onRequestError callbacks. getHandler creates one shared instance
 * and starts it. That instance keeps a first-in-first-out queue: addRequest fills it, and a
 * background thread empties it in run, passing each entry to processRequestWithHttpClient.
 * requestAlone skips the queue and runs a request at once on its own thread. Every request shares
 * one static cookie string: it is sent with each call, replaced from Set-Cookie response headers,
 * and reset by clearSession. processRequest is a second path over HttpURLConnection that uses the
 * same callback order.
 */
package com.prinotix.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.sa.tctap2018.R;
import com.sa.tctap2018.util.CLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class URLRequestHandler implements Runnable {

    /**
     * Static, so all threads and both request paths share this one session value. It stays null
     * until a response sets it and returns to null after clearSession.
     */
    private static String mCookies;

	/**
	 * In milliseconds; both request paths use it as the connect timeout and as the read timeout.
	 */
	static final int DEFAULT_CONNECTION_TIMEOUT = 40000;
	/**
	 * Pending requests in arrival order; they are only read or changed inside the synchronized
	 * methods below.
	 */
	private ArrayList<Request> queue = new ArrayList<Request>();
	/**
	 * Both flags are volatile so the worker thread sees changes that stop, pause and resume make
	 * from other threads.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean isPause = false;

	/**
	 * Built once in the constructor and reused by every connection manager that
	 * processRequestWithHttpClient creates.
	 */
	HttpParams httpParams;
	SchemeRegistry schemeRegistry;
	
	Thread downloadThread;
	
	private static URLRequestHandler urlRequestHandler;
	
	/**
	 * getHandler creates the shared instance through this constructor.
	 */
	URLRequestHandler() {
        schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory
                .getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);    // You can ALLOW_ALL_HOSTNAME_VERIFIER if you don't verify the server
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        
        httpParams = new BasicHttpParams();
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
	}

    /**
     * Uses its own scheme registry, but writes the protocol version, charset and expect-continue
     * settings into the shared httpParams, so clients built later by processRequestWithHttpClient
     * also get them.
     */
    public DefaultHttpClient getClient() {

        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "utf-8");
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 8443));
        ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg);
        return new DefaultHttpClient(conMgr, httpParams);
}
	
	public void processRequestWithHttpClient(Request request) {
        CLog.i("processRequestWithHttpClient");

        // A new connection manager is created per request and kept local, so requests on the
        // worker thread and on requestAlone threads each get their own client, shut down at the end.
        ThreadSafeClientConnManager requestConnManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        HttpUriRequest httpRequest;
        HttpClient client = new DefaultHttpClient(requestConnManager, httpParams);
        try 
        {
            // Any method other than GET and POST fails with ERROR_INVALID_METHOD.
            if (request.method == Request.REQUEST_HTTP_METHOD_GET) {
                httpRequest = new HttpGet(request.getURL());
            }
            else if (request.method == Request.REQUEST_HTTP_METHOD_POST) {
                HttpPost post = new HttpPost(request.getURL());
                httpRequest = post;
                if (request.getParamList() != null) {
                    post.setEntity(request.getParamList());
                }
            }
            else
            {	
        		throw new RequestException("[" + request.getMethod() + "]" + request.context.getResources().getString(R.string.error_network_error), Request.ERROR_INVALID_METHOD);
            }											

            // Samsung Mobile
            httpRequest.addHeader("mobile-agent", "Samsung Mobile");

            // Cookie에 담은 정보를 전달 : 서버에서 이전 요청의 정보에 접근 하기 위해
            // 이부분이 개선되어야 함 (session교환이 필요한 경우에만)
            httpRequest.addHeader("cookie", mCookies);

            HttpResponse response = client.execute(httpRequest);

            // Header에 Cookie 정보가 있으면 갱신하여 둔다.
            Header[] headers = response.getAllHeaders();

            // Joins every Set-Cookie header, matched without regard to case, with "; "; for
            // example, headers "a=1" and "b=2" give "a=1; b=2".
            String cookie = "";
            if (headers != null) {
                for(int i=0; i < headers.length; i++ ) {
                    if (headers[i] != null && "SET-COOKIE".equalsIgnoreCase(headers[i].getName())) {
                        if (cookie.length() > 0) {
                            cookie += "; ";
                        }

                        cookie += headers[i].getValue();
                    }
                }
            }

            // if 패턴 체크
            if (cookie.length() > 0) {
                // The stored cookie changes only when at least one Set-Cookie header came back, so
                // a response without cookies keeps the previous session.
                mCookies = cookie;
            }
            
            // onProcess runs before onRequestSuccess. An exception from either goes to the error
            // path with ERROR_NETWORK_ERROR, so success and error can both be reported for one
            // request.
            request.onProcess(client, response);
            request.onRequestSuccess();		

        }
        catch(RequestException e)
        {
        	e.printStackTrace();
        	request.onRequestError(e);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            // The localized message is used when the request has a context; otherwise the
            // exception's own message is used.
            if (request.context != null) {
                request.onRequestError(new RequestException(request.context.getResources().getString(R.string.error_network_error), Request.ERROR_NETWORK_ERROR));
            }
            else {
                request.onRequestError(new RequestException(e.getMessage(), Request.ERROR_NETWORK_ERROR));
            }
        } 
        finally
        {
        	try {
        		// Runs whether or not the request failed. The connection manager is this request's
        		// own, so it is shut down. Failures while closing are ignored so they cannot
        		// replace the reported result.
        		client.getConnectionManager().shutdown();
        	} catch (Exception ee) {}
        }
        
	}

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String arg0, SSLSession arg1) {
            return true;
        }
    };

    /**
     * Opens an HttpURLConnection, applies the timeouts and the stored cookie, and streams any POST
     * body. It then hands the response stream to onProcess, updates the cookie from the response
     * headers, and only after that calls onRequestSuccess.
     */
    public void processRequest(Request request)
    {
        InputStream in = null;
        OutputStream os = null;
        InputStream is = null;
        try
        {
            URL url = new URL(request.requestURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            conn.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);

            // 이전 cookie값이 있다면 설정한다.
            if (URLRequestHandler.mCookies != null) {
                conn.setRequestProperty("cookie", mCookies);
            }

            if (request.method == Request.REQUEST_HTTP_METHOD_GET)
            {
                // GET: nothing to send
            }
            else if (request.method == Request.REQUEST_HTTP_METHOD_POST)
            {
                conn.setDoOutput(true);

                // For POST this path needs a non-null entity, because its content is read
                // directly; the HttpClient path skips a null entity instead.
                HttpEntity paramList = request.getParamList();

                os = conn.getOutputStream();
                is = paramList.getContent();
                byte[] buf = new byte[4096];
                int count = 0;
                // Copies the body in chunks of up to 4096 bytes until read reports no more data.
                while ((count = is.read(buf)) > 0) {
                    os.write(buf, 0, count);
                }

                os.flush();
                os.close();
            }
            else
            {
                throw new RequestException("[" + request.getMethod() + "]" + request.context.getResources().getString(R.string.error_network_error), Request.ERROR_INVALID_METHOD);
            }

            in = conn.getInputStream();
            request.onProcess(in);

            // Runs after onProcess has read the response, so the new cookie is stored before
            // onRequestSuccess is called.
            setCookie(conn);

            request.onRequestSuccess();

            in.close();

        }
        catch(RequestException e)
        {
            e.printStackTrace();
            request.onRequestError(e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (request.context != null) {
                request.onRequestError(new RequestException(request.context.getResources().getString(R.string.error_network_error), Request.ERROR_NETWORK_ERROR));
            } else {
                request.onRequestError(new RequestException(e.getMessage(), Request.ERROR_NETWORK_ERROR));
            }
        }
        finally
        {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // others from being closed.
            try
            {
                if (os != null) {
                    os.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                if (is != null) {
                    is.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the HttpClient path, this always overwrites the stored cookie: a response with no
     * Set-Cookie header sets it to null. Values are joined with ","; for example, "a=1" and "b=2"
     * give "a=1,b=2".
     */
    private void setCookie(URLConnection urlConn) {
        Map<String, List<String>> header = urlConn.getHeaderFields();

        String cookie = null;
        Set<String> headerKeySet = header.keySet();

        if (headerKeySet != null && headerKeySet.size() > 0) {
            for (String headerKey : header.keySet()) {    // null값은 status
                // headerKey의 값이 set-cookie인 경우와 아닌경우가 있다.
                if ("SET-COOKIE".equalsIgnoreCase(headerKey)) {
                    // set-cookie를 가져온다.
                    List<String> tmpCookies = header.get(headerKey);
                    for (String headerValue : tmpCookies) {
                        if (headerValue != null) {
                            if (cookie != null) {
                                cookie += ",";
                                cookie += headerValue;
                            } else {
                                cookie = headerValue;
                            }
                        }
                    }
                }
            }
        }
        URLRequestHandler.mCookies = cookie;
    }

	/**
	 * Repeats until stop clears isRunning. While paused it checks once a second. Otherwise it
	 * handles one queued request at a time, waits 50 ms after each one, and waits 100 ms when the
	 * queue is empty. A stop therefore takes effect only after the current request ends.
	 */
	@Override
	public void run() {
		
		CLog.i("isRunning:" + isRunning);		
		CLog.i("isPause:" + isPause);		

		while(isRunning)
		{
			if (isPause)
			{
				try {Thread.sleep(1000);} catch (Exception e) {}
				continue;
			}
			
			Request rq = pop();
			if(rq!=null) 
			{
				CLog.i("run");

				/* http client 로 처리 */
				processRequestWithHttpClient(rq);
				try {Thread.sleep(50);} catch (Exception e) {}
			}
			else 
			{
				try {Thread.sleep(100);} catch (Exception e) {}				
			}
		}		
	}
	
	/**
	 * Drops all queued requests before starting the worker. Each call starts a new thread, and
	 * downloadThread holds only the most recent one.
	 */
	public void start()
	{		
		isPause = false;
		isRunning = true;
		removeAll();
		
		downloadThread = new Thread(this);
		downloadThread.start();
	}

    /**
     * Same as start, but requests already in the queue are kept and handled by the new worker.
     */
    public void startNotRemove()
    {
        isPause = false;
        isRunning = true;

        downloadThread = new Thread(this);
        downloadThread.start();
    }

	public boolean isStarted() {
		return isRunning;
	}
	
	/**
	 * Only clears the flag; the worker exits at its next loop check, and the queue is left as it
	 * is.
	 */
	public void stop()
	{
		isRunning = false;
	}

	/**
	 * Queued requests stay in place, and the worker wakes once a second until resume is called.
	 */
	public void pause()
	{
		isPause = true;
	}	
	
	public void resume()
	{
		isPause = false;
	}

	public synchronized void removeAll()
	{
		queue.clear();
	}

    public synchronized int getQueueSize() {
        if (queue == null) {
            return 0;
        } else {
            return queue.size();
        }
    }

    /**
     * After this, no cookie is stored until a response sets a new one.
     */
    public static void clearSession() {
        URLRequestHandler.mCookies = null;
    }

    /**
     * Removes from the front, so requests run in the order addRequest received them; returns null
     * when the queue is empty.
     */
    public synchronized Request pop()
	{
		if (queue.size() > 0) {
			return queue.remove(0);
		}
			
		return null;
	}
	
	public synchronized void addRequest(Request req)
	{
		queue.add(req);
	}
	
	/**
	 * Runs the request at once on a new thread, alongside the queue worker and sharing the same
	 * cookie, so paused or stopped states do not delay it.
	 */
	public void requestAlone(Request req)
	{
		Thread t = new Thread(new RequestRunnable(req));
		t.start();
	}
	
	class RequestRunnable implements Runnable {
		Request req;
		
		public RequestRunnable(Request req) {
			this.req = req;
		}
		
		public void run() {
			processRequestWithHttpClient(req);
		}
	}
	
	/**
	 * show posts run to the UI thread, and run builds and shows a transparent dialog from the
	 * loading layout. cancel has an effect only after run has executed, because dialog is null
	 * until then. The cancel listener does nothing.
	 */
	class ReqProgressDialog implements Runnable {
		
		Activity activity;
		Dialog dialog;		
		
		public ReqProgressDialog(Activity activity) 
		{
			this.activity = activity;
		}
		
		public void run() {
			dialog = new Dialog(activity, R.style.Theme_Transparent);
			View v = activity.getLayoutInflater().inflate(R.layout.layout_loading, null);
			
			dialog.setContentView(v);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) 
				{
				}
			});			
			
			dialog.show();
		}
		
		public void show() 
		{
			if (activity != null)
			{
				activity.runOnUiThread(this);
			}
		}
		
		public void cancel()
		{
			if (dialog != null) 
			{
				dialog.cancel();
			}
		}
	}
	
	/**
	 * Creates and starts the shared handler on the first call. Later calls return the same
	 * instance without starting it again, even after stop.
	 */
	public static URLRequestHandler getHandler()
	{
		if (urlRequestHandler == null)
		{
			urlRequestHandler = new URLRequestHandler();
			if (!urlRequestHandler.isStarted()) {
				urlRequestHandler.start();
			}
		}
		
		return urlRequestHandler;
	}
}
