/*
 * Hosts the conference web app in one WebView and connects it to native features. Pages reach
 * native code in two ways: by navigating to tctap: links, which schemeToJavaScript parses, and by
 * calling the Android object built from AndroidBridge. Both routes read and write push settings
 * and the access token in Preference. Calendar requests from the page pass through a shared
 * PermissionManager, whose callers hand a CallerParam to QueryHandler; QueryHandler looks up the
 * target calendar or event asynchronously and then inserts, updates or deletes events tagged by
 * package, type and id. Push extras pick a detail page, and the back key walks web history before
 * a two-press exit.
 */
package com.sa.tctap2018;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sa.tctap2018.common.BaseActivity;
import com.sa.tctap2018.common.CustomAlertDialog;
import com.sa.tctap2018.network.FileDownloadUtil;
import com.sa.tctap2018.network.Protocols;
import com.sa.tctap2018.network.action.ActionException;
import com.sa.tctap2018.network.action.RequestStateAction;
import com.sa.tctap2018.network.action.SetApplicationInfoAction;
import com.sa.tctap2018.preference.Preference;
import com.sa.tctap2018.push.PushControlActivity;
import com.sa.tctap2018.util.CLog;
import com.sa.tctap2018.util.CommonInterface;
import com.sa.tctap2018.util.PermissionManager;
import com.sa.tctap2018.util.StringUtils;
import com.sa.tctap2018.util.UtilDp;
import com.prinotix.network.BinaryFileDownloadRequest;
import com.prinotix.network.OnRequestListener;
import com.prinotix.network.Request;
import com.prinotix.network.RequestException;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class MainActivity extends BaseActivity {
    /**
     * Set true in onCreate and false only on the confirmed second back press at the main page;
     * being public and static, it can be read without a reference to this activity.
     */
    public static boolean isAlive = false;
    /**
     * Together with mstrPushUrl this holds a push target that arrived while the app was not the
     * top task; onPageFinished loads it once after the next page completes and then clears the
     * flag.
     */
    private boolean isPush = false;
    private String mstrPushUrl = "";

    private WebView mWebview = null;

    /**
     * Fullscreen video state: the container and mCustomView are non-null only between
     * onShowCustomView and onHideCustomView, and mCustomView being non-null is how a second show
     * request is refused and a stray hide is ignored.
     */
    private FrameLayout mFullscreenContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Shared match-parent params, used both for the video view inside the holder and for the
     * holder inside the decor view.
     */
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * The what code handler receives when the two-second back-press window after the first press
     * at the main page ends.
     */
    public static final int ACTION_FINISH_APP_TIMEOUT = 10;
    /**
     * True during the window that follows the first back press at the main page; a second press
     * while it is true finishes the activity.
     */
    boolean isFinishApp = false;
    Toast closeToast;
    /**
     * Created on the main thread along with the activity, so work posted here runs on the main
     * thread; bridge methods use it to leave the WebView's JavaScript thread, and it also clears
     * the exit flag.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == ACTION_FINISH_APP_TIMEOUT) {
                isFinishApp = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TAG = getClass().getSimpleName();

        isAlive = true;

        mWebview = (WebView) findViewById(R.id.main_webview);
        // settingWebview starts loading the main page, so it must run before movePushControl: an
        // immediate push load then follows that first request, and a deferred one waits for
        // onPageFinished.
        settingWebview(mWebview);

        // A launch intent that carries extras may come from a notification; movePushControl does
        // nothing for bundles with no session, lecture or news id.
        Intent intent = getIntent();
        if(intent.getExtras() != null) {
            movePushControl(intent.getExtras());
        }

        // 단말 해상도 확인용
        UtilDp.printDp(this);

        // Logs the device's default zone ID, which is the value calendar events record as
        // EVENT_TIMEZONE.
        CLog.e("Time: " + SimpleTimeZone.getDefault().getID());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // When the activity is already running, a new notification intent arrives here instead of
        // in onCreate; the same extras handling applies, but getIntent() still returns the
        // original intent.
        super.onNewIntent(intent);

        if(intent.getExtras() != null) {
            movePushControl(intent.getExtras());
        }
    }

    /**
     * Builds a detail-page URL from push extras, preferring a session id over a lecture id over a
     * news id; for example, sid "12" gives the main URL followed by
     * get_session_info?session_id=12. A non-zero topTask loads the URL now; zero defers it to
     * onPageFinished. If all three ids are empty or missing, push stays empty and nothing happens.
     */
    private void movePushControl(Bundle bundle) {
        int topTask = bundle.getInt(PushControlActivity.PUSH_ATTR_TOPTASK, 0);

        String push = "";
        String sid = bundle.getString(PushControlActivity.PUSH_ATTR_SID);
        String lid = bundle.getString(PushControlActivity.PUSH_ATTR_LID);
        String nid = bundle.getString(PushControlActivity.PUSH_ATTR_NID);

        if( sid != null && sid.length()>0 ) {
            push = Protocols.getAppWebMainUrl() + "get_session_info?session_id=" + sid;
        }else if( lid != null && lid.length()>0 ) {
            push = Protocols.getAppWebMainUrl() + "get_lecture_info?lecture_id=" + lid;
        }else if( nid != null && nid.length()>0 ) {
            push = Protocols.getAppWebMainUrl() + "get_news_info?news_id=" + nid;
        }

        if( !push.equals("") ) {
            if (topTask != 0) {
                mWebview.loadUrl(push);
            } else {
                isPush = true;
                mstrPushUrl = push;
            }
        }
    }

    /**
     * 기본 User Agent의 끝에 애플리케이션 UUID와 AccessToken 정보를 추가한다.
     */
    private void setCustomUserAgent() {
        String userAgent = mWebview.getSettings().getUserAgentString();

        // The marker checks stop repeated calls from appending the same part twice; this method
        // runs before every load of the app's own pages, not just once.
        if(!userAgent.contains("devicesId")) {
            userAgent += " devicesId:"+ Preference.getUUID()+";";
        }
        // With no token stored, everything from the first "accessToken" onward is cut off, so
        // "...Mobile devicesId:abc;accessToken:xyz;" becomes "...Mobile devicesId:abc;". The
        // device part survives because it was appended first.
        if(Preference.getAccessToken().equals("")) {
            // accessToken 이 없을 경우 기존에 가지고 있는 accessToken 을 제거한다.
            if (userAgent.contains("accessToken:")) {
                int index = userAgent.indexOf("accessToken");
                userAgent = userAgent.substring(0, index);
            }
        }else {
            // The token part is only appended when absent, so an existing accessToken part stays
            // as it is until an empty-token call has cut it.
            if(!userAgent.contains("accessToken:")) {
                userAgent += "accessToken:" + Preference.getAccessToken() + ";";
            }
        }

        mWebview.getSettings().setUserAgentString(userAgent);
    }

    private void settingWebview(WebView mWebView) {
        // Clears the resource cache including disk files, the back history and saved form data
        // before the first load, so back navigation begins at the main page.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage( ConsoleMessage cm ) {
                // Page console output goes to CLog; returning true marks the message as handled so
                // the WebView does not log it again.
                CLog.d(cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return true;
            }

           //JavaScript 의 alert() 를 네이티브 다이얼로그로 대신 보여준다.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                // The dialog cannot be cancelled and has only a confirm button, so
                // result.confirm() is the only way out, and the page's script stays blocked on
                // alert() until it is tapped.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(fromHtml(message))
                        .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
                // Returning true tells the WebView that the alert is handled here, so its own
                // default dialog is not shown.
                return true;
            }

            //JavaScript 의 confirm() 을 네이티브 다이얼로그로 대신 보여준다.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                String strBtnOk = "";
                String strBtnCancel = "";

                // Messages from the accommodation page carry a title and a body separated by the
                // first line break: for "Hotel A\nCall the <b>desk</b>?" the title is "Hotel A"
                // and the body is rendered as HTML. These messages must contain a line break.
                if(view.getUrl().endsWith("/accommodation")) {
                    strBtnOk = getString(R.string.btn_connect);
                    strBtnCancel = getString(R.string.btn_cancel);
                    CLog.e(message+";");
                    int idx = message.indexOf("\n");
                    String title = message.substring(0, idx);
                    String content = message.substring(idx+1);

                    TextView textTitle = new TextView(dialog.getContext());
                    textTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textTitle.setText(title); // 타이틀
                    textTitle.setTextAppearance(MainActivity.this, R.style.mapTextTitle);
                    textTitle.setPadding(30, 25, 30, 25);
                    textTitle.setGravity(Gravity.CENTER_HORIZONTAL);

                    TextView textContent = new TextView(dialog.getContext());
                    textContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    textContent.setTextAppearance(MainActivity.this, R.style.mapTextContent);
                    textContent.setText(fromHtml(content));
                    textContent.setPadding(30, 25, 30, 25);
                    textContent.setGravity(Gravity.CENTER_HORIZONTAL);

                    dialog.setCustomTitle(textTitle);
                    dialog.setView(textContent);
                }else {
                    strBtnOk = getString(R.string.btn_confirm);
                    strBtnCancel = getString(R.string.btn_cancel);
                    dialog.setMessage(fromHtml(message));
                }

                // Every way out of the dialog settles the JsResult: the positive button confirms,
                // while the negative button or a back/outside cancel cancels, which the page sees
                // as confirm() returning true or false.
                dialog.setPositiveButton(strBtnOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                dialog.setNegativeButton(strBtnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                dialog.create();
                dialog.show();

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Below API 14 the default handling is used, and none of the fullscreen state
                // below is touched.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    super.onShowCustomView(view, callback);
                    return;
                }

                // Only one custom view is shown at a time; a second request is answered by telling
                // its own callback that the view is already hidden.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // Lets the video rotate with the device while fullscreen; onHideCustomView locks
                // the activity back to portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                FrameLayout decor = (FrameLayout) getWindow().getDecorView();

                // The holder is black and consumes touches, so taps on areas the video does not
                // handle never reach the WebView under it in the decor view.
                mFullscreenContainer = new FullscreenHolder(MainActivity.this);
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

                mCustomView = view;
                setFullscreen(true);

                // Kept so onHideCustomView can tell the WebView that the view is gone once the
                // holder has been removed.
                mCustomViewCallback = callback;

                super.onShowCustomView(view, callback);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // The deprecated variant ignores requestedOrientation and goes through the same
                // single-view path.
                onShowCustomView(view, callback);
                return;
            }

            @Override
            public void onHideCustomView() {
                // Ignores hide requests when nothing is shown, which also keeps the callback from
                // being used while it is unset.
                if (mCustomView == null) {
                    return;
                }

                // Fullscreen is cleared while mCustomView is still set, so setFullscreen can reset
                // that view's system UI flags before the reference is dropped.
                setFullscreen(false);
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                decor.removeView(mFullscreenContainer);
                mFullscreenContainer = null;
                mCustomView = null;
                mCustomViewCallback.onCustomViewHidden();

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Pages that call window.open or use target=_blank get a throwaway child WebView;
                // the multiple-window and open-windows-automatically settings below are what make
                // the WebView call this method.
                WebView newWebView = new WebView(MainActivity.this);
                view.addView(newWebView);
                // The transport inside resultMsg carries the new view back to the WebView that
                // asked for it, and sendToTarget completes the handoff.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // The child never renders a page itself: its first navigation is passed through
                // ACTION_VIEW to whichever app handles the URL.
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        CLog.e("[onCreateWindow] url: "+ url);

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });

                return true;
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {

            // Both overloads apply the same branches in the same order; API 24 and later call this
            // one and older releases call the String one, so a change to one must be made to the
            // other.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();

                // Order matters: tel and mailto go to the dialer and mail apps, tctap: commands
                // run natively, the app's own pages reload here with a refreshed user agent, other
                // http or https pages leave the app, and anything else returns false for the
                // WebView to handle.
                if( url.toString().startsWith("tel:") ) {
                    // 전화걸기
                    Intent intent = new Intent(Intent.ACTION_DIAL, url);
                    startActivity(intent);

                    return true;
                } else if( url.toString().startsWith("mailto:") ) {
                    // 메일보내기
                    Intent intent = new Intent(Intent.ACTION_SENDTO, url);
                    startActivity(intent);

                    return true;
                } else if( url.toString().startsWith("tctap:") ) {
                    schemeToJavaScript(url.toString());

                    return true;
                } else if( url.toString().startsWith(Protocols.getAppWebMainUrl()) ) {
                    // The user agent is refreshed and the URL is loaded explicitly, so the request
                    // goes out with the current devicesId and token parts.
                    setCustomUserAgent();
                    view.loadUrl(url.toString());

                    return true;
                } else if( url.toString().startsWith("http:") || url.toString().startsWith("https:") ) {
                    // Another host opens in the browser, away from the bridge and the token in the user agent.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));

                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Twin of the overload above for releases before API 24; keep its branches
                // matching.
                if( url.startsWith("tel:") ) {
                    // 전화걸기
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);

                    return true;
                } else if( url.startsWith("mailto:") ) {
                    // 메일보내기
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);

                    return true;
                } else if( url.startsWith("tctap:") ) {
                    schemeToJavaScript(url);

                    return true;
                } else if( url.startsWith(Protocols.getAppWebMainUrl()) ) {
                    setCustomUserAgent();
                    view.loadUrl(url);

                    return true;
                } else if( url.startsWith("http:") || url.startsWith("https:") ) {
                    // Another host opens in the browser, away from the bridge and the token in the user agent.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A deferred push target is loaded once, after the first page that completes, and
                // the flag is cleared so later page loads are not redirected.
                if(isPush) {
                        view.loadUrl(mstrPushUrl);
                        isPush = false;
                }
                super.onPageFinished(view, url);
            }
        });

        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // The web app's scripts and the Android bridge need DOM storage and JavaScript; wide
        // viewport with overview mode fits pages to the screen width, and zoom is turned off.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSaveFormData(true);

        // Both settings are needed for page scripts to open new windows and for onCreateWindow
        // above to be called.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);

        // Exposes AndroidBridge to page scripts as window.Android; its @JavascriptInterface
        // methods are called on a WebView background thread, not on the main thread.
        mWebView.addJavascriptInterface(new AndroidBridge(), "Android");

        // Set before the first load, so the main page request already carries devicesId and, if
        // one is stored, the token.
        setCustomUserAgent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The entry page; onBackPressed compares against this same URL to decide when to offer
        // exit.
        mWebView.loadUrl(Protocols.getAppWebMainUrl());
    }

    private void schemeToJavaScript(String url) {
        // The limit of 2 keeps any further "://" inside the value, such as one in a PDF link, in
        // the second part.
        String[] urlStr = url.split("://", 2);

        // A link with no "://" after the scheme is ignored.
        if( urlStr.length < 2 ) {
            return;
        }

        if( urlStr[1].contains("setAccessToken?") ) {
            // 15 is the length of "setAccessToken?", so the rest of the text is stored as the
            // token.
            Preference.setAccessToken(urlStr[1].substring(15));
            CLog.d("setAccessToken(***)");
        } else if( urlStr[1].contains("setEnablePush?") ) {
            // 14 is the length of "setEnablePush?"; any value other than a case-insensitive y
            // turns push off.
            if(urlStr[1].substring(14).equalsIgnoreCase("y")) {
                Preference.setEnablePush(true);
            }else {
                Preference.setEnablePush(false);
            }
        } else if( urlStr[1].contains("getEnablePush?") ) {
            if( Preference.getEnablePush() ) {
                mWebview.loadUrl("javascript:setEnablePush(\"y\")");
            }else {
                mWebview.loadUrl("javascript:setEnablePush(\"n\")");
            }
        } else if( urlStr[1].contains("setPushSound?") ) {
            // 13 is the length of "setPushSound?"; as above, only y or Y enables the setting.
            if(urlStr[1].substring(13).equalsIgnoreCase("y")) {
                Preference.setEnablePushSound(true);
            }else {
                Preference.setEnablePushSound(false);
            }
        } else if( urlStr[1].contains("getPushSound?") ) {
            if( Preference.getEnablePushSound() ) {
                mWebview.loadUrl("javascript:setPushSound(\"y\")");
            }else {
                mWebview.loadUrl("javascript:setPushSound(\"n\")");
            }
        } else if( urlStr[1].contains("setPushVibrate?") ) {
            // 15 is the length of "setPushVibrate?".
            if(urlStr[1].substring(15).equalsIgnoreCase("y")) {
                Preference.setEnablePushVibrate(true);
            }else {
                Preference.setEnablePushVibrate(false);
            }
        } else if( urlStr[1].contains("getPushVibrate?") ) {
            if( Preference.getEnablePushVibrate() ) {
                mWebview.loadUrl("javascript:setPushVibrate(\"y\")");
            }else {
                mWebview.loadUrl("javascript:setPushVibrate(\"n\")");
            }
        } else if( urlStr[1].contains("openPdf?") ) {
            // 8 is the length of "openPdf?"; the rest is the file path handed to pdfOpen.
            pdfOpen( urlStr[1].substring(8) );
        }
    }

    /**
     * Sends the stored FCM token to the server through SetApplicationInfoAction with a progress
     * dialog; state changes come back to this activity's onChangeState, and a failure to start is
     * only printed.
     */
    private void requestApplicationInfo() {
        SetApplicationInfoAction action = new SetApplicationInfoAction(this);
        action.setGCMToken(Preference.getFcmToken());
        action.setOnChangeStateListener(this);
        action.isShowDialog(true);

        try {
            action.start();
        } catch (ActionException e) {
            e.printStackTrace();
        }
    }

    /**
     * One shared PermissionManager handles calendar access; each bridge call sets its caller
     * before verifying, and onRequestPermissionsResult runs callOnResult after a grant.
     */
    private PermissionManager permissionManager = new PermissionManager(null, PermissionManager.PERMISSION_RQ_CALENDAR);
    /**
     * Created on the main thread as a field, so the AsyncQueryHandler callbacks run there while
     * the queries themselves run on its worker thread.
     */
    private QueryHandler queryHandler = new QueryHandler(MainApplication.getGlobalApplicationContext().getContentResolver());

    /**
     * Permission callers that unpack a CallerParam and start the matching asynchronous calendar
     * job; any other argument is ignored. The delete caller passes on only type and id.
     */
    private CommonInterface insertCalCaller = new CommonInterface() {
        @Override
        public void call(Object o) {
            if (o instanceof CallerParam) {
                queryHandler.insertQuery(
                        ((CallerParam) o).type,
                        ((CallerParam) o).id,
                        ((CallerParam) o).title,
                        ((CallerParam) o).room,
                        ((CallerParam) o).st,
                        ((CallerParam) o).et
                );
            }
        }
    };
    private CommonInterface updateCalCaller = new CommonInterface() {
        @Override
        public void call(Object o) {
            if (o instanceof CallerParam) {
                queryHandler.updateQuery(
                        ((CallerParam) o).type,
                        ((CallerParam) o).id,
                        ((CallerParam) o).title,
                        ((CallerParam) o).room,
                        ((CallerParam) o).st,
                        ((CallerParam) o).et
                );
            }
        }
    };
    private CommonInterface deleteCalCaller = new CommonInterface() {
        @Override
        public void call(Object o) {
            if (o instanceof CallerParam) {
                queryHandler.delQuery(
                        ((CallerParam) o).type,
                        ((CallerParam) o).id
                );
            }
        }
    };

    /**
     * Methods that page script calls as Android.name(...). Setters that post to handler apply
     * their change later on the main thread; the others write to Preference directly on the bridge
     * thread. Getters return "y" or "n" synchronously to the page.
     */
    private class AndroidBridge {
        @JavascriptInterface
        public void setAccessToken( final String token ) {
            // Posted to the main thread, so the token is written only after this call has already
            // returned to the page.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Preference.setAccessToken(token);
                    CLog.d("setAccessToken(***)");
                }
            });
        }

        @JavascriptInterface
        public void setEnablePush( final String flag ) {
            if(flag.equalsIgnoreCase("y")) {
                Preference.setEnablePush(true);
            }else {
                Preference.setEnablePush(false);
            }
        }

        @JavascriptInterface
        public String getEnablePush() {
            if( Preference.getEnablePush() ) {
                return "y";
            }else {
                return "n";
            }
        }

        @JavascriptInterface
        public void setPushSound( final String flag ) {
            if(flag.equalsIgnoreCase("y")) {
                Preference.setEnablePushSound(true);
            }else {
                Preference.setEnablePushSound(false);
            }
        }

        @JavascriptInterface
        public String getPushSound() {
            if( Preference.getEnablePushSound() ) {
                return "y";
            }else {
                return "n";
            }
        }

        @JavascriptInterface
        public void setPushVibrate( final String flag ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (flag.equalsIgnoreCase("y")) {
                        Preference.setEnablePushVibrate(true);
                    } else {
                        Preference.setEnablePushVibrate(false);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getPushVibrate() {
            if( Preference.getEnablePushVibrate() ) {
                return "y";
            }else {
                return "n";
            }
        }

        /**
         * Starts the download from the bridge thread; selectPDF posts the result back to the main
         * thread.
         */
        @JavascriptInterface
        public void openPdf(final String fileUri) {
            CLog.d("[openPdf] fileUri: "+ fileUri);

            pdfOpen( fileUri );
        }

        /**
         * Calendar writes need the calendar permission, so the request is moved to the main thread
         * and routed through permissionManager with the event fields packed into callParam1; the
         * insert itself runs when insertCalCaller is called.
         */
        @JavascriptInterface
        public void insertCalendar(final String type, final String id, final String title, final String room, final String st, final String et) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CLog.d("[JavascriptInterface] "+ "insertCalendar called!!");

                    PermissionManager.VerifyParam param = new PermissionManager.VerifyParam();
                    // isFirst comes from a stored flag that onRequestPermissionsResult clears
                    // after the first answer to the calendar request.
                    param.isFirst = Preference.getIsFirstAskCalendarPermission();
                    param.callParam1 = new CallerParam(type, id, title, room, st, et);
                    param.rationaleIgnore1 = true;
                    param.rationales = new String[]{""};
                    permissionManager.setCaller(insertCalCaller);

                    permissionManager.verifyPermissionsWithRationale(MainActivity.this, param, new String[][]{PermissionManager.CALENDAR_PERMISSION});
                }
            });
        }

        /**
         * Same permission route as insertCalendar; null fields in the CallerParam leave the
         * matching event columns unchanged in the update.
         */
        @JavascriptInterface
        public void updateCalendar(final String type, final String id, final String title, final String room, final String st, final String et) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CLog.d("[JavascriptInterface] "+ "updateCalendar called!!");

                    PermissionManager.VerifyParam param = new PermissionManager.VerifyParam();
                    param.isFirst = Preference.getIsFirstAskCalendarPermission();
                    param.callParam1 = new CallerParam(type, id, title, room, st, et);
                    param.rationaleIgnore1 = true;
                    param.rationales = new String[]{""};
                    permissionManager.setCaller(updateCalCaller);

                    permissionManager.verifyPermissionsWithRationale(MainActivity.this, param, new String[][]{PermissionManager.CALENDAR_PERMISSION});
                }
            });
        }

        /**
         * Uses the two-field CallerParam, because a delete needs only the type and id that form
         * the event tag.
         */
        @JavascriptInterface
        public void deleteCalendar(final String type, final String id) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CLog.d("[JavascriptInterface] "+ "deleteCalendar called!!");

                    PermissionManager.VerifyParam param = new PermissionManager.VerifyParam();
                    param.isFirst = Preference.getIsFirstAskCalendarPermission();
                    param.callParam1 = new CallerParam(type, id);
                    param.rationaleIgnore1 = true;
                    param.rationales = new String[]{""};
                    permissionManager.setCaller(deleteCalCaller);

                    permissionManager.verifyPermissionsWithRationale(MainActivity.this, param, new String[][]{PermissionManager.CALENDAR_PERMISSION});
                }
            });
        }
    }

    /**
     * Renders page-supplied HTML text for the dialogs; on API 24 and later, FROM_HTML_MODE_LEGACY
     * keeps the line-break handling of the older one-argument call.
     */
    private Spanned fromHtml(String message) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(message); // API 24 미만에서는 deprecated 된 메소드를 사용함
        } else {
            return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        }
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit and writes the attributes back, keeping all
     * other window flags; for example, flags 0x500 with the bit 0x400 become 0x100 when cleared.
     */
    private void setFullscreen(boolean fullscreen) {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (fullscreen) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        window.setAttributes(winParams);
    }

    /**
     * Black backdrop for fullscreen video; returning true from onTouchEvent consumes touches the
     * video view does not take, so they never reach the views behind it.
     */
    private static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    /**
     * Strips every "../" from the page's path before downloading, so "../../docs/a.pdf" becomes
     * "docs/a.pdf".
     */
    private void pdfOpen( final String fileuri ) {
        selectPDF(fileuri.replace("../", ""));
    }

    /**
     * Downloads the file with FileDownloadUtil. On success the saved name is opened through
     * BaseActivity.openPDF; on failure the error text is shown in a dialog. Both results are
     * posted to handler with a 100 ms delay, so the UI work runs on the main thread.
     */
    private void selectPDF(String fileName) {
        FileDownloadUtil.downloadFile(this, 0, fileName, new OnRequestListener() {
            @Override
            public void onSuccess(Request request) {
                final String file = ((BinaryFileDownloadRequest) request).getDownloadedFileName();
                // A null downloaded name means there is nothing to open, and no message is shown.
                if (file != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.openPDF(MainActivity.this, file);
                        }
                    }, 100);
                }
            }

            @Override
            public void onError(Request request, RequestException we) {
                final String message = we.getErrorMessage();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        CustomAlertDialog.makeAlertDialog(MainActivity.this, message).show();
                    }
                }, 100);
            }
        });
    }

    /**
     * Synchronous insert on the calling thread: if an event with this package/type/id tag already
     * exists it is updated instead; otherwise the event goes into the first calendar whose display
     * name looks like an e-mail address.
     */
    public void insertCal(String type, String id, String title, String room, String st, String et) {
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String projection[] = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};

        Cursor calendarCursor = MainActivity.this.getContentResolver().query(uri,
                projection,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " LIKE '%_@__%.__%'",
                null, null);

        if( calendarCursor != null && calendarCursor.getCount() > 0 ) {
            CLog.e("---------------->[insert][Target Cal Exist][" + calendarCursor.getCount() + "]<------------");
        }

        // 기존에 이미 있을 경우는 업데이트
        if( updateCal(type, id, title, room, st, et) ) {
            // The calendar cursor is still open at this point, so this early return has to close
            // it.
            if (calendarCursor != null) {
                calendarCursor.close();
            }
            return;
        }

        // Only the first matching calendar is used: the loop always ends at the break after one
        // insert.
        if (calendarCursor != null && calendarCursor.moveToFirst()) {
            CLog.e("*************************************************************");
            do {
                CLog.e("[Insert ITEM]");
                CLog.e("[_ID] = " + calendarCursor.getString(0));
                CLog.e("[CALENDAR_DISPLAY_NAME] = " + calendarCursor.getString(1));
                CLog.e("[ITEM] = " + type + "/" + id);

                String packageName = getPackageName();
                long calID = calendarCursor.getLong(0);
                // Times from the page are read at a fixed UTC+9 offset of 9 × 3,600,000 =
                // 32,400,000 ms, with no daylight saving.
                SimpleTimeZone tzOffset = new SimpleTimeZone(9 * 60 * 60 * 1000, "GMT");

                Calendar startTime = GregorianCalendar.getInstance(tzOffset);
                Calendar endTime = GregorianCalendar.getInstance(tzOffset);
                try {
                    // st is digits ending in MMddHHmm, and the year is whatever comes before the
                    // last 8 characters: a 12-digit value gives a cut index of 4, so the year is
                    // digits 0–3, then month, day, hour and minute in pairs. The month is reduced
                    // by 1 because Calendar months start at 0. Shorter or non-numeric input throws
                    // and ends the insert with nothing written.
                    int istCutidx = st.length() - 8;
                    String sY = st.substring(0, istCutidx);
                    String sM = st.substring(istCutidx, istCutidx + 2);
                    String sD = st.substring(istCutidx + 2, istCutidx + 4);
                    String sH = st.substring(istCutidx + 4, istCutidx + 6);
                    String sMn = st.substring(istCutidx + 6);
                    startTime.set(Integer.parseInt(sY), Integer.parseInt(sM) - 1, Integer.parseInt(sD), Integer.parseInt(sH), Integer.parseInt(sMn));
                } catch (Exception e) {
                    e.printStackTrace();
                    calendarCursor.close();
                    return;
                }

                long startMillis = startTime.getTimeInMillis();

                try {
                    // Same layout and cut rule as the start time, applied to et.
                    int iedCutidx = et.length() - 8;
                    String eY = et.substring(0, iedCutidx);
                    String eM = et.substring(iedCutidx, iedCutidx + 2);
                    String eD = et.substring(iedCutidx + 2, iedCutidx + 4);
                    String eH = et.substring(iedCutidx + 4, iedCutidx + 6);
                    String eMn = et.substring(iedCutidx + 6);
                    endTime.set(Integer.parseInt(eY), Integer.parseInt(eM) - 1, Integer.parseInt(eD), Integer.parseInt(eH), Integer.parseInt(eMn));
                } catch (Exception e) {
                    e.printStackTrace();
                    calendarCursor.close();
                    return;
                }

                long endMillis = endTime.getTimeInMillis();

                ContentResolver resolver = getContentResolver();

                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calID);
                values.put(CalendarContract.Events.DTSTART, startMillis);
                values.put(CalendarContract.Events.DTEND, endMillis);
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events.DESCRIPTION, room);
                // DTSTART and DTEND are absolute epoch milliseconds; EVENT_TIMEZONE records the
                // device's default zone ID for display.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, packageName);
                // This "<package>/<type>/<id>" string is the tag that updateCal, deleteCal,
                // checkCalendar and QueryHandler look for with CUSTOM_APP_URI LIKE ?.
                values.put(CalendarContract.Events.CUSTOM_APP_URI, packageName + "/" + type + "/" + id);

                resolver.insert(CalendarContract.Events.CONTENT_URI, values);

                break;
            } while (calendarCursor.moveToNext());
            calendarCursor.close();
        }
    }

    /**
     * Logs events that carry this app's tag and changes nothing. An empty type or id widens the
     * search to every event whose tag starts with the package name, through the trailing %;
     * otherwise only the package/type/id tag matches.
     */
    public void checkCalendar(String type, String id) {
        String[] EVENT_PROJECTION = new String[]{

                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.CALENDAR_DISPLAY_NAME,
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.CUSTOM_APP_PACKAGE,
                CalendarContract.Events.CUSTOM_APP_URI,
        };

        String selection = "";
        String[] page = new String[1];
        String packageName = getPackageName();

        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            page[0] = packageName + "%";
            selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";
        } else {
            page[0] = packageName + "/" + type + "/" + id;
            selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";
        }

        Cursor eventCursor = MainActivity.this.getContentResolver().query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, page, null);
        if (eventCursor != null) {

            CLog.e("---------------->[check][Cursor cnt][" + eventCursor.getCount() + "]<----------------");

            if (eventCursor.moveToFirst()) {

                do {
                    CLog.e("*************************************************************");
                    CLog.e("[CALENDAR_ID] = " + eventCursor.getString(0));
                    CLog.e("[CALENDAR_DISPLAY_NAME] = " + eventCursor.getString(1));
                    CLog.e("[_ID] = " + eventCursor.getString(2));
                    CLog.e("[TITLE] = " + eventCursor.getString(3));
                    CLog.e("[DESCRIPTION] = " + eventCursor.getString(4));
                    CLog.e("[DTSTART] = " + eventCursor.getString(5));
                    CLog.e("[DTEND] = " + eventCursor.getString(6));
                    CLog.e("[CUSTOM_APP_PACKAGE] = " + eventCursor.getString(7));
                    CLog.e("[CUSTOM_APP_URI] = " + eventCursor.getString(8));
                } while (eventCursor.moveToNext());
            }
            eventCursor.close();

        }
    }

    /**
     * Returns true whenever an event with this tag exists, even if nothing was written because
     * every field was null or failed to parse; insertCal relies on that true to skip inserting.
     * Only the first matching event is changed, and null fields leave their columns as they are.
     */
    public boolean updateCal(String type, String id, String title, String room, String st, String et) {
        String[] EVENT_PROJECTION = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.CUSTOM_APP_URI
        };

        String packageName = getPackageName();

        String[] page = new String[1];
        page[0] = packageName + "/" + type + "/" + id;
        String selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";

        Cursor eventCursor = MainActivity.this.getContentResolver().query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                selection,
                page,
                null);

        if (eventCursor != null) {
            CLog.e("---------------->[update][Cursor cnt][" + eventCursor.getCount() + "]<----------------");

            if (eventCursor.moveToFirst()) {
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventCursor.getLong(0));

                boolean isUpdateIfNeed = false;

                if (title != null) {
                    values.put(CalendarContract.Events.TITLE, title);
                    isUpdateIfNeed = true;
                }

                if (room != null) {
                    values.put(CalendarContract.Events.DESCRIPTION, room);
                    isUpdateIfNeed = true;
                }

                Calendar startTime = Calendar.getInstance();
                Calendar endTime = Calendar.getInstance();

                // A start value that fails to parse is skipped, and the other fields are still
                // written.
                if (st != null) {
                    try {
                        int istCutidx = st.length() - 8;
                        String sY = st.substring(0, istCutidx);
                        String sM = st.substring(istCutidx, istCutidx + 2);
                        String sD = st.substring(istCutidx + 2, istCutidx + 4);
                        String sH = st.substring(istCutidx + 4, istCutidx + 6);
                        String sMn = st.substring(istCutidx + 6);
                        startTime.set(Integer.parseInt(sY), Integer.parseInt(sM) - 1, Integer.parseInt(sD), Integer.parseInt(sH), Integer.parseInt(sMn));
                        long startMillis = startTime.getTimeInMillis();
                        values.put(CalendarContract.Events.DTSTART, startMillis);
                        isUpdateIfNeed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (et != null) {
                    try {
                        int iedCutidx = et.length() - 8;
                        String eY = et.substring(0, iedCutidx);
                        String eM = et.substring(iedCutidx, iedCutidx + 2);
                        String eD = et.substring(iedCutidx + 2, iedCutidx + 4);
                        String eH = et.substring(iedCutidx + 4, iedCutidx + 6);
                        String eMn = et.substring(iedCutidx + 6);
                        endTime.set(Integer.parseInt(eY), Integer.parseInt(eM) - 1, Integer.parseInt(eD), Integer.parseInt(eH), Integer.parseInt(eMn));
                        long endMillis = endTime.getTimeInMillis();
                        values.put(CalendarContract.Events.DTEND, endMillis);
                        isUpdateIfNeed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (isUpdateIfNeed) {
                    cr.update(updateUri, values, null, null);
                }

                eventCursor.close();
                return true;
            }
            eventCursor.close();
        }

        return false;
    }

    /**
     * Deletes every event carrying this tag, not just the first, using one row URI per deletion.
     */
    public void deleteCal(String type, String id) {
        String[] EVENT_PROJECTION = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.CUSTOM_APP_URI
        };

        String packageName = getPackageName();

        String[] page = new String[1];
        page[0] = packageName + "/" + type + "/" + id;
        String selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";

        Cursor eventCursor = MainActivity.this.getContentResolver().query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                selection, page, null);
        if (eventCursor != null) {

            CLog.e("---------------->[delete][Cursor cnt][" + eventCursor.getCount() + "]<----------------");

            if (eventCursor.moveToFirst()) {

                do {
                    ContentResolver cr = getContentResolver();
                    Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventCursor.getLong(0));
                    cr.delete(deleteUri, null, null);
                } while (eventCursor.moveToNext());
            }
            eventCursor.close();
        }
    }

    @Override
    protected void onResume() {
        // 푸시로 진입한 경우 애플리케이션 정보를 다시 요청한다.
        if( PushControlActivity.isPushAction(getIntent().getAction()) ) {
            // getIntent() is the intent that created the activity, so this request repeats on
            // every resume for as long as that launch action is set.
            requestApplicationInfo();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * At the main page, the first press shows a toast and opens a 2000 ms window, and a second
     * press inside it exits. Elsewhere, with no history the main page is reloaded; on the app's
     * own site the page's goBack() script handles it; on other pages the WebView goes back one
     * entry.
     */
    @Override
    public void onBackPressed() {
        // getOriginalUrl is compared exactly, so the main page with any added path or query counts
        // as elsewhere.
        if( Protocols.getAppWebMainUrl().equals(mWebview.getOriginalUrl()) ) {

            if(!isFinishApp) {
                isFinishApp = true;

                // A single toast is kept and reused, so repeated first presses do not stack
                // toasts, and it can be cancelled on exit.
                if(closeToast == null) {
                    closeToast = Toast.makeText(this, R.string.notify_finish_app, Toast.LENGTH_LONG);
                }
                closeToast.show();

                // After 2000 ms the handler message resets isFinishApp, so a second press after
                // that starts the sequence over.
                handler.sendEmptyMessageDelayed(ACTION_FINISH_APP_TIMEOUT, 2000);
            }else {
                if(closeToast != null) {
                    closeToast.cancel();
                }
                MainActivity.isAlive = false;

                super.onBackPressed();
            }

        } else if( !mWebview.canGoBack() ) {
            // A non-main page with nothing to go back to reloads the main page instead of leaving
            // the app.
            mWebview.loadUrl(Protocols.getAppWebMainUrl());
        } else if( mWebview.getUrl().contains(Protocols.getAppWebMainUrl()) ) {
            // Pages of the app's own site manage their own back stack, so the page's goBack()
            // function decides what happens.
            mWebview.loadUrl("javascript:goBack()");
        } else {
            mWebview.goBack();
        }
    }

    @Override
    public void onChangeState(RequestStateAction action, int state) {
        super.onChangeState(action, state);
    }

    /**
     * Any answer to the calendar request, granted or not, marks the first ask as done. The pending
     * calendar job runs once if at least one granted permission is in CALENDAR_PERMISSION_LIST;
     * the break stops a second call when several are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == PermissionManager.PERMISSION_RQ_CALENDAR) {
            Preference.setIsFirstAskCalendarPermission(false);

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if(StringUtils.isOneOfThem(permissions[i], PermissionManager.CALENDAR_PERMISSION_LIST)) {
                        permissionManager.callOnResult();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Holder for a calendar job's fields, passed through PermissionManager and used as the
     * AsyncQueryHandler cookie; fields left null are treated as absent, and the update paths skip
     * null columns.
     */
    private static class CallerParam {
        String type;
        String id;
        String title;
        String room;
        String st;
        String et;

        CallerParam(String type, String id, String title, String room, String st, String et) {
            // Frame 1 of a fresh stack trace is whatever called this constructor, frame 0 being
            // the constructor itself; its method name and line are logged for tracing.
            CLog.i("[CallerParam] whichMethodCallMe: " + new Exception().getStackTrace()[1].getMethodName());
            CLog.i("[CallerParam] callLine: " + new Exception().getStackTrace()[1].getLineNumber());

            this.type = type;
            this.id = id;
            this.title = title;
            this.room = room;
            this.st = st;
            this.et = et;

            CLog.i(String.format("type: %s, id: %s, title: %s, room: %s, st: %s, et: %s", type, id, title, room, st, et));
        }

        /**
         * Delete-only form: title, room, st and et stay null.
         */
        CallerParam(String type, String id) {
            CLog.i("[CallerParam] whichMethodCallMe: " + new Exception().getStackTrace()[1].getMethodName());
            CLog.i("[CallerParam] callLine: " + new Exception().getStackTrace()[1].getLineNumber());

            this.type = type;
            this.id = id;

            CLog.i(String.format("type: %s, id: %s", type, id));
        }
    }

    /**
     * Runs calendar queries on AsyncQueryHandler's worker thread and finishes each job in
     * onQueryComplete, where the token says which job the cursor belongs to and the cookie carries
     * its CallerParam. Each job has two steps: a lookup query, then the insert, update or delete
     * it leads to.
     */
    public class QueryHandler extends AsyncQueryHandler {

        /**
         * These token values only need to differ from each other; onQueryComplete compares against
         * them to pick a branch.
         */
        private int DELETE_TOKEN = -1;
        private int INSERT_TOKEN = 1;
        private int UPDATE_TOKEN = 0;
        private int CHECK_TOKEN = 100;

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        public void delQuery(String type, String id) {
            String packageName = getPackageName();
            Uri uri = CalendarContract.Events.CONTENT_URI;

            String[] projection = new String[]{
                    CalendarContract.Events._ID,
                    CalendarContract.Events.CUSTOM_APP_URI
            };

            String[] page = new String[1];
            page[0] = packageName + "/" + type + "/" + id;
            String selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";

            // Only looks up the matching event rows; onQueryComplete issues one delete per row.
            startQuery(DELETE_TOKEN,
                    null,
                    uri,
                    projection,
                    selection,
                    page,
                    null);
        }

        public void insertQuery(String type, String id, String title, String room, String st, String et) {
            Uri uri = CalendarContract.Calendars.CONTENT_URI;
            String projection[] = {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
            };
            CallerParam callerParam = new CallerParam(type, id, title, room, st, et);

            // Looks up calendars whose display name looks like an e-mail address, as insertCal
            // does; onQueryComplete then inserts into the first one found.
            startQuery(INSERT_TOKEN,
                    callerParam,
                    uri,
                    projection,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " LIKE '%_@__%.__%'",
                    null, null);
        }

        public void updateQuery(String type, String id, String title, String room, String st, String et) {
            String packageName = getPackageName();
            Uri uri = CalendarContract.Events.CONTENT_URI;

            String[] projection = new String[]{
                    CalendarContract.Events._ID,
                    CalendarContract.Events.CUSTOM_APP_URI
            };

            String[] page = new String[1];
            page[0] = packageName + "/" + type + "/" + id;
            String selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";

            CallerParam callerParam = new CallerParam(type, id, title, room, st, et);
            // Finds events that carry the tag; onQueryComplete changes only the first of them.
            startQuery(UPDATE_TOKEN,
                    callerParam,
                    uri,
                    projection,
                    selection,
                    page,
                    null);
        }

        /**
         * Asynchronous twin of checkCalendar, with the same widening to the package prefix when
         * type or id is empty; the results are only logged.
         */
        public void checkQuery(String type, String id) {
            String packageName = getPackageName();
            Uri uri = CalendarContract.Events.CONTENT_URI;
            String[] projection = new String[]{
                    CalendarContract.Events.CALENDAR_ID,
                    CalendarContract.Events.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Events._ID,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DESCRIPTION,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.CUSTOM_APP_PACKAGE,
                    CalendarContract.Events.CUSTOM_APP_URI,
            };

            String selection = "";
            String[] page = new String[1];

            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
                page[0] = packageName + "%";
                selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";
            } else {
                page[0] = packageName + "/" + type + "/" + id;
                selection = CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?";
            }

            startQuery(CHECK_TOKEN, null, uri, projection, selection, page, null);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null cursor leaves nothing to read or close.
            if (cursor == null) {
                return;
            }

            if (token == DELETE_TOKEN) {
                if (cursor.moveToFirst()) {
                    do {
                        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, cursor.getLong(0));
                        // Each row gets its own asynchronous delete, and each result arrives
                        // separately in onDeleteComplete.
                        startDelete(DELETE_TOKEN, null, deleteUri, null, null);
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } else if (token == INSERT_TOKEN) {
                if (cursor.moveToFirst()) {
                    if (cookie instanceof CallerParam) {
                        CLog.e("*************************************************************");
                        CLog.e("[Insert ITEM]");
                        CLog.e("[_ID] = " + cursor.getString(0));
                        CLog.e("[CALENDAR_DISPLAY_NAME] = " + cursor.getString(1));
                        CLog.e("[ITEM] = " + ((CallerParam)cookie).type + "/" + ((CallerParam)cookie).id);

                        String packageName = getPackageName();
                        // Reads the page's times at the same fixed UTC+9 offset, with the same cut
                        // rule, as insertCal; a value that fails to parse closes the cursor and
                        // drops the insert.
                        SimpleTimeZone tzOffset = new SimpleTimeZone(9 * 60 * 60 * 1000, "GMT");

                        Calendar startTime = GregorianCalendar.getInstance(tzOffset);
                        Calendar endTime = GregorianCalendar.getInstance(tzOffset);

                        try {
                            int istCutidx = ((CallerParam)cookie).st.length() - 8;
                            String sY = ((CallerParam)cookie).st.substring(0, istCutidx);
                            String sM = ((CallerParam)cookie).st.substring(istCutidx, istCutidx + 2);
                            String sD = ((CallerParam)cookie).st.substring(istCutidx + 2, istCutidx + 4);
                            String sH = ((CallerParam)cookie).st.substring(istCutidx + 4, istCutidx + 6);
                            String sMn = ((CallerParam)cookie).st.substring(istCutidx + 6);
                            startTime.set(Integer.parseInt(sY), Integer.parseInt(sM) - 1, Integer.parseInt(sD), Integer.parseInt(sH), Integer.parseInt(sMn));
                        } catch (Exception e) {
                            e.printStackTrace();
                            cursor.close();
                            return;
                        }

                        long startMillis = startTime.getTimeInMillis();

                        try {
                            int iedCutidx = ((CallerParam)cookie).et.length() - 8;
                            String eY = ((CallerParam)cookie).et.substring(0, iedCutidx);
                            String eM = ((CallerParam)cookie).et.substring(iedCutidx, iedCutidx + 2);
                            String eD = ((CallerParam)cookie).et.substring(iedCutidx + 2, iedCutidx + 4);
                            String eH = ((CallerParam)cookie).et.substring(iedCutidx + 4, iedCutidx + 6);
                            String eMn = ((CallerParam)cookie).et.substring(iedCutidx + 6);
                            endTime.set(Integer.parseInt(eY), Integer.parseInt(eM) - 1, Integer.parseInt(eD), Integer.parseInt(eH), Integer.parseInt(eMn));
                        } catch (Exception e) {
                            e.printStackTrace();
                            cursor.close();
                            return;
                        }

                        long endMillis = endTime.getTimeInMillis();

                        ContentValues values = new ContentValues();
                        // Column 0 of the calendar query is the calendar _ID, so the event goes
                        // into the first calendar listed.
                        values.put(CalendarContract.Events.CALENDAR_ID, cursor.getLong(0));
                        values.put(CalendarContract.Events.DTSTART, startMillis);
                        values.put(CalendarContract.Events.DTEND, endMillis);
                        values.put(CalendarContract.Events.TITLE, ((CallerParam)cookie).title);
                        values.put(CalendarContract.Events.DESCRIPTION, ((CallerParam)cookie).room);
                        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                        values.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, packageName);
                        values.put(CalendarContract.Events.CUSTOM_APP_URI, packageName + "/" + ((CallerParam)cookie).type + "/" + ((CallerParam)cookie).id);

                        // The CallerParam is passed on as the cookie so onInsertComplete can log
                        // which item was added.
                        startInsert(INSERT_TOKEN, cookie, CalendarContract.Events.CONTENT_URI, values);
                        cursor.close();
                    }
                }

            } else if (token == UPDATE_TOKEN) {
                if (cursor.moveToFirst()) {
                    if (cookie instanceof CallerParam) {
                        ContentValues values = new ContentValues();
                        // Column 0 is the event _ID of the first event with the tag; that is the
                        // only event updated.
                        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, cursor.getLong(0));

                        boolean isUpdateIfNeed = false;

                        if (((CallerParam)cookie).title != null) {
                            values.put(CalendarContract.Events.TITLE, ((CallerParam)cookie).title);
                            isUpdateIfNeed = true;
                        }

                        if (((CallerParam)cookie).room != null) {
                            values.put(CalendarContract.Events.DESCRIPTION, ((CallerParam)cookie).room);
                            isUpdateIfNeed = true;
                        }

                        // The page's times are Korean time, as the insert reads them.
                        SimpleTimeZone tzOffset = new SimpleTimeZone(9 * 60 * 60 * 1000, "GMT");
                        Calendar startTime = GregorianCalendar.getInstance(tzOffset);
                        Calendar endTime = GregorianCalendar.getInstance(tzOffset);

                        // Unlike the insert path, a time that fails to parse is only skipped here,
                        // and the remaining fields are still updated.
                        if (((CallerParam)cookie).st!= null) {
                            try {
                                int istCutidx = ((CallerParam)cookie).st.length() - 8;
                                String sY = ((CallerParam)cookie).st.substring(0, istCutidx);
                                String sM = ((CallerParam)cookie).st.substring(istCutidx, istCutidx + 2);
                                String sD = ((CallerParam)cookie).st.substring(istCutidx + 2, istCutidx + 4);
                                String sH = ((CallerParam)cookie).st.substring(istCutidx + 4, istCutidx + 6);
                                String sMn = ((CallerParam)cookie).st.substring(istCutidx + 6);
                                startTime.set(Integer.parseInt(sY), Integer.parseInt(sM) - 1, Integer.parseInt(sD), Integer.parseInt(sH), Integer.parseInt(sMn));
                                long startMillis = startTime.getTimeInMillis();
                                values.put(CalendarContract.Events.DTSTART, startMillis);
                                isUpdateIfNeed = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (((CallerParam)cookie).et != null) {
                            try {
                                int iedCutidx = ((CallerParam)cookie).et.length() - 8;
                                String eY = ((CallerParam)cookie).et.substring(0, iedCutidx);
                                String eM = ((CallerParam)cookie).et.substring(iedCutidx, iedCutidx + 2);
                                String eD = ((CallerParam)cookie).et.substring(iedCutidx + 2, iedCutidx + 4);
                                String eH = ((CallerParam)cookie).et.substring(iedCutidx + 4, iedCutidx + 6);
                                String eMn = ((CallerParam)cookie).et.substring(iedCutidx + 6);
                                endTime.set(Integer.parseInt(eY), Integer.parseInt(eM) - 1, Integer.parseInt(eD), Integer.parseInt(eH), Integer.parseInt(eMn));
                                long endMillis = endTime.getTimeInMillis();
                                values.put(CalendarContract.Events.DTEND, endMillis);
                                isUpdateIfNeed = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // When every field is null or failed to parse there is nothing to write,
                        // and no update is started.
                        if (isUpdateIfNeed) {
                            startUpdate(UPDATE_TOKEN, cookie, updateUri, values, null, null);
                        }

                        cursor.close();
                    }
                }

            } else if (token == CHECK_TOKEN) {
                // Logging only; this branch writes nothing.
                CLog.e("---------------->[check][Cursor cnt][" + cursor.getCount() + "]<----------------");
                if (cursor.moveToFirst()) {
                    do {
                        CLog.e("*************************************************************");
                        CLog.e("[CALENDAR_ID] = " + cursor.getString(0));
                        CLog.e("[CALENDAR_DISPLAY_NAME] = " + cursor.getString(1));
                        CLog.e("[_ID] = " + cursor.getString(2));
                        CLog.e("[TITLE] = " + cursor.getString(3));
                        CLog.e("[DESCRIPTION] = " + cursor.getString(4));
                        CLog.e("[DTSTART] = " + cursor.getString(5));
                        CLog.e("[DTEND] = " + cursor.getString(6));
                        CLog.e("[CUSTOM_APP_PACKAGE] = " + cursor.getString(7));
                        CLog.e("[CUSTOM_APP_URI] = " + cursor.getString(8));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
            // An empty cursor, or one that no branch used, is closed here too.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);
            CLog.e("onDeleteComplete call: "+result);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            CLog.e("onInsertComplete call");

            if (cookie instanceof CallerParam) {
                CLog.e("onInsertComplete: " + ((CallerParam)cookie).type + "/" + ((CallerParam)cookie).id);
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
            CLog.e("onUpdateComplete call: "+result);

            if (cookie instanceof CallerParam) {
                CLog.e("onUpdateComplete: " + ((CallerParam)cookie).type + "/" + ((CallerParam)cookie).id);
                if (((CallerParam)cookie).title != null) {
                    CLog.e("title updated: " + ((CallerParam) cookie).title);
                }
                if (((CallerParam)cookie).room != null) {
                    CLog.e("room updated: " + ((CallerParam) cookie).room);
                }
                if (((CallerParam)cookie).st != null) {
                    CLog.e("st updated: " + ((CallerParam) cookie).st);
                }
                if (((CallerParam)cookie).et != null) {
                    CLog.e("et updated: " + ((CallerParam) cookie).et);
                }
            }
        }
    }
}
