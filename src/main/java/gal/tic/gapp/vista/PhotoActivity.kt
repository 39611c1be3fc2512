/*
 * Shows a back-camera preview, takes one photo, saves it as a rotated and recompressed JPEG in the
 * cache directory, shows it for review and returns its file URI to the caller. onCreate checks the
 * camera permission and either starts the camera or asks for it. startCamera binds the preview and
 * the imageCapture use case to this activity's lifecycle. The photo button runs takePhoto, and
 * PhotoSaver writes the file, sets savedUri and calls displaySavedImage to swap the live preview
 * for the saved picture. Retry brings the preview back, while OK returns savedUri under the "uri"
 * extra and closes the activity.
 */
package gal.tic.gapp.vista

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.full.WhiteLabel.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoActivity : BaseActivity() {

    /**
     * Null until the camera provider listener has bound the use cases, so takePhoto does nothing
     * before then.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var outputDirectory: File
    private lateinit var cameraExecutor: ExecutorService
    private val btnPhoto: FloatingActionButton by lazy { findViewById(R.id.photo_button) }
    private val previewView: PreviewView by lazy { findViewById(R.id.preview_photo) }
    private val previewImage: ImageView by lazy { findViewById(R.id.preview_image) }
    private val imageLayout: FrameLayout by lazy { findViewById(R.id.preview_image_layout) }
    private val imageControlsLayout: ConstraintLayout by lazy { findViewById(R.id.photo_controls) }
    private val btnRetry: Button by lazy { findViewById(R.id.photo_controls_retry) }
    private val btnOk: Button by lazy { findViewById(R.id.photo_controls_ok) }
    /**
     * Shared between PhotoSaver, which sets it, and the OK button, which returns it. It stays null
     * until the first capture has been saved.
     */
    private var savedUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        window.apply {
            statusBarColor = getColor(R.color.black)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        if (hasCameraPermission()){
            startCamera()
        } else{
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }

        setUpClickListeners()

        // Must be set before any photo is taken, because takePhoto reads this lateinit field.
        // Clicks can only come after onCreate returns, so setting it here is early enough.
        outputDirectory = getOutputDirectory()

        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    private fun getOutputDirectory(): File {
        // externalCacheDir can be null when external storage is not available, so the app's
        // internal cache is used instead.
        return externalCacheDir ?: cacheDir
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main thread once the provider future completes, which is why it
        // can set requestedOrientation and show a Toast directly.
        cameraProviderFuture.addListener({
            // Used to bind the lifecycle of cameras to the lifecycle owner
            val cameraProvider = cameraProviderFuture.get()

            // Preview
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            imageCapture = ImageCapture.Builder().build()

            // Select back camera
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll()

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture)

                // The extra only needs to be present, whatever its value: with "horizontal" the
                // screen is locked to landscape, and without it the screen follows the sensor.
                requestedOrientation = when (intent.hasExtra("horizontal")){
                    true -> SCREEN_ORIENTATION_LANDSCAPE
                    false -> SCREEN_ORIENTATION_FULL_SENSOR
                }

            } catch(exc: Exception) {
                Toast.makeText(this, "Binding failed!", Toast.LENGTH_SHORT).show()
            }

        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        // Get a stable reference of the modifiable image capture use case
        val imageCapture = imageCapture ?: return

        // Create time-stamped output file to hold the image
        val photoFile = File(
            outputDirectory,
            SimpleDateFormat(DATE_PATTERN, Locale.US
            ).format(System.currentTimeMillis()) + ".jpg")

        // Callback that writes the captured image into the file
        val outputOptions = PhotoSaver(photoFile)


        // With the main executor, PhotoSaver's callback and all of its decoding and file writing
        // run on the UI thread.
        imageCapture.takePicture(ContextCompat.getMainExecutor(this),outputOptions)
    }

    /**
     * Turns the captured frame into the saved file and then updates the UI. Plane 0 of the
     * ImageProxy is decoded as a compressed image, so the bytes must hold a format that
     * BitmapFactory can read.
     */
    inner class PhotoSaver(private val file: File): ImageCapture.OnImageCapturedCallback(){
        override fun onCaptureSuccess(image: ImageProxy) {

            var isLowMemory = true
            var options: BitmapFactory.Options?
            var isOverSized: Boolean
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)
            // This is the device's total RAM in MiB. For example, 3221225472 bytes / 1048576 =
            // 3072, which is not below 1000, so that device does not count as low on memory.
            val availableMegs = memoryInfo.totalMem / 1048576L

            isLowMemory = availableMegs < 1000L

            val bBuffer = image.planes[0].buffer
            val bytes = ByteArray(bBuffer.capacity())
            bBuffer.get(bytes)
            options = BitmapFactory.Options().apply {
                inJustDecodeBounds =
                    true
            }
            // Only reads the image bounds
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                options)
            // This decode pass only fills outWidth and outHeight. For example, a 4000x3000 frame
            // is within 4096 on both sides and is not oversized, while a 4160x3120 frame is
            // oversized.
            isOverSized = options!!.outHeight > 4096 || options!!.outWidth > 4096

            if (isLowMemory || isOverSized) {
                options = BitmapFactory.Options()
                options!!.apply {
                    // A sample size of 2 halves each side, so 4160x3120 decodes to 2080x1560,
                    // which is a quarter of the pixels.
                    inSampleSize = 2
                }
            } else {
                // A null options object decodes at full resolution.
                options = null
            }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            val mat = Matrix()
            // A reported 90, 180 or 270 degrees rotates the bitmap; any other value leaves it as decoded.
            mat.postRotate(image.imageInfo.rotationDegrees.convertDeviceRotationToScreenRotation())
            // filter=true smooths the result, and for 90 or 270 degrees the width and height of
            // the new bitmap are swapped.
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mat, true)
            var out = ByteArrayOutputStream()
            // JPEG quality comes from the "perfil" preferences and defaults to 80. Bitmap.compress
            // accepts values from 0 to 100.
            val percent = getSharedPreferences("perfil", Context.MODE_PRIVATE).getInt("jpg_quality", 80)
            rotated.compress(Bitmap.CompressFormat.JPEG, percent, out)
            val jpegBytes = out.toByteArray()
            val fileOutputStream = FileOutputStream(file)
            fileOutputStream.use {
                it.write(jpegBytes)
                it.flush()
            }
            out.close()
            // Both bitmaps are recycled once their bytes have been written. With a rotation of 0,
            // createBitmap may return bmp itself.
            bmp.recycle()
            rotated.recycle()

            savedUri = Uri.fromFile(file)
            savedUri?.also {
                // This runs right away, because the callback is already on the main thread.
                runOnUiThread(SavedImageNotifier(it))
            }

            // Called only after the buffer has been copied into bytes and the file has been
            // written.
            super.onCaptureSuccess(image)
        }

        inner class SavedImageNotifier(private val uri: Uri):Runnable{
            override fun run() = displaySavedImage(uri)
        }
    }

    /**
     * Hides the live preview and the shutter button and shows the saved file with the Retry and OK
     * controls. deletePreview reverses each of these changes.
     */
    private fun displaySavedImage(savedUri: Uri?) {
        imageLayout.visibility = View.VISIBLE
        previewView.visibility = View.INVISIBLE
        btnPhoto.hide()
        previewImage.setImageURI(savedUri)
        imageControlsLayout.visibility = View.VISIBLE
    }

    private fun hasCameraPermission() = REQUIRED_PERMISSIONS.all{
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    /**
     * Only request code 10 is handled. The result is checked again through hasCameraPermission
     * instead of reading grantResults, and a denial closes the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (hasCameraPermission()) {
                startCamera()
            } else {
                Toast.makeText(this, "Permiso denegado", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * After a 300 ms pause the camera view is restored on the main thread. The saved file and
     * savedUri are left as they are until the next capture replaces them.
     */
    private fun deletePreview() {
        lifecycleScope.launch(Dispatchers.IO){
            delay(300)
            withContext(Dispatchers.Main){
                imageLayout.visibility = View.INVISIBLE
                previewView.visibility = View.VISIBLE
                btnPhoto.show()
                previewImage.setImageURI(null)
                imageControlsLayout.visibility = View.INVISIBLE
            }
        }
    }

    private fun setUpClickListeners(){
        // Setup the listener for take photo button
        btnPhoto.setOnClickListener { takePhoto() }

        btnRetry.setOnClickListener{
            deletePreview()
        }

        btnOk.setOnClickListener{
          // If OK is pressed before any capture has finished, the "uri" extra is null.
          val resultIntent = Intent().apply {  putExtra("uri",savedUri) }
          setResult(Activity.RESULT_OK,resultIntent)
          finish()
        }
    }

    /**
     * Maps the rotation that CameraX reports to the angle passed to Matrix.postRotate. Any value
     * other than 90, 180 or 270 becomes 0.
     */
    private fun Int.convertDeviceRotationToScreenRotation(): Float{
        return when (this){
            90 -> 90F
            180 -> 180F
            270 -> 270F
           else -> {0F}
        }
    }

    companion object{
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

        /**
         * Milliseconds in the file name give photos taken within the same second different names.
         */
        private const val DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss-SSS"
    }
}
