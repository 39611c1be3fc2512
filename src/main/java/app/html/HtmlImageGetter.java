/*
 * Lets `Html` text show remote images. `getDrawable` returns an empty placeholder drawable at once
 * and starts an asynchronous Picasso load into it. The placeholder, the loaded bitmap or the error
 * image is stored as the inner drawable through `setDrawable`. `resize` sizes both drawables to
 * the `TextView` width and resets the text so the layout picks up the new bounds.
 */
package app.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class HtmlImageGetter implements Html.ImageGetter {

    private final Picasso picasso;

    private final TextView textView;

    public HtmlImageGetter (@NonNull Picasso picasso, @NonNull TextView view)
    {
        this.picasso = picasso;
        this.textView = view;
    }

    /**
     * This is both the span's drawable and the Picasso target. It draws only the inner drawable it
     * holds, not its own bitmap.
     */
    public class ImageTargetDrawable extends BitmapDrawable implements Target {

        /**
         * Null until Picasso calls back. Until then, `draw` paints nothing.
         */
        public Drawable drawable;

        @Override
        public void draw (final Canvas canvas)
        {
            if (drawable != null) {
                // Re-run on each draw so a later change in the `TextView` width is picked up. The
                // early return in `resize` makes this cheap when nothing changed.
                resize();
                drawable.draw(canvas);
            }
        }

        public void setDrawable (@Nullable final Drawable drawable)
        {
            // A null placeholder or error drawable is ignored, and the previous drawable stays.
            if (drawable != null) {
                this.drawable = drawable;
                resize();
            }
        }

        @Override
        public void onBitmapLoaded (Bitmap bitmap, Picasso
                .LoadedFrom from)
        {
            setDrawable(new BitmapDrawable(textView.getResources(), bitmap));
        }

        @Override
        public void onPrepareLoad (Drawable placeHolderDrawable)
        {
            setDrawable(placeHolderDrawable);
        }

        @Override
        public void onBitmapFailed (Exception e, Drawable errorDrawable)
        {
            setDrawable(errorDrawable);
        }

        private ImageTargetDrawable (Context context, Bitmap bitmap)
        {
            super(context.getResources(), bitmap);
        }

        // Fits the image to the TextView width, centres it and re-lays out the text when the bounds change
        private void resize ()
        {
            // Width over height. An 800×400 image gives 2.
            final float scaleFactor =
                    ((float) (drawable.getIntrinsicWidth())) / ((float) (drawable
                            .getIntrinsicHeight()));

            // The image is never scaled up. An 800×400 image in a 400-wide view gives width 400
            // and height 200. A 200×100 image gives width 200 and height 100, drawn at x 100–300.
            final float maxWidth = Math.min(
                    textView.getWidth(),
                    drawable.getIntrinsicWidth()
            );

            final int maxHeight = (int) (maxWidth / scaleFactor);

            // Stops here when the bounds already match. Without this, the `setText` below would
            // repeat the layout on every draw.
            if ((getBounds().right == textView.getWidth())
                    && (getBounds().bottom == maxHeight)) {
                return;
            }

            // The outer bounds take the full view width, so the span reserves the whole line.
            setBounds(0, 0, textView.getWidth(), maxHeight);

            final int centerX = (int) (getBounds().right / 2f);
            final int halfWidth = (int) (maxWidth / 2f);

            drawable.setBounds(
                    centerX - halfWidth,
                    0,
                    centerX + halfWidth,
                    maxHeight
            );

            // Setting the same text again makes the `TextView` measure the span with its new
            // bounds.
            textView.setText(textView.getText());
        }
    }

    @Override
    public Drawable getDrawable (String source)
    {
        final ImageTargetDrawable imageTargetDrawable =
                new ImageTargetDrawable(textView.getContext(), null);

        // The load is asynchronous. The drawable is returned empty and filled in by the `Target`
        // callbacks.
        picasso.load(source).into(imageTargetDrawable);

        return imageTargetDrawable;
    }
}
