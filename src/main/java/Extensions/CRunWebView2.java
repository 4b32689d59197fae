/*
 * Embeds an Android WebView as a runtime extension object and maps its numbered actions,
 * conditions and expressions onto page loading, navigation, page scripting and file transfer.
 * WebView callbacks record what happened as bits in webStatus, stamp the current event count into
 * webEventCount and push an event; the condition methods then test those bits against that stamp.
 * Expressions that need page data inject JavaScript that calls back through the HTMLOUT bridge
 * into result fields, then sleep in webHolding before reading them. File choosers, the dialer and
 * email hand off to other activities while the application's auto-end bit is suspended, and
 * downloads run on an AsyncTask.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CRunWebView2 extends CRunViewExtension
{
    /**
     * Created by createWebView and set back to null by destroyWebView; the methods that test it
     * for null can still be reached after destruction.
     */
    private WebView myWebView = null;
    /**
     * Target path taken from the GrabWebImage action; its lowercased extension picks the image
     * format.
     */
    private String ImgName = null;
    /**
     * Filled by StatusResult when page script reports window.status; GetStatusStr empties it
     * before each query.
     */
    private String webStatStr = null;
    /**
     * Filled by SourceResult with the page markup; GetHTMLSource empties it before each query.
     */
    private String webSource = null;
    /**
     * Filled by SnippetResult when page script calls HTMLOUT.Execute.
     */
    private String webSnippet = null;
    /**
     * Shared string result for the ExecuteStrValue and GetDOMInfo bridge calls, and for
     * GetUserAgent.
     */
    private String webStrRes = null;
    /**
     * Absolute path of the app cache directory, set in createWebView and used as the geolocation
     * database path.
     */
    private String webAppData = null;

    /**
     * Last address requested; createRunView sets it to about:blank so the first load in
     * createWebView shows an empty page.
     */
    private String loadURL = null;
    public String OverideUserAgent = "Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";
    private String webLastClick = null;

    /**
     * Option bits read from the object's data in createRunView; VISIBLE_AT_START is tested there
     * to decide the starting visibility.
     */
    private int webFlags = 0;
    /**
     * Set by SetNavMode; 0 lets addresses starting with http (so https too) load inside the view,
     * and any other value makes shouldOverrideUrlLoading block them.
     */
    private int webNavMode = 0;
    /**
     * Zoom in percent, multiplied by the current scale to give setInitialScale in onPageFinished;
     * SetZoomWeb with 1.5 stores 150.
     */
    private int webZoom = 100;
    /**
     * Bit set built from the WEB* and DWNLOADED masks; each callback clears its own bit when a new
     * event count has started, then sets it, and the conditions read it.
     */
    private int webStatus = 0;
    /**
     * Counts finished callbacks since the current page started; onPageFinished compares it with
     * numberOfIframes, and the DOM expressions require it to be 0.
     */
    private int webCount = 0;
    /**
     * Holds one of the PAGE_* values; the script-running expressions only act when it is
     * PAGE_FINISHED.
     */
    private int webViewPreviousState = 0;
    private int webIntRes = 0;
    private int webWidth = 0;
    private int webHeight = 0;
    /**
     * Page progress from 0 to 100, written by onProgressChanged and by the download task.
     */
    private double webProgress = 0;
    /**
     * webEventCount is the event count stamped at the last status change; numberOfIframes is the
     * iframe count reported by script after a page finishes.
     */
    private int webEventCount, numberOfIframes;
    /**
     * webFloatRes receives FloatResult; webCurrentScale tracks onScaleChanged for the zoom
     * computed in onPageFinished.
     */
    private float webFloatRes = 0, webCurrentScale;
    /**
     * enabled_perms is true when a location permission was already granted at creation, so
     * geolocation prompts are then granted without asking; webFirstTime guards the one initial
     * load; firstTime asks handleRunObject to show the view once.
     */
    private boolean enabled_perms, webRedirect = false, webFirstTime = true, firstTime;
    public boolean webHTML = false;
    public boolean webHide = false;
    /**
     * Error code from onReceivedError, 404 after a failed download, and 0 again once a download is
     * scanned.
     */
    public int webError = 0;
    /**
     * Device API level, compared with Build.VERSION_CODES to choose between old and new WebView
     * calls.
     */
    public int androidapi = 0;
    /**
     * MIME type passed to loadDataWithBaseURL by BlockHTML.
     */
    private String mimetype = "text/html; charset=UTF-8;ISO-8859-1;ANSI";




    //Result Values for onProgress, onStatusChange, onNavigate, onWebClick/ onError
    private final int PAGE_STARTED = 1;
    /**
     * The PAGE_* constants are the values of webViewPreviousState; PAGE_STATUS is not assigned
     * anywhere in this class.
     */
    private final int PAGE_REDIRECTED = 2;
    private final int PAGE_FINISHED = 3;
    private final int PAGE_STATUS = 4;
    /**
     * One bit each inside webStatus; the clearing masks used below are 0xFFFF without one of these
     * bits, e.g. 0xFFFE drops WEBCLICK and 0xFFBF drops WEBPROGRESS (0x40).
     */
    private final int WEBCLICK = 0x0001;
    private final int WEBSTATS = 0x0002;
    private final int WEBLOADED = 0x0004;
    private final int WEBSTARTS = 0x0008;
    private final int WEBISNAV = 0x0010;
    private final int WEBERROR = 0x0020;
    private final int WEBPROGRESS = 0x0040;
    private final int DWNLOADED = 0x0080;
    /**
     * Milliseconds webHolding sleeps while waiting for a bridge call to store its result.
     */
    private int WEBDELAY = 100;						// Web browser Thread delay

    /**
     * Bridge object registered under the script name HTMLOUT in createWebView.
     */
    public MyJavaScriptInterface mJavaScriptInterface;
    /**
     * Bit in webFlags that, together with bit 8 of ocFlags2, keeps the view visible at start;
     * SHOW_BORDER is not read by this class.
     */
    private final int VISIBLE_AT_START = 8;						//Web Flag
    private final int SHOW_BORDER = 4096;						//Web Flag

    //Conditions
    public static final int ONLOADCOMPLETE = 0;
    /**
     * Condition numbers dispatched by condition(); CND_LAST equals the count of these seven
     * conditions and is returned by getNumberOfConditions.
     */
    public static final int ONSTATUSCHANGE = 1;
    public static final int STARTEDLOADING =2;
    public static final int ONNAVIGATE = 3;
    public static final int ONWEBCLICK = 4;
    public static final int ONERROR = 5;
    public static final int ONPROGRESS = 6;

    public static final int CND_LAST = 7;

    //Actions
    public static final int LOADURL = 0;
    /**
     * Action numbers dispatched by action().
     */
    public static final int BLOCKHTML = 1;
    public static final int GOFORWARDWEB = 2;
    public static final int GOBACKWEB = 3;
    public static final int STOPWEB = 4;
    public static final int REFRESHWEB = 5;
    public static final int EXECUTESNIPPET = 6;
    public static final int PUSHARGUMENT = 7;
    public static final int CALLSCRIPTFUNCTION = 8;
    public static final int HIDEWEBWINDOW = 9;
    public static final int SHOWWEBWINDOW = 10;
    public static final int SETWEBXPOSITION = 11;
    public static final int SETWEBYPOSITION = 12;
    public static final int SETWEBWSIZE = 13;
    public static final int SETWEBHSIZE = 14;
    public static final int RESIZETOFIT = 15;
    public static final int INLINEHTML5 = 16;
    public static final int LOADDOCDOCUMENT = 17;
    public static final int SCROLLWEBTOP = 18;
    public static final int SCROLLWEBEND = 19;
    public static final int SCROLLWEBXY = 20;
    public static final int SETZOOMWEB = 21;
    public static final int GRABWEBIMAGE = 22;
    public static final int INSERTHTML = 23;
    public static final int SETNAVMODE = 24;
    public static final int SETUSERAGENT = 25;
    public static final int DOWNURLFILE = 26;
    public static final int DESKTOPMODE = 27;

    //Expressions
    public static final int GETERRORVAL = 0;
    /**
     * Expression numbers dispatched by expression().
     */
    public static final int GETSTATUSSTR = 1;
    public static final int GETCURRENTURL = 2;
    public static final int GETNAVIGATETURL = 3;
    public static final int GETLASTCLICKED = 4;
    public static final int GETHTMLSOURCE = 5;
    public static final int GETEXECUTESNIPPET = 6;
    public static final int GETCALLFUNCTIONINT = 7;
    public static final int GETCALLFUNCTIONFLOAT = 8;
    public static final int GETCALLFUNCTIONSTR = 9;
    public static final int GETWEBPAGEWIDTH = 10;
    public static final int GETWEBPAGEHEIGHT = 11;
    public static final int GETWEBOPTICALZOOM = 12;
    public static final int GETFORMITEM = 13;
    public static final int GETTAGID = 14;
    public static final int GETTEXTID = 15;
    public static final int GETTEXTCLS = 16;
    public static final int GETWEBPROG = 17;
    public static final int GETUSERAGENT = 18;
    /**
     * Set true by GetTextId and GetTextClass before their query and set false by the GetDOMInfo
     * bridge call.
     */
    public static boolean webWait = false;

    /**
     * Request codes for startActivityForResult; every older chooser hook uses the OLD code and
     * onShowFileChooser uses the NEW one, so onActivityResult knows which callbacks to answer.
     */
    public final static int FILECHOOSER_RESULTCODE_OLD=10019999;
    public final static int FILECHOOSER_RESULTCODE_NEW=10029999;
    /**
     * Pending chooser callbacks, one field per callback signature; onActivityResult answers each
     * non-null one and then sets it to null so it is never answered twice.
     */
    private ValueCallback<Uri> uploadMessageOld;
    private ValueCallback<String[]> uploadMessageOldX;
    private ValueCallback uploadMessageOldPlus;
    private ValueCallback<Uri[]> uploadMessageNew;

    /**
     * When true, onPageFinished clicks the page element with id my_file through script.
     */
    private boolean mUploadFileOnLoad = false;
    /**
     * True while SuspendAutoEnd has cleared the auto-end bit and RestoreAutoEnd has not yet put it
     * back.
     */
    private boolean appEndOn = false;
    /**
     * Single CValue reused by most expressions; each call overwrites it, so its value must be read
     * before the next expression runs.
     */
    private CValue expRet;

    public CRunWebView2()
    {
        // Cached once so the many API-level checks do not reread Build.VERSION.
        androidapi = Build.VERSION.SDK_INT;
        expRet = new CValue(0);
    }

    // 0x400 is the application's auto-end option bit in hdr2Options
    private void RestoreAutoEnd() {
        if (appEndOn) {
            appEndOn = false;
            MMFRuntime.inst.app.hdr2Options = MMFRuntime.inst.app.hdr2Options | 0x400;
        }
    }

    /**
     * Clears the auto-end bit before another activity opens and remembers that it did; a second
     * call while suspended does nothing, so the remembered state is not lost. If the app is null
     * or the bit is already clear, nothing is recorded and RestoreAutoEnd will not set it.
     */
    private void SuspendAutoEnd() {
        if (!appEndOn) {
            if (MMFRuntime.inst.app != null && (MMFRuntime.inst.app.hdr2Options & 0x400) != 0) {
                appEndOn = true;
                MMFRuntime.inst.app.hdr2Options &= ~(0x400);
            }
        }
    }


    /**
     * Chooser hook for the single-Uri callback; stores it, drops any pending String[] callback and
     * launches a generic openable-content picker under the OLD request code.
     */
    private void openFileChooserOld(ValueCallback<Uri> uploadMsg){

        uploadMessageOld = uploadMsg;
        uploadMessageOldX = null;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        SuspendAutoEnd();
        MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);

    }

    /**
     * Chooser hook for an untyped callback; it receives a Uri (or null) in onActivityResult just
     * like the single-Uri case.
     */
    private void openFileChooserOldPlus(ValueCallback uploadMsg){

        uploadMessageOldPlus = uploadMsg;
        uploadMessageOldX = null;
        uploadMessageOld = null;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        SuspendAutoEnd();
        MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);

    }

    /**
     * Chooser hook for a String[] callback; onActivityResult answers it with the picked Uri as
     * text, or with an empty array.
     */
    private void openFileChooserOldX(ValueCallback<String[]> filePathCallback ){

        uploadMessageOldX = filePathCallback;
        uploadMessageOld = null;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        SuspendAutoEnd();
        MMFRuntime.inst.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_OLD);

    }

    /**
     * Modern chooser path from onShowFileChooser; the ACTION_CHOOSER intent with EXTRA_INTENT and
     * EXTRA_TITLE wraps the same openable-content request, and the result is routed by
     * FILECHOOSER_RESULTCODE_NEW.
     */
    private void openFileChooserNew(ValueCallback<Uri[]> filePathCallback ){

        uploadMessageNew = filePathCallback;

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");

        SuspendAutoEnd();
        MMFRuntime.inst.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_NEW);
    }


    /**
     * Bridge whose annotated methods page script can call as window.HTMLOUT.Name(value); WebView
     * runs them on its own background thread, and each stores the value in a field that the
     * matching expression reads after webHolding.
     */
    public final class MyJavaScriptInterface
    {
        @JavascriptInterface
        public void GetStatus(final String html)
        {
            StatusResult(html);
        }

        @JavascriptInterface
        public void GetHTMLSource(final String html)
        {
            SourceResult(html);
        }

        @JavascriptInterface
        public void Execute(final String html)
        {
          SnippetResult(html);
        }

        @JavascriptInterface
        public void ExecuteStrValue(final String html)
        {
          StrResult(html);
        }

        @JavascriptInterface
        public void ExecuteIntValue(final String html)
        {
            IntResult(html);
        }

        @JavascriptInterface
        public void ExecuteFloatValue(final String html)
        {
            FloatResult(html);
        }

        @JavascriptInterface
        public void GetDOMInfo(final String html)
        {
            // Besides storing the string, marks the pending DOM query as answered by clearing
            // webWait.
            StrResult(html);
            webWait = false;
        }

        @JavascriptInterface
        public void GetPageWidth(final String html)
        {
            // Page-side route to webWidth; onPageFinished also sets webWidth directly from
            // evaluateJavascript.
            WidthResult(html);
        }
    }

    private void StrResult(String html)
    {
        // A null value is ignored, so the field keeps whatever it held, usually the empty string
        // set just before the query.
        if(html != null)
            this.webStrRes = html;
    }

    private void IntResult(String html)
    {
        // Integer.parseInt throws on text such as "12.5" or "undefined", which leaves webIntRes at
        // the 0 set by GetCallFunctionInt.
        if(html != null)
            this.webIntRes = Integer.parseInt(html);
    }

    private void FloatResult(String html)
    {
        // Float.valueOf parses text such as "2.5"; non-numeric text throws and leaves webFloatRes
        // at 0.
        if(html != null)
            this.webFloatRes = Float.valueOf(html);
    }

    private void SourceResult(String html)
    {

        if(html != null)
            this.webSource = html;
    }

    private void StatusResult(String html)
    {
        if(html != null)
            this.webStatStr = html;
    }

    private void WidthResult(String html)
    {
        // Same parsing rule as IntResult: only whole-number text updates webWidth.
        if(html != null)
            this.webWidth = Integer.parseInt(html);
    }

    private void SnippetResult(String html)
    {
        if(html != null)
            this.webSnippet = html;
    }

    /**
     * Builds and configures the WebView, installs the chrome and page clients, attaches the view
     * and, on the first call only, loads loadURL; the view stays invisible until handleRunObject
     * or ShowWebWindow shows it.
     */
    private void createWebView()
    {

        myWebView = new WebView(ho.getControlsContext()); //Creates a new WebView
        myWebView.setVisibility(View.INVISIBLE);
        // Cookies are accepted and synced, and expired ones are purged before any page loads.
        CookieSyncManager.createInstance(ho.getControlsContext());
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();

        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // UTF-8 is the fallback text encoding; JavaScript and DOM storage are on because every
        // expression works by running script in the page.
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");				//sets UTF-8
        myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        myWebView.getSettings().setSupportZoom(true);								//Support Zoom
        myWebView.getSettings().setJavaScriptEnabled(true);							//Enable JavaScript
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);                   //File pages keep the same-origin policy
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Wide viewport with overview mode makes pages lay out at their declared width and then
        // fit the view; ResizeToFit and setDesktopMode change these later.
        myWebView.getSettings().setUseWideViewPort(true);							//Full view
        myWebView.getSettings().setLoadWithOverviewMode(true);						//Loads at overview
        myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Stored for createRunView, which passes it to setGeolocationDatabasePath when the
        // manifest declares a location permission.
        webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath(); //some more data is need

        mJavaScriptInterface = new MyJavaScriptInterface();
        // Every injected script below reaches Java through this name, e.g.
        // window.HTMLOUT.GetStatus(...).
        myWebView.addJavascriptInterface(mJavaScriptInterface, "HTMLOUT"); //exposed to page scripts as HTMLOUT

        /***** Chooser Options ********/
        myWebView.setWebChromeClient(new WebChromeClient(){

            private String getTitleFromUrl(String url) {
                try {
                    URL parsedUrl = new URL(url);
                    String host = parsedUrl.getHost();

                    if (host != null && !host.isEmpty()) {
                        return parsedUrl.getProtocol() + "://" + host;
                    }

                    if ( url.startsWith("file:") ) {
                        String file = parsedUrl.getFile();
                        if (file != null && !file.isEmpty()) {
                            return file;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return url;
            }

            @Override // USE FOR GPS ONLY
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
            {
                // Without an earlier grant, the location permissions are requested unless either
                // is blocked; the origin then gets the user's answer without being retained. When
                // a permission is blocked, the callback is not invoked here.
                if (!enabled_perms) {
                    String perms[]={"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
                    if (!MMFRuntime.inst.hasPermissionBlocked(perms[0]) && !MMFRuntime.inst.hasPermissionBlocked(perms[1])) {
                        PermissionsResultAction res = new PermissionsResultAction() {
                            @Override
                            public void onGranted()
                            {
                                boolean retain = false;
                                callback.invoke(origin, true, retain);
                            }

                            @Override
                            public void onDenied(String permission)
                            {
                                boolean retain = false;
                                callback.invoke(origin, false, retain);
                            }
                        };
                        MMFRuntime.inst.askForPermission(perms, res);
                    }
                } else {
                    boolean retain = false;
                    callback.invoke(origin, true, retain);
                }
            }

            public void onProgressChanged(WebView view, int newProgress)
            {
                // The progress bit is cleared only when a new event count has begun, so bits set
                // within one event cycle add up; the net effect here is that WEBPROGRESS ends up
                // set and ONPROGRESS is pushed on every progress change.
                if(webEventCount != ho.getEventCount())
                    webStatus &= 0xFFBF;
                webStatus = webStatus |WEBPROGRESS;
                webEventCount = ho.getEventCount();
                webProgress = newProgress;
                ho.pushEvent(ONPROGRESS, 0);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {

                // Shows the page's alert in a dialog titled with the activity title; it cannot be
                // cancelled, so the script's JsResult is confirmed only by OK, and returning true
                // tells WebView the alert is handled here.
                new AlertDialog.Builder(ho.getControlsContext()).setTitle(MMFRuntime.inst.getTitle()).setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int which)
                            {
                                result.confirm();
                            }
                        }
                        ).setCancelable(false).create().show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {

                // Confirm dialogs are titled with the page origin from getTitleFromUrl; OK
                // confirms and Cancel cancels the script's JsResult.
                String title = getTitleFromUrl(url);

                new AlertDialog.Builder(ho.getControlsContext()).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,int which)
                                    {
                                        result.confirm();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,int which)
                            {
                                result.cancel();
                            }
                        }
                        ).setCancelable(false).create().show();

                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                //- to see JS Console messages
                Log.d("WebView2", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                return true;
            }

            // Undocumented file chooser hooks called by older WebView versions
            public void openFileChooser(ValueCallback uploadMsg, String acceptType)
            {
                // Two-argument variant with an untyped callback, routed to the OldPlus path; the
                // accept type is ignored.
                openFileChooserOldPlus(uploadMsg);
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                // One- and three-argument variants share the single-Uri path; accept type and
                // capture are ignored.
                openFileChooserOld(uploadMsg);
            }

            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                openFileChooserOld(uploadMsg);
            }

            // Returning true tells WebView the callback will be answered later, which
            // onActivityResult does for FILECHOOSER_RESULTCODE_NEW.
            @Override
            public  boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                openFileChooserNew(filePathCallback);
                return true;
            }

            // Both showFileChooser variants use the String[] callback path and ignore their type
            // and capture arguments.
            public void showFileChooser(ValueCallback<String[]> filePathCallback, String acceptType, boolean capture)
            {
                openFileChooserOldX(filePathCallback);
            }

            public void showFileChooser(ValueCallback<String[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                openFileChooserOldX(filePathCallback);
            }


        });


        // The page client turns navigation, start, finish and error callbacks into webStatus bits
        // and pushed events.
        myWebView.setWebViewClient(new WebViewClient()

        {

            // Every link navigation is recorded as a click first: the address goes to
            // webLastClick, WEBPROGRESS and WEBCLICK are set and ONWEBCLICK is pushed, whether or
            // not the link is then allowed to load.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                webLastClick = url;
                if(webEventCount != ho.getEventCount())
                    webStatus &= 0xFFFE;
                webStatus |= WEBPROGRESS;
                webEventCount = ho.getEventCount();
                webStatus = webStatus |WEBCLICK;
                ho.pushEvent(ONWEBCLICK, 0);

                // A navigation arriving before the previous page finished is treated as a
                // redirect.
                if(webViewPreviousState != PAGE_FINISHED)
                    webRedirect = true;

                webViewPreviousState = PAGE_REDIRECTED;

                // Returning false lets WebView load the address. With webNavMode 0, an https link
                // loads and fires ONNAVIGATE; with webNavMode 1 the same link goes to the else
                // branch and is not loaded. about:blank always loads.
                if ((webNavMode==0 && url.startsWith("http"))||url.equalsIgnoreCase("about:blank"))
                {
                    if(webEventCount != ho.getEventCount())
                        webStatus &= 0xFFEF;
                    webStatus = webStatus |WEBISNAV;
                    webEventCount = ho.getEventCount();
                    ho.pushEvent(ONNAVIGATE, 0);
                    return false; //WEB NAV
                }
                else
                {
                    // Should be open only a limited number of protocols.
                    // Use a whitelist for example (http, https, ...)
                    //
                    if (url.startsWith("tel:"))
                    {
                        //Open the dialer if a phone number is in the link
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        // The dialer opens as a separate activity, so auto-end is suspended first.
                        SuspendAutoEnd();
                        MMFRuntime.inst.startActivity(intent);
                    }

                    if (url.startsWith("mailto:"))
                        processMailToLink(url);

                    // Nothing loads in this branch, so the state goes back to finished and the
                    // script expressions stay usable; returning true stops WebView from loading
                    // the address.
                    webViewPreviousState = PAGE_FINISHED;
                    return true;
                }
            }



            // Keep the current scale for the zoom computed when a page finishes
            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {
                super.onScaleChanged(view, oldScale, newScale);
                webCurrentScale = newScale;
            }

            public void onPageFinished(WebView view, String url)
            {
                // Handles the load-complete path: resets progress for about:blank, reapplies zoom,
                // and for the main page address counts finished callbacks until the iframe count
                // is reached before reporting the load.
                Log.v("WebView2", "page finished ..." );

                // Runs only when mUploadFileOnLoad is set; it clicks the page element with id
                // my_file to open its file picker.
                if(mUploadFileOnLoad)
                    view.loadUrl("javascript:HTMLOUT.Execute(document.getElementById('my_file').click())");

                if(url != null && view != null)
                {
                    // The blank page reports progress 0 so GETWEBPROG does not show the previous
                    // page's 100.
                    if (url.contentEquals("about:blank"))
                        webProgress = 0;

                    // Above API 17 the scale kept by onScaleChanged is used, otherwise getScale;
                    // webZoom 150 with scale 1.0 sets an initial scale of 150 percent.
                    if (androidapi > Build.VERSION_CODES.JELLY_BEAN_MR1)
                        view.setInitialScale((int) (webZoom * webCurrentScale));
                    else
                        view.setInitialScale((int) (webZoom * view.getScale()));

                    // Only a finish for the view's current non-blank address counts toward
                    // completion; other finishes fall through to invalidate.
                    if (!url.contentEquals("about:blank") && view.getUrl().equals(url))
                    {
                        // The iframe count is posted and arrives asynchronously, so the comparison
                        // below reads the count stored by an earlier callback. parseInt of the
                        // returned text, such as "2", sets numberOfIframes.
                        view.post(() -> view.evaluateJavascript(
                                "(function() { return document.querySelectorAll('iframe').length; })();",
                                new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        numberOfIframes = Integer.parseInt(value); // Contar totales
                                    }}
                        ));

                        // onPageStarted zeroes both webCount and numberOfIframes, so the first
                        // finish for a page takes this branch (0 >= 0); a later finish with
                        // webCount below numberOfIframes only increments webCount.
                        if (webCount >= numberOfIframes)
                        {
                            // Page width arrives asynchronously from script; non-numeric text,
                            // such as "null", sets webWidth to 0.
                            myWebView.evaluateJavascript("(function() { return document.body.clientWidth; })();",
                                    new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value)
                                    {
                                        if (value != null)
                                            try {
                                                webWidth = Integer.parseInt(value);
                                            } catch (NumberFormatException e) {
                                                webWidth = 0;
                                            }
                                    }
                            });

                            // Content height in CSS pixels as reported by WebView, read by
                            // GETWEBPAGEHEIGHT.
                            webHeight = view.getContentHeight();
                            webViewPreviousState = PAGE_FINISHED;

                            // In a new event cycle WEBLOADED is cleared and WEBISNAV set, so a
                            // load that has not reached 100 percent leaves only the navigation
                            // bit.
                            if(webEventCount != ho.getEventCount())
                            {
                                webStatus &= 0xFFFB;
                                webStatus |= WEBISNAV;
                            }
                            // At full progress WEBLOADED replaces WEBISNAV, the event count is
                            // stamped and ONLOADCOMPLETE is pushed.
                            if(view.getProgress() >= 100)
                            {
                                webStatus = webStatus |WEBLOADED;
                                webStatus &= 0xFFEF;
                                webEventCount = ho.getEventCount();
                                ho.pushEvent(ONLOADCOMPLETE, 0);
                            }

                            // Plugins switch from on-demand to always-on once a page has fully
                            // finished, on API levels above 11.
                            if (androidapi > Build.VERSION_CODES.HONEYCOMB)
                                view.getSettings().setPluginState(WebSettings.PluginState.ON);
                            // Returning here skips the invalidate at the end, which only the
                            // non-completing paths reach.
                            return;
                        }
                        else
                            webCount++;
                    }
                }
                else webRedirect = false;
                view.invalidate();
            }



            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Only the start of the view's own non-blank address resets the counters and fires
                // STARTEDLOADING; subframe and blank-page starts are ignored.
                if (view.getUrl().equals(url) && !url.contentEquals("about:blank"))
                {
                    webCount = 0;
                    numberOfIframes = 0; // the new page's count comes once it has finished
                    webViewPreviousState = PAGE_STARTED;
                    if(webEventCount != ho.getEventCount())
                        webStatus &= 0xFFF7;
                    webEventCount = ho.getEventCount();
                    webStatus = webStatus |WEBSTARTS;
                    ho.pushEvent(STARTEDLOADING, 0);
                }
            }

            // Older four-argument error callback; stores the WebView error code for GETERRORVAL,
            // sets WEBERROR and pushes ONERROR.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Handle the error
                webError = errorCode;
                if(webEventCount != ho.getEventCount())
                    webStatus &= 0xFFDF;
                webEventCount = ho.getEventCount();
                webStatus = webStatus |WEBERROR;
                ho.pushEvent(ONERROR, 0);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e)
            {
                // The default handling cancels the load on certificate errors
                super.onReceivedSslError(view, handler, e);
            }

            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
            }


        });

        //Make links work below API 14
        if (androidapi < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Below API 14, touch down and up give the view focus so links and fields respond,
            // other touches call performClick, and returning false leaves the event for WebView to
            // handle.
            myWebView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus())
                            {
                                v.requestFocus();
                            }
                            break;
                        default:
                            v.performClick();
                            break;
                    }
                    return false;
                }
            });
        }

        // 100 means 100 percent; webCurrentScale starts at 1.0 to match until onScaleChanged
        // reports a new scale.
        myWebView.setInitialScale(100);
        myWebView.getSettings().setNeedInitialFocus(true);
        webCurrentScale = 1.0f;

        // Hands the WebView to the base view handling, which then positions and sizes it; it is
        // kept invisible until shown.
        setView(myWebView); //Apply this to Handle
        if(view != null)
            view.setVisibility(View.INVISIBLE);

        //Initial load on first creation
        if(webFirstTime)
        {
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
            extraHeaders.put("Cache-Control", "no-cache");
            myWebView.loadUrl(loadURL, extraHeaders);		// use with headers
            webHolding();
            webFirstTime = false;
            webProgress=0;
            firstTime = true;
        }
    }

    /**
     * Stops loading, detaches the view from the control layer, clears history, form data, the
     * HTMLOUT bridge (API 14 and up) and cache, then destroys it; nulling the field makes a second
     * call a no-op.
     */
    private void destroyWebView()
    {

        if( myWebView != null )
        {
            myWebView.stopLoading();
            ho.hoAdRunHeader.rhApp.controlView.removeView(myWebView);
            myWebView.clearHistory();
            myWebView.clearFormData();

            if (androidapi > Build.VERSION_CODES.GINGERBREAD_MR1)
                myWebView.removeJavascriptInterface("HTMLOUT");
            myWebView.clearCache(true);
            myWebView.destroyDrawingCache();
            myWebView.destroy();
        }
        myWebView = null;
    }

    /**
     * Creation entry point: reads the stored size and flags, builds the WebView on about:blank,
     * enables geolocation when the manifest allows it and sets the starting visibility.
     */
    public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version)
    {
        // Width, height and flags are read in this fixed order, which must match the layout of the
        // object's stored data.
        ho.hoImgWidth =  file.readShort();
        ho.hoImgHeight = file.readShort();					// Sets size
        webFlags = file.readInt();								// Flags
        // A grant of either location permission is enough to answer geolocation prompts without
        // asking again.
        enabled_perms = MMFRuntime.inst.hasPermissionGranted("android.permission.ACCESS_COARSE_LOCATION")
                  || MMFRuntime.inst.hasPermissionGranted("android.permission.ACCESS_FINE_LOCATION");

        loadURL = "about:blank";
        createWebView(); 			// create with a blank page
        // Geolocation is turned on only when the manifest declares a location permission, and its
        // database lives in the cache directory.
        if(MMFRuntime.inst.hasManifestPermission("android.permission.ACCESS_COARSE_LOCATION")
                || MMFRuntime.inst.hasManifestPermission("android.permission.ACCESS_FINE_LOCATION"))
        {
            myWebView.getSettings().setGeolocationEnabled(true);
            myWebView.getSettings().setGeolocationDatabasePath(webAppData);
        }

        //init controls
        if(((ho.hoCommon.ocFlags2 & 8) != 0) &&
                ((webFlags & VISIBLE_AT_START) == VISIBLE_AT_START))
            return;

        // Reached unless both the object flag and VISIBLE_AT_START are set; webHide true keeps
        // handleRunObject from showing the view.
        myWebView.setVisibility(View.INVISIBLE);
        webHide = true;
    }


    /**
     * Shows the view once, on the first call after creation, unless it was hidden; returning 0
     * keeps the object running.
     */
    public int handleRunObject()
    {
        if(view != null && firstTime && !webHide)
        {
            view.setVisibility(View.VISIBLE);
            firstTime = false;
        }
        // 0x0084 is 0x80 together with 0x04; these bits are removed from webFlags, while webStatus
        // is left as it is.
        webFlags &= ~0x0084; // clear flags for Events
        return 0;
    }

    public void destroyRunObject(boolean bFast)
    {
        destroyWebView();
    }

    /**
     * Stops the current load and, on API 14 and up, pauses the WebView.
     */
    public void pauseRunObject()
    {
        if(this.myWebView != null)
        {
            this.myWebView.stopLoading();
            if (androidapi > Build.VERSION_CODES.GINGERBREAD_MR1)
                this.myWebView.onPause();
        }
    }

    /**
     * Redraws and resumes the WebView; resumeTimers restarts WebView's JavaScript timers, which
     * apply to all WebViews in the process.
     */
    public void continueRunObject()
    {
        myWebView.invalidate(); //forces redraw
        if (androidapi > Build.VERSION_CODES.GINGERBREAD_MR1)
            myWebView.onResume();
        myWebView.resumeTimers();
    }

    /**
     * Returns true only when the WebView lacks focus and no chooser, dialer or email activity has
     * auto-end suspended.
     */
    @Override
    public boolean onBackPressed()
    {
        if (!myWebView.isFocused() && !appEndOn) {
            return true;
        }
        return false;
    }

    /**
     * Delivers a picker result to whichever chooser callback is pending, then restores auto-end; a
     * cancelled pick or missing intent yields a null Uri or an empty array.
     */
    @Override
    public void onActivityResult(final int requestCode,final int resultCode,final Intent intent)
    {
        Log.v("WebView2", " # onActivityResult # requestCode="+requestCode + " # resultCode="+resultCode);

        if(requestCode == FILECHOOSER_RESULTCODE_OLD)
        {
            // With no pending callback the method returns here, before RestoreAutoEnd.
            if(uploadMessageOldX == null && uploadMessageOld == null && uploadMessageOldPlus == null)
                return;
            else
            {
                if (uploadMessageOld != null)
                {
                    Uri result = null;
                    // A cancelled or failed pick leaves result null, and the callback is still
                    // answered so the page's file input does not stay waiting.
                    if (intent != null && resultCode == Activity.RESULT_OK)
                    {
                        result = intent.getData();
                    }
                    Log.v("WebView2", "result: "+ result);
                    uploadMessageOld.onReceiveValue(result);
                    uploadMessageOld = null;
                }

                if (uploadMessageOldX != null)
                {
                    String result = null;
                    if (intent != null && resultCode == Activity.RESULT_OK)
                    {
                        // The String[] callback receives the picked Uri as text, e.g. a content
                        // Uri string in a one-element array.
                        result = intent.getData().toString();
                    }
                    Log.v("WebView2", "resultX: "+ result);

                    // An empty array, not null, signals "no file" to the String[] callback.
                    if (result != null)
                        uploadMessageOldX.onReceiveValue(new String[] {result});
                    else
                        uploadMessageOldX.onReceiveValue(new String[]{});
                    uploadMessageOldX = null;
                }

                //lets anyway if some file fit
                if (uploadMessageOldPlus != null)
                {
                    Uri result = null;
                    if (intent != null && resultCode == Activity.RESULT_OK)
                    {
                        result = intent.getData();
                    }
                    Log.v("WebView2", "resultX: "+ result);
                    uploadMessageOldPlus.onReceiveValue(result);
                    uploadMessageOldPlus = null;
                }

            }


        }
        else if (requestCode == FILECHOOSER_RESULTCODE_NEW)
        {
            if(uploadMessageNew == null)
                return;
            Uri result = null;
            if (intent != null && resultCode == Activity.RESULT_OK)
            {
                result = intent.getData();
            }
            // A successful pick is wrapped as a one-element array; otherwise an empty array is
            // sent.
            if (result != null)
            {
                Log.v("WebView2", " # result.getPath()="+ result.getPath());
                uploadMessageNew.onReceiveValue(new Uri[]{result});
            }
            else
                uploadMessageNew.onReceiveValue(new Uri[]{});

            uploadMessageNew = null;
        }
        // Runs for both request codes and also for any other request code that reaches this
        // method.
        RestoreAutoEnd();
    }

    /**
     * Maps condition numbers to checks; an unknown number is false.
     */
    public boolean condition(int num, CCndExtension cnd)
    {
        switch (num)
        {
            case ONLOADCOMPLETE:
                return OnLoadComplete(cnd);
            case ONSTATUSCHANGE:
                return OnStatusChange(cnd);
            case STARTEDLOADING:
                return StartedLoading(cnd);
            case ONNAVIGATE:
                return OnNavigate(cnd);
            case ONWEBCLICK:
                return OnWebClick(cnd);
            case ONERROR:
                return OnError(cnd);
            case ONPROGRESS:
                return OnProgress(cnd);
        }
        return false;
    }

    /**
     * Maps action numbers to handlers; numbers without a case do nothing.
     */
    public void action(int num, CActExtension act)
    {
        switch (num)
        {
            case LOADURL:
                LoadUrl(act);
                break;
            case BLOCKHTML:
                BlockHTML(act);
                break;
            case GOFORWARDWEB:
                GoForwardWeb(act);
                break;
            case GOBACKWEB:
                GoBackWeb(act);
                break;
            case STOPWEB:
                StopWeb(act);
                break;
            case REFRESHWEB:
                RefreshWeb(act);
                break;
            case EXECUTESNIPPET:
                ExecuteSnippet(act);
                break;
            case HIDEWEBWINDOW:
                HideWebWindow(act);
                break;
            case SHOWWEBWINDOW:
                ShowWebWindow(act);
                break;
            case SETWEBXPOSITION:
                SetWebXPosition(act);
                break;
            case SETWEBYPOSITION:
                SetWebYPosition(act);
                break;
            case SETWEBWSIZE:
                SetWebWSize(act);
                break;
            case SETWEBHSIZE:
                SetWebHSize(act);
                break;
            case RESIZETOFIT:
                ResizeToFit(act);
                break;
            case INLINEHTML5:
                InlineHTML5(act);
                break;
            case LOADDOCDOCUMENT:
                LoadDocDocument(act);
                break;

            case SCROLLWEBTOP:
                ScrollWebTop(act);
                break;
            case SCROLLWEBEND:
                ScrollWebEnd(act);
                break;
            case SCROLLWEBXY:
                ScrollWebXY(act);
                break;
            case SETZOOMWEB:
                SetZoomWeb(act);
                break;
            case GRABWEBIMAGE:
                GrabWebImage(act);
                break;
            case INSERTHTML:
                InsertHTML(act);
                break;
            case SETNAVMODE:
                SetNavMode(act);
                break;
            case SETUSERAGENT:
                SetUserAgent(act);
                break;
            case DOWNURLFILE:
                DownloadURL(act);
                break;
            case DESKTOPMODE:
                DesktopMode(act);
                break;
        }
    }

    /**
     * Maps expression numbers to getters; most return the shared expRet, GETWEBPROG builds a new
     * CValue, and an unknown number returns null.
     */
    public CValue expression(int num)
    {
        switch (num)
        {
            case GETERRORVAL:
                return GetErrorVal();
            case GETSTATUSSTR:
                return GetStatusStr();
            case GETCURRENTURL:
                return GetCurrentURL();
            case GETNAVIGATETURL:
                return GetNavigatetURL();
            case GETLASTCLICKED:
                return GetLastClicked();
            case GETHTMLSOURCE:
                return GetHTMLSource();
            case GETEXECUTESNIPPET:
                return GetExecuteSnippet();
            case GETCALLFUNCTIONINT:
                return GetCallFunctionInt();
            case GETCALLFUNCTIONFLOAT:
                return GetCallFunctionFloat();
            case GETCALLFUNCTIONSTR:
                return GetCallFunctionStr();
            case GETWEBPAGEWIDTH:
                return GetWebPageWidth();
            case GETWEBPAGEHEIGHT:
                return GetWebPageHeight();
            case GETWEBOPTICALZOOM:
                return GetWebOpticalZoom();
            case GETFORMITEM:
                return GetFormItem();
            case GETTAGID:
                return GetTagId();
            case GETTEXTID:
                return GetTextId();
            case GETTEXTCLS:
                return GetTextClass();
            case GETWEBPROG:
                return new CValue(webProgress);
            case GETUSERAGENT:
                return GetUserAgent();
        }
        return null;
    }


    /**
     * Tells the runtime how many condition numbers condition() handles.
     */
    public int getNumberOfConditions()
    {
        return CND_LAST; //Conditions
    }


    private boolean OnLoadComplete(CCndExtension cnd)
    {
        // True for a finished page (WEBLOADED) and also for a finished download (DWNLOADED).
        boolean result = (webStatus&(WEBLOADED|DWNLOADED))!=0;
        // A set bit counts only when hoFlags bit 2 is set or the runtime's current event count
        // equals the count stamped when the bit was set; a bit left over from an earlier cycle
        // then reads as false.
        if ((ho.hoFlags&2) != 0 || rh.rh4EventCount == webEventCount)
            return result;
        return false;
    }

    private boolean OnStatusChange(CCndExtension cnd)
    {
        // WEBSTATS is not set anywhere in this class, so this reads false unless something else
        // sets that bit.
        boolean result = (webStatus&WEBSTATS)!=0;
        if ((ho.hoFlags&2) != 0 || rh.rh4EventCount == webEventCount)
            return result;
        return false;
    }

    private boolean StartedLoading(CCndExtension cnd)
    {
        // Tests WEBSTARTS, set by onPageStarted for the view's own address.
        boolean result = (webStatus&WEBSTARTS)!=0;
        if ((ho.hoFlags&2) != 0 || rh.rh4EventCount == webEventCount)
            return result;
        return false;
    }

    private boolean OnNavigate(CCndExtension cnd) // always on ...
    {
        return true;
    }

    private boolean OnWebClick(CCndExtension cnd)
    {
        // Tests WEBCLICK, set for every link navigation in shouldOverrideUrlLoading.
        boolean result = (webStatus&WEBCLICK)!=0;
        if ((ho.hoFlags&2) != 0 || rh.rh4EventCount == webEventCount)
            return result;
        return false;
    }

    private boolean OnError(CCndExtension cnd)
    {
        // Tests WEBERROR, set by onReceivedError and by a failed download.
        boolean result = (webStatus&WEBERROR)!=0;
        if ((ho.hoFlags&2) != 0 || rh.rh4EventCount == webEventCount)
            return result;
        return false;
    }

    private boolean OnProgress(CCndExtension cnd)
    {
        // Tests WEBPROGRESS, set by page progress, by link navigation and by download progress.
        boolean result = (webStatus&WEBPROGRESS)!=0;
        if ((ho.hoFlags&2) != 0 || rh.rh4EventCount == webEventCount)
            return result;
        return false;
    }

    private void LoadUrl(CActExtension act)
    {
        // The address becomes loadURL; the scale resets to 100 percent and webCount to 0 so
        // completion counting starts fresh.
        loadURL = act.getParamExpString(rh, 0);
        myWebView.setInitialScale(100);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
        extraHeaders.put("Cache-Control", "no-cache");
        webCount = 0;
        myWebView.loadUrl(loadURL, extraHeaders);
    }

    /**
     * Shows a string of markup as a page: the view first goes to about:blank, then the markup
     * loads with no base address as ISO-8859-1 text of type mimetype.
     */
    private void BlockHTML(CActExtension act)
    {
        String html = act.getParamExpString(rh, 0);
        myWebView.loadUrl("about:blank");
        webCount = 0;
        myWebView.loadDataWithBaseURL(null, html, mimetype, "ISO-8859-1", null);
        Log.v("MMFRuntime", "Show .." );
    }

    private void GoForwardWeb(CActExtension act)
    {
        // A pending load is stopped only when there is somewhere to go; goForward itself does
        // nothing when there is no forward entry.
        if(myWebView.canGoForward())
            myWebView.stopLoading();
        myWebView.goForward();
    }

    private void GoBackWeb(CActExtension act)
    {
        if(myWebView.canGoBack())
            myWebView.stopLoading();
        myWebView.goBack();
    }

    private void StopWeb(CActExtension act)
    {
        myWebView.stopLoading();
    }

    /**
     * Reloads through script: location.replace on the current address loads it again without
     * adding a history entry.
     */
    private void RefreshWeb(CActExtension act)
    {
        if( myWebView != null )
        {
            myWebView.stopLoading();
        }
        myWebView.loadUrl("javascript:window.location.replace( location.href );");
    }

    /**
     * Runs page script without a result; func "showMsg" with args "'hi'" becomes
     * javascript:showMsg('hi'), and an empty args runs func as written.
     */
    private void ExecuteSnippet(CActExtension act)
    {
        String func = act.getParamExpString(rh, 0);
        String args = act.getParamExpString(rh, 1);

        // Ignored until a page has finished loading, or when func is empty.
        if (webViewPreviousState == PAGE_FINISHED && func.length()> 0)
        {
            String javascriptCode;
            if(!args.isEmpty())
                javascriptCode = "javascript:" + func + "("+args+")";
            else
                javascriptCode = "javascript:" + func;
            // evaluateJavascript accepts the javascript: prefix because JavaScript parses it as a
            // statement label; the null callback discards the value.
            myWebView.evaluateJavascript( javascriptCode,null);
            webHolding();
        }
    }

    private void HideWebWindow(CActExtension act)
    {
        // webHide records the choice so handleRunObject does not show the view again.
        myWebView.setVisibility(View.INVISIBLE);
        webHide = true;
    }

    private void ShowWebWindow(CActExtension act)
    {
        myWebView.setVisibility(View.VISIBLE);
        webHide = false;
    }

    private void SetWebXPosition(CActExtension act)
    {
        // The object position is updated even without a view, so the value is kept; the view moves
        // only if it exists.
        ho.hoX = act.getParamExpression(rh, 0);
        if(view != null)
            setViewX(ho.hoX);
    }

    private void SetWebYPosition(CActExtension act)
    {
        ho.hoY = act.getParamExpression(rh, 0);
        if(view != null)
            setViewY(ho.hoY);
    }

    private void SetWebWSize(CActExtension act)
    {
        // Size changes apply only to an existing view; invalidate forces a redraw at the new size.
        if(view != null)
            setViewWidth(act.getParamExpression(rh, 0));
        if( myWebView != null )
            myWebView.invalidate();
    }

    private void SetWebHSize(CActExtension act)
    {
        if(view != null)
            setViewHeight(act.getParamExpression(rh, 0));
        if( myWebView != null )
            myWebView.invalidate();
    }

    /**
     * A parameter above 0 turns the wide viewport on, 0 or less turns it off; overview mode ends
     * false either way, and reload applies the change.
     */
    private void ResizeToFit(CActExtension act)
    {
        if (myWebView == null)
            return;

        if (act.getParamExpression(rh, 0) > 0)
        {
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.getSettings().setLoadWithOverviewMode(false);
        }
        else
        {
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(false);
            myWebView.getSettings().setLoadWithOverviewMode(false);
        }
        myWebView.reload();
    }

    private void InlineHTML5(CActExtension act)
    {
        // Only a value above 0 does anything; it turns on database and DOM storage, and there is
        // no path here that turns them off.
        if(act.getParamExpression(rh, 0)>0)
        {
            myWebView.getSettings().setDatabaseEnabled(true);
            myWebView.getSettings().setDomStorageEnabled(true);
        }
    }

    /**
     * Loads caller-supplied content of the given MIME type as UTF-8; an empty document is ignored
     * and an empty base address loads with a null base.
     */
    private void LoadDocDocument(CActExtension act)
    {
        String doc = act.getParamExpString(rh, 0);			//HTML Code or Exp
        String mime = act.getParamExpString(rh, 1);			//mime
        String base = act.getParamExpString(rh, 2);			//base url

        if (doc.length() > 0)
        {
            if (base.length() > 0)
                myWebView.loadDataWithBaseURL(base, doc, mime, "utf-8", null);
            else
                myWebView.loadDataWithBaseURL(null, doc, mime, "utf-8", null);
        }
    }

    /**
     * Above API 13 the scroll offsets are set directly, below that scrollTo(0, 0) does the same.
     */
    private void ScrollWebTop(CActExtension act)
    {
        myWebView.setScrollContainer(true);
        if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            myWebView.setScrollX(0);
            myWebView.setScrollY(0);
        }
        else
            myWebView.scrollTo(0, 0);
    }

    private void ScrollWebEnd(CActExtension act)
    {
        myWebView.setScrollContainer(true);
        if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            myWebView.setScrollX(0);
            // Scrolls to the content height in screen pixels, e.g. 2000 CSS pixels at scale 1.5
            // gives 3000; the tiny fling that follows nudges the view.
            myWebView.setScrollY((int) (myWebView.getContentHeight()*myWebView.getScale()));
            myWebView.flingScroll(1, 1);
        }
        else
        {
            // Below API 14 the view goes to the top and is then flung downward with a velocity
            // derived from the scaled content height.
            myWebView.scrollTo(0, 0);
            myWebView.flingScroll(0,(int) (myWebView.getContentHeight()*myWebView.getScale()));
        }
    }

    private void ScrollWebXY(CActExtension act)
    {
        int x = act.getParamExpression(rh, 0);
        int y = act.getParamExpression(rh, 1);

        // Negative coordinates cancel the action.
        if (x<0 || y<0)
            return;

        myWebView.setScrollContainer(true);
        if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // Above API 13 the offsets are set directly in pixels.
            myWebView.setScrollX(x);
            myWebView.setScrollY(y);
            myWebView.flingScroll(1, 1);
        }
        else
        {
            // flingScroll takes velocities, so below API 14 the view starts at the origin and is
            // flung with velocities scaled from x and y rather than placed at them.
            myWebView.scrollTo(0, 0);
            myWebView.flingScroll((int) (x*myWebView.getScale()),(int) (y*myWebView.getScale()));
        }
    }

    private void SetZoomWeb(CActExtension act)
    {
        // Accepted factors run from 0 up to just under 4.01; 1.5 becomes webZoom 150 and 4.005
        // becomes 400 after truncation. The reload lets onPageFinished apply the new initial
        // scale.
        float zoom = act.getParamExpFloat(rh, 0);

        if(zoom < 0.0 || zoom >= 4.01)
            return;
        else
        {
            webZoom = (int) (zoom*100);
            myWebView.reload();
        }
    }

    /**
     * Renders the whole page into a bitmap and saves it to the given path; an empty path does
     * nothing.
     */
    private void GrabWebImage(CActExtension act)
    {
        String imgFName = act.getParamExpString(rh, 0);
        if (imgFName.length() > 0)
        {
            ImgName = imgFName;
            // Measuring with UNSPECIFIED lets the view report its full content size, and layout at
            // that size makes draw cover the whole page rather than the visible part.
            myWebView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            myWebView.layout(0, 0,
                    myWebView.getMeasuredWidth(),
                    myWebView.getMeasuredHeight());
            myWebView.setDrawingCacheEnabled(true);
            myWebView.buildDrawingCache();
            Bitmap b = Bitmap.createBitmap(myWebView.getMeasuredWidth(),
                    myWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            int iHeight = b.getHeight();
            c.drawBitmap(b, 0, iHeight, paint);
            myWebView.draw(c);
            if( b != null)
            {
                // The extension is the text after the last dot, lowercased: "shot.JPG" gives "jpg"
                // and JPEG at quality 90; "png" gives lossless PNG; anything else gives WEBP above
                // API 13, and below that no bytes are produced.
                String[] extParts = ImgName.toLowerCase().split("\\.");
                String extension = extParts[extParts.length - 1];
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();

                if(extension.equals("jpg"))
                    b.compress(Bitmap.CompressFormat.JPEG, 90, outstr);
                else if(extension.equals("png"))
                    b.compress(Bitmap.CompressFormat.PNG, 0, outstr);
               else if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2)
                    b.compress(Bitmap.CompressFormat.WEBP, 0, outstr);

                try
                {
                    // The bytes are written only when the file can be written, and the descriptor
                    // is synced before closing so the image is on storage; I/O errors are only
                    // logged.
                    File imgName = new File(ImgName);
                    imgName.createNewFile();
                    imgName.mkdir();
                    if(imgName.canWrite())
                    {
                        FileOutputStream fo = new FileOutputStream(imgName);
                        fo.write(outstr.toByteArray());
                        fo.getFD().sync();
                        fo.close();
                    }
                }
                catch(FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inserts markup next to an element picked by its position in document.all: index 5, position
     * 2 and "<b>x</b>" run document.all[5].insertAdjacentHTML('beforeend', "<b>x</b>").
     */
    private void InsertHTML(CActExtension act)
    {
        int index = act.getParamExpression(rh, 0); // element index
        int beforeOrAfter = act.getParamExpression(rh, 1); // insert position
        String htmlContent = act.getParamExpString(rh, 2);

        // Empty markup, a negative index or a position outside 0 to 3 does nothing;
        // JSONObject.quote turns the markup into a quoted string literal that the script can use.
        if (!htmlContent.isEmpty() && index > -1 && beforeOrAfter > -1 && (beforeOrAfter < 4))
        {
            String[] positions = {"beforebegin", "afterbegin", "beforeend", "afterend"};
            String javascriptCode = "javascript:"
                    + "document.all["+index+"]"
                    +".insertAdjacentHTML ('"+positions[beforeOrAfter]+"',"+JSONObject.quote(htmlContent)+");";
            myWebView.loadUrl(javascriptCode);
        }
    }

    private void SetNavMode(CActExtension act)
    {
        // 0 lets http links load in the view; any other value blocks them.
        webNavMode = act.getParamExpression(rh, 0);
    }

    private void SetUserAgent(CActExtension act)
    {
        String strUA = act.getParamExpString(rh, 0);
        myWebView.getSettings().setUserAgentString(strUA);
    }

    /**
     * Starts a background download of url into dstPath joined with fileName by the platform
     * separator.
     */
    private void DownloadURL(CActExtension act)
    {
        String url = act.getParamExpString(rh, 0);			//url
        String dstPath = act.getParamExpString(rh, 1);		//dest path
        String fileName = act.getParamExpString(rh, 2);		//dest filename

        String dst = dstPath + File.separator  + fileName;

        // With an empty path and file name the target is just the separator, one character, so the
        // length test rejects it; an empty url is also rejected.
        if (dst.length() > 2 && url.length() > 0)
        {
            new DownloadFile().execute(url, dst);
        }
    }

    /**
     * 0 restores the mobile user agent and layout, any other value switches to desktop mode.
     */
    private void DesktopMode(CActExtension act)
    {
        if (act.getParamExpression(rh, 0) == 0)
            setDesktopMode(false);
        else
            setDesktopMode(true);
    }

    private CValue GetErrorVal()
    {
        // The last WebView error code, 404 after a failed download, or 0 after a successful one.
        expRet.forceInt(webError);
        return expRet;
    }

    private CValue GetStatusStr()
    {
        // Empties the result, asks the page for window.status through the bridge when a page has
        // finished, and waits WEBDELAY before reading; if the answer comes later, this call
        // returns the empty string.
        webStatStr = "";
        if (webViewPreviousState == PAGE_FINISHED)
        {
            myWebView.loadUrl("javascript:window.HTMLOUT.GetStatus(window.status);");
            webHolding();
        }
        expRet.forceString(webStatStr);
        return expRet;
    }

    private CValue GetCurrentURL()
    {
        // getOriginalUrl is the address before any redirects; an empty string is returned when
        // there is no view or no address.
        expRet.forceString("");
        if (myWebView != null)
            if (myWebView.getOriginalUrl()!=null)
                expRet.forceString(myWebView.getOriginalUrl());
        return expRet;
    }

    private CValue GetNavigatetURL()
    {
        // getUrl is the address currently shown, which can differ from the original one after
        // redirects.
        expRet.forceString("");
        if (myWebView != null)
            if (myWebView.getUrl()!=null)
                expRet.forceString(myWebView.getUrl());
        return expRet;
    }

    private CValue GetLastClicked()
    {
        // Last link address seen by shouldOverrideUrlLoading, even if that link was blocked; empty
        // before any click.
        expRet.forceString("");
        if (webLastClick != null)
            expRet.forceString(webLastClick);
        return expRet;
    }

    private CValue GetHTMLSource()
    {
        // Asks the page for its html element's inner markup wrapped in new html tags, so the html
        // element's own attributes are not included; the result is read after WEBDELAY.
        webSource = "";
        if (webViewPreviousState == PAGE_FINISHED)
        {
            myWebView.loadUrl("javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            webHolding();
        }
        expRet.forceString(webSource);
        return expRet;
    }

    private CValue GetExecuteSnippet()
    {
        // Always 0; snippet results reach webSnippet only through the bridge and are not returned
        // here.
        expRet.forceInt(0);
        return expRet;
    }

    private CValue GetCallFunctionInt()
    {
        // The two successive getExpParam reads must match the expression's parameter order:
        // function name first, then its argument text.
        String func = ho.getExpParam().getString();
        String args = ho.getExpParam().getString();

        webIntRes = 0;
        if (webViewPreviousState == PAGE_FINISHED && func.length()> 0)
        {
            String javascriptCode;
            // func "sum" with args "2,3" runs HTMLOUT.ExecuteIntValue(sum(2,3)); the page's answer
            // reaches webIntRes through IntResult within WEBDELAY, otherwise 0 is returned.
            if(args.length() > 0)
                javascriptCode = "javascript:window.HTMLOUT.ExecuteIntValue(" + func + "("+args+"));";
            else
                javascriptCode = "javascript:window.HTMLOUT.ExecuteIntValue(" + func + ");";
            myWebView.evaluateJavascript(javascriptCode,null);
            webHolding();
        }
        expRet.forceInt(webIntRes);
        return expRet;
    }

    private CValue GetCallFunctionFloat()
    {
        // Same pattern as the integer version, with the result parsed by FloatResult and returned
        // as a double.
        String func = ho.getExpParam().getString();
        String args = ho.getExpParam().getString();
        webFloatRes = 0;
        if (webViewPreviousState == PAGE_FINISHED && func.length()> 0)
        {
            String javascriptCode;
            if(args.length() > 0)
                javascriptCode = "javascript:window.HTMLOUT.ExecuteFloatValue(" + func + "("+args+"));";
            else
                javascriptCode = "javascript:window.HTMLOUT.ExecuteFloatValue(" + func + ");";
            myWebView.evaluateJavascript(javascriptCode,null);
            webHolding();
        }
        expRet.forceDouble(webFloatRes);
        return expRet;
    }

    private CValue GetCallFunctionStr()
    {
        // Same pattern again; the function's value arrives as text in webStrRes, which starts
        // empty.
        webStrRes = "";
        String func = ho.getExpParam().getString();
        String args = ho.getExpParam().getString();
        if (webViewPreviousState == PAGE_FINISHED && func.length()> 0)
        {
            String javascriptCode;
            if(!args.isEmpty())
                javascriptCode = "javascript:window.HTMLOUT.ExecuteStrValue(" + func + "("+args+"));";
            else
                javascriptCode = "javascript:window.HTMLOUT.ExecuteStrValue(" + func + ");";
            myWebView.evaluateJavascript(javascriptCode,null);
            webHolding();
        }
        expRet.forceString(webStrRes);
        return expRet;
    }

    private CValue GetWebPageWidth()
    {
        // Width stored by onPageFinished or the GetPageWidth bridge call.
        expRet.forceInt(webWidth);
        return expRet;
    }

    private CValue GetWebPageHeight()
    {
        // Content height stored by onPageFinished.
        expRet.forceInt(webHeight);
        return expRet;
    }

    private CValue GetWebOpticalZoom()
    {
        float cur = 0;
        // Current WebView scale, e.g. 1.5 when zoomed in; 0 when there is no view.
        if(myWebView != null)
            cur = myWebView.getScale();
        expRet.forceDouble(cur);
        return expRet;
    }

    private CValue GetFormItem()
    {
        // Returns the value of the first element whose name attribute matches, e.g. name "email"
        // reads getElementsByName('email')[0].value; requires a finished page with webCount 0.
        webStrRes = "";
        String javascriptCode;

        String parm = ho.getExpParam().getString();
        if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED &&  parm.length() > 0)
        {
            javascriptCode =
                    "javascript:window.HTMLOUT.GetDOMInfo("
                            + "document.getElementsByName('"+parm+"')[0]"
                            + ".value);";

            myWebView.evaluateJavascript(javascriptCode,null);
            webHolding();
        }
        expRet.forceString(webStrRes);
        return expRet;
    }

    private CValue GetTagId()
    {
        webStrRes = "";
        String javascriptCode;

        // Reports through GetDOMInfo the position in document.all of the first element with the
        // given tag; a tag with no element gives -1.
        String parm = ho.getExpParam().getString();
        if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED &&  parm.length() > 0)
        {
            javascriptCode =
                    "javascript:" +
                            "window.HTMLOUT.GetDOMInfo("
                            + "Array.prototype.indexOf.call(document.all, document.getElementsByTagName('"+parm+"')[0])"
                            + ");";

            myWebView.evaluateJavascript(javascriptCode,null);
            webHolding();
        }
        expRet.forceString(webStrRes);
        return expRet;
    }

    /**
     * Returns the text of the nth element, counting from 0, among the tag's elements whose id
     * attribute equals textid; with no match the script function returns undefined.
     */
    private CValue GetTextId()
    {
        webStrRes = "";
        String javascriptCode;
        webWait = true;
        String textid  = ho.getExpParam().getString();
        String tagname  = ho.getExpParam().getString();
        // Negative occurrence numbers are clamped to 0, so -3 asks for the first match.
        int occurencias = Math.max(0, ho.getExpParam().getInt());

        if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED &&  textid.length() > 0 && tagname.length() > 0)
        {
            // Returns the text of the n-th element of the tag whose id matches
            javascriptCode =
                    "javascript:" +
                            "function getInfoID() {" +
                            "var inputs = document.getElementsByTagName(\""+tagname+"\");" +
                            "var count = 0;" +
                            "for (var i=0; i < inputs.length; i++){" +
                            "if (inputs[i].getAttribute(\"id\") == " + "\""+textid+"\")" + "{"+
                            "if(count == "+occurencias+")" +
                            "return inputs[i].textContent;" +
                            "count ++;"+
                            "}"+
                            "}"+"}"+
                            " window.HTMLOUT.GetDOMInfo(getInfoID())";

            myWebView.evaluateJavascript(javascriptCode,null);
            webHolding();
        }
        expRet.forceString(webStrRes);
        return expRet;
    }

    /**
     * Like GetTextId but matches the whole class attribute exactly, so class "a b" does not match
     * "a"; unlike GetTextId it does not require webCount to be 0.
     */
    private CValue GetTextClass()
    {
        webStrRes = "";
        String javascriptCode;
        webWait = true;
        String classname = ho.getExpParam().getString();
        String tagname  = ho.getExpParam().getString();
        int occurencias = Math.max(0, ho.getExpParam().getInt());

        if (myWebView != null && webViewPreviousState == PAGE_FINISHED &&  !classname.isEmpty() && !tagname.isEmpty())
        {
            // Returns the text of the n-th element of the tag whose class matches
            javascriptCode =
                    "javascript:" +
                            "function getInfoClass() {" +
                            "var inputs = document.getElementsByTagName(\""+tagname+"\");" +
                            "var count = 0;" +
                            "for (var i=0; i < inputs.length; i++){" +
                            "if (inputs[i].getAttribute(\"class\") == " + "\""+classname+"\")" + "{"+
                            "if(count == "+occurencias+")" +
                            "return inputs[i].textContent;" +
                            "count ++;"+
                            "}"+
                            "}"+"}"+
                            " window.HTMLOUT.GetDOMInfo(getInfoClass())";

            myWebView.evaluateJavascript(javascriptCode,null);
            webHolding();
        }
        expRet.forceString(webStrRes);
        return expRet;
    }

    private CValue GetUserAgent()
    {
        webStrRes = "";
        // Reads the view's current user agent string; empty when there is no view.
        if (myWebView != null && myWebView.getSettings().getUserAgentString() != null)
            webStrRes = myWebView.getSettings().getUserAgentString();
        expRet.forceString(webStrRes);
        return expRet;
    }

    /**
     * Sleeps the calling thread WEBDELAY milliseconds so bridge calls from the page can store
     * their results first; if interrupted, SystemClock.sleep waits a further full WEBDELAY without
     * reacting to interruption.
     */
    public void webHolding()
    {
        try
        {
            Log.d("WebView2", "About to pause ...");
            Thread.sleep(WEBDELAY);
        }
        catch (InterruptedException e)
        {
            SystemClock.sleep(WEBDELAY);
            Log.d("WebView2", "using system delay ...");
        }
    }

    /**
     * Downloads a URL to a file on a background thread, publishing progress into webProgress and
     * ONPROGRESS and, once the file is scanned, setting DWNLOADED and pushing ONLOADCOMPLETE.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String>
    {
        MediaScannerConnection conn;
        public int getFileSizeAtURL(final URL fileUrl)
        {
            // Returns the server's Content-Length, or -1 when it is unknown or the connection
            // fails; errors are only logged.
            int result = -1;
            try
            {
                final HttpURLConnection urlconn = (HttpURLConnection) fileUrl.openConnection();
                result = urlconn.getContentLength();
                urlconn.disconnect();
            }
            catch (Exception e)
            {
                Log.d("WebView2", e.toString());
            }

            return result;
        }

        @Override
        protected String doInBackground(String... sUrl)
        {
            InputStream input = null;
            OutputStream output = null;
            try
            {
                // sUrl[0] is the source address and sUrl[1] the destination path, in the order
                // DownloadURL passes them.
                URL url = new URL(sUrl[0]);
                int fileSize= getFileSizeAtURL(url);

                url.openConnection().connect();

                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(sUrl[1]);

                // Copies in 4096-byte chunks, stopping early if the task is cancelled.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // stop reading once the task is cancelled
                    if (isCancelled())
                        break;
                    total += count;
                    publishProgress((int) (total * 100 / fileSize));
                    output.write(data, 0, count);

                    // Progress is updated only when the size is known: 2048 bytes of 8192 gives
                    // 25.
                    if (count > 0 && fileSize > 0)
                    {
                        webProgress = (int) (total * 100f / fileSize);
                        ho.pushEvent(ONPROGRESS,0);
                        webStatus |= WEBPROGRESS;
                    }
                }
                output.flush();
                output.close();
                input.close();

                // The file counts as complete when fewer than 5 bytes are missing: 1000 of 1000
                // gives 0 and passes; with size -1 the difference is always negative, so an
                // unknown-size download also passes. The destination path is returned for
                // scanning.
                if ((fileSize-total) < 5)
                {
                    webProgress = 100;
                    ho.pushEvent(ONPROGRESS,0);
                    webStatus |= WEBPROGRESS;
                    return sUrl[1];
                }
                else
                    return null;
            }
            catch (Exception e) {
                // Any failure records 404 as the error, sets WEBERROR and pushes ONERROR; null is
                // then returned so nothing is scanned.
                e.printStackTrace();
                webError = 404;
                webStatus |= WEBERROR;
                ho.pushEvent(ONERROR,0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A null result means the download failed or was incomplete, so nothing is scanned or
            // reported.
            if (result != null)
            {
                MediaScannerConnection.scanFile(ho.getControlsContext().getApplicationContext(),
                        new String[] { result }, null,
                        new MediaScannerConnection.OnScanCompletedListener()
                        {
                            public void onScanCompleted(String path, Uri uri)
                            {
                                Log.i("TAG", "Finished scanning " + path);

                                // Load-complete is reported only after the media scanner has
                                // indexed the file, with the error reset to 0.
                                webStatus |= DWNLOADED;
                                webError = 0;
                                ho.pushEvent(ONLOADCOMPLETE,0);
                            }
                        });
            }
        }
    }

    /**
     * Turns a mailto link into a send-to intent: "mailto:x;y?cc=z&subject=Hi%20there" gives
     * recipients x and y, cc z and subject "Hi there".
     */
    protected void processMailToLink(String uri)
    {
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));       // only email apps should handle this.

        //Load the whole URL as given to this method and remove anything up to mailto
        final String mail = uri.split("[:?]", -1)[1];

        // Splitting on ':' and '?' makes element 1 the recipient list; several recipients are
        // separated by ';'.
        if (!TextUtils.isEmpty(mail))
        {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, mail.split(";"));
        }

        // The regex needs '?' or '&' right before "cc=", so a "bcc=" field is not taken as cc.
        if (uri.matches(".*[?&]cc=.*"))
        {
            final String cc = uri.split("[?&]cc=", -1)[1];
            if (!TextUtils.isEmpty(cc))
            {
                final String mcc = cc.split("&")[0];
                emailIntent.putExtra(Intent.EXTRA_CC, mcc.split(";"));
            }
        }

        if (uri.contains("bcc="))
        {
            // The value runs from after "bcc=" to the next '&'; recipients are again split on ';'.
            final String bcc = uri.split("bcc=", -1)[1];
            if (!TextUtils.isEmpty(bcc))
            {
                final String mbcc = bcc.split("&")[0];
                emailIntent.putExtra(Intent.EXTRA_BCC, mbcc.split(";"));
            }
        }

        if (uri.contains("subject="))
        {
            // The subject is cut at the next '&' and URL-decoded, so "%20" becomes a space; a
            // decoding failure keeps the raw text.
            final String subject = uri.split("subject=", -1)[1];
            if (!TextUtils.isEmpty(subject))
            {
                String msubject = subject.split("&")[0];
                try
                {
                    msubject = URLDecoder.decode(msubject, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, msubject);
            }
        }

        if (uri.contains("body="))
        {
            // The body is cut and decoded the same way as the subject.
            final String body = uri.split("body=", -1)[1];
            if (!TextUtils.isEmpty(body))
            {
                String mbody = body.split("&")[0];
                try
                {
                    mbody = URLDecoder.decode(mbody, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, mbody);
            }
        }
        // We have to check that client is setup properly and an App is available.  Check if this resolves to anything then proceed.
        if (!TextUtils.isEmpty(mail))
        {
            // Starts the email app only when some activity can handle the intent; auto-end is
            // suspended first because another activity comes to the front.
            if (emailIntent.resolveActivity(MMFRuntime.inst.getPackageManager()) != null)
            {
                SuspendAutoEnd();
                MMFRuntime.inst.startActivity(emailIntent);
            }
            else
            {
                Log.d("WebView2", "No email client found.");
            }
        }
    }

    /**
     * Switches between a desktop-style user agent with wide, overview layout and the default
     * mobile agent, then reloads so the page is requested again.
     */
    private void setDesktopMode(boolean enabled)
    {
        if (myWebView == null)
            return;

        String newUserAgent = myWebView.getSettings().getUserAgentString();
        if (enabled)
        {
            try
            {
                String ua = myWebView.getSettings().getUserAgentString();
                // The first parenthesised part of the agent, e.g. "(B; C)" in "A (B; C) D", is
                // replaced with a fixed desktop platform text; an agent without parentheses throws
                // here and stays unchanged.
                String androidOSString = myWebView.getSettings().getUserAgentString().substring(ua.indexOf("("), ua.indexOf(")") + 1);
                newUserAgent = myWebView.getSettings().getUserAgentString().replace(androidOSString, "(X11; Linux x86_64)");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // A null user agent makes WebView fall back to its default string.
            newUserAgent = null;
        }

        myWebView.getSettings().setUserAgentString(newUserAgent);
        // The wide viewport and overview mode follow the desktop flag, so desktop pages lay out at
        // full width and are scaled to fit.
        myWebView.getSettings().setUseWideViewPort(enabled);
        myWebView.getSettings().setLoadWithOverviewMode(enabled);
        myWebView.reload();
    }
}
