package app.android.ext

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import app.actualtime.MarginImageSpan
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.button.MaterialButton

fun MaterialButton.setLoadingMode() {
    val loadingIcon = CircularProgressDrawable(context)
    loadingIcon.setStyle(1)
    loadingIcon.setColorSchemeColors(Color.WHITE)



    // The sum is truncated to Int before doubling, so 10.7 gives 20, not 21.
    val diameter = (loadingIcon.centerRadius + loadingIcon.strokeWidth).toInt() * 2
    loadingIcon.setBounds(0, 0, diameter, diameter)
    val marginSpan = MarginImageSpan(loadingIcon, 20)
    // Trailing space holds the spinner span
    val string = SpannableString("${text} ")
    // The span covers only the added space, so the button's own text keeps its style.
    string.setSpan(marginSpan, string.length - 1, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    loadingIcon.start()
    // Redraws the button whenever the drawable invalidates, until its text no longer holds the
    // spinner or it leaves the screen; then the spinner stops. Scheduling requests are ignored.
    loadingIcon.setCallback(object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) {
            if (isAttachedToWindow && (text as? Spanned)?.getSpanStart(marginSpan) ?: -1 >= 0) invalidate()
            else if (loadingIcon.isRunning) loadingIcon.stop()
        }
        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {}
        override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
    })
    text = string
    // Blocks repeat taps. Nothing here restores the text or enabled state.
    isEnabled = false
}
