/*
 * Content provider whose start-up hook initializes AndroidThreeTen; the system runs provider
 * onCreate before Application.onCreate, so time-zone data is ready before app code uses ThreeTen
 * date types.
 */
package gal.tic.gapp.controlador

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.jakewharton.threetenabp.AndroidThreeTen

class ThreeTenABPInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        AndroidThreeTen.init(context)
        // Returning true reports that the provider loaded; context is non-null here because
        // onCreate runs after the provider is attached.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        TODO("not implemented")
    }

    override fun getType(uri: Uri): String? {
        TODO("not implemented")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("not implemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        TODO("not implemented")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        TODO("not implemented")
    }

}
