package appcompat;

import android.app.ActionBar;
import android.app.Activity;

import back.OnBackPressedDispatcher;

/**
 * Stand-in for the support activity base class. It hands on to android.app.Activity: the action
 * bar is the window's own, and a back press goes to the callbacks of getOnBackPressedDispatcher,
 * or to the framework's default back (finish) when none is enabled.
 */
public class CompatActivity extends Activity {
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(super::onBackPressed);

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
