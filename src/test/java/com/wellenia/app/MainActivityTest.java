/*
 * Drives MainActivity under Robolectric by calling its WebViewClient and WebChromeClient callbacks
 * directly and by moving the main looper's clock forward. Checks then read views, dialogs, toasts,
 * cookies, shared preferences and what the shadow WebView recorded. Each test begins with a
 * freshly set-up activity, and start can be called again inside a test so that changed
 * preferences, cookies or connectivity are seen at creation. Posted delays are pinned to the
 * millisecond by idling to just before a deadline and then one step past it.
 */
package com.wellenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The portal root: the first URL loaded at launch, and where the retry button and the bridge's
     * clearCache return to.
     */
    private static final String SITE = "https://school-portal.example/";
    /**
     * Captured when the test object is built, because creating the activity installs its own
     * default handler (see the crash test); without restoring it, that handler would carry over
     * into later tests.
     */
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;
    /**
     * Read back from the shadow, so tests call the very instances the activity installed.
     */
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        start();
    }

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    /**
     * Builds the activity through create, start and resume, and refreshes every cached reference.
     * Clearing the started-activity queue drops anything started during setup, so nextStarted sees
     * only what the test itself triggers.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
        chrome = web.getWebChromeClient();
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Runs every main-looper task due within the next millis while moving the fake clock. idle(0)
     * runs only what is already due, such as work posted from other threads.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sends a failure through the WebResourceRequest form of onReceivedError. The description is
     * net::ERR_ plus the code, so -2 gives net::ERR_-2. That text never contains the disconnected
     * marker, so only the code and retryCount decide between a retry and the error page.
     */
    private void fail(int code, boolean mainFrame, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        client.onReceivedError(activity.webView, request, new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_" + code; }
        });
    }

    /**
     * Registers a fake app that resolves exactly this intent, so a package-manager query for it
     * finds a handler.
     */
    private static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Removes and returns the oldest intent the activity started, or null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    // Job 1
    @Test
    public void launchConfiguresTheWebViewAndLoadsThePortal() {
        assertTrue(web.getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        assertTrue(client instanceof MainWebViewClient);
        assertTrue(chrome instanceof MainChromeClient);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(SITE, web.getLastLoadedUrl());
        // Exactly one callback is expected here; the lifecycle test checks that destroy leaves
        // none.
        assertEquals(1, shadowOf(connectivity()).getNetworkCallbacks().size());
        assertEquals(Manifest.permission.REQUEST_INSTALL_PACKAGES,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, visibility(R.id.shimmerFrameLayout));
    }

    // Job 2
    @Test
    public void overlayFollowsThePageProgress() {
        // onPageStarted alone hides the WebView behind the overlay and resets the bar to 0% with
        // the first status label.
        client.onPageStarted(activity.webView, SITE, null);
        assertEquals(View.GONE, visibility(R.id.webView));
        assertEquals(View.VISIBLE, visibility(R.id.shimmerFrameLayout));
        assertEquals("0%", text(R.id.progressText));
        assertEquals("جاري الاتصال...", text(R.id.statusText));
        chrome.onProgressChanged(activity.webView, 55);
        assertEquals(55, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("55%", text(R.id.progressText));
        assertEquals("جاري معالجة المحتوى...", text(R.id.statusText));
        // A real 100% posts the hide 200 ms later, so idling 300 ms runs it, and isLoading is
        // false afterwards.
        chrome.onProgressChanged(activity.webView, 100);
        idle(300);
        assertEquals(View.GONE, visibility(R.id.shimmerFrameLayout));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        assertFalse(activity.isLoading);
    }

    // Job 3
    @Test
    public void finishedPageSavesTheSessionInjectsScriptsAndRunsPostLoadWorkOnce() {
        CookieManager.getInstance().setCookie(SITE, "PHPSESSID=abc123");
        // Starting at 2 shows that onPageFinished resets the retry count.
        activity.retryCount = 2;
        client.onPageStarted(activity.webView, SITE, null);
        client.onPageCommitVisible(activity.webView, SITE);
        client.onPageFinished(activity.webView, SITE);
        assertEquals(View.GONE, visibility(R.id.shimmerFrameLayout));
        assertEquals("abc123", activity.getSharedPreferences("Alshamiyyah_prefs", Context.MODE_PRIVATE).getString("session_id", null));
        assertEquals(0, activity.retryCount);
        // The click-effect script goes through loadUrl, so it is the last loaded URL, while the
        // detection script is the last evaluated one.
        assertTrue(web.getLastLoadedUrl().contains("Alshamiyyah: Element clicked - showing loading"));
        assertTrue(web.getLastEvaluatedJavascript().contains("pageLoadDetector"));
        // One, two and three seconds after the callbacks, the last evaluated script is in turn the
        // features, the menus and the scroll one. The final wait goes past the 5 s follow-up that
        // onPageFinished posted, and the expected script is still the scroll one.
        idle(1000);
        assertTrue(web.getLastEvaluatedJavascript().contains("JavaScript features enabled"));
        idle(1000);
        assertTrue(web.getLastEvaluatedJavascript().contains("All menus initialized"));
        idle(1000);
        assertTrue(web.getLastEvaluatedJavascript().contains("'scroll'"));
        idle(5000);
        assertTrue(web.getLastEvaluatedJavascript().contains("'scroll'"));
    }

    // Job 4
    @Test
    public void savedSessionIsSetForBothPortalHostsBeforeLoading() {
        activity.getSharedPreferences("Alshamiyyah_prefs", Context.MODE_PRIVATE).edit().putString("session_id", "xyz789").commit();
        // Cookies are wiped so that only the restored session can supply PHPSESSID, and start
        // rebuilds the activity so that it reads the saved id.
        CookieManager.getInstance().removeAllCookies(null);
        start();
        assertTrue(CookieManager.getInstance().getCookie("https://school-portal.example/").contains("PHPSESSID=xyz789"));
        // The id must be set for both the bare host and the www host before the first load.
        assertTrue(CookieManager.getInstance().getCookie("https://www.school-portal.example/").contains("PHPSESSID=xyz789"));
        assertEquals(SITE, web.getLastLoadedUrl());
    }

    // Job 5
    @Test
    public void mainFrameHostLookupErrorIsRetriedAfterTwoSeconds() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, so the first retry waits 1 × 2000 ms. After 1999
        // ms the launch load is still the last one, and one more millisecond reloads the failing
        // URL.
        fail(-2, true, "https://school-portal.example/page");
        assertEquals(1, activity.retryCount);
        idle(1999);
        assertEquals(SITE, web.getLastLoadedUrl());
        idle(1);
        assertEquals("https://school-portal.example/page", web.getLastLoadedUrl());
    }

    // Job 6
    @Test
    public void offlineLaunchShowsTheDialogAndReturningNetworkLoadsTheSite() {
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        // A null active network makes the activity treat itself as offline at creation, so it
        // shows the dialog and loads nothing.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start();
        assertNull(web.getLastLoadedUrl());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(connectivity()).setActiveNetworkInfo(online);
        // The callback posts its work to the UI thread, so idle(0) is needed. The WebView has no
        // URL yet, which lets the callback load the site.
        shadowOf(connectivity()).getNetworkCallbacks().forEach(callback -> callback.onAvailable(null));
        idle(0);
        assertEquals(SITE, web.getLastLoadedUrl());
    }

    // Job 7
    @Test
    public void networkDialogButtons() {
        activity.showNetworkError();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("لا يوجد اتصال بالإنترنت", shadowOf(dialog).getTitle().toString());
        // Loading another page first shows that retry goes back to the portal root, not to the
        // last URL. retryCount 3 shows that retry also resets the count.
        activity.webView.loadUrl("https://school-portal.example/other");
        activity.retryCount = 3;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, activity.retryCount);
        assertEquals(SITE, web.getLastLoadedUrl());

        // A cookie is set so that the clear-cache button can be seen removing cookies too, not
        // only the cache and history.
        CookieManager.getInstance().setCookie(SITE, "a=1");
        activity.showNetworkError();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(web.wasClearCacheCalled());
        assertTrue(web.wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertEquals("تم مسح الكاش بنجاح", ShadowToast.getTextOfLatestToast());

        activity.showNetworkError();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    // Job 8
    @Test
    public void linksAreRoutedToTheRightApp() {
        assertTrue(activity.handleUrl("tel:123"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertTrue(activity.handleUrl("https://wa.me/123"));
        assertEquals(Uri.parse("https://wa.me/123"), nextStarted().getData());
        // mailto is opened only once some app handles SENDTO for it, while tel and the chat link
        // above start without any app being installed.
        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@b.c")));
        assertTrue(activity.handleUrl("mailto:a@b.c"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        // A portal link on the www host returns false, so the WebView loads it itself and no
        // intent is started.
        assertFalse(activity.handleUrl("https://www.school-portal.example/news"));
        assertNull(nextStarted());
        // A foreign https link stays in the WebView until an app resolves it, and then it is
        // handed to that app.
        assertFalse(activity.handleUrl("https://elsewhere.example/"));
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/")));
        assertTrue(activity.handleUrl("https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), nextStarted().getData());
    }

    // Job 9
    @Test
    public void javaScriptBridge() {
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) web.getJavascriptInterface("Android");
        // The test runs on the main thread, so the bridge's UI work shows without idling.
        bridge.showToast("مرحبا");
        assertEquals("مرحبا", ShadowToast.getTextOfLatestToast());
        bridge.onPageFullyLoaded();
        assertTrue(activity.pageFullyLoaded);
        // about:blank is loaded first so that the final assertion proves clearCache reloads the
        // portal.
        activity.webView.loadUrl("about:blank");
        bridge.clearCache();
        assertTrue(web.wasClearCacheCalled());
        assertEquals(SITE, web.getLastLoadedUrl());
    }

    // Job 10
    @Test
    public void clickSignalFromThePageShowsTheOverlay() {
        // onPageFinished hides the overlay first, so the console message is seen bringing it back
        // with the generic loading label. The text must match exactly what MainChromeClient looks
        // for.
        client.onPageFinished(activity.webView, SITE);
        assertEquals(View.GONE, visibility(R.id.shimmerFrameLayout));
        chrome.onConsoleMessage(new ConsoleMessage("Alshamiyyah: Element clicked - showing loading", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(View.VISIBLE, visibility(R.id.shimmerFrameLayout));
        assertEquals("جاري التحميل...", text(R.id.statusText));
    }

    // Job 11
    @Test
    public void popupWindowGetsItsOwnWebViewAndScriptPasses() {
        // Builds the Message that onCreateWindow fills in: its obj is the transport that receives
        // the popup WebView, and sendToTarget delivers it to a main-looper handler.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        WebView popup = transport.getWebView();
        // These settings come from setupWebViewSettings and differ from a plain WebView's
        // defaults.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, popup.getSettings().getCacheMode());
        assertTrue(popup.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        // The popup's client re-fetches scripts at once, enables the features 2 s later, and
        // re-initialises the sliders 2 s after that.
        shadowOf(popup).getWebViewClient().onPageFinished(popup, SITE);
        assertTrue(shadowOf(popup).getLastEvaluatedJavascript().contains("Forced JavaScript loading initiated"));
        idle(2000);
        assertTrue(shadowOf(popup).getLastEvaluatedJavascript().contains("JavaScript features enabled"));
        idle(2000);
        assertTrue(shadowOf(popup).getLastEvaluatedJavascript().contains("All sliders re-initialized"));
    }

    // Job 12
    @Test
    public void backWalksHistoryThenLeaves() {
        web.setCanGoBack(true);
        // Both the old onBackPressed and the dispatcher reach goBack while history exists, so two
        // presses give two goBack calls.
        activity.onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        // With no history, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 13
    @Test
    public void lifecyclePausesResumesAndTearsDown() {
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        // Resuming re-fetches scripts at once, and menus are initialised 2 s later.
        assertTrue(web.getLastEvaluatedJavascript().contains("Forced JavaScript loading initiated"));
        idle(2000);
        assertTrue(web.getLastEvaluatedJavascript().contains("All menus initialized"));
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        // Destroy both clears the webView field and unregisters the network callback.
        assertNull(activity.webView);
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
    }

    // Job 13
    @Test
    public void recreatedActivityReloadsTheLastUrlWithTheSession() {
        // The pushed entry becomes the current URL. After recreate, the new instance must load it
        // instead of the root, with the saved session set as a cookie.
        web.pushEntryToHistory("https://school-portal.example/grades");
        activity.getSharedPreferences("Alshamiyyah_prefs", Context.MODE_PRIVATE).edit().putString("session_id", "s1").commit();
        controller.recreate();
        activity = controller.get();
        assertEquals("https://school-portal.example/grades", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("PHPSESSID=s1"));
    }

    // Job 14
    @Test
    public void uncaughtExceptionShowsTheCrashToastThenReachesThePreviousHandler() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        // Installed before start so that the activity's handler finds it as the previous one and
        // passes errors on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn[0] = error);
        start();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // The crash happens on a worker thread. The toast shows only after idle(0) on the main
        // looper, and the error still reaches the earlier handler.
        worker.start();
        worker.join();
        idle(0);
        assertEquals("حدث خطأ حرج: boom", ShadowToast.getTextOfLatestToast());
        assertEquals("boom", passedOn[0].getMessage());
    }

    @Test
    public void statusLabelBandsAndShimmerStop() {
        client.onPageStarted(activity.webView, SITE, null);
        // Labels change at 20, 40, 70 and 90. Each pair of values tests the last number of one
        // band and the first of the next.
        String[] labels = {"جاري الاتصال...", "جاري تحميل البيانات...", "جاري تحميل البيانات...", "جاري معالجة المحتوى...",
                "جاري معالجة المحتوى...", "اللمسات النهائية...", "اللمسات النهائية...", "اكتمل!"};
        int[] progress = {19, 20, 39, 40, 69, 70, 89, 90};
        for (int i = 0; i < progress.length; i++) {
            chrome.onProgressChanged(activity.webView, progress[i]);
            assertEquals(progress[i] + "%", labels[i], text(R.id.statusText));
            // The shimmer is visible below 70 and gone from 70 on, while the page is still
            // loading.
            assertEquals(progress[i] < 70 ? View.VISIBLE : View.GONE, visibility(R.id.shimmerFrameLayout));
        }
    }

    @Test
    public void retryRules() {
        // -6, a connect error, is retry 1 after 2000 ms, and idle(2000) runs it.
        fail(-6, true, SITE);
        idle(2000);
        // -8, a timeout, is retry 2 after 4000 ms. At 3999 ms it has not run, and loading
        // about:blank shows that the next millisecond brings the portal back.
        fail(-8, true, SITE);
        idle(3999);
        assertEquals(2, activity.retryCount);
        activity.webView.loadUrl("about:blank");
        idle(1);
        assertEquals(SITE, web.getLastLoadedUrl());
        // -2 is retry 3 with a 6000 ms delay, checked at 5999 ms and then at 6000 ms.
        fail(-2, true, SITE);
        activity.webView.loadUrl("about:blank");
        idle(5999);
        assertEquals("about:blank", web.getLastLoadedUrl());
        idle(1);
        assertEquals(SITE, web.getLastLoadedUrl());
        // A subresource failure changes nothing: the count stays 3 and no error page is loaded.
        fail(-2, false, SITE);
        assertEquals(3, activity.retryCount);
        assertNull(web.getLastLoadDataWithBaseURL());
        // A fourth main-frame failure at the limit shows the error page with the description
        // instead of retrying.
        fail(-2, true, SITE);
        assertEquals(3, activity.retryCount);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("net::ERR_-2"));

        activity.retryCount = 0;
        // -10 is not one of the three retried codes, so even with a count of 0 it goes straight to
        // the error page. The failing URL appears there with its slashes escaped.
        fail(-10, true, "https://school-portal.example/x");
        assertEquals(0, activity.retryCount);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("net::ERR_-10"));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("https:\\/\\/school-portal.example\\/x"));
    }

    @Test
    public void errorCardEscapesTheMessageAndOffersClearCache() {
        // The description is HTML-escaped in the card, so markup in an error message is shown as
        // text.
        activity.showErrorPage(activity.webView, "<b>bad</b>", SITE);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("<html dir='rtl'>"));
        assertTrue(html.contains("&lt;b&gt;bad&lt;/b&gt;"));
        assertFalse(html.contains("<b>"));
        assertTrue(html.contains("onclick='Android.clearCache()'"));
        // The reload link holds the failing URL escaped with backslashes inside HTML-escaped
        // quotes.
        assertTrue(html.contains("onclick='window.location.href=&quot;https:\\/\\/school-portal.example\\/&quot;'"));
    }

    @Test
    public void handleUrlRules() {
        // Even a portal URL is handed to another app when its path names whatsapp, as here.
        assertTrue(activity.handleUrl("https://school-portal.example/whatsapp-group"));
        assertEquals(Uri.parse("https://school-portal.example/whatsapp-group"), nextStarted().getData());
        // Null and blank URLs return false, leaving them to the WebView.
        assertFalse(activity.handleUrl(null));
        assertFalse(activity.handleUrl("  "));
        // sms and mailto with no app installed are still consumed (true) with a toast, and nothing
        // is started.
        assertTrue(activity.handleUrl("sms:123"));
        assertEquals("لم يتم تثبيت تطبيق رسائل!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.handleUrl("mailto:a@b.c"));
        assertEquals("لم يتم تثبيت تطبيق بريد!", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        // Root-relative paths, parent paths and fragments count as internal. A host that merely
        // begins with the portal host does not.
        assertTrue(activity.isInternalUrl("/login"));
        assertTrue(activity.isInternalUrl("../up"));
        assertTrue(activity.isInternalUrl("#top"));
        assertFalse(activity.isInternalUrl("https://school-portal.example.evil/"));

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // dial fails. After idle(0), the error toast shows and both parts of the overlay are gone.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(activity.handleUrl("tel:123"));
        idle(0);
        assertEquals("خطأ في فتح تطبيق الهاتف", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.shimmerFrameLayout));
        assertEquals(View.GONE, visibility(R.id.progressContainer));
    }

    @Test
    public void saveSessionRules() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(SITE, "a=1");
        cookies.setCookie(SITE, "PHPSESSID=abc123");
        cookies.setCookie(SITE, "b=2");
        // The cookie manager joins the cookies in the order they were set, with PHPSESSID between
        // the others.
        assertEquals("a=1; PHPSESSID=abc123; b=2", cookies.getCookie(SITE));
        activity.saveSession(SITE);
        // An empty PHPSESSID value does not overwrite the id saved a moment before.
        cookies.setCookie(SITE, "PHPSESSID=");
        activity.saveSession(SITE);
        assertEquals("abc123", activity.getSharedPreferences("Alshamiyyah_prefs", Context.MODE_PRIVATE).getString("session_id", null));
    }

    @Test
    public void timeoutRules() {
        // Setup alone lets 30 s pass with no dialog. Only after loadWebsite and onPageStarted does
        // the timeout fire at 30 s.
        idle(30000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.loadWebsite();
        client.onPageStarted(activity.webView, SITE, null);
        idle(30000);
        assertTrue(activity.isTimeoutReached);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After the timeout, onPageFinished leaves the page alone and progress updates are
        // ignored, so the last URL and the 0% text stay.
        activity.webView.loadUrl("about:blank");
        client.onPageFinished(activity.webView, SITE);
        chrome.onProgressChanged(activity.webView, 50);
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertEquals("0%", text(R.id.progressText));
    }

    @Test
    public void stuckProgressIsForcedToFullUnlessItMoves() {
        client.onPageStarted(activity.webView, SITE, null);
        // 15 arms the stuck check. At 10 s the bar is forced to 100%, and 300 ms later the overlay
        // is hidden.
        chrome.onProgressChanged(activity.webView, 15);
        idle(10000);
        assertEquals("100%", text(R.id.progressText));
        idle(300);
        assertEquals(View.GONE, visibility(R.id.shimmerFrameLayout));

        // This time 25 follows 15 and clears the stuck flag, so the check does nothing. The bar
        // stays at 25%, and the shimmer stays visible because 25 is below 70.
        activity.loadWebsite();
        client.onPageStarted(activity.webView, SITE, null);
        chrome.onProgressChanged(activity.webView, 15);
        chrome.onProgressChanged(activity.webView, 25);
        idle(10000);
        assertEquals("25%", text(R.id.progressText));
        assertEquals(View.VISIBLE, visibility(R.id.shimmerFrameLayout));
    }

    @Test
    public void networkChangesOnlyActWhenTheyShould() {
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity()).getNetworkCallbacks().iterator().next();
        // The history entry gives the WebView a URL, so onAvailable does not reload. No load is
        // active, so onLost shows nothing.
        web.pushEntryToHistory(SITE);
        activity.webView.loadUrl("about:blank");
        callback.onAvailable(null);
        callback.onLost(null);
        idle(0);
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // During a load, onLost shows the dialog, and hideLoading makes the WebView visible again.
        client.onPageStarted(activity.webView, SITE, null);
        callback.onLost(null);
        idle(0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(View.VISIBLE, visibility(R.id.webView));
    }
}
