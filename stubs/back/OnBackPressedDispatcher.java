package back;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support back dispatcher. A back press goes to the last enabled callback that
 * was added, or to the fallback (the framework's default back) when none is enabled.
 */
public class OnBackPressedDispatcher {
    private final List<BackCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public void addCallback(Activity owner, BackCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
