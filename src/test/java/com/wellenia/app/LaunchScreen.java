/*
 * Finds the launcher activity through the package manager instead of naming a class, and takes it
 * through the full lifecycle with the launcher intent. It then prints to standard output whether
 * each of six views is visible, the text of those that are TextViews, and the URL the WebView was
 * last asked to load. Nothing is asserted, so it fails only if something throws.
 */
package com.wellenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): opens the app through the manifest's launcher intent, as a home
 * screen does, and prints what the screen then shows. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("Started " + type.getName() + " from " + launcher);
        for (String name : new String[] {"webView", "shimmerFrameLayout", "progressContainer", "progressBar", "progressText", "statusText"}) {
            // Ids are resolved from their names at run time, so the name list must match the id
            // names in the layout.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", context.getPackageName()));
            String text = view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
            // Any state other than VISIBLE, whether INVISIBLE or GONE, is printed as hidden.
            System.out.println("  " + name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden") + text);
        }
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("  WebView asked to load: " + shadowOf(webView).getLastLoadedUrl());
    }
}
