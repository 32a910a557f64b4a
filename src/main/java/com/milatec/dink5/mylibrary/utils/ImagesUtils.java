/*
 * Binds images through x.image(), which loads them asynchronously, so xUtils must be initialised
 * before any call.
 */
package com.milatec.dink5.mylibrary.utils;

import android.content.Context;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/** Shows http URLs and local file paths in image views through xUtils. */
public class ImagesUtils {
    /**
     * Built once and shared by both circular overloads.
     */
    private static final ImageOptions circle = new ImageOptions.Builder().setCircular(true).build();

    public static void disImg(Context context, String url, ImageView imageView) {
        x.image().bind(imageView, url);
    }

    public static void disImg(Context context, String url, ImageView imageView, int errorRes, int loadingRes) {
        // errorRes is shown when loading fails, and loadingRes while loading runs.
        x.image().bind(imageView, url, new ImageOptions.Builder()
                .setFailureDrawableId(errorRes).setLoadingDrawableId(loadingRes).build());
    }

    public static void disImgCircleNo(Context context, String url, ImageView imageView) {
        x.image().bind(imageView, url, circle);
    }

    public static void disImgCircleNo(Context context, int resId, ImageView imageView) {
        // The res: prefix lets xUtils load a drawable resource id through the same URL-based call.
        x.image().bind(imageView, "res:" + resId, circle);
    }
}
