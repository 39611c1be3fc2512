/*
 * Collects a site photo, two ratings, a handwritten signature and a caption for one task, then
 * saves them as a single watermarked JPEG and records the task locally. The photo comes back from
 * PhotoActivity as a Uri and is previewed with Picasso. The signature pad, the rating bars and the
 * caption button each call updateSubmitState, which combines their state into sendEnabledState;
 * the observer of that LiveData enables or disables the send button. Sending decodes the photo,
 * draws the signature on it and adds two text watermarks, and writes the result to the cache
 * directory. It then updates the task row and queues an upload on the IO dispatcher, and finally
 * opens ManagerDialog. photoUri is kept in the saved instance state so a recreated activity still
 * has the picked photo.
 */
package gal.tic.gapp.vista

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope

import com.squareup.picasso.Picasso
import com.watermark.androidwm.WatermarkBuilder
import com.watermark.androidwm.bean.WatermarkPosition
import com.watermark.androidwm.bean.WatermarkText

import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import app.actualtime.BitmapWatermark
import app.android.ext.showToast
import app.callback.ApiCallback
import app.data.notification.TaskUploadTable
import app.ui.ManagerDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import gal.tic.gapp.bbdd.RCSDatabase
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements ApiCallback, but its only response is a short toast.
 */
class SignatureActivity : BaseActivity(), ApiCallback {

    companion object {
        /**
         * Result code matched in onActivityResult to recognise the return from PhotoActivity.
         */
        const val REQUEST_CODE_PHOTO = 1
        /**
         * Names run from the year down to milliseconds, so two images saved in the same second
         * still get different file names.
         */
        private const val DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss-SSS"
    }

    private val viewModel: SignatureViewModel by viewModels()
    /**
     * Both LiveData start with no value, so observers do nothing until a listener or the timer
     * sets one. The view model outlives configuration changes, which the activity's own fields do
     * not.
     */
    class SignatureViewModel : ViewModel() {
        var signedState: MutableLiveData<Boolean> = MutableLiveData()
        var sendEnabledState: MutableLiveData<Boolean> = MutableLiveData()
    }

    /**
     * Null until a photo is returned. After a send it points to the watermarked file instead of
     * the original photo.
     */
    private var photoUri: Uri? = null
    private lateinit var configGapp: ConfigGapp
    private lateinit var userGapp: GlpiUser
    /**
     * Falls back to 0 when the TASK_ID extra is missing, and that value then goes into the title,
     * the watermark and the database lookup.
     */
    private var taskId=0
    private val cardPrephoto:CardView by lazy { findViewById<CardView>(R.id.card_prephoto) }
    private val cardPhoto:CardView by lazy { findViewById<CardView>(R.id.card_photo) }
    private val photoImage by lazy { findViewById<ImageView>(R.id.photo_image) }
    private val photoTextButton by lazy { findViewById<MaterialButton>(R.id.photo_text_button) }
    private val eraseButton by lazy { findViewById<ImageView>(R.id.erase_button) }
    private val sendButton by lazy { findViewById<MaterialButton>(R.id.send_button) }
    private val photoTextLayout by lazy { findViewById<TextInputLayout>(R.id.photo_text) }
    private val photoTextFinal by lazy { findViewById<TextView>(R.id.photo_text_final) }
    private val signaturePad by lazy { findViewById<SignaturePad>(R.id.signature_pad) }
    private val rcsCheckboxLayout by lazy { findViewById<TextInputLayout>(R.id.rcs_b1_chkbx) }
    private val ratingTechBehavior by lazy { findViewById<RatingBar>(R.id.rating_tech_behavior) }
    private val ratingSatisfaction by lazy { findViewById<RatingBar>(R.id.rating_satisfaction) }

    // Marks the signature as done one second after the user starts signing
    val timer = object: CountDownTimer(1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            Log.d("PROBANDO", "Tick ${millisUntilFinished/1000}")
        }

