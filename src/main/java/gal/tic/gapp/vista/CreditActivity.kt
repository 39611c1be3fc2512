/*
 * Shows a user's credit vouchers. onCreate reads the user and config extras and starts
 * FetchCreditsTask, passing this activity as the ApiCallback. onResponse then acts on the request
 * code it receives and fills in the totals and the list. The credits are sorted before they are
 * summarized and handed to CreditAdapter, so the rows appear in Credit's natural order.
 */
package gal.tic.gapp.vista

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.CreditAdapter
import app.callback.ApiCallback
import app.cyravia.helper.DurationFormatter
import app.cyravia.task.FetchCreditsTask
import gal.tic.gapp.utils.TicketLauncher
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Credit
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R

class CreditActivity : BaseActivity(), ApiCallback {
	lateinit var userGapp: GlpiUser
	lateinit var configGapp: ConfigGapp

	@SuppressLint("SetTextI18n")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_credit)
		// Both extras are required: if one is missing, !! throws inside onCreate. configGapp is
		// kept for the detail case in onResponse.
		userGapp = intent.getParcelableExtra("USER")!!
		configGapp = intent.getParcelableExtra("CONFIG")!!
		FetchCreditsTask(this, CODE_LOAD_CREDITS, userGapp, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		findViewById<TextView>(R.id.credit_title).text = "Credit Vouchers"
		findViewById<TextView>(R.id.credit_entity).text = userGapp.entity.name
		setSupportActionBar(findViewById(R.id.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
	}

	companion object {
		/**
		 * Request codes that onResponse switches on.
		 */
		const val CODE_LOAD_CREDITS = 0
		const val CODE_OPEN_DETAIL = 2
	}

	@SuppressLint("SetTextI18n")
	override fun onResponse(code: Int, result: Boolean, error: GlpiApiError, obj: Any?) {
		when (code) {
			CODE_LOAD_CREDITS -> {
				// A failed load changes nothing: no totals are set, no adapter is attached, and
				// error is ignored.
				if (result) {
					@Suppress("UNCHECKED_CAST")
					val credits = obj as ArrayList<Credit>
					credits.sort()
					if (credits.isNotEmpty()) {
						val res = Credit.summarize(credits)
						findViewById<TextView>(R.id.credit_all_text).text = res.total.toString()
						findViewById<TextView>(R.id.credit_spent_text).text = res.used.toString()
						// Remaining is total minus used. For example, total 10 and used 4 shows 6,
						// and 6 * 900 = 5400 is passed to formatClock below.
						findViewById<TextView>(R.id.credit_remain_text).text = (res.total - res.used).toString()
						findViewById<TextView>(R.id.credit_client_name).text = res.clientName
						// Remaining credits are shown as a duration, 900 per credit
						findViewById<TextView>(R.id.credit_remain_explanation).text =
								DurationFormatter.formatClock((res.total - res.used) * 900) + " " + getString(R.string.available)
					} else {
						// With no credits, only the explanation is hidden. The total fields keep
						// their layout text, and an empty adapter is still attached.
						findViewById<TextView>(R.id.credit_remain_explanation).visibility = View.INVISIBLE
					}

					val adapter = CreditAdapter(credits, this)
					findViewById<RecyclerView>(R.id.recycler_credit).layoutManager = LinearLayoutManager(this)
					findViewById<RecyclerView>(R.id.recycler_credit).adapter = adapter
				}
			}
			// obj must be an Int here or the cast throws. It is forwarded together with the stored
			// config and user.
			CODE_OPEN_DETAIL -> TicketLauncher.open(this, (obj as Int), configGapp, userGapp)
		}
	}
}
