package gal.tic.gapp.elementos

/** One asset linked to a ticket; href is the API link to its own record. */
class Item(val id: Int, val itemsId: String, val itemtype: String, val href: String)
