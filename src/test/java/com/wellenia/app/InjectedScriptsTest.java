/*
 * Builds the activity under Robolectric, calls each script-injecting method on its WebView and
 * collects what the shadow recorded last. It then compiles every script with Rhino in ES6 mode. It
 * also runs the page-load detection script against a small stub document, captures the script text
 * that it appends to head, checks that this text calls the bridge, and compiles it as well.
 */
package com.wellenia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every script that MainActivity injects, and the page-load script text that one of them adds to
 * the page, must be valid JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class InjectedScriptsTest {
    @Test
    public void everyInjectedScriptParses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        List<String> scripts = new ArrayList<>();
        // optimizePage and addClickEffects are read back through getLastLoadedUrl because they go
        // through loadUrl. The other methods are read through getLastEvaluatedJavascript.
        activity.optimizePage(activity.webView);
        scripts.add(web.getLastLoadedUrl());
        activity.addClickEffects(activity.webView);
        scripts.add(web.getLastLoadedUrl());
        activity.enableJavaScriptFeatures(activity.webView);
        scripts.add(web.getLastEvaluatedJavascript());
        activity.forceJavaScriptLoading(activity.webView);
        scripts.add(web.getLastEvaluatedJavascript());
        MainActivity.resumeSliderRefresh(activity);
        scripts.add(web.getLastEvaluatedJavascript());
        activity.initializeSliders(activity.webView);
        scripts.add(web.getLastEvaluatedJavascript());
        activity.addPageLoadDetection(activity.webView);
        String detection = web.getLastEvaluatedJavascript();
        scripts.add(detection);

        Context js = Context.enter();
        try {
            js.setLanguageVersion(Context.VERSION_ES6);
            for (String script : scripts) {
                // The message argument puts the failing script in the assertion output.
                // compileString throws on a syntax error, which fails the test without running the
                // script.
                assertTrue(script, script.startsWith("javascript:"));
                js.compileString(script, "injected", 1, null);
            }
            Scriptable scope = js.initStandardObjects();
            // The stub gives the detection script a silent console, a getElementById that finds
            // nothing, and a head whose appendChild stores the added element's textContent in
            // added.
            js.evaluateString(scope, "var added; var console = {log: function() {}};"
                    + "var document = {getElementById: function() { return null; }, createElement: function() { return {}; },"
                    + " head: {appendChild: function(s) { added = s.textContent; }}};", "page", 1, null);
            js.evaluateString(scope, detection, "detection", 1, null);
            String pageScript = Context.toString(scope.get("added", scope));
            assertTrue(pageScript.contains("Android.onPageFullyLoaded()"));
            js.compileString(pageScript, "pageLoadDetector", 1, null);
        } finally {
            Context.exit();
        }
    }
}
