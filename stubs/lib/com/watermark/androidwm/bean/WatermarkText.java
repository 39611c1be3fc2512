/* Stand-in for AndroidWM's WatermarkText (com.watermark.androidwm, served by no registry): a text and
   how it is drawn (colour, alpha, size in sp, rotation in degrees, shadow, position). */
package com.watermark.androidwm.bean;

import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

public class WatermarkText {
    final String text;
    int color = Color.BLACK, alpha = 255, shadowColor;
    double size = 20, rotation;
    float shadowRadius, shadowDx, shadowDy;
    WatermarkPosition position = new WatermarkPosition(0, 0);

    public WatermarkText(String text) {
        this.text = text;
    }

    public WatermarkText(TextView textView) {
        this(textView.getText().toString());
    }

    public WatermarkText setTextColor(int color) { this.color = color; return this; }
    public WatermarkText setTextAlpha(int alpha) { this.alpha = alpha; return this; }
    public WatermarkText setTextSize(double size) { this.size = size; return this; }
    public WatermarkText setRotation(double rotation) { this.rotation = rotation; return this; }
    public WatermarkText setPosition(WatermarkPosition position) { this.position = position; return this; }

    public WatermarkText setTextShadow(float radius, float dx, float dy, int color) {
        shadowRadius = radius; shadowDx = dx; shadowDy = dy; shadowColor = color;
        return this;
    }

    /** Draws the text on canvas (size in sp): once at its position, or tiled over the whole canvas. */
    public void draw(android.graphics.Canvas canvas, android.util.DisplayMetrics metrics, boolean tiled) {
        float textSize = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, (float) size, metrics);
        int width = canvas.getWidth(), height = canvas.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setTextSize(textSize);
        if (shadowRadius > 0) paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        float stepX = paint.measureText(text) + textSize * 2, stepY = textSize * 3;
        float x0 = (float) (position.x * width), y0 = (float) (position.y * height);
        for (float y = tiled ? 0 : y0; y <= (tiled ? height + stepY : y0); y += stepY) {
            for (float x = tiled ? -stepX : x0; x <= (tiled ? width : x0); x += stepX) {
                canvas.save();
                canvas.rotate((float) -rotation, x, y);
                canvas.drawText(text, x, y, paint);
                canvas.restore();
            }
        }
    }
}
