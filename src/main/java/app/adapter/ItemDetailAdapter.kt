/*
 * Binds each Item.Field to a row holding a TextInputLayout. The field's name or label becomes the
 * hint, its value fills the edit text, and its numeric type picks the start icon. The caller
 * supplies the icon used for type 1 and the asset category that decides the icon for type 4.
 * RecyclerView calls onCreateViewHolder to inflate each row and onBindViewHolder to fill it again
 * whenever the row is reused.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.elementos.Item
import gal.tic.gapp.full.WhiteLabel.R

class ItemDetailAdapter(
    val items: ArrayList<Item.Field>,
    val icon: Int,
    private val assetCategory: String,
    val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.list_item_detail_row, parent, false)
        return ItemDetailViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Type 0 takes its hint from name, and every other type, including unknown ones, uses
        // label.
        if (items[position].type == 0) {
            (holder as ItemDetailViewHolder).nameLayout.hint = items[position].name
        } else {
            (holder as ItemDetailViewHolder).nameLayout.hint = items[position].label
        }

        (holder as ItemDetailViewHolder).nameLayout.editText?.setText(items[position].value)

        // Every bind sets the icon, so a recycled row never keeps the icon of the field it showed
        // before. An unknown type yields null, which clears any icon already there.
        holder.nameLayout.startIconDrawable =
            when (items[position].type) {
                1 -> ContextCompat.getDrawable(context, icon)
                2 -> ContextCompat.getDrawable(context, R.drawable.icon_tag)
                3 -> ContextCompat.getDrawable(context, R.drawable.icon_barcode)
                4 -> {
                    // Only the exact, case-sensitive category "Software" gets the code icon. Any
                    // other category string falls through to the manufacturer icon.
                    when (assetCategory) {
                        "Software" -> ContextCompat.getDrawable(context, R.drawable.icon_code)
                        else -> ContextCompat.getDrawable(context, R.drawable.icon_manufacturer)
                    }
                }
                5 -> ContextCompat.getDrawable(context, R.drawable.icon_devices)
                6 -> ContextCompat.getDrawable(context, R.drawable.icon_ticket_location)
                7 -> ContextCompat.getDrawable(context, R.drawable.icon_qr_code)
                8 -> ContextCompat.getDrawable(context, R.drawable.icon_creationdate)
                9 -> ContextCompat.getDrawable(context, R.drawable.icon_moddate)
                10 -> ContextCompat.getDrawable(context, R.drawable.icon_comment)


                else -> {
                    null
                }
            }
    }

    class ItemDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameLayout =
            itemView.findViewById<TextInputLayout>(R.id.item_name)
    }
}