        // Runs on the main thread, so it sets the value directly. The signedState observer then
        // recomputes the send state and shows the erase button.
        override fun onFinish() {
            viewModel.signedState.value = true
        }
    }

    /**
     * Any result other than RESULT_OK, whatever its request code, shows the photo prompt again and
     * hides the preview, undoing what the prompt's click handler did. An OK result with null data
     * leaves both cards as the click handler set them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_PHOTO -> {
                    data?.let {
                        photoUri = data.getParcelableExtra("uri")
                        cardPhoto.visibility = View.VISIBLE
                        // The preview card was made INVISIBLE rather than GONE before launching
                        // PhotoActivity, so photoImage stays in the layout and its measured size
                        // can be used as the resize target.
                        Picasso.get().load(photoUri)
                            .resize(photoImage.measuredWidth,photoImage.measuredHeight)
                            .centerInside()
                            .into(photoImage)
                        updateSubmitState()
                    }
                }
            }
        } else {
            cardPrephoto.visibility = View.VISIBLE
            cardPhoto.visibility = View.GONE
        }
    }

    /**
     * Send is enabled only when a photo is taken, both ratings are non-zero, the signature is marked
     * done and the photo text is not blank. A signedState with no value yet counts as not signed.
     */
    private fun updateSubmitState()
    {
        // Uses the non-short-circuit `and`, so every condition is read on each call. Example:
        // photo present, ratings 4 and 3, signed, but caption empty gives false.
        viewModel.sendEnabledState.let {
            it.value =
                    (photoUri != null).and(ratingSatisfaction.rating != 0F).and(ratingTechBehavior.rating != 0F).and(viewModel.signedState.value == true)

                            .and(!this.photoTextFinal.text.isNullOrBlank())
        }

    }

    /**
     * Shared by both bars. It ignores fromUser, so a rating set from code also hides the keyboard
     * and refreshes the send state.
     */
    private val ratingChangeListener = object: RatingBar.OnRatingBarChangeListener{
        override fun onRatingChanged(bar: RatingBar?, rating: Float, fromUser: Boolean) {
            clearFocusAll()
            updateSubmitState()
        }

    }

    private fun setupListeners()
    {
        eraseButton.setOnClickListener {
            signaturePad.clear()
        }

        // Hides the prompt and reserves the preview space while the photo is taken.
        // onActivityResult either shows the preview or restores the prompt.
        cardPrephoto.setOnClickListener {
            clearFocusAll()
            val intent = Intent(this@SignatureActivity, PhotoActivity::class.java)
            intent.putExtra("horizontal",0)
            startActivityForResult(intent,REQUEST_CODE_PHOTO)
            cardPrephoto.visibility = View.GONE
            cardPhoto.visibility = View.INVISIBLE
        }

        // Each new stroke restarts the one-second timer. onSigned cancels it and marks the
        // signature done at once, so whichever comes first sets signedState to true.
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener{
            override fun onStartSigning() {
                timer.start()
            }

            override fun onClear() {
                timer.cancel()
                viewModel.signedState.value = false
            }

            override fun onSigned() {
                timer.cancel()
                viewModel.signedState.value = true
            }
        })

        // A blank caption is rejected with an error and the focus moves back to the field. An
        // accepted caption replaces the input and its button with a read-only TextView, and that
        // TextView is what updateSubmitState checks.
        photoTextButton.setOnClickListener {
            if (photoTextLayout.editText?.text?.isBlank() == true) {
                photoTextLayout.editText?.error = getString(R.string.error_empty_field)
                photoTextLayout.editText?.requestFocus()
            } else {
                clearFocusAll()

                val textView = photoTextFinal
                textView.text = photoTextLayout.editText?.text.toString()
                textView.visibility = View.VISIBLE
                photoTextLayout.visibility = View.INVISIBLE
                photoTextButton.visibility = View.INVISIBLE
                updateSubmitState()
            }

        }

        ratingSatisfaction.onRatingBarChangeListener = ratingChangeListener
        ratingTechBehavior.onRatingBarChangeListener = ratingChangeListener


    }

    private fun observeViewModel()
    {
        // At animation start the button is set to alpha 0 and made visible, so it fades in from
        // nothing. When hiding, it becomes GONE only after the fade-out ends.
        viewModel.signedState.observe(this, Observer {
            updateSubmitState()
            if(it) {
                eraseButton
                    .animate()
                    .alpha(1F)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator?) {
                            super.onAnimationStart(animation)
                            eraseButton.alpha = 0F
                            eraseButton.visibility = View.VISIBLE
                        }
                    })
            } else {
                eraseButton
                    .animate()
                    .alpha(0F)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            eraseButton.visibility = View.GONE
                        }
                    })
            }
        })

        // Besides enabling the button, this tints its icon white when sending is allowed and dark
        // grey when it is not.
        viewModel.sendEnabledState.observe(this, Observer {
            sendButton.isEnabled = it
            TextViewCompat.setCompoundDrawableTintList(sendButton, ColorStateList.valueOf(ContextCompat.getColor(this,
                if(it) R.color.white else R.color.grey_dark)))
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)
        photoUri = savedInstanceState?.getParcelable("photoUri")

        // USER and CONFIG are required; the `!!` throws if the launching intent omits either one.
        userGapp = intent.getParcelableExtra<GlpiUser>("USER")!!
        configGapp = intent.getParcelableExtra("CONFIG")!!
        taskId = intent.getIntExtra("TASK_ID",0)
        val ticketId = intent.getIntExtra("TICKET_ID",0)
        val contract = intent.getStringExtra("CONTRACT")
        supportActionBar.let{
            it?.title = "${getString(R.string.ticket)} $ticketId-${taskId}"
            it?.subtitle= "Contrato: ${contract}"
        }

        observeViewModel()
        setupListeners()
        // Disabled until sendEnabledState gets its first value, because that LiveData has none at
        // start and so its observer has not run.
        sendButton.isEnabled = false



        sendButton.setOnClickListener {
            // Turned off first so further taps are ignored while the image is built and saved.
            viewModel.sendEnabledState.value = false

            val myRootDir =  imageDir
            val fileName = SimpleDateFormat(DATE_PATTERN, Locale.US).format(System.currentTimeMillis()) + ".jpg"
            val file = File(myRootDir, fileName)


            val uri = photoUri
            // Decodes the photo at full size. Send is only enabled when photoUri is set, which is
            // what the `!!` below relies on.
            val photoBitmap = if(uri != null) contentResolver.openInputStream(uri)
                .use {
                    BitmapFactory.decodeStream(it)

            } else null

            val outputStream = ByteArrayOutputStream()
            // Each stage produces a new bitmap. The input of each stage is recycled only after the
            // next output exists: photo, then signed image, then tiled image, then final image.
            val signedBitmap = BitmapWatermark.applyWatermark(photoBitmap!!,signaturePad.transparentSignatureBitmap,
                ContextCompat.getColor(this@SignatureActivity,R.color.white_alpha_T2)
            )
            photoBitmap.recycle()
            // Repeats the ticket and task ids over the whole image at a 20-degree angle. Ticket 15
            // and task 7, for example, give the text "15-7".
            val tiledBitmap = WatermarkBuilder.create(this@SignatureActivity, signedBitmap)
                .loadWatermarkText(WatermarkText("$ticketId-$taskId")
                    .setTextColor(Color.BLACK)
                    .setTextSize(33.0)
                    .setRotation(20.0)
                    .setTextAlpha(120)
                )
                .setTileMode(true)
                .getWatermark()
                .getOutputImage()
            signedBitmap.recycle()
            // Second pass: the caption is drawn once (tile mode off) at one relative position, on
            // top of the tiled result.
            val finalBitmap = WatermarkBuilder.create(this@SignatureActivity, tiledBitmap)
                .loadWatermarkText(WatermarkText(photoTextFinal)
                    .setTextColor(Color.BLACK)
                    .setTextShadow(0.3F,2F,2F,Color.GRAY)
                    .setPosition(WatermarkPosition(0.05,0.90))
                    .setRotation(60.0)
                    .setTextAlpha(220)
                )
                .setTileMode(false)
                .getWatermark()
                .getOutputImage()
            tiledBitmap.recycle()
            // Compressed at quality 100 into memory first, then written to the file in a single
            // write.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream)
            FileOutputStream(file).use {
                it.write(outputStream.toByteArray())
                it.flush()
            }
            outputStream.close()
            finalBitmap.recycle()
            // From here on photoUri refers to the saved file. That value is what is stored as
            // signatureUri and what onSaveInstanceState keeps.
            photoUri= Uri.fromFile(file)
            lifecycleScope.launchWhenCreated {
                withContext(Dispatchers.IO) {
                    RCSDatabase.getDatabase(this@SignatureActivity).rcsDao().apply {
                        // Throws if no row exists for taskId. The ratings are truncated to whole
                        // numbers (3.5 becomes 3), status is set to 1, and the same task is queued
                        // for upload with markUpload1.
                        getTaskInfo(taskId)!!.apply {

                            taskStatus = 1
                            clientObsv = rcsCheckboxLayout.editText?.text.toString()
                            techSatisfaction = ratingTechBehavior.rating.toInt()
                            generalSatisfaction = ratingSatisfaction.rating.toInt()
                            signatureUri = photoUri.toString()
                            insertTaskInfo(this)
                            insertTaskUpload(TaskUploadTable(taskId).markUpload1())
                        }
                    }
                }

                // Runs after withContext returns, back on the main thread, so the dialog opens
                // only once the row and the upload entry are written.
                ManagerDialog.newInstance(taskId,userGapp,configGapp).show(
                    supportFragmentManager,
                    "manager")

            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("photoUri", photoUri)
    }

    override fun onResponse(code: Int, result: Boolean, error: GlpiApiError, obj: Any?) {
        showToast(if (result) "Success" else "Error", Toast.LENGTH_SHORT)
    }

    /**
     * Uses external cache storage when it is available, otherwise the app's internal cache.
     */
    private val imageDir: File
        get() = externalCacheDir ?: cacheDir

    /**
     * Called before opening the camera, after rating changes and after the caption is accepted, so
     * no text field keeps focus and the keyboard is hidden.
     */
    private fun clearFocusAll()
    {
        photoTextLayout.editText?.clearFocus()
        rcsCheckboxLayout.editText?.clearFocus()
        if(isKeyboardVisible())
            toggleKeyboard()
    }


}
