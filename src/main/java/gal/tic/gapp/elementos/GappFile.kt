package gal.tic.gapp.elementos

import android.net.Uri
import app.callback.RuntimeTypeMarker
import app.cyravia.util.AppUtils.formatFileSize

@RuntimeTypeMarker
data class GappFile @JvmOverloads constructor(
    private val fileName:String,
    val uri: Uri,
    var uriFinal:Uri? = null,
    var fileSize: Long? = null, // Unknown initially
    var mime:String? = null, // Unknown initially
    var uploadState:Int = 0,
    var failureReason:String? = null,
    private var newName:String? = null,
    val extension:String = fileName.substringAfterLast(".")
) {

    // the new name, when set, replaces the original file name
    val name: String
        get() = newName ?: fileName

    // null when the size is unknown or can't be formatted
    val formattedSize: String?
        get() = fileSize?.let { size -> runCatching { formatFileSize(size, true) }.getOrNull() }

    /**
     * This changes only the displayed name; equality and hashCode still depend only on uri.
     */
    fun setNewName(name:String){
        this.newName = name
    }

    /**
     * Two files with the same uri are equal even if their names, sizes or upload states differ.
     */
    override fun equals(other: Any?): Boolean {
        return other is GappFile && other.uri == uri
    }

    // must agree with equals, which only looks at the uri
    override fun hashCode(): Int {
        return uri.hashCode()
    }

    override fun toString(): String {
        return name
    }


}
