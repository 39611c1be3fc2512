/*
 * A RecyclerView adapter that lists files in an upload screen and mixes plain title rows in among
 * file rows. A row is a title only when its name equals TITLE_MARKER, and every other row is a
 * file row. A file row's icon comes from its name's extension and its colors, weight, status text
 * and MotionLayout position come from its uploadState. A change to uploadState in the shared list
 * shows only after the row is bound again, so the adapter has to be notified of the change.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GappFile
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import java.util.ArrayList

class UploadAdapter(val configGapp: ConfigGapp, val userGapp: GlpiUser, val list: ArrayList<GappFile>): RecyclerView.Adapter<ViewHolder>() {
    companion object{
        /**
         * onCreateViewHolder gives the file layout only to TYPE_FILE, so any other view type gets
         * the title layout.
         */
        const val TYPE_TITLE = 1
        const val TYPE_FILE = 2
        /**
         * A row whose name equals this exact string is drawn as a title, so a real file
         * with that name would also show as a title.
         */
        const val TITLE_MARKER = "y1)JmYD&4^{D*>phx"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var viewHolder : ViewHolder
        if (viewType == TYPE_FILE) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.upload_row, parent, false)
            viewHolder = FileViewHolder(v)
        }else{
            val v = LayoutInflater.from(parent.context).inflate(R.layout.upload_row_title, parent, false)
            viewHolder = TitleViewHolder(v)
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // The match is exact. A name that differs from the marker by any character is shown as a
        // file.
        if (list[position].name == TITLE_MARKER)
            return TYPE_TITLE
        else
            return TYPE_FILE
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(holder is FileViewHolder) {
            // The holder's own context is used for resources, because the adapter holds no
            // Context.
            val context = holder.primaryText.context
            val file = list[position]
            holder.primaryText.text = file.name

            // substringAfterLast returns the whole name when there is no dot, so "README" gets the
            // generic icon, and "report.final.pdf" gets "pdf". The match is case-sensitive, so
            // "photo.JPG" also gets the generic icon. Of the office formats, only "doc" has its
            // own icon.
            when (file.name.substringAfterLast(".")) {
                "pdf" -> holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file_pdf))
                "avi", "mkv", "mp4" -> holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file_video))
                "gif", "jpg", "jpeg", "png", "svg" -> holder.icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.icon_file_image))
                "mp3", "wav" -> holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file_audio))
                "rar", "zip" -> holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file_zip))
                "doc" -> holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file_office))
                else -> holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_file_file))
            }

            // Holders are recycled, so each branch sets tint, typeface, text color, motion state
            // and secondary text again. A state outside 0 to 3 changes none of these and leaves
            // whatever the holder's previous row had set.
            when (file.uploadState) {
                0 -> {
                    holder.icon.imageTintList = ColorStateList.valueOf(context.getColor(R.color.black_generic))
                    holder.primaryText.setTypeface(null, Typeface.NORMAL)
                    // States 2 and 3 overwrite the text color, so state 0 restores the colors
                    // captured when the holder was created rather than keeping the previous row's
                    // color.
                    holder.primaryText.setTextColor(holder.defaultTextColors)
                    holder.motionLayout.transitionToStart()
                    holder.secondaryText.text = file.formattedSize
                }
                // uploading
                1 -> {
                    holder.icon.imageTintList = ColorStateList.valueOf(context.getColor(R.color.black_generic))
                    holder.primaryText.setTypeface(null, Typeface.BOLD)
                    holder.primaryText.setTextColor(holder.defaultTextColors)
                    // Stays at the end until the row is bound again with state 0, 2 or 3, which
                    // return it to the start.
                    holder.motionLayout.transitionToEnd()

                    // For example, a size of "2 MB" reads "2 MB - " followed by the localized
                    // uploading text.
                    holder.secondaryText.text = file.formattedSize + " - " + context.getString(R.string.uploading)
                }
                // uploaded
                2 -> {
                    holder.icon.imageTintList = ColorStateList.valueOf(context.getColor(R.color.green_photo))
                    holder.primaryText.setTypeface(null, Typeface.NORMAL)
                    holder.primaryText.setTextColor(ContextCompat.getColor(holder.primaryText.context, R.color.grey_background))
                    holder.motionLayout.transitionToStart()
                    holder.secondaryText.text = file.formattedSize + " - " + context.getString(R.string.ok)
                }
                // failed
                3 -> {
                    holder.icon.imageTintList = ColorStateList.valueOf(context.getColor(R.color.red_rating))
                    holder.primaryText.setTypeface(null, Typeface.NORMAL)
                    holder.primaryText.setTextColor(ContextCompat.getColor(holder.primaryText.context, R.color.red_glpi_T))
                    holder.motionLayout.transitionToStart()
                    // In the failed state only the failure reason is shown, and the size is
                    // dropped.
                    holder.secondaryText.text = file.failureReason
                }
            }
        }
    }

    /**
     * All views come from the row layout and are looked up once when the holder is created.
     */
    class FileViewHolder(v: View) : ViewHolder(v) {
        val primaryText: TextView = v.findViewById(R.id.text1)
        /**
         * This works only because primaryText is declared above it. It records the layout's own
         * text colors before any bind changes them.
         */
        val defaultTextColors: ColorStateList = primaryText.textColors
        val secondaryText: TextView = v.findViewById(R.id.text2)
        val motionLayout: MotionLayout = v.findViewById(R.id.motion)
        val icon: ImageView = v.findViewById(R.id.image)
    }
    /**
     * Title rows carry no data, and onBindViewHolder skips them, so their layout is shown exactly
     * as inflated.
     */
    class TitleViewHolder(v: View) : ViewHolder(v) {

    }
}
