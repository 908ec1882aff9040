/*
 * Wraps one portal site in a WebView and covers it with a shimmer, progress bar and status text
 * while pages load. onCreate finds the views, installs back handling, configures the WebView with
 * a bridge named Android, starts network monitoring, then loads the start URL or a URL saved
 * before recreation. The WebView client, chrome client, network callback and timeout runnable
 * share load state through package-visible fields such as isLoading, isTimeoutReached,
 * pageFullyLoaded and retryCount. Each overlay change has one method that posts to the main thread
 * and a private method that touches the views. Finished pages get injected scripts that report a
 * full load back through the bridge.
 */
package com.wellenia.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import appcompat.CompatActivity;
import appcompat.DialogParams;
import back.BackCallback;
import compat.PermissionHelper;
import dialogs.DialogBuilder;

import com.facebook.shimmer.ShimmerFrameLayout;

public class MainActivity extends CompatActivity {
    /**
     * Request code sent with the install-packages permission request. onRequestPermissionsResult
     * looks only at results that carry this code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;
    /**
     * Package-visible so the WebView client, the chrome client and the network callback can check
     * it and reload it. onDestroy sets it to null, so each user must null-check it first.
     */
    WebView webView;
    private ShimmerFrameLayout shimmerFrameLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    /**
     * Main-looper handler created in initViews. The load timeout and every delayed overlay or
     * script step are posted here, and onDestroy removes everything still pending on it.
     */
    Handler mainHandler;
    /**
     * The load timeout that is currently scheduled, or null when none is pending. loadWebsite
     * replaces it, and onPageFinished, onReceivedError and onDestroy cancel and clear it so that
     * an old timer cannot end a later load.
     */
    Runnable timeoutRunnable;
    private static final String BASE_URL = "https://school-portal.example/";
    private static final String TAG = "بوابة التعلم";
    /**
     * True while the loading overlay should be up. showLoading and hideLoading use it as a guard,
     * so repeated calls in the same state collapse into one. The timeout and network-loss paths
     * act only while it is set.
     */
    boolean isLoading = false;
    /**
     * Number of automatic retries made for the current failing load; the WebView client compares
     * it with MAX_RETRIES. It is reset to zero when a page finishes and when the user retries or
     * clears the cache from the offline dialog.
     */
    int retryCount = 0;
    static final int MAX_RETRIES = 3;
    /**
     * 30000 ms. A load that has neither finished nor failed within 30 seconds hands over to
     * LoadTimeoutRunnable.
     */
    private static final int TIMEOUT_DURATION = 30000;
    /**
     * Set by the timeout and cleared only by loadWebsite. While it is set, progress updates,
     * finish handling and automatic error reloads are all skipped, so the offline dialog from the
     * timeout stays in charge.
     */
    boolean isTimeoutReached = false;
    /**
     * Set when progress sits between 11 and 19; this arms a 10 s recheck in the chrome client. It
     * is cleared once progress reaches 20 or more, and by hideLoadingCompletely and loadWebsite.
     */
    boolean isProgressStuckDetected = false;
    /**
     * Read from the saved bundle in onCreate. When it is true and a URL was saved, that URL is
     * loaded in place of the start page.
     */
    private boolean shouldRestoreState = false;
    /**
     * Guards initializeComponents so the heavy script injection runs once per page. onPageStarted
     * and loadWebsite clear it, so each new document gets its own pass.
     */
    boolean pageFullyLoaded = false;
    /**
     * Holds the URL last seen by onPageStarted, or the URL restored from a saved bundle in
     * onCreate.
     */
    String currentUrl;
    /**
     * Kept so that onDestroy can unregister the same callback object that setupNetworkMonitoring
     * registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The default handler found in onCreate. The crash handler hands each exception on to it, so
     * the process still ends; onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler previousCrashHandler;

    public class WebAppInterface {
        private WebAppInterface() {
        }

        // Entry points used by the task classes.
        public static void clearCacheTask(WebAppInterface webAppInterface) {
            webAppInterface.clearCacheOnUi();
        }

        public static void onPageFullyLoadedTask(WebAppInterface webAppInterface) {
            webAppInterface.onPageFullyLoadedOnUi();
        }

        public static void showToastTask(WebAppInterface webAppInterface, String message) {
            webAppInterface.showToastOnUi(message);
        }

        private void clearCacheOnUi() {
            MainActivity.this.clearCache();
        }

        private void onPageFullyLoadedOnUi() {
            // initializeComponents is called before the flag is set because it returns at once
            // when pageFullyLoaded is already true. A second report from the page therefore does
            // nothing.
            initializeComponents();
            pageFullyLoaded = true;
        }

        private void showToastOnUi(String message) {
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void clearCache() {
            // Reached from the second button on the error page. Wiping the cache and reloading
            // touches the WebView, which has to happen on the UI thread.
            runOnUiThread(new JsInterfaceTask(this, 1));
        }

        @JavascriptInterface
        public void onPageFullyLoaded() {
            // The page-load detection script can call this more than once: when its checks pass,
            // and again when its 15 s fallback fires. The pageFullyLoaded guard in
            // initializeComponents makes the repeats harmless.
            runOnUiThread(new JsInterfaceTask(this, 0));
        }

        @JavascriptInterface
        public void showToast(String message) {
            // The message comes directly from page script and is shown as a short toast.
            runOnUiThread(new WebViewStringTask(this, message, 1));
        }
    }

    /**
     * Can be called from any thread, including the crash handler installed in onCreate, because it
     * only posts the toast. A failure to post is swallowed, so reporting an error never throws an
     * Exception itself.
     */
    private void showError(String message) {
        try {
            runOnUiThread(new ActivityStringTask(this, message, 1));
        } catch (Exception e) {
        }
    }

