/*
 * Carries one call of the JavaScript bridge as a Runnable. run picks a static entry point of
 * WebAppInterface by kind, and that entry point passes the bridge back in, so any kind other than
 * 0 clears the cache.
 */
package com.wellenia.app;

/**
 * UI-thread work of the "Android" bridge: 0 onPageFullyLoaded, 1 clearCache.
 */
class JsInterfaceTask implements Runnable {
    final MainActivity.WebAppInterface bridge;
    final int kind;

    JsInterfaceTask(MainActivity.WebAppInterface bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.WebAppInterface.onPageFullyLoadedTask(bridge);
                return;
            default:
                MainActivity.WebAppInterface.clearCacheTask(bridge);
        }
    }
}
