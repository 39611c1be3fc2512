/*
 * Turns the text-selection action mode of one TextInputEditText into bold, italic and underline
 * toggles. onCreateActionMode swaps the platform menu for R.menu.edit_menu. onActionItemClicked
 * copies the field's text into a SpannableStringBuilder and finds the spans that overlap the
 * selection. It removes matching spans if there are any, otherwise adds one span over the
 * selection, then writes the copy back.
 */
package app.actualtime

import android.graphics.Typeface
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.google.android.material.textfield.TextInputEditText
import gal.tic.gapp.full.WhiteLabel.R

class FormatActionModeCallback(private val editText: TextInputEditText) : ActionMode.Callback {

    /**
     * Spans are found by overlap, so removal drops a whole span: with a bold span over 0..6 and a
     * selection of 4..9, bold is cleared from 0..6 and nothing new is added. Ids it does not
     * handle return false.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        val startSelection = editText.selectionStart
        val stopSelection = editText.selectionEnd
        val spannableString : Editable = SpannableStringBuilder(editText.getText())
        val spanList = spannableString.getSpans(
            startSelection,
            stopSelection,
            StyleSpan::class.java
        )
        val spanUnderline = spannableString.getSpans(
            startSelection,
            stopSelection,
            UnderlineSpan::class.java
        )
        when (item?.itemId) {
            R.id.bold -> {
                var spanRemoved=false
                val styleSpan = StyleSpan(Typeface.BOLD)
                spanList.forEach {
                    // Only spans whose style is exactly BOLD count, so a BOLD_ITALIC span is
                    // neither removed here nor stops the new span.
                    if (it.style == Typeface.BOLD){
                        spannableString.removeSpan(it)
                        spanRemoved=true
                    }
                }
                if(!spanRemoved) {
                    spannableString.getSpanFlags(styleSpan)
                    spannableString.setSpan(styleSpan, startSelection, stopSelection, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // setText replaces the field content with the edited copy and loses the selection,
                // so the cursor is put at the old selection end.
                editText.setText(spannableString)
                editText.setSelection(stopSelection)
                return true
            }
            R.id.italic -> {
                var spanRemoved=false
                val styleSpan = StyleSpan(Typeface.ITALIC)
                spanList.forEach {
                    if (it.style == Typeface.ITALIC){
                        spannableString.removeSpan(it)
                        spanRemoved= true
                    }
                }
                if(!spanRemoved)
                    spannableString.setSpan(styleSpan,
                    startSelection, stopSelection,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                editText.setText(spannableString)
                editText.setSelection(stopSelection)
                return true

            }
            R.id.underline -> {
                var spanRemoved=false
                val styleSpan = UnderlineSpan()
                // Every overlapping underline is removed, since UnderlineSpan has no style to
                // compare.
                spanUnderline.forEach {
                    spannableString.removeSpan(it)
                    spanRemoved= true
                }
                if(!spanRemoved)
                    spannableString.setSpan(styleSpan, startSelection, stopSelection, 1)
                editText.setText(spannableString)
                editText.setSelection(stopSelection)
                return true

            }
           else -> return false
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        //Clean the menu (we are using instead a custom menu)
        try {
            // getItem(0) throws once the menu is empty, so the loop only ends through the
            // exception, and the catch is the normal path that inflates the custom menu.
            while (true) {
                val item = menu!!.getItem(0)
                menu.removeItem(item.itemId)
            }
        }
        catch ( _: Exception) {
            mode?.menuInflater?.inflate(R.menu.edit_menu, menu)
            return true

        }
    }


    /**
     * Returning false tells the action mode that the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
    }
}
