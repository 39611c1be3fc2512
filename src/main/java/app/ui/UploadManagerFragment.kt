package app.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.callback.ApiCallback
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GappFile
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R

/**
 * Uploads the files to the ticket one after another, then closes and answers once: success when
 * every file went up, with the files (their uploadState 2 sent, 3 failed) as the data.
 */
class UploadManagerFragment : DialogFragment() {
    private lateinit var files: ArrayList<GappFile>
    private var ticketId = 0
    private lateinit var user: GlpiUser
    private lateinit var config: ConfigGapp
    private lateinit var callback: ApiCallback

    companion object {
        @JvmStatic
        fun newInstance(files: ArrayList<GappFile>, ticketId: Int, user: GlpiUser, config: ConfigGapp, callback: ApiCallback) =
            UploadManagerFragment().also {
                it.files = files; it.ticketId = ticketId; it.user = user; it.config = config; it.callback = callback
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // Kept through a rotation, so the uploads under way end here; a process restore brings
        // back none of the files or the callback, and the dialog closes.
        retainInstance = true
        if (savedInstanceState != null) return dismiss()
        upload(0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(R.string.uploading).setView(ProgressBar(requireContext())).create()

    private fun upload(index: Int) {
        if (index == files.size) {
            dismissAllowingStateLoss()
            callback.onResponse(0, files.all { it.uploadState == 2 }, GlpiApiError(), files)
            return
        }
        files[index].uploadState = 1
        TicketApiLauncher.uploadDocument(files[index], ticketId, { _, ok, error, _ ->
            files[index].uploadState = if (ok) 2 else 3
            if (!ok) files[index].failureReason = error.toString()
            upload(index + 1)
        }, index, user, config)
    }
}
