/* Stand-in for AndroidWM's Watermark (com.watermark.androidwm, served by no registry): a copy of the
   background with the text drawn on it. */
package com.watermark.androidwm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.watermark.androidwm.bean.WatermarkText;

public class Watermark {
    private final Bitmap output;

    Watermark(Context context, Bitmap background, WatermarkText text, boolean tiled) {
        output = background.copy(Bitmap.Config.ARGB_8888, true);
        text.draw(new Canvas(output), context.getResources().getDisplayMetrics(), tiled);
    }

    public Bitmap getOutputImage() {
        return output;
    }
}
