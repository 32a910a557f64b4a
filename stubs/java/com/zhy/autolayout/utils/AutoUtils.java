// Stand-in for AutoLayout's AutoUtils: scales pixels of a 750x1334 design to the screen.
package com.zhy.autolayout.utils;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public class AutoUtils {
    /**
     * The design size is fixed here, while AutoLayout reads it from the design_width and
     * design_height meta-data in the manifest.
     */
    private static final int DESIGN_WIDTH = 750, DESIGN_HEIGHT = 1334;

    public static int getPercentWidthSize(int px) {
        return px * Resources.getSystem().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
    }

    public static int getPercentHeightSize(int px) {
        return px * Resources.getSystem().getDisplayMetrics().heightPixels / DESIGN_HEIGHT;
    }

    public static void autoSize(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) params.width = getPercentWidthSize(params.width);
            if (params.height > 0) params.height = getPercentHeightSize(params.height);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(getPercentWidthSize(margins.leftMargin), getPercentHeightSize(margins.topMargin),
                        getPercentWidthSize(margins.rightMargin), getPercentHeightSize(margins.bottomMargin));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(getPercentWidthSize(view.getPaddingLeft()), getPercentHeightSize(view.getPaddingTop()),
                getPercentWidthSize(view.getPaddingRight()), getPercentHeightSize(view.getPaddingBottom()));
    }
}
