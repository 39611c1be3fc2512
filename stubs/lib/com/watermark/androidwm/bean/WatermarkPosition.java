/* Stand-in for AndroidWM's WatermarkPosition (com.watermark.androidwm, served by no registry): where a
   watermark text sits, as fractions of the background's width and height. */
package com.watermark.androidwm.bean;

public class WatermarkPosition {
    final double x, y;

    public WatermarkPosition(double positionX, double positionY) {
        x = positionX;
        y = positionY;
    }
}
