/*
 * Makes inline images in a `Spannable` clickable by placing a `URLSpan` over each `ImageSpan`.
 * Each click opens `ImageViewerActivity` with the image address.
 */
package app.html;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.vista.ImageViewerActivity;

import java.util.Objects;

public class ImageSpanConverter {

    final private Context context;

    final private Spannable spannable;

    public ImageSpanConverter (Context context, Spannable spannable)
    {
        this.context = context;
        this.spannable = spannable;
    }

    public Spannable linkifyImages (ConfigGapp configGapp)
    {
        final int end = spannable.length(), start = 0;
        // The spannable is changed in place and also returned. Each new `URLSpan` reuses the image
        // span's range and flags.
        for (final ImageSpan span : spannable.getSpans(start, end, ImageSpan.class)) {
            final int spanFlags = spannable.getSpanFlags(span);
            final int spanStart = spannable.getSpanStart(span);
            final int spanEnd = spannable.getSpanEnd(span);
            spannable.setSpan(new URLSpan(span.getSource()) {

                // Overrides the default link handling, so the URL is sent to the viewer instead of
                // being opened directly.
                @Override
                public void onClick (View view)
                {
                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    // Sources starting with "/front/", ignoring case, are relative. For example,
                    // "/front/a.png" is sent as `baseUrl + "front/a.png"`. Other sources are
                    // passed unchanged, and a null source throws when clicked.
                    if (Objects.requireNonNull(span.getSource())
                            .regionMatches(true, 0, "/front/", 0, 7))
                        intent.putExtra("URL", configGapp.getBaseUrl() + span.getSource()
                                .substring(1));
                    else {
                        intent.putExtra("URL", span.getSource());
                    }
                    context.startActivity(intent);
                }
            }, spanStart, spanEnd, spanFlags);
        }
        return spannable;
    }
}
