package com.parse;

/** Parse 1.10.3 keeps its singletons in statics; Robolectric makes a new Application per test. */
public final class ParseTestSupport {
    private ParseTestSupport() {}

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException queueWithoutNotifier) {
            // ParseCommandCache.onDestroy() NPEs when ACCESS_NETWORK_STATE was not granted; finish the reset.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
