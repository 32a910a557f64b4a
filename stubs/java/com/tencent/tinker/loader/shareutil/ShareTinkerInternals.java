// Stand-in for Tinker's ShareTinkerInternals: no hot-patch service and only one process here, so nothing to kill.
package com.tencent.tinker.loader.shareutil;

import android.content.Context;

public class ShareTinkerInternals {
    public static void killAllOtherProcess(Context context) {
    }
}
