/*
 * Showing the dialog starts a coroutine tied to the fragment's lifecycle that runs send. send
 * reads the task's progress row and saved info from the local database and makes every server call
 * off the main thread. The run either closes the dialog through done or leaves it open with the
 * error shown and Retry enabled. Create the dialog through newInstance, since each input is read
 * back from its arguments.
 */
package app.ui

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.callback.ApiCallback
import app.cyravia.task.InfoTaskSaver
import app.cyravia.task.PartSaver
import app.cyravia.task.TaskFetcher
import app.cyravia.util.TicketApiLauncher
import app.data.notification.TaskUploadTable
import app.model.RcsPart
import com.google.gson.JsonObject
import gal.tic.gapp.bbdd.RCSDatabase
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GappFile
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Sends a signed task's saved data to the server step by step: its parts, its closing information,
 * then the signed image as a document of its ticket. Procedure 1 of rcs_table_uploadtask is the
 * signature itself; each step done marks the next one, so Retry sends only the steps not done.
 * At the end the host activity, when it is an ApiCallback, hears whether all went up.
 */
class ManagerDialog : DialogFragment() {
    /**
     * These are read from the arguments on each use, so the values survive the fragment being
     * recreated; requireArguments throws when the fragment was built without newInstance.
     */
    private val taskId get() = requireArguments().getInt("TASK_ID")
    private val user get() = requireArguments().getParcelable<GlpiUser>("USER")!!
    private val config get() = requireArguments().getParcelable<ConfigGapp>("CONFIG")!!

    companion object {
        @JvmStatic
        fun newInstance(taskId: Int, user: GlpiUser, config: ConfigGapp) =
            ManagerDialog().apply { arguments = bundleOf("TASK_ID" to taskId, "USER" to user, "CONFIG" to config) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext()).setTitle(R.string.rcs_upload_title).setMessage(R.string.rcs_upload_parts)
            .setPositiveButton(R.string.rcs_upload_retry, null).setNegativeButton(R.string.cancel) { _, _ -> done(false) }
            .create().apply {
                // The Retry listener is set here, after show, rather than through the builder,
                // where a click would also dismiss the dialog; this way Retry keeps the dialog
                // open. Each show also starts an upload.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { upload() }
                    upload()
                }
            }
    }

    private fun done(ok: Boolean) {
        // Dismissal is allowed after the state has been saved, because the coroutine can finish
        // while the activity is in the background.
        dismissAllowingStateLoss()
        (activity as? ApiCallback)?.onResponse(0, ok, GlpiApiError(), taskId)
    }

    private fun upload() {
        val dialog = dialog as AlertDialog
        // Retry stays disabled while a run is in progress, so two runs never send the same step at
        // once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        lifecycleScope.launch {
            val error = send(dialog)
            if (error == null) done(true)
            else {
                dialog.setMessage(error)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }
        }
    }

    /**
     * Takes the server's message under error or Error, and falls back to a generic text when both
     * are absent or JSON null.
     */
    private fun failure(answer: JsonObject) =
        (answer["error"] ?: answer["Error"])?.takeIf { !it.isJsonNull }?.asString ?: getString(R.string.rcs_upload_failed)

    /** Runs the steps not done yet; gives null when all are done, else the failed step's error. */
    private suspend fun send(dialog: AlertDialog): String? {
        val dao = RCSDatabase.getDatabase(requireContext()).rcsDao()
        // Without a stored row, a new one is built with only the signature marked, so every later
        // step runs.
        val upload = withContext(Dispatchers.IO) { dao.getTaskUpload(taskId) } ?: TaskUploadTable(taskId).markUpload1()
        val info = withContext(Dispatchers.IO) { dao.getTaskInfo(taskId) } ?: return getString(R.string.rcs_upload_failed)
        if (!upload.upload2) {
            dialog.setMessage(getString(R.string.rcs_upload_parts))
            val answer = withContext(Dispatchers.IO) {
                PartSaver.create(taskId, dao.getPartsByTask(taskId).map { RcsPart.fromPart(it) }, user, config)
            }
            // On failure, send returns before the row is stored, so Retry sends the parts again.
            // With the parts done and the info not, a retry skips straight to the info step.
            if (!answer["result"].asBoolean) return failure(answer)
            withContext(Dispatchers.IO) { dao.insertTaskUpload(upload.markUploads12()) }
        }
        if (!upload.upload3) {
            dialog.setMessage(getString(R.string.rcs_upload_info))
            val answer = withContext(Dispatchers.IO) {
                // Missing client observations go up as an empty text, and missing satisfaction
                // values as zero.
                InfoTaskSaver.create(taskId, info.malfunctionReason, info.workDesc, info.techObsv, info.clientObsv ?: "",
                    info.doneStatus, info.newIntervention, info.techSatisfaction ?: 0, info.generalSatisfaction ?: 0, user, config)
            }
            if (!answer["result"].asBoolean) return failure(answer)
            withContext(Dispatchers.IO) { dao.insertTaskUpload(upload.markUploads123()) }
        }
        if (!upload.upload4) {
            dialog.setMessage(getString(R.string.rcs_upload_image))
            val task = withContext(Dispatchers.IO) { TaskFetcher.fetch(taskId, user, config) }
            if (!task["result"].asBoolean) return failure(task)
            val image = Uri.parse(info.signatureUri)
            // This bridges the callback-based upload into the coroutine: it resumes with null on
            // success, or with the error's message.
            val error = suspendCoroutine<String?> { step ->
                TicketApiLauncher.uploadDocument(GappFile(image.lastPathSegment ?: "", image, mime = "image/jpeg"),
                    task["array"].asJsonObject["ticket_id"].asInt, { _, ok, e, _ -> step.resume(if (ok) null else e.message) }, 0, user, config)
            }
            // GlpiApiError's message is its second slot, which can be empty, so a blank message
            // falls back to the generic text.
            if (error != null) return error.ifBlank { getString(R.string.rcs_upload_failed) }
            withContext(Dispatchers.IO) { dao.insertTaskUpload(upload.markAllUploads()) }
        }
        return null
    }
}
