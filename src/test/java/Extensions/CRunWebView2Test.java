/*
 * Drives the web view extension on a live activity, with two Robolectric shadows replacing page
 * behaviour and the media scanner. Page stubs progress, content height, scale and measured size,
 * and counts stopLoading calls. It also hands each evaluated script, and each javascript: URL, to
 * the test's scripts handler, which answers through the HTMLOUT interface as a page would. Its
 * static fields are shared by all views and reset before each test. create builds the object from
 * an eight-byte creation block and registers an event for each of conditions 0 to 6 that records
 * that condition's number. raised and waitForEvent then report which conditions fired in a frame
 * loop.
 */
package Extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Objects.CExtension;

import RunLoop.CRun;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quadeno.app.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both shadows are installed for every test here, and native graphics mode lets the view draw real
 * pixels for the image grab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CRunWebView2Test.Page.class, CRunWebView2Test.Scanner.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CRunWebView2Test {
    /** Robolectric's WebView runs no page: this one answers its scripts as a test's page would. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Returned as the page's load progress; tests set it to 100 to mark a page complete.
         */
        static int progress;
        /**
         * Counts stopLoading calls during the test.
         */
        static int stops;
        /**
         * Receives every script with its callback, or with null for javascript: URLs, so a test
         * can answer the extension synchronously.
         */
        static BiConsumer<String, ValueCallback<String>> scripts;

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Implementation
        protected int getContentHeight() {
            // Fixed content height, read by the page-height expression.
            return 900;
        }

        @Implementation
        protected float getScale() {
            // Fixed scale, read by the zoom expression.
            return 1.5f;
        }

        @RealObject
        private WebView real;

        /** The page's size. */
        @Implementation
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // setMeasuredDimension is protected on View, so it is reached through reflection; the
            // view always measures 320 by 900.
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, 320), ReflectionHelpers.ClassParameter.from(int.class, 900));
        }

        @Implementation
        protected void stopLoading() {
            stops++;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // super records the script for getLastEvaluatedJavascript before the handler answers
            // it.
            super.evaluateJavascript(script, callback);
            scripts.accept(script, callback);
        }

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Only javascript: URLs reach the handler; ordinary loads are just recorded.
            if (url.startsWith("javascript:"))
                scripts.accept(url, null);
        }
    }

    /** The media scanner: it is done with each file at once. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Calling back at once makes a scan finish inside the action that asked for it.
            for (String path : paths)
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
        }
    }

    private Main main;
    private CRun frame;
    private CExtension ho;
    private CRunWebView2 ext;
    private WebView web;
    // Condition numbers in the order their events fired, cleared by raised and waitForEvent.
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void start() {
        // Static shadow state outlives a test, so it is reset before the activity is built.
        Page.progress = 0;
        Page.stops = 0;
        Page.scripts = (script, callback) -> { };
        main = Robolectric.setupActivity(Main.class);
        frame = main.app.run;
        // 8 in both flag sets gives a view that shows at the first loop, which the next test
        // contrasts.
        create(8, 8);
    }

    private void create(int ocFlags2, int flags) {
        // The creation block is little-endian: width 320 and height 240 as shorts, then the flags
        // as an int.
        byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 320).putShort((short) 240).putInt(flags).array();
        ext = new CRunWebView2();
        // x 10 and y 20 become the view's left and top margins.
        ho = frame.createObject(ext, 10, 20, ocFlags2, data);
        // Each create makes a new view, so web and the shadow behind it follow the latest object.
        web = (WebView) ext.view;
        events.clear();
        for (int num = 0; num < 7; num++) {
            int n = num;
            // n copies the loop variable, since a lambda may only capture effectively final
            // locals.
            frame.addEvent(ho, num, () -> events.add(n));
        }
    }

    private Page page() {
        return (Page) shadowOf(web);
    }

    private WebViewClient client() {
        return page().getWebViewClient();
    }

    private WebChromeClient chrome() {
        return page().getWebChromeClient();
    }

    private CRunWebView2.MyJavaScriptInterface htmlout() {
        // The extension registers its JavaScript interface under HTMLOUT; tests call its methods
        // directly to play the page's answers.
        return (CRunWebView2.MyJavaScriptInterface) page().getJavascriptInterface("HTMLOUT");
    }

    /** Runs the next frame loop and gives the events it raised. */
    private String raised() {
        ShadowLooper.idleMainLooper(CRun.FRAME_MS, TimeUnit.MILLISECONDS);
        String raised = events.toString();
        events.clear();
        return raised;
    }

    private void finishPage(String url) {
        // Start, progress 100 and finish mark the page as loaded, which the script actions wait
        // for; the events they raise are dropped so tests begin from an empty list.
        ho.action(CRunWebView2.LOADURL, url);
        client().onPageStarted(web, url, null);
        Page.progress = 100;
        client().onPageFinished(web, url);
        events.clear();
    }

    @Test
    public void createsTheViewWithABlankPageAndShowsItAtTheFirstLoop() {
        assertEquals(main.app.controlView, web.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 320, 240), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals("about:blank", page().getLastLoadedUrl());
        // The blank page is requested with a no-cache header.
        assertEquals("no-cache", page().getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.getSettings().getMixedContentMode());
        assertTrue(((org.robolectric.fakes.RoboWebSettings) web.getSettings()).getGeolocationEnabled());
        // The view starts invisible and only shows once the frame has looped.
        assertEquals(View.INVISIBLE, web.getVisibility());

        raised();
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void staysHiddenWithoutVisibleAtStartAndIsPlacedByActions() {
        // The first object is destroyed before a second one is made with different flags.
        frame.destroyObject(ho);
        create(8, 0);
        // With data flags 0 the view stays hidden after the first loop, and the same holds below
        // with object flags 0.
        raised();
        assertEquals(View.INVISIBLE, web.getVisibility());
        ho.action(CRunWebView2.SHOWWEBWINDOW);
        assertEquals(View.VISIBLE, web.getVisibility());
        ho.action(CRunWebView2.HIDEWEBWINDOW);
        assertEquals(View.INVISIBLE, web.getVisibility());

        ho.action(CRunWebView2.SETWEBXPOSITION, 30);
        ho.action(CRunWebView2.SETWEBYPOSITION, 40);
        ho.action(CRunWebView2.SETWEBWSIZE, 200);
        ho.action(CRunWebView2.SETWEBHSIZE, 100);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(Arrays.asList(30, 40, 200, 100), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

        frame.destroyObject(ho);
        create(0, 8);
        raised();
        assertEquals(View.INVISIBLE, web.getVisibility());
    }

    @Test
    public void loadsUrlsHtmlAndDocuments() {
        ho.action(CRunWebView2.LOADURL, "http://127.0.0.1/index.html");
        assertEquals("http://127.0.0.1/index.html", page().getLastLoadedUrl());
        // URL loads also send this Accept-Charset header.
        assertEquals("ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3", page().getLastAdditionalHttpHeaders().get("Accept-Charset"));

        ho.action(CRunWebView2.BLOCKHTML, "<p>Hi</p>");
        assertEquals("<p>Hi</p>", page().getLastLoadDataWithBaseURL().data);
        assertNull(page().getLastLoadDataWithBaseURL().baseUrl);

        ho.action(CRunWebView2.LOADDOCDOCUMENT, "a,b", "text/csv", "http://127.0.0.1/");
        assertEquals("a,b", page().getLastLoadDataWithBaseURL().data);
        assertEquals("text/csv", page().getLastLoadDataWithBaseURL().mimeType);
        assertEquals("http://127.0.0.1/", page().getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void goesForwardBackStopsAndRefreshes() {
        page().pushEntryToHistory("http://127.0.0.1/1.html");
        page().pushEntryToHistory("http://127.0.0.1/2.html");
        ho.action(CRunWebView2.GOBACKWEB);
        ho.action(CRunWebView2.GOFORWARDWEB);
        ho.action(CRunWebView2.STOPWEB);
        ho.action(CRunWebView2.REFRESHWEB);

        assertEquals(1, page().getGoForwardInvocations());
        assertEquals(1, page().getGoBackInvocations());
        // Each of the four actions calls stopLoading, which gives the count of 4.
        assertEquals(4, Page.stops);
        // Refresh loads a script URL that replaces the location with itself.
        assertEquals("javascript:window.location.replace( location.href );", page().getLastLoadedUrl());
    }

    @Test
    public void pageEventsRaiseTheirConditions() {
        // Answers the page-width query with 800 and the iframe count with 2 as soon as those
        // scripts are evaluated.
        Page.scripts = (script, callback) -> {
            if (script.contains("clientWidth"))
                callback.onReceiveValue("800");
            if (script.contains("querySelectorAll('iframe')"))
                callback.onReceiveValue("2");
        };
        String url = "http://127.0.0.1/page.html";
        ho.action(CRunWebView2.LOADURL, url);

        client().onPageStarted(web, url, null);
        // Page start raises 2.
        assertEquals("[2]", raised());
        chrome().onProgressChanged(web, 100);
        Page.progress = 100;
        // Progress reaching 100 raises 6.
        assertEquals("[6]", raised());
        assertEquals(100, ho.expression(CRunWebView2.GETWEBPROG).getInt());
        client().onPageFinished(web, url);
        // Finishing raises 0. After that the width comes from the script's answer, and the height
        // and zoom come from the stubs.
        assertEquals("[0]", raised());
        assertEquals(url, ho.expression(CRunWebView2.GETCURRENTURL).getString());
        assertEquals(url, ho.expression(CRunWebView2.GETNAVIGATETURL).getString());
        assertEquals(800, ho.expression(CRunWebView2.GETWEBPAGEWIDTH).getInt());
        assertEquals(900, ho.expression(CRunWebView2.GETWEBPAGEHEIGHT).getInt());
        assertEquals(1.5, ho.expression(CRunWebView2.GETWEBOPTICALZOOM).getDouble(), 0);
        client().onPageStarted(web, url, null);
        client().onPageFinished(web, url);
        // Both events of a quick reload come out in one loop, in order.
        assertEquals("[2, 0]", raised());

        client().onReceivedError(web, -2, "host lookup", url);
        // A load error raises 5 and keeps its error code.
        assertEquals("[5]", raised());
        assertEquals(-2, ho.expression(CRunWebView2.GETERRORVAL).getInt());
    }

    @Test
    public void httpLinksNavigateInPlaceInModeZeroOnly() {
        // In mode 0 an http link returns false, so the view follows it itself. It raises 4 then 3,
        // and the clicked URL is kept.
        assertFalse(client().shouldOverrideUrlLoading(web, "http://127.0.0.1/next.html"));
        assertEquals("[4, 3]", raised());
        assertEquals("http://127.0.0.1/next.html", ho.expression(CRunWebView2.GETLASTCLICKED).getString());

        ho.action(CRunWebView2.SETNAVMODE, 1);
        // Mode 1 takes the link over instead, returning true and raising only 4.
        assertTrue(client().shouldOverrideUrlLoading(web, "http://127.0.0.1/other.html"));
        assertEquals("[4]", raised());
    }

    @Test
    public void telLinksStartTheDialer() {
        // tel: links are handled by the extension and open the dialer with the same URI.
        assertTrue(client().shouldOverrideUrlLoading(web, "tel:+34600000000"));

        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+34600000000"), dial.getData());
    }

    @Test
    public void mailtoLinksStartAnEmailWhenAnEmailAppIsThere() {
        String link = "mailto:ann@example.com?cc=bob@example.com&bcc=cy@example.com&subject=Hi%20there&body=See%20you";
        // With no activity for ACTION_SENDTO with mailto, nothing is started.
        client().shouldOverrideUrlLoading(web, link);
        assertNull(shadowOf(main).getNextStartedActivity());

        IntentFilter sendto = new IntentFilter(Intent.ACTION_SENDTO);
        sendto.addDataScheme("mailto");
        sendto.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName mail = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registering a default-category activity for SENDTO with the mailto scheme makes one
        // resolvable.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, sendto);
        client().shouldOverrideUrlLoading(web, link);

        Intent email = shadowOf(main).getNextStartedActivity();
        // The address, cc, bcc, subject and body are split out of the link and percent-decoded, so
        // %20 becomes a space.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[] {"ann@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"bob@example.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"cy@example.com"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hi there", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See you", email.getStringExtra(Intent.EXTRA_TEXT));

        // Query parameters are matched by name in any order, and an absent one leaves its extra
        // unset.
        client().shouldOverrideUrlLoading(web, "mailto:ann@x.test?subject=Hi&bcc=boss@x.test");
        email = shadowOf(main).getNextStartedActivity();
        assertNull(email.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"boss@x.test"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        client().shouldOverrideUrlLoading(web, "mailto:ann@x.test?bcc=b@x.test&cc=c@x.test");
        email = shadowOf(main).getNextStartedActivity();
        assertArrayEquals(new String[] {"c@x.test"}, email.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"b@x.test"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        // A link with no address starts nothing.
        client().shouldOverrideUrlLoading(web, "mailto:");
        assertNull(shadowOf(main).getNextStartedActivity());
        client().shouldOverrideUrlLoading(web, "mailto:ann@x.test?subject=");
        // An empty subject is not put into the intent.
        assertNull(shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void scriptsRunOnceThePageHasFinished() {
        // Each branch spots one script the extension sends and answers at once through HTMLOUT, so
        // the expression that sent it returns that answer.
        Page.scripts = (script, callback) -> {
            if (script.contains("ExecuteIntValue(add(2,3))")) htmlout().ExecuteIntValue("5");
            if (script.contains("ExecuteFloatValue(half(3))")) htmlout().ExecuteFloatValue("1.5");
            if (script.contains("ExecuteStrValue(name)")) htmlout().ExecuteStrValue("Ann");
            if (script.contains("GetHTMLSource(")) htmlout().GetHTMLSource("<html><body>x</body></html>");
            if (script.contains("GetStatus(window.status)")) htmlout().GetStatus("Ready");
            if (script.contains("getElementsByName('user')[0].value")) htmlout().GetDOMInfo("ann");
            if (script.contains("GetDOMInfo(Array.prototype.indexOf.call(document.all, document.getElementsByTagName('h1')[0]));"))
                htmlout().GetDOMInfo("4");
            if (script.contains("== \"intro\")") && script.contains("count == 1")) htmlout().GetDOMInfo("second intro");
            if (script.contains("\"class\") == \"note\")")) htmlout().GetDOMInfo("a note");
        };
        ho.action(CRunWebView2.EXECUTESNIPPET, "greet", "'Ann'");
        // Before any page has finished, the snippet is not run and the int expression reads 0.
        assertEquals(0, ho.expression(CRunWebView2.GETCALLFUNCTIONINT, "add", "2,3").getInt());

        finishPage("http://127.0.0.1/app.html");
        ho.action(CRunWebView2.EXECUTESNIPPET, "greet", "'Ann'");
        // Once the page has finished, the snippet is built as a javascript: call of the function
        // with its argument text.
        assertEquals("javascript:greet('Ann')", page().getLastEvaluatedJavascript());
        assertEquals(5, ho.expression(CRunWebView2.GETCALLFUNCTIONINT, "add", "2,3").getInt());
        assertEquals(1.5, ho.expression(CRunWebView2.GETCALLFUNCTIONFLOAT, "half", "3").getDouble(), 0);
        assertEquals("Ann", ho.expression(CRunWebView2.GETCALLFUNCTIONSTR, "name", "").getString());
        assertEquals("<html><body>x</body></html>", ho.expression(CRunWebView2.GETHTMLSOURCE).getString());
        assertEquals("Ready", ho.expression(CRunWebView2.GETSTATUSSTR).getString());
        assertEquals("ann", ho.expression(CRunWebView2.GETFORMITEM, "user").getString());
        assertEquals("4", ho.expression(CRunWebView2.GETTAGID, "h1").getString());
        assertEquals("second intro", ho.expression(CRunWebView2.GETTEXTID, "intro", "p", 1).getString());
        assertEquals("a note", ho.expression(CRunWebView2.GETTEXTCLS, "note", "div", 0).getString());

        // Position 1 selects 'afterbegin', and the slash in closing tags is escaped so the HTML
        // survives inside the script string.
        ho.action(CRunWebView2.INSERTHTML, 2, 1, "<b>new</b>");
        assertEquals("javascript:document.all[2].insertAdjacentHTML ('afterbegin',\"<b>new<\\/b>\");", page().getLastLoadedUrl());
        // Position 4 is not accepted, so no new script is loaded.
        ho.action(CRunWebView2.INSERTHTML, 2, 4, "<b>past</b>");
        assertEquals("javascript:document.all[2].insertAdjacentHTML ('afterbegin',\"<b>new<\\/b>\");", page().getLastLoadedUrl());
    }

    @Test
    public void settingsChangeTheView() {
        ho.action(CRunWebView2.SETUSERAGENT, "Mozilla/5.0 (Linux; Android 15) Chrome/130");
        assertEquals("Mozilla/5.0 (Linux; Android 15) Chrome/130", ho.expression(CRunWebView2.GETUSERAGENT).getString());

        // Desktop mode rewrites the platform part of the user agent and turns on the wide
        // viewport. Each change reloads the page, hence two reloads.
        ho.action(CRunWebView2.DESKTOPMODE, 1);
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) Chrome/130", ho.expression(CRunWebView2.GETUSERAGENT).getString());
        assertTrue(web.getSettings().getUseWideViewPort());
        ho.action(CRunWebView2.DESKTOPMODE, 0);
        assertFalse(web.getSettings().getUseWideViewPort());
        assertEquals(2, page().getReloadInvocations());

        // Only 2.5 reloads; 4.5 and -1 are ignored, leaving three reloads in all.
        ho.action(CRunWebView2.SETZOOMWEB, 2.5);
        ho.action(CRunWebView2.SETZOOMWEB, 4.5);
        ho.action(CRunWebView2.SETZOOMWEB, -1);
        assertEquals(3, page().getReloadInvocations());

        ho.action(CRunWebView2.RESIZETOFIT, 1);
        assertTrue(web.getSettings().getUseWideViewPort());
        ho.action(CRunWebView2.RESIZETOFIT, 0);
        assertFalse(web.getSettings().getUseWideViewPort());

        ho.action(CRunWebView2.INLINEHTML5, 1);
        assertTrue(web.getSettings().getDatabaseEnabled());

        ho.action(CRunWebView2.SCROLLWEBXY, 5, 70);
        assertEquals(Arrays.asList(5, 70), Arrays.asList(web.getScrollX(), web.getScrollY()));
        // A negative x leaves the scroll where it was, with y still at 70.
        ho.action(CRunWebView2.SCROLLWEBXY, -5, 10);
        assertEquals(70, web.getScrollY());
        ho.action(CRunWebView2.SCROLLWEBEND);
        // The bottom is 1350, the stubbed content height of 900 times the scale of 1.5.
        assertEquals(1350, web.getScrollY());
        ho.action(CRunWebView2.SCROLLWEBTOP);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(web.getScrollX(), web.getScrollY()));
    }

    @Test
    public void grabsTheViewAsAnImageByTheNamesExtension() throws Exception {
        String[] names = {"shot.png", "shot.jpg", "shot.webp"};
        // The format follows the file name's extension, and each file must start with the
        // well-known PNG, JPEG or WebP (RIFF) signature.
        String[] magic = {"\u0089PNG", "\u00ff\u00d8\u00ff", "RIFF"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(main.getCacheDir(), names[i]);
            ho.action(CRunWebView2.GRABWEBIMAGE, file.getPath());
            // ISO-8859-1 maps each byte to one char, so the first bytes compare directly with the
            // signatures.
            String head = new String(Files.readAllBytes(file.toPath()), 0, magic[i].length(), "ISO-8859-1");
            assertEquals(names[i], magic[i], head);
        }
    }

    @Test
    public void downloadsAFileWithProgressThenLoadComplete() throws Exception {
        byte[] body = new byte[10000];
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a 10000-byte body of sevens; other paths get the server's default 404.
        server.createContext("/file.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dir = main.getCacheDir();

            ho.action(CRunWebView2.DOWNURLFILE, base + "/file.bin", dir.getPath(), "file.bin");
            // The download runs off the main thread, so the test polls until condition 0 fires,
            // with progress event 6 coming first.
            String raised = waitForEvent(0);
            assertTrue(raised, raised.startsWith("[6"));
            assertArrayEquals(body, Files.readAllBytes(new File(dir, "file.bin").toPath()));
            assertEquals(100, ho.expression(CRunWebView2.GETWEBPROG).getInt());

            ho.action(CRunWebView2.DOWNURLFILE, base + "/missing.bin", dir.getPath(), "missing.bin");
            // The missing file raises 5, and the HTTP status is kept as the error value.
            assertEquals("[5]", waitForEvent(5));
            assertEquals(404, ho.expression(CRunWebView2.GETERRORVAL).getInt());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /** Runs frame loops until the event comes, for five seconds at most, and gives all raised meanwhile. */
    private String waitForEvent(int num) throws InterruptedException {
        List<Integer> all = new ArrayList<>();
        // 250 rounds of 20 ms make the five seconds, and each sleep gives the download thread time
        // to post its work.
        for (int i = 0; i < 250 && !all.contains(num); i++) {
            Thread.sleep(20);
            // Runs what the download posted to the main looper before the frame loop picks up the
            // events.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowLooper.idleMainLooper(CRun.FRAME_MS, TimeUnit.MILLISECONDS);
            all.addAll(events);
            events.clear();
        }
        List<Integer> distinct = new ArrayList<>();
        // Keeps the first occurrence of each number, so repeated progress events count once and
        // their order is kept.
        for (Integer event : all)
            if (!distinct.contains(event)) distinct.add(event);
        return distinct.toString();
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        // While the chooser is open 0x400 is cleared, and receiving a result puts it back.
        main.app.hdr2Options = 0x400;
        List<String> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = uris -> picked.add(Arrays.toString(uris));

        // Returning true tells the view that the extension will answer the callback.
        assertTrue(chrome().onShowFileChooser(web, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(0, main.app.hdr2Options);
        // A picked file comes back to the page's callback as a one-element Uri array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals("[[content://files/1]]", picked.toString());
        assertEquals(0x400, main.app.hdr2Options);

        chrome().onShowFileChooser(web, callback, null);
        // A cancelled chooser still answers, with an empty array.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("[[content://files/1], []]", picked.toString());
    }

    @Test
    public void geolocationPromptAsksThePermissionAndAnswersThePage() {
        List<String> answers = new ArrayList<>();
        chrome().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> answers.add(origin + " " + allow));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both location permissions are requested together.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        // With both denied, the page is answered false for its origin.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        assertEquals("[http://127.0.0.1 false]", answers.toString());

        chrome().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> answers.add(origin + " " + allow));
        // A second prompt after a denial gives no answer yet.
        assertEquals(1, answers.size());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // With both permissions already granted, the page is answered true at once.
        chrome().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals("[http://127.0.0.1 false, http://127.0.0.1 true]", answers.toString());
    }

    @Test
    public void pausesContinuesKeepsTheBackKeyAndIsDestroyed() {
        // Pausing the frame pauses the view and stops its loading once.
        frame.pause();
        assertTrue(page().wasOnPauseCalled());
        assertEquals(1, Page.stops);
        frame.resume();
        assertTrue(page().wasOnResumeCalled());

        // The back key leaves the activity running.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Destroying the object detaches the view and destroys it.
        frame.destroyObject(ho);
        assertNull(web.getParent());
        assertTrue(page().wasDestroyCalled());
    }
}
