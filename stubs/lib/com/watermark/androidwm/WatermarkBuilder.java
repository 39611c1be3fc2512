/* Stand-in for AndroidWM's WatermarkBuilder (com.watermark.androidwm, served by no registry): puts one
   text watermark on a background bitmap, once or tiled. */
package com.watermark.androidwm;

import android.content.Context;
import android.graphics.Bitmap;
import com.watermark.androidwm.bean.WatermarkText;

public class WatermarkBuilder {
    private final Context context;
    private final Bitmap background;
    private WatermarkText text;
    private boolean tiled;

    private WatermarkBuilder(Context context, Bitmap background) {
        this.context = context;
        this.background = background;
    }

    public static WatermarkBuilder create(Context context, Bitmap background) {
        return new WatermarkBuilder(context, background);
    }

    public WatermarkBuilder loadWatermarkText(WatermarkText text) {
        this.text = text;
        return this;
    }

    public WatermarkBuilder setTileMode(boolean tiled) {
        this.tiled = tiled;
        return this;
    }

    public Watermark getWatermark() {
        return new Watermark(context, background, text, tiled);
    }
}
