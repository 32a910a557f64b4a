// Stand-in for the TinkerPatch SDK: no hot-patch service here; no patch is ever installed.
package com.tinkerpatch.sdk;

public class TinkerPatch {
    private static final TinkerPatch INSTANCE = new TinkerPatch();

    public static TinkerPatch with() {
        return INSTANCE;
    }

    public int getPatchVersion() {
        return 0;
    }

    public void cleanPatch() {
    }

    public void fetchPatchUpdate(boolean immediately) {
    }
}
