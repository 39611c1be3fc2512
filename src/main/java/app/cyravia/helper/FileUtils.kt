package app.cyravia.helper

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.cyravia.util.FilePathResolver
import gal.tic.gapp.elementos.GappFile
import java.io.File

object FileUtils {
    /**
     * A picked file: name and size from the content resolver (a file: uri from the file itself),
     * and the local path, when one can be found, as the final uri the upload reads.
     */
    @JvmStatic
    fun fromUri(context: Context, uri: Uri): GappFile? {
        var name = uri.lastPathSegment ?: return null
        var size = uri.path?.let { File(it).length() } ?: 0L
        context.contentResolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                name = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                size = it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
            }
        }
        return GappFile(name, uri, FilePathResolver.getFilePath(context, uri)?.let { Uri.fromFile(File(it)) }, size)
    }
}
