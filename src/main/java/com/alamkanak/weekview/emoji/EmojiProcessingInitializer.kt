/*
 * At app start, through androidx.startup, adds a text filter that runs text through EmojiCompat
 * once it has loaded, and returns text unchanged otherwise.
 */
package com.alamkanak.weekview.emoji

import android.content.Context
import androidx.startup.Initializer
import androidx.emoji2.text.EmojiCompat
import weekview.text.TextProcessor

public class EmojiProcessingInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        initializeEmoji(context)
    }

    fun initializeEmoji(context: Context) {
        // EmojiCompat throws if it has not been set up; text is then passed through unchanged
        val emojiCompat = try {
            EmojiCompat.get()
        } catch (e: IllegalStateException) {
            null
        }
        // The instance is captured once, so if it was null here, this filter never processes text;
        // the load state is checked on each call.
        TextProcessor.addFilter { text ->
            emojiCompat?.takeIf { it.loadState == EmojiCompat.LOAD_STATE_SUCCEEDED }?.process(text) ?: text
        }
    }

    /**
     * With no declared dependencies, nothing here makes EmojiCompat start before this runs.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
