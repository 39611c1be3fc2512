package gal.tic.gapp.elementos

import gal.tic.gapp.full.WhiteLabel.R

/** One asset linked to a ticket; href is the API link to its own record. */
class Item(val id: Int, val itemsId: String, val itemtype: String, val href: String) {
    val name get() = itemsId
    val category get() = itemtype
    val link get() = href
    val logo get() = R.drawable.icon_devices

    /** One row of the asset's details; type (0..10) picks the icon. */
    class Field(val name: String, val label: String, val value: String, val type: Int)
}