    /**
     * isLoading is set here, synchronously, before the UI work is posted. A second call made
     * before that work runs, such as on a redirect, returns early.
     */
    final void showLoading() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        runOnUiThread(new MainActivityTask(this, 3));
    }

    /**
     * Hides the WebView and shows the shimmer, a bar at 0, "0%" and the first status message. Each
     * view is null-checked because initViews requires only the WebView to exist in the layout.
     */
    private void showLoadingOnUi() {
        try {
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmer();
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText("0%");
            }
            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("جاري الاتصال...");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only while isLoading is true, and clears it at once so repeated calls from the timeout,
     * network and error paths collapse into one. The view changes go through mainHandler, which
     * also runs them on the main thread.
     */
    final void hideLoading() {
        if (!isLoading) return;
        isLoading = false;
        mainHandler.post(new MainActivityTask(this, 2));
    }

    /**
     * Reverses showLoadingOnUi by setting the views to GONE. Unlike the complete variant, it does
     * not drop alpha to zero, clear the texts or collapse progressContainer.
     */
    private void hideLoadingOnUi() {
        try {
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
                shimmerFrameLayout.clearAnimation();
            }
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
            }
            if (progressText != null) {
                progressText.setVisibility(View.GONE);
                progressText.clearAnimation();
            }
            if (statusText != null) {
                statusText.setVisibility(View.GONE);
                statusText.clearAnimation();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Leaves isLoading untouched. It only posts the overlay teardown used after an external-app
     * launch, since those launches never set the flag.
     */
    private void hideLoadingForExternalApp() {
        runOnUiThread(new MainActivityTask(this, 1));
    }

    /**
     * Leaves the WebView visibility alone, because the external-app overlay never hid it. The bar
     * and texts are made INVISIBLE, their text is cleared and their alpha is set to 0 with zero
     * duration, so nothing shows even while an animator from showExternalAppLoadingOnUi is still
     * updating them.
     */
    private void hideLoadingForExternalAppOnUi() {
        try {
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.setVisibility(View.GONE);
                shimmerFrameLayout.clearAnimation();
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
                progressBar.animate().alpha(0).setDuration(0).start();
            }
            if (progressText != null) {
                progressText.setVisibility(View.INVISIBLE);
                progressText.clearAnimation();
                progressText.setText("");
                progressText.animate().alpha(0).setDuration(0).start();
            }
            if (statusText != null) {
                statusText.setVisibility(View.INVISIBLE);
                statusText.clearAnimation();
                statusText.setText("");
                statusText.animate().alpha(0).setDuration(0).start();
            }
            // Looked up on each call rather than stored by initViews. A layout without this
            // container is allowed.
            LinearLayout progressContainer = findViewById(R.id.progressContainer);
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
                progressContainer.animate().alpha(0).setDuration(0).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike hideLoading, it runs whatever the state of isLoading and also clears the
     * stuck-progress flag. A pending stuck-progress recheck in the chrome client then finds
     * nothing to do.
     */
    final void hideLoadingCompletely() {
        isLoading = false;
        isProgressStuckDetected = false;
        runOnUiThread(new MainActivityTask(this, 0));
    }

    /**
     * Same teardown as hideLoadingForExternalAppOnUi, except that it also makes the WebView
     * visible again, which undoes showLoadingOnUi.
     */
    private void hideLoadingCompletelyOnUi() {
        try {
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
                shimmerFrameLayout.clearAnimation();
                shimmerFrameLayout.setVisibility(View.GONE);
            }
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
                progressBar.animate().alpha(0).setDuration(0).start();
            }
            if (progressText != null) {
                progressText.setVisibility(View.INVISIBLE);
                progressText.clearAnimation();
                progressText.setText("");
                progressText.animate().alpha(0).setDuration(0).start();
            }
            if (statusText != null) {
                statusText.setVisibility(View.INVISIBLE);
                statusText.clearAnimation();
                statusText.setText("");
                statusText.animate().alpha(0).setDuration(0).start();
            }
            LinearLayout progressContainer = findViewById(R.id.progressContainer);
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
                progressContainer.animate().alpha(0).setDuration(0).start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless both the bar and the percent text exist. The status message is picked by
     * band: below 20, 20 to 39, 40 to 69, 70 to 89, and 90 or more. For example, 55 shows the
     * third message and leaves the shimmer running, while 75 shows the fourth message and stops
     * the shimmer.
     */
    final void updateProgress(int progress) {
        try {
            if (progressBar != null && progressText != null) {
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                if (statusText != null) {
                    String status;
                    if (progress < 20) {
                        status = "جاري الاتصال...";
                    } else if (progress < 40) {
                        status = "جاري تحميل البيانات...";
                    } else if (progress < 70) {
                        status = "جاري معالجة المحتوى...";
                    } else if (progress < 90) {
                        status = "اللمسات النهائية...";
                    } else {
                        status = "اكتمل!";
                    }
                    statusText.setText(status);
                }
                // From 70 percent on, the shimmer is stopped and hidden because the page is far
                // enough along to replace the placeholder. The bar and texts stay visible.
                if (progress >= 70) {
                    if (shimmerFrameLayout != null) {
                        shimmerFrameLayout.stopShimmer();
                        shimmerFrameLayout.setVisibility(View.GONE);
                    }
                }
                // At 100, a MainActivityTask with code 4 is posted 300 ms later. The full bar
                // stays on screen for that long. A value above 100 takes the same path.
                if (progress >= 100) {
                    mainHandler.postDelayed(new MainActivityTask(this, 4), 300);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the overlay on top of the WebView, which stays visible, with type as the status line.
     * The bar and the percent text are animated from 0 to 70 over 600 ms by two separate
     * animators. A follow-up task is queued 700 ms out, 100 ms after both animations end.
     */
    private void showExternalAppLoadingOnUi(String type) {
        try {
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmer();
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // ObjectAnimator drives ProgressBar.setProgress through the property named
                // progress. The percent text cannot be driven this way, so it gets its own
                // ValueAnimator and listener.
                ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", 0, 70);
                animator.setDuration(600);
                animator.start();
            }
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText("0%");
                ValueAnimator progressAnimator = ValueAnimator.ofInt(0, 70);
                progressAnimator.setDuration(600);
                progressAnimator.addUpdateListener(animation -> {
                    int progress = (int) animation.getAnimatedValue();
                    progressText.setText(progress + "%");
                });
                progressAnimator.start();
            }
            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(type);
            }
            mainHandler.postDelayed(new MainActivityTask(this, 5), 700);
        } catch (Exception e) {
        }
    }

    /**
     * appName is used only as the status line. The work is posted because handleUrl calls this
     * from a WebView client callback.
     */
    private void showLoadingForExternalApp(String appName) {
        runOnUiThread(new ActivityStringTask(this, appName, 0));
    }

    /**
     * Unlike showLoading, it neither checks nor sets isLoading and does not hide the WebView. It
     * can therefore fire on each qualifying click or navigation without blocking a later
     * showLoading.
     */
    final void showLoadingForInternalLink() {
        runOnUiThread(new MainActivityTask(this, 9));
    }

    private void showLoadingForInternalLinkOnUi() {
        try {
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                shimmerFrameLayout.startShimmer();
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            if (progressText != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText("0%");
            }
            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("جاري التحميل...");
            }
        } catch (Exception e) {
        }
    }

    private void showInstantClickEffect(float x, float y) {
    }

    private void showInstantEffectForUrl(String url) {
    }

    /**
     * Replaces the WebView content with a right-to-left error card. The message is HTML-escaped
     * before it goes into the markup, so text from the WebView error description cannot add tags.
     * The first button loads the failed URL again. The second button works only because the
     * interface is registered as "Android" in setupWebView.
     */
    final void showErrorPage(WebView view, String errorMessage, String failingUrl) {
        try {
            // The retry URL is first quoted as a JSON string literal and then HTML-escaped,
            // because it sits inside a single-quoted onclick attribute. A quote character in the
            // URL becomes an entity in the markup and is decoded back before the script runs, so
            // it cannot end the attribute.
            String htmlData = "<html dir='rtl'><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'></head>" +
                    "<body style='font-family: Arial, sans-serif; text-align: center; padding: 20px; background: #f5f5f5;'>" +
                    "<div style='background: white; padding: 30px; border-radius: 10px; box-shadow: 0 2px 10px rgba(0,0,0,0.1); max-width: 400px; margin: 50px auto;'>" +
                    "<h1 style='color: #011450; margin-bottom: 20px;'>بوابة التعلم</h1>" +
                    "<p style='color: #666; font-size: 16px; margin-bottom: 15px;'>عذرًا، حدث خطأ أثناء التحميل</p>" +
                    "<p style='color: #888; font-size: 14px; margin-bottom: 20px;'>" + (errorMessage == null ? null : TextUtils.htmlEncode(errorMessage)) + "</p>" +
                    "<button onclick='window.location.href=" + TextUtils.htmlEncode(JSONObject.quote(failingUrl)) + "' style='background: #011450; color: white; border: none; padding: 12px 24px; border-radius: 5px; font-size: 16px; cursor: pointer;'>إعادة المحاولة</button>" +
                    "<button onclick='Android.clearCache()' style='background: #e74c3c; color: white; border: none; padding: 12px 24px; border-radius: 5px; font-size: 16px; cursor: pointer; margin-right: 10px;'>مسح الكاش</button>" +
                    "</div></body></html>";
            if (view != null) {
                // The card is loaded into the WebView that reported the error, which may differ
                // from the activity's own field. A null view leaves the failed page as it was.
                view.loadDataWithBaseURL(null, htmlData, "text/html; charset=utf-8", "UTF-8", null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same scheme tests as the top of handleUrl. The substring test matches any URL that
     * contains the messaging app's name anywhere, even a link to another site.
     */
    private boolean isExternalUrl(String url) {
        if (url == null) return false;
        return url.startsWith("tel:") || url.startsWith("whatsapp:") ||
                url.startsWith("https://wa.me/") || url.startsWith("https://api.whatsapp.com/") ||
                url.contains("whatsapp") || url.startsWith("mailto:") || url.startsWith("sms:");
    }

    final boolean isInternalUrl(String url) {
        if (url == null) return false;
        try {
            String[] domains = {"school-portal.example", "www.school-portal.example"};
            String host = Uri.parse(url).getHost();
            if (host != null) {
                for (String domain : domains) {
                    if (host.equalsIgnoreCase(domain)) return true;
                }
            }
            // Relative paths and bare fragments have no host after parsing, so they are matched by
            // prefix instead: "/x", "./x", "../x" and "#top" all count as internal.
            if (url.startsWith("/") || url.startsWith("./") || url.startsWith("../")) return true;
            if (url.startsWith("#")) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the URL has been handled here and the WebView must not load it, and false
     * when the WebView should load it. Null or blank URLs return false. Special schemes are tested
     * first, then portal URLs, then anything else is offered to other apps.
     */
    final boolean handleUrl(String url) {
        try {
            if (url == null || url.trim().isEmpty()) return false;
            // Each special scheme shows the external-app overlay first. If the launch fails, the
            // overlay is torn down and a toast explains why. The branch still returns true, so the
            // WebView does not try to load a scheme it cannot display.
            if (url.startsWith("tel:")) {
                showLoadingForExternalApp("فتح تطبيق الهاتف...");
                try {
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call. FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    hideLoadingForExternalApp();
                    showError("خطأ في فتح تطبيق الهاتف");
                    return true;
                }
            }
            // Checked before mailto and sms. Because of the substring test, any URL that names the
            // messaging app is sent to an external viewer instead of loading in the WebView.
            if (url.startsWith("whatsapp:") || url.startsWith("https://wa.me/") ||
                    url.startsWith("https://api.whatsapp.com/") || url.contains("whatsapp")) {
                showLoadingForExternalApp("فتح واتساب...");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    hideLoadingForExternalApp();
                    showError("خطأ في فتح واتساب: " + e.getMessage());
                    return true;
                }
            }
            if (url.startsWith("mailto:")) {
                showLoadingForExternalApp("فتح تطبيق البريد...");
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Mail and SMS check resolveActivity first. A missing app is reported with a
                    // toast instead of relying on startActivity to throw.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        hideLoadingForExternalApp();
                        showError("لم يتم تثبيت تطبيق بريد!");
                    }
                    return true;
                } catch (Exception e) {
                    hideLoadingForExternalApp();
                    showError("خطأ في فتح البريد: " + e.getMessage());
                    return true;
                }
            }
            if (url.startsWith("sms:")) {
                showLoadingForExternalApp("فتح تطبيق الرسائل...");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        hideLoadingForExternalApp();
                        showError("لم يتم تثبيت تطبيق رسائل!");
                    }
                    return true;
                } catch (Exception e) {
                    hideLoadingForExternalApp();
                    showError("خطأ في فتح الرسائل: " + e.getMessage());
                    return true;
                }
            }
            // Portal URLs return false so the WebView loads them itself, keeping the user inside
            // the app.
            if (isInternalUrl(url)) {
                return false;
            }
            // Any other URL goes to whichever app can view it. For example, an https link to
            // another site opens in a browser and returns true. If no app resolves, or the launch
            // throws, false lets the WebView load it in place.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            showError("حدث خطأ غير متوقع!");
            return false;
        }
    }

    /**
     * Asks at start-up for the install-packages permission if it is not granted, keyed by
     * REQUEST_CODE_PERMISSIONS. Any failure is ignored, so the app starts either way.
     */
    private void checkPermissions() {
        try {
            String[] perms = {Manifest.permission.REQUEST_INSTALL_PACKAGES};
            boolean all = true;
            if (PermissionHelper.checkPermission(this, perms[0]) != PackageManager.PERMISSION_GRANTED) {
                all = false;
            }
            if (!all) PermissionHelper.requestPermissions(this, perms, REQUEST_CODE_PERMISSIONS);
        } catch (Exception e) {
        }
    }

    /**
     * Only results for REQUEST_CODE_PERMISSIONS are examined. permissions and grantResults are
     * parallel arrays of the same length.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    allGranted = false;
                }
            }
        }
    }

    /**
     * Walks back through the WebView history first and leaves the activity only when there is
     * nothing to go back to. If the check itself throws, it falls back to the default back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        try {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Registers an enabled callback with the dispatcher, tied to this activity's lifecycle. When
     * the WebView has no history left, it calls finish directly instead of deferring to the
     * default handler.
     */
    private void setupBackButton() {
        try {
            BackCallback backPressCallback = new BackCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        } catch (Exception e) {
        }
    }

    /**
     * initViews must run before the steps that follow: it finds the WebView and creates
     * mainHandler, and setupWebView, network monitoring and the loads all rely on both. Any
     * exception along the way ends in an error toast rather than a crash.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main);
            Window window = getWindow();
            // Clears fullscreen and forces the status bar to stay, then hides the action bar so
            // the WebView fills the rest of the window.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if (getSupportActionBar() != null) getSupportActionBar().hide();
            // Turns on hardware acceleration for the whole window. setupWebView also puts the
            // WebView on a hardware layer.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
            // Replaces the default handler for every thread in the process. From then on, an
            // uncaught exception produces a toast through showError, then goes to the previous
            // handler.
            previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                showError("حدث خطأ حرج: " + e.getMessage());
                if (previousCrashHandler != null) previousCrashHandler.uncaughtException(t, e);
            });
            initViews();
            setupBackButton();
            checkPermissions();
            setupWebView();
            setupNetworkMonitoring();
            // After recreation with a saved URL, loadWithSession is called directly. This skips
            // loadWebsite's network check, flag resets and timeout. Without a saved URL, or
            // without the flag, the start page loads as usual.
            if (savedInstanceState != null) {
                currentUrl = savedInstanceState.getString("currentUrl");
                shouldRestoreState = savedInstanceState.getBoolean("shouldRestoreState", false);
                if (shouldRestoreState && currentUrl != null) {
                    loadWithSession(currentUrl);
                    return;
                }
            }
            loadWebsite();
        } catch (Exception e) {
            showError("خطأ في بدء التطبيق: " + e.getMessage());
        }
    }

    /**
     * The WebView is the only required view. Its absence throws, and onCreate's catch turns that
     * into a toast. The other views may be missing and are null-checked wherever they are used.
     */
    private void initViews() {
        webView = findViewById(R.id.webView);
        shimmerFrameLayout = findViewById(R.id.shimmerFrameLayout);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        statusText = findViewById(R.id.statusText);
        // Bound to the main looper, so anything posted through it runs on the UI thread whichever
        // thread posted it.
        mainHandler = new Handler(Looper.getMainLooper());
        if (webView == null) {
            throw new RuntimeException("لم يتم العثور على WebView! تأكد من وجود android:id=\"@+id/webView\" في التخطيط");
        }
        if (shimmerFrameLayout != null) {
            shimmerFrameLayout.startShimmer();
        }
    }

    /**
     * Third-party cookie acceptance is set per WebView, so this needs the WebView found by
     * initViews. flush writes the cookie store to persistent storage right away.
     */
    private void setupCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();
        } catch (Exception e) {
        }
    }

    /**
     * Gives popup WebViews created in MainChromeClient.onCreateWindow the scripting, storage,
     * window-opening, zoom and cache behaviour of the main WebView. It is a subset of what
     * setupWebView applies.
     */
    final void setupWebViewSettings(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when they are stale and goes to the
        // network only on a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    /**
     * Configures the main WebView once, in order: settings, user agent, bridge, cookies, then the
     * two clients and scroll behaviour. Any exception is reported as a toast, and the WebView
     * keeps whatever settings were applied before it.
     */
    private void setupWebView() {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setBlockNetworkImage(false);
            webSettings.setBlockNetworkLoads(false);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setEnableSmoothTransition(true);
            webSettings.setGeolocationEnabled(false);
            webSettings.setSaveFormData(false);
            webSettings.setSavePassword(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Lets page media play without a tap first.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            // TEXT_AUTOSIZING lets WebView enlarge small text blocks for readability, while
            // setTextZoom(100) keeps the user's text scale at normal.
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setTextZoom(100);
            // File and content URLs are turned off, both for direct loads and for scripts running
            // in file pages.
            webSettings.setAllowFileAccess(false);
            webSettings.setAllowContentAccess(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            // Compatibility mode lets some insecure subresources, such as images, load in secure
            // pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setBlockNetworkImage(false);
            webSettings.setBlockNetworkLoads(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // Replaces the WebView's default agent with a mobile browser string built from the
            // device's Android release and model.
            String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36";
            webSettings.setUserAgentString(userAgent);
            // The name Android is the global through which the injected page-load script calls
            // onPageFullyLoaded.
            webView.addJavascriptInterface(new WebAppInterface(), "Android");
            setupCookies();
            webView.setWebViewClient(new MainWebViewClient(this));
            webView.setWebChromeClient(new MainChromeClient(this));
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            // Returning false leaves every touch to the WebView's own handling.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } catch (Exception e) {
            showError("خطأ في إعداد المتصفح: " + e.getMessage());
        }
    }

    /**
     * registerDefaultNetworkCallback follows whichever network is the system default. It calls
     * onAvailable right away if one already exists, so the callback can run during start-up as
     * well as on later changes.
     */
    private void setupNetworkMonitoring() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkCallback = new DefaultNetworkCallback(this);
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
    }

    /**
     * Reads the connected state of the active network. A missing connectivity service or any
     * exception counts as offline.
     */
    final boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a dialog with three buttons: retry, clear cache and retry, and close. Each button
     * gets a NetworkErrorDialogListener with its own code. Because cancelable is false, Back and
     * taps outside do not dismiss it, so the user has to choose one.
     */
    final void showNetworkError() {
        try {
            DialogBuilder builder = new DialogBuilder(this);
            DialogParams params = builder.params;
            params.title = "لا يوجد اتصال بالإنترنت";
            params.message = "يرجى التحقق من اتصال الإنترنت والمحاولة مرة أخرى";
            params.positiveButtonText = "إعادة المحاولة";
            params.positiveButtonListener = new NetworkErrorDialogListener(this, 0);
            params.neutralButtonText = "مسح الكاش وإعادة المحاولة";
            params.neutralButtonListener = new NetworkErrorDialogListener(this, 1);
            params.negativeButtonText = "إغلاق";
            params.negativeButtonListener = new NetworkErrorDialogListener(this, 2);
            params.cancelable = false;
            builder.create().show();
        } catch (Exception e) {
        }
    }

    /**
     * retryCount is reset so that the WebView client's automatic retries start again from the
     * first delay.
     */
    private void retryAfterNetworkErrorClick(DialogInterface dialog, int which) {
        retryCount = 0;
        loadWebsite();
    }

    /**
     * clearCache reloads the start page itself once it has wiped the cache, so no separate load
     * call is needed here.
     */
    private void clearCacheOnNetworkErrorClick(DialogInterface dialog, int which) {
        retryCount = 0;
        clearCache();
    }

    private void exitOnNetworkErrorClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Always loads the start URL, not currentUrl. It checks connectivity first and shows the
     * offline dialog instead of loading when there is none. Otherwise it resets the timeout,
     * stuck-progress and fully-loaded flags and arms a new 30 s timeout before the load begins.
     */
    final void loadWebsite() {
        try {
            if (!isNetworkAvailable()) {
                showNetworkError();
                return;
            }
            // The old timer is removed first so that a previous load's timeout cannot fire during
            // this one.
            if (timeoutRunnable != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
            }
            isTimeoutReached = false;
            isProgressStuckDetected = false;
            pageFullyLoaded = false;
            timeoutRunnable = new LoadTimeoutRunnable(this);
            mainHandler.postDelayed(timeoutRunnable, TIMEOUT_DURATION);
            loadWithSession(BASE_URL);
        } catch (Exception e) {
            showError("خطأ في تحميل الموقع: " + e.getMessage());
        }
    }

    /**
     * If saveSession stored a session id earlier, it is planted as a PHPSESSID cookie on both host
     * forms before loading, so the server sees the earlier session. The domain attribute lets it
     * apply across the portal's subdomains. A failure anywhere still falls through to a plain
     * load.
     */
    private void loadWithSession(String url) {
        try {
            String sessionId = getSessionId();
            if (sessionId != null && !sessionId.trim().isEmpty()) {
                CookieManager cookieManager = CookieManager.getInstance();
                String[] domains = {"https://school-portal.example", "https://www.school-portal.example"};
                for (String domain : domains) {
                    // A failure on one host does not stop the cookie being set on the other.
                    try {
                        cookieManager.setCookie(domain, "PHPSESSID=" + sessionId + "; Path=/; Domain=.school-portal.example");
                    } catch (Exception e) {
                    }
                }
                // Flushing before loadUrl makes sure the cookie is in the store before the first
                // request goes out.
                cookieManager.flush();
            }
            if (webView != null) {
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            if (webView != null) webView.loadUrl(url);
        }
    }

    /**
     * Returns null when no id is stored or the preferences cannot be read. loadWithSession treats
     * null and blank the same way.
     */
    private String getSessionId() {
        try {
            return getSharedPreferences("Alshamiyyah_prefs", MODE_PRIVATE)
                    .getString("session_id", null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the PHPSESSID value out of the WebView's cookies for the URL into preferences, so it
     * survives a cookie wipe or a restart. For example, "a=1; PHPSESSID=abc123; b=2" skips the 10
     * characters of "PHPSESSID=", splits the rest at the first semicolon and stores "abc123". An
     * empty value is not stored.
     */
    final void saveSession(String url) {
        try {
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && cookies.contains("PHPSESSID")) {
                String session = cookies.substring(cookies.indexOf("PHPSESSID=") + 10).split(";")[0].trim();
                if (!session.isEmpty()) {
                    getSharedPreferences("Alshamiyyah_prefs", MODE_PRIVATE)
                            .edit().putString("session_id", session).apply();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds a stylesheet to the current page. It removes the tap highlight, blocks long-press
     * callouts and text selection, and sets image-rendering on all images.
     */
    final void optimizePage(WebView view) {
        if (view != null) {
            try {
                String js = "javascript:(function(){" +
                        "try{" +
                        "var style = document.createElement('style');" +
                        "style.innerHTML = '* { -webkit-tap-highlight-color: transparent; }" +
                        "body { -webkit-touch-callout: none; -webkit-user-select: none; }" +
                        "img { image-rendering: -webkit-optimize-contrast; }';" +
                        "document.head.appendChild(style);" +

                        "console.log('Portal: Page optimized');" +
                        "}catch(e){console.log('Portal: Optimization error', e);}" +
                        "})()";
                // A javascript: URL passed to loadUrl runs in the current document without
                // navigating away from it.
                view.loadUrl(js);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Installs capturing click and touchstart listeners. For an element that looks clickable, the
     * script logs a fixed message. MainChromeClient.onConsoleMessage matches that exact text to show
     * the loading overlay, so the two strings must stay identical.
     */
    final void addClickEffects(WebView view) {
        if (view != null) {
            try {
                // The listeners are passive and capture-phase. They see each tap before the page's
                // own handlers do, and they cannot block scrolling or default actions. They log on
                // both click and touchstart, so one tap can produce two messages.
                String js = "javascript:(function(){" +
                        "try{" +
                        "var existingStyle = document.getElementById('AlshamiyyahClickHandler');" +
                        "if(existingStyle) existingStyle.remove();" +

                        "var clickHandler = function(e) {" +
                        "    var target = e.target;" +
                        "    // Check if element is clickable\n" +
                        "    if(target.tagName === 'A' || target.tagName === 'BUTTON' || " +
                        "       target.onclick || target.getAttribute('role') === 'button' ||" +
                        "       target.classList.contains('btn') || target.classList.contains('button') ||" +
                        "       target.closest('a') || target.closest('button')) {" +
                        "        // Send signal to app to show loading\n" +
                        "        console.log('Alshamiyyah: Element clicked - showing loading');" +
                        "    }" +
                        "};" +
                        "" +
                        "document.addEventListener('click', clickHandler, { passive: true, capture: true });" +
                        "document.addEventListener('touchstart', clickHandler, { passive: true, capture: true });" +

                        "console.log('Portal: Click handlers added for loading indication');" +
                        "}catch(e){" +
                        "    console.log('Portal: Click handler error', e);" +
                        "}" +
                        "})()";
                view.loadUrl(js);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Injects a setup script that checks every 200 ms, up to 50 times or about 10 s, for at least
     * one known slider or UI library and for every external script being complete or having a
     * readyState. Once both hold, it re-triggers sliders and attaches menu toggles. After the last
     * check it runs the setup anyway.
     */
    final void enableJavaScriptFeatures(WebView view) {
        if (view != null) {
            try {
                String enableJsJavaScriptCode = "javascript:(function() {" +
                        "try {" +
                        "   // Enable touch events for sliders and menus\n" +
                        "   document.addEventListener('touchstart', function(e) {" +
                        "       console.log('Touch event detected');" +
                        "   }, { passive: true });" +
                        "   "
                        +
                        "   // Function to check if libraries are loaded\n" +
                        "   function areLibrariesLoaded() {" +
                        "       var loaded = false;" +
                        "       // Check for Swiper\n" +
                        "       if (typeof Swiper !== 'undefined') {" +
                        "           console.log('Swiper loaded');" +
                        "           loaded = true;" +
                        "       }" +
                        "       // Check for Slick\n" +
                        "       if (typeof jQuery !== 'undefined' && typeof jQuery.fn.slick !== 'undefined') {" +
                        "           console.log('Slick loaded');" +
                        "           loaded = true;" +
                        "       }" +
                        "       // Check for Bootstrap\n" +
                        "       if (typeof bootstrap !== 'undefined') {" +
                        "           console.log('Bootstrap loaded');" +
                        "           loaded = true;" +
                        "       }" +
                        "       // Check for Owl Carousel\n" +
                        "       if (typeof jQuery !== 'undefined' && typeof jQuery.fn.owlCarousel !== 'undefined') {" +
                        "           console.log('Owl Carousel loaded');" +
                        "           loaded = true;" +
                        "       }" +
                        "       return loaded;" +
                        "   }" +
                        "   "
                        +
                        "   // Function to check if all scripts are loaded\n" +
                        "   function areAllScriptsLoaded() {" +
                        "       var scripts = document.querySelectorAll('script[src]');" +
                        "       var allLoaded = true;" +
                        "       for (var i = 0; i < scripts.length; i++) {" +
                        "           var script = scripts[i];" +
                        "           if (!script.complete && !script.readyState) {" +
                        "               allLoaded = false;" +
                        "               break;" +
                        "           }" +
                        "       }" +
                        "       return allLoaded;" +
                        "   }" +
                        "   "
                        +
                        "   // Function to initialize sliders\n" +
                        "   function initializeSliders() {" +
                        "       // Initialize sliders if they exist\n" +
                        "       var sliders = document.querySelectorAll('.slider, .carousel, .bxslider, .slick-slider, .swiper-container, .owl-carousel');" +
                        "       for (var i = 0; i < sliders.length; i++) {" +
                        "           try {" +
                        "               // Trigger multiple events to ensure proper initialization\n" +
                        "               window.dispatchEvent(new Event('resize'));" +
                        "               window.dispatchEvent(new Event('orientationchange'));" +
                        "               " +
                        "               // Force slider initialization\n" +
                        "               var slider = sliders[i];" +
                        "               if (slider.classList.contains('swiper-container')) {" +
                        "                   // Special handling for Swiper sliders\n" +
                        "                   if (window.Swiper) {" +
                        "                       var swiper = new Swiper(slider, {" +
                        "                           observer: true," +
                        "                           observeParents: true," +
                        "                           updateOnWindowResize: true," +
                        "                           preloadImages: true," +
                        "                           lazy: {" +
                        "                               loadPrevNext: true" +
                        "                           }" +
                        "                       });" +
                        "                       console.log('Swiper initialized successfully');" +
                        "                   }" +
                        "               } else if (slider.classList.contains('slick-slider')) {" +
                        "                   // Special handling for Slick sliders\n" +
                        "                   if (window.jQuery && jQuery.fn.slick) {" +
                        "                       jQuery(slider).slick('setPosition');" +
                        "                       jQuery(slider).slick('refresh');" +
                        "                       console.log('Slick initialized successfully');" +
                        "                   }" +
                        "               } else if (slider.classList.contains('owl-carousel')) {" +
                        "                   // Special handling for Owl Carousel\n" +
                        "                   if (window.jQuery && jQuery.fn.owlCarousel) {" +
                        "                       jQuery(slider).trigger('refresh.owl.carousel');" +
                        "                       console.log('Owl Carousel initialized successfully');" +
                        "                   }" +
                        "               } else {" +
                        "                   // Generic slider handling\n" +
                        "                   var event = new Event('initialize');" +
                        "                   slider.dispatchEvent(event);" +
                        "                   " +
                        "                   // Try to trigger any initialization functions\n" +
                        "                   if (typeof initSlider === 'function') {" +
                        "                       initSlider(slider);" +
                        "                   }" +
                        "                   console.log('Generic slider initialized successfully');" +
                        "               }" +
                        "           } catch (e) {" +
                        "               console.log('Error initializing slider:', e);" +
                        "           }" +
                        "       }" +
                        "   }" +
                        "   "
                        +
                        "   // Function to initialize burger menus\n" +
                        "   function initializeBurgerMenus() {" +
                        "       // Initialize burger menus if they exist\n" +
                        "       var menus = document.querySelectorAll('.burger-menu, .nav-menu, .mobile-menu, .hamburger, .menu-toggle');" +
                        "       for (var i = 0; i < menus.length; i++) {" +
                        "           try {" +
                        "               // Add click event listener\n" +
                        "               menus[i].addEventListener('click', function(e) {" +
                        "                   e.preventDefault();" +
                        "                   e.stopPropagation();" +
                        "                   console.log('Menu clicked');" +
                        "                   // Toggle menu visibility\n" +
                        "                   var menuContent = document.querySelector('.menu-content, .nav-content, .mobile-menu-content, .navbar-collapse');" +
                        "                   if (menuContent) {" +
                        "                       if (menuContent.classList.contains('show') || menuContent.style.display === 'block') {" +
                        "                           menuContent.classList.remove('show');" +
                        "                           menuContent.style.display = 'none';" +
                        "                       } else {" +
                        "                           menuContent.classList.add('show');" +
                        "                           menuContent.style.display = 'block';" +
                        "                       }" +
                        "                   }" +
                        "                   " +
                        "                   // Bootstrap specific handling\n" +
                        "                   if (typeof bootstrap !== 'undefined' && bootstrap.Collapse) {" +
                        "                       var collapse = new bootstrap.Collapse(menuContent);" +
                        "                       collapse.toggle();" +
                        "                   }" +
                        "               });" +
                        "               console.log('Menu initialized successfully');" +
                        "           } catch (e) {" +
                        "               console.log('Error initializing menu:', e);" +
                        "           }" +
                        "       }" +
                        "   }" +
                        "   "
                        +
                        "   // Enhanced waiting mechanism\n" +
                        "   var checkCount = 0;" +
                        "   var maxChecks = 50; // 50 * 200ms = 10 seconds max wait\n" +
                        "   "
                        +
                        "   function checkAndInitialize() {" +
                        "       checkCount++;" +
                        "       " +
                        "       // Check if libraries are loaded\n" +
                        "       if (areLibrariesLoaded() && areAllScriptsLoaded()) {" +
                        "           console.log('All libraries and scripts loaded, initializing...');" +
                        "           initializeSliders();" +
                        "           initializeBurgerMenus();" +
                        "           console.log('Initialization completed successfully');" +
                        "       } else if (checkCount < maxChecks) {" +
                        "           console.log('Waiting for libraries/scripts to load... (' + checkCount + '/' + maxChecks + ')');" +
                        "           setTimeout(checkAndInitialize, 200);" +
                        "       } else {" +
                        "           console.log('Timeout reached, trying to initialize anyway...');" +
                        "           initializeSliders();" +
                        "           initializeBurgerMenus();" +
                        "       }" +
                        "   }" +
                        "   "
                        +
                        "   // Start checking\n" +
                        "   checkAndInitialize();" +
                        "   "
                        +
                        "   console.log('JavaScript features enabled with enhanced waiting mechanism');" +
                        "} catch (e) {" +
                        "   console.log('Error enabling JavaScript features:', e);" +
                        "}" +
                        "})();";
                // evaluateJavascript runs the script in the current page and passes its serialized
                // return value to the callback.
                view.evaluateJavascript(enableJsJavaScriptCode, new JsResultCallback(3));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Refreshes sliders already in the page. Existing Swiper instances are updated, and loops
     * rebuilt, or a new instance is created. Slick and Owl Carousel are torn down and rebuilt.
     * Anything else gets an initialize event. It runs at once if a library is found; otherwise it
     * checks every 200 ms, and a 10 s timer re-initialises regardless.
     */
    final void initializeSliders(WebView view) {
        if (view != null) {
            try {
                String initializeSliderJS = "javascript:(function() {" +
                        "try {" +
                        "   // Function to check if libraries are loaded\n" +
                        "   function areLibrariesLoaded() {" +
                        "       return (typeof Swiper !== 'undefined' || " +
                        "               typeof jQuery !== 'undefined' && typeof jQuery.fn.slick !== 'undefined' || " +
                        "               typeof bootstrap !== 'undefined');" +
                        "   }" +
                        "   "
                        +
                        "   // Function to re-initialize all sliders\n" +
                        "   function reInitializeSliders() {" +
                        "       var sliders = document.querySelectorAll('.slider, .carousel, .bxslider, .slick-slider, .swiper-container, .owl-carousel');" +
                        "       for (var i = 0; i < sliders.length; i++) {" +
                        "           try {" +
                        "               var slider = sliders[i];" +
                        "               " +
                        "               // Trigger resize event\n" +
                        "               window.dispatchEvent(new Event('resize'));" +
                        "               " +
                        "               // Special handling for different slider types\n" +
                        "               if (slider.classList.contains('swiper-container')) {" +
                        "                   if (window.Swiper) {" +
                        "                       var swiper = slider.swiper;" +
                        "                       if (swiper) {" +
                        "                           swiper.update();" +
                        "                           swiper.updateSize();" +
                        "                           swiper.updateSlides();" +
                        "                           swiper.updateProgress();" +
                        "                           swiper.updateSlidesClasses();" +
                        "                           if (swiper.params.loop) {" +
                        "                               swiper.loopDestroy();" +
                        "                               swiper.loopCreate();" +
                        "                           }" +
                        "                       } else {" +
                        "                           // Initialize new Swiper instance\n" +
                        "                           swiper = new Swiper(slider, {" +
                        "                               observer: true," +
                        "                               observeParents: true," +
                        "                               updateOnWindowResize: true," +
                        "                               preloadImages: true," +
                        "                               lazy: {" +
                        "                                   loadPrevNext: true" +
                        "                               }" +
                        "                           });" +
                        "                       }" +
                        "                   }" +
                        "               } else if (slider.classList.contains('slick-slider')) {" +
                        "                   if (window.jQuery && jQuery.fn.slick) {" +
                        "                       jQuery(slider).slick('unslick');" +
                        "                       jQuery(slider).slick();" +
                        "                   }" +
                        "               } else if (slider.classList.contains('owl-carousel')) {" +
                        "                   if (window.jQuery && jQuery.fn.owlCarousel) {" +
                        "                       jQuery(slider).trigger('destroy.owl.carousel');" +
                        "                       jQuery(slider).owlCarousel();" +
                        "                   }" +
                        "               } else {" +
                        "                   // Generic slider handling\n" +
                        "                   var event = new Event('initialize');" +
                        "                   slider.dispatchEvent(event);" +
                        "                   " +
                        "                   // Try to trigger any initialization functions\n" +
                        "                   if (typeof initSlider === 'function') {" +
                        "                       initSlider(slider);" +
                        "                   }" +
                        "               }" +
                        "               " +
                        "               console.log('Slider re-initialized:', slider);" +
                        "           } catch (e) {" +
                        "               console.log('Error re-initializing slider:', e);" +
                        "           }" +
                        "       }" +
                        "   }" +
                        "   "
                        +
                        "   // Check if libraries are loaded, if not wait\n" +
                        "   if (areLibrariesLoaded()) {" +
                        "       reInitializeSliders();" +
                        "       console.log('Libraries already loaded, re-initializing immediately');" +
                        "   } else {" +
                        "       var checkInterval = setInterval(function() {" +
                        "           if (areLibrariesLoaded()) {" +
                        "               clearInterval(checkInterval);" +
                        "               reInitializeSliders();" +
                        "               console.log('Libraries loaded, re-initializing sliders');" +
                        "           }" +
                        "       }, 200);" +
                        "       " +
                        "       // Timeout after 10 seconds\n" +
                        "       setTimeout(function() {" +
                        "           clearInterval(checkInterval);" +
                        "           console.log('Timeout waiting for libraries, trying to re-initialize anyway');" +
                        "           reInitializeSliders();" +
                        "       }, 10000);" +
                        "   }" +
                        "   "
                        +
                        "   console.log('All sliders re-initialized');" +
                        "} catch (e) {" +
                        "   console.log('Error in slider re-initialization:', e);" +
                        "}" +
                        "})();";
                view.evaluateJavascript(initializeSliderJS, new JsResultCallback(1));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces each external script element with a copy whose URL has a timestamp appended, which
     * forces a fresh download and a new run. After the last replacement loads or fails, for
     * example the third of three, synthetic resize and load events are sent so that page code
     * waiting on them runs again. With no external scripts, no events are sent.
     */
    final void forceJavaScriptLoading(WebView view) {
        if (view != null) {
            try {
                String forceLoadJavaScript = "javascript:(function() {" +
                        "try {" +
                        "   // Find all script tags and force loading\n" +
                        "   var scripts = document.querySelectorAll('script[src]');" +
                        "   var loadedCount = 0;" +
                        "   " +
                        "   function checkAllScriptsLoaded() {" +
                        "       loadedCount++;" +
                        "       if (loadedCount >= scripts.length) {" +
                        "           console.log('All scripts forced loaded');" +
                        "           // Trigger initialization\n" +
                        "           window.dispatchEvent(new Event('resize'));" +
                        "           window.dispatchEvent(new Event('load'));" +
                        "       }" +
                        "   }" +
                        "   " +
                        "   // Force reload each script\n" +
                        "   for (var i = 0; i < scripts.length; i++) {" +
                        "       var script = scripts[i];" +
                        "       var src = script.src;" +
                        "       " +
                        "       // Create a new script element\n" +
                        "       var newScript = document.createElement('script');" +
                        "       newScript.src = src + '?v=' + Date.now(); // Add cache buster\n" +
                        "       newScript.onload = checkAllScriptsLoaded;" +
                        "       newScript.onerror = checkAllScriptsLoaded;" +
                        "       " +
                        "       // Replace the old script\n" +
                        "       script.parentNode.replaceChild(newScript, script);" +
                        "   }" +
                        "   " +
                        "   console.log('Forced JavaScript loading initiated');" +
                        "} catch (e) {" +
                        "   console.log('Error forcing JavaScript loading:', e);" +
                        "}" +
                        "})();";
                view.evaluateJavascript(forceLoadJavaScript, new JsResultCallback(4));
            } catch (Exception e) {
            }
        }
    }

    // Entry points used by the task and callback classes.
    public static void initializeSlidersCallback(String s) {
        onInitializeSlidersResult(s);
    }

    public static void enableJavaScriptFeaturesCallback(String s) {
        onEnableJavaScriptFeaturesResult(s);
    }

    public static void forceJavaScriptLoadingCallback(String s) {
        onForceJavaScriptLoadingResult(s);
    }

    public static void addPageLoadDetectionCallback(String s) {
        onAddPageLoadDetectionResult(s);
    }

    public static void initializeBurgerMenusCallback(String s) {
        onInitializeBurgerMenusResult(s);
    }

    public static void showLoadingTask(MainActivity activity) {
        activity.showLoadingOnUi();
    }

    public static void hideLoadingForExternalAppTask(MainActivity activity) {
        activity.hideLoadingForExternalAppOnUi();
    }

    public static void showLoadingForInternalLinkTask(MainActivity activity) {
        activity.showLoadingForInternalLinkOnUi();
    }

    public static void retryClickTask(MainActivity activity, DialogInterface dialog, int which) {
        activity.retryAfterNetworkErrorClick(dialog, which);
    }

    public static void showLoadingForExternalAppTask(MainActivity activity, String type) {
        activity.showExternalAppLoadingOnUi(type);
    }

    public static void closeClickTask(MainActivity activity, DialogInterface dialog, int which) {
        activity.exitOnNetworkErrorClick(dialog, which);
    }

    public static void externalAppLoadingTimeoutTask(MainActivity activity) {
        activity.hideExternalAppLoadingOnUi();
    }

    public static void showErrorTask(MainActivity activity, String message) {
        activity.showErrorOnUi(message);
    }

    public static void completeProgressTask(MainActivity activity) {
        activity.completeProgressOnUi();
    }

    public static void hideLoadingTask(MainActivity activity) {
        activity.hideLoadingOnUi();
    }

    public static void hideLoadingCompletelyTask(MainActivity activity) {
        activity.hideLoadingCompletelyOnUi();
    }

    public static void clearCacheClickTask(MainActivity activity, DialogInterface dialog, int which) {
        activity.clearCacheOnNetworkErrorClick(dialog, which);
    }

    /**
     * Attaches a click toggle to each menu trigger. The default action and propagation are
     * stopped, and the first matching menu content element is switched between shown and hidden
     * through the show class and inline display. It waits for jQuery or a Bootstrap global,
     * checking every 200 ms, with the same 10 s cut-off as initializeSliders.
     */
    private void initializeBurgerMenus(WebView view) {
        if (view != null) {
            try {
                String initializeMenuJS = "javascript:(function() {" +
                        "try {" +
                        "   // Function to check if libraries are loaded\n" +
                        "   function areLibrariesLoaded() {" +
                        "       return (typeof jQuery !== 'undefined' || typeof bootstrap !== 'undefined');" +
                        "   }" +
                        "   "
                        +
                        "   // Function to initialize burger menus\n" +
                        "   function initializeBurgerMenus() {" +
                        "       // Initialize burger menus if they exist\n" +
                        "       var menus = document.querySelectorAll('.burger-menu, .nav-menu, .mobile-menu, .hamburger, .menu-toggle');" +
                        "       for (var i = 0; i < menus.length; i++) {" +
                        "           try {" +
                        "               // Add click event listener\n" +
                        "               menus[i].addEventListener('click', function(e) {" +
                        "                   e.preventDefault();" +
                        "                   e.stopPropagation();" +
                        "                   console.log('Menu clicked');" +
                        "                   // Toggle menu visibility\n" +
                        "                   var menuContent = document.querySelector('.menu-content, .nav-content, .mobile-menu-content, .navbar-collapse');" +
                        "                   if (menuContent) {" +
                        "                       if (menuContent.classList.contains('show') || menuContent.style.display === 'block') {" +
                        "                           menuContent.classList.remove('show');" +
                        "                           menuContent.style.display = 'none';" +
                        "                       } else {" +
                        "                           menuContent.classList.add('show');" +
                        "                           menuContent.style.display = 'block';" +
                        "                       }" +
                        "                   }" +
                        "                   " +
                        "                   // Bootstrap specific handling\n" +
                        "                   if (typeof bootstrap !== 'undefined' && bootstrap.Collapse) {" +
                        "                       var collapse = new bootstrap.Collapse(menuContent);" +
                        "                       collapse.toggle();" +
                        "                   }" +
                        "               });" +
                        "               console.log('Menu initialized successfully');" +
                        "           } catch (e) {" +
                        "               console.log('Error initializing menu:', e);" +
                        "           }" +
                        "       }" +
                        "   }" +
                        "   "
                        +
                        "   // Check if libraries are loaded, if not wait\n" +
                        "   if (areLibrariesLoaded()) {" +
                        "       initializeBurgerMenus();" +
                        "       console.log('Libraries already loaded, initializing menus immediately');" +
                        "   } else {" +
                        "       var checkInterval = setInterval(function() {" +
                        "           if (areLibrariesLoaded()) {" +
                        "               clearInterval(checkInterval);" +
                        "               initializeBurgerMenus();" +
                        "               console.log('Libraries loaded, initializing menus');" +
                        "           }" +
                        "       }, 200);" +
                        "       " +
                        "       // Timeout after 10 seconds\n" +
                        "       setTimeout(function() {" +
                        "           clearInterval(checkInterval);" +
                        "           console.log('Timeout waiting for libraries, trying to initialize menus anyway');" +
                        "           initializeBurgerMenus();" +
                        "       }, 10000);" +
                        "   }" +
                        "   "
                        +
                        "   console.log('All menus initialized');" +
                        "} catch (e) {" +
                        "   console.log('Error in menu initialization:', e);" +
                        "}" +
                        "})();";
                view.evaluateJavascript(initializeMenuJS, new JsResultCallback(0));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds a script element, replacing any earlier one by id. It calls Android.onPageFullyLoaded
     * once every image and script reports complete, jQuery is present and readyState is complete.
     * If that is not true at once, it checks again 2 s after window load and every 500 ms, and
     * after 15 s it reports anyway. That can give more than one report, which initializeComponents
     * absorbs.
     */
    final void addPageLoadDetection(WebView view) {
        try {
            String pageLoadDetectionScript = "javascript:(function() {" +
                    "try {" +
                    "   // Remove existing listeners if any\n" +
                    "   var existingScript = document.getElementById('pageLoadDetector');" +
                    "   if (existingScript) {" +
                    "       existingScript.remove();" +
                    "   }" +
                    "   "
                    +
                    "   // Create script to detect page load completion\n" +
                    "   var script = document.createElement('script');" +
                    "   script.id = 'pageLoadDetector';" +
                    "   script.textContent = " +
                    "       'function checkPageFullyLoaded() {' + " +
                    "       '   // Check if all images are loaded\\n' + " +
                    "       '   var images = document.images;' + " +
                    "       '   var allImagesLoaded = true;' + " +
                    "       '   for (var i = 0; i < images.length; i++) {' + " +
                    "       '       if (!images[i].complete) {' + " +
                    "       '           allImagesLoaded = false;' + " +
                    "       '           break;' + " +
                    "       '       }' + " +
                    "       '   }' + " +
                    "       '   ' + " +
                    "       '   // Check if all scripts are loaded\\n' + " +
                    "       '   var scripts = document.scripts;' + " +
                    "       '   var allScriptsLoaded = true;' + " +
                    "       '   for (var i = 0; i < scripts.length; i++) {' + " +
                    "       '       if (!scripts[i].complete) {' + " +
                    "       '           allScriptsLoaded = false;' + " +
                    "       '           break;' + " +
                    "       '       }' + " +
                    "       '   }' + " +
                    "       '   ' + " +
                    "       '   // Check if jQuery is loaded\\n' + " +
                    "       '   var jQueryLoaded = typeof jQuery !== \"undefined\";' + " +
                    "       '   ' + " +
                    "       '   // Check if document is ready\\n' + " +
                    "       '   var documentReady = document.readyState === \"complete\";' + " +
                    "       '   ' + " +
                    "       '   console.log(\"Page load check - Images:\", allImagesLoaded, \"Scripts:\", allScriptsLoaded, \"jQuery:\", jQueryLoaded, \"DocumentReady:\", documentReady);' + " +
                    "       '   ' + " +
                    "       '   if (allImagesLoaded && allScriptsLoaded && jQueryLoaded && documentReady) {' + " +
                    "       '       console.log(\"Page fully loaded, notifying Android\");' + " +
                    "       '       Android.onPageFullyLoaded();' + " +
                    "       '       return true;' + " +
                    "       '   } else {' + " +
                    "       '       return false;' + " +
                    "       '   }' + " +
                    "       '}' + " +
                    "       ' ' + " +
                    "       '// Check immediately\\n' + " +
                    "       'if (checkPageFullyLoaded()) {' + " +
                    "       '   console.log(\"Page was already fully loaded\");' + " +
                    "       '} else {' + " +
                    "       '   // Set up event listeners\\n' + " +
                    "       '   window.addEventListener(\"load\", function() {' + " +
                    "       '       setTimeout(function() {' + " +
                    "       '           checkPageFullyLoaded();' + " +
                    "       '       }, 2000);' + " +
                    "       '   });' + " +
                    "       '   ' + " +
                    "       '   // Set up periodic check\\n' + " +
                    "       '   var checkInterval = setInterval(function() {' + " +
                    "       '       if (checkPageFullyLoaded()) {' + " +
                    "       '           clearInterval(checkInterval);' + " +
                    "       '       }' + " +
                    "       '   }, 500);' + " +
                    "       '   ' + " +
                    "       '   // Timeout after 15 seconds\\n' + " +
                    "       '   setTimeout(function() {' + " +
                    "       '       clearInterval(checkInterval);' + " +
                    "       '       console.log(\"Page load check timeout, notifying anyway\");' + " +
                    "       '       Android.onPageFullyLoaded();' + " +
                    "       '   }, 15000);' + " +
                    "       '}';" +
                    "   " +
                    "   document.head.appendChild(script);" +
                    "   console.log('Page load detection script added');" +
                    "} catch (e) {" +
                    "   console.log('Error adding page load detection:', e);" +
                    "}" +
                    "})();";
            view.evaluateJavascript(pageLoadDetectionScript, new JsResultCallback(2));
        } catch (Exception e) {
        }
    }

    /**
     * Runs once per page. The flag is set before any work, so repeat calls from the commit, finish
     * and bridge paths return early. Scripts are fetched again and the feature script starts at
     * once, and a MainActivityTask with code 7 is posted 1 s later.
     */
    final void initializeComponents() {
        if (pageFullyLoaded) {
            return;
        }
        pageFullyLoaded = true;
        if (webView != null) {
            forceJavaScriptLoading(webView);
            enableJavaScriptFeatures(webView);
            mainHandler.postDelayed(new MainActivityTask(this, 7), 1000);
        }
    }

    /**
     * Second pass over sliders and menus on the main WebView. It then queues a MainActivityTask
     * with code 8 another second later.
     */
    private void initializeSlidersAndMenusOnUi() {
        initializeSliders(webView);
        initializeBurgerMenus(webView);
        mainHandler.postDelayed(new MainActivityTask(this, 8), 1000);
    }

    /**
     * Applies slider and menu setup again without scheduling anything further.
     */
    private void resumeSliderRefreshOnUi() {
        initializeSliders(webView);
        initializeBurgerMenus(webView);
    }

    public static void triggerResizeEvents(MainActivity activity) {
        activity.triggerResizeEventsOnUi();
    }

    /**
     * Sends synthetic resize, orientationchange and scroll events so that page layout code
     * recalculates. It expects webView to be non-null, because there is no check here.
     */
    private void triggerResizeEventsOnUi() {
        webView.evaluateJavascript("javascript:window.dispatchEvent(new Event('resize'));", null);
        webView.evaluateJavascript("javascript:window.dispatchEvent(new Event('orientationchange'));", null);
        webView.evaluateJavascript("javascript:window.dispatchEvent(new Event('scroll'));", null);
    }

    public static void initializeSlidersAndMenus(MainActivity activity) {
        activity.initializeSlidersAndMenusOnUi();
    }

    public static void resumeSliderRefresh(MainActivity activity) {
        activity.resumeSliderRefreshOnUi();
    }

    private static void onInitializeSlidersResult(String s) {
    }

    private static void onEnableJavaScriptFeaturesResult(String s) {
    }

    private static void onForceJavaScriptLoadingResult(String s) {
    }

    private static void onAddPageLoadDetectionResult(String s) {
    }

    private static void onInitializeBurgerMenusResult(String s) {
    }

    /**
     * The toast may arrive after the activity has begun finishing, in which case it is skipped.
     */
    private void showErrorOnUi(String message) {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wipes the HTTP cache including disk files, the back history and all cookies, then reloads
     * the start page through loadWebsite. The stored session id in preferences is kept, so
     * loadWithSession plants the PHPSESSID cookie again on the next load. Nothing happens when the
     * WebView is gone.
     */
    private void clearCache() {
        if (webView != null) {
            try {
                webView.clearCache(true);
                webView.clearHistory();
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                Toast.makeText(this, "تم مسح الكاش بنجاح", Toast.LENGTH_SHORT).show();
                loadWebsite();
            } catch (Exception e) {
                showError("خطأ في مسح الكاش: " + e.getMessage());
            }
        }
    }

    /**
     * Finishing the progress bar uses the full teardown, which shows the WebView again and clears
     * isLoading and the stuck flag.
     */
    private void completeProgressOnUi() {
        hideLoadingCompletely();
    }

    /**
     * Posts the external-app teardown again rather than running it inline.
     */
    private void hideExternalAppLoadingOnUi() {
        hideLoadingForExternalApp();
    }

    /**
     * pauseTimers acts on the whole process: it stops layout, parsing and JavaScript timers for
     * every WebView, popups included, until resumeTimers is called.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (webView != null) {
                webView.onPause();
                webView.pauseTimers();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Undoes onPause. It then fetches the page's external scripts again and posts a
     * MainActivityTask with code 6 two seconds later.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
                forceJavaScriptLoading(webView);
                mainHandler.postDelayed(new MainActivityTask(this, 6), 2000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Teardown order: the pending timeout and the network callback go first. Then the WebView is
     * blanked, stripped of child views and destroyed, and the field is nulled so the null checks
     * elsewhere skip it. Then every message on mainHandler is dropped, so no delayed task runs
     * against the destroyed activity, and the previous crash handler is put back.
     */
    @Override
    public void onDestroy() {
        try {
            if (timeoutRunnable != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            if (networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            }
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
            if (shimmerFrameLayout != null) {
                shimmerFrameLayout.stopShimmer();
            }
            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
            }
            Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
        } catch (Exception e) {
        }
        // super.onDestroy is outside the try block, so it still runs when the teardown throws.
        super.onDestroy();
    }

    /**
     * Saving a URL also sets shouldRestoreState, which onCreate checks before reloading that URL.
     * If the WebView has no URL yet, the saved value is null and onCreate loads the start page
     * instead. saveState writes the back/forward list into the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            outState.putString("currentUrl", webView.getUrl());
            outState.putBoolean("shouldRestoreState", true);
            webView.saveState(outState);
        }
    }

    /**
     * Called after onCreate has already started loading the saved URL. restoreState then applies
     * the back/forward list saved by saveState.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }
}
