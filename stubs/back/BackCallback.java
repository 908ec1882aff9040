package back;

/**
 * Stand-in for the support back-press callback. OnBackPressedDispatcher calls it while it is
 * enabled.
 */
public abstract class BackCallback {
    final boolean enabled;

    public BackCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
