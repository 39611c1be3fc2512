/*
 * Full-screen image viewer whose overlay controls and system bars are toggled by tapping the
 * image. Showing and hiding each happen in two steps: part of the change is posted on a shared
 * Handler with a 300 ms delay, and each step cancels the other's pending runnable so a quick
 * second tap does not leave the UI half changed. The controls start out visible and are hidden 100
 * ms after onPostCreate.
 */
package gal.tic.gapp.vista

import android.os.Bundle
import android.os.Handler
import android.view.View
import app.cyravia.util.AppUtils
import com.squareup.picasso.Picasso
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.full.WhiteLabel.R
import android.widget.ImageView

class ImageViewerActivity : BaseActivity() {
	/**
	 * These getters call findViewById on every access, so they work only after setContentView in
	 * onCreate.
	 */
	private val fullscreenImage get() = findViewById<ImageView>(R.id.fullscreen_content)
	private val topControls get() = findViewById<View>(R.id.fullscreen_content_controls)
	private val bottomControls get() = findViewById<View>(R.id.fullscreen_content_controls_down)
	private val backButton get() = findViewById<View>(R.id.back_button)
	private val downloadButton get() = findViewById<View>(R.id.download_button)
	private val handler = Handler()
	private var controlsVisible = false

	private val hideSystemUiTask = Runnable { fullscreenImage.systemUiVisibility =
			View.SYSTEM_UI_FLAG_LOW_PROFILE or
			View.SYSTEM_UI_FLAG_FULLSCREEN or
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	}

	private val showControlsTask = Runnable {
		supportActionBar?.show()
		topControls.visibility = View.VISIBLE
		bottomControls.visibility = View.VISIBLE
	}

	private val hideControlsTask = Runnable { hideControls() }

	private fun scheduleHide(delayMillis: Int) {
		// Removing the pending hide first keeps at most one queued, so repeated calls restart the
		// delay instead of stacking.
		handler.removeCallbacks(hideControlsTask)
		handler.postDelayed(hideControlsTask, delayMillis.toLong())
	}

	private fun hideControls() {
		supportActionBar?.hide()
		topControls.visibility = View.GONE
		bottomControls.visibility = View.GONE
		controlsVisible = false
		handler.removeCallbacks(showControlsTask)
		handler.postDelayed(hideSystemUiTask, UI_ANIMATION_DELAY.toLong())
	}

	private fun showControls() {
		// The system bars come back at once, while the action bar and the controls appear 300 ms
		// later through showControlsTask.
		fullscreenImage.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		controlsVisible = true
		handler.removeCallbacks(hideSystemUiTask)
		handler.postDelayed(showControlsTask, UI_ANIMATION_DELAY.toLong())
	}

	private fun toggleControls() {
		if (controlsVisible) {
			hideControls()
		} else {
			showControls()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_image_viewer)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		window.statusBarColor = getColor(R.color.black)
		window.navigationBarColor = getColor(R.color.black)
		backButton.setOnClickListener { onBackPressed() }
		// The download button is active only when a FILE extra is present. The extras are read at
		// click time and passed to AppUtils.startDownloadTask.
		if (intent.hasExtra("FILE")) {
			downloadButton.setOnClickListener {
				AppUtils.startDownloadTask(this,
					intent.getStringExtra("FILE"),
					intent.getStringExtra("URL"),
					intent.getParcelableExtra("USER"),
					intent.getParcelableExtra("CONFIG"))
			}
		} else {
			downloadButton.visibility = View.INVISIBLE
		}
		// The controls count as visible at start, so the first toggle or the scheduled hide runs
		// hideControls.
		controlsVisible = true
		fullscreenImage.setOnClickListener { toggleControls() }
		Picasso.get().load(intent.getStringExtra("URL")).into(fullscreenImage)
	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		scheduleHide(100)
	}

	private val touchListener = View.OnTouchListener { _, _ ->
		if (AUTO_HIDE) scheduleHide(AUTO_HIDE_DELAY_MILLIS)
		false
	}

	companion object {
		private val AUTO_HIDE = true
		private val AUTO_HIDE_DELAY_MILLIS = 3000
		private val UI_ANIMATION_DELAY = 300
	}
}
