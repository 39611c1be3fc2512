package gal.tic.gapp.vista

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.TamDetailAdapter
import app.callback.ApiCallback
import app.cyravia.helper.DurationFormatter
import gal.tic.gapp.utils.TicketLauncher
import app.cyravia.util.AppActions
import app.cyravia.util.AppUtils
import app.cyravia.util.CustomDialog
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.button.MaterialButton
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.TamInstant
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.Duration
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Time and attendance screen: shows the workday counter, the current coordinates
 * and lets the user start or stop the counter once the location is accurate enough.
 */
class TamActivity : BaseActivity(), ApiCallback ,DialogInterface.OnClickListener {
    /** The logged user*/
    private val userGapp: GlpiUser by lazy {
        // The "USER" and "CONFIG" extras must be present. A missing extra throws on first access,
        // which happens in onCreate.
        intent.getParcelableExtra<GlpiUser>("USER")!! }
    /** The preferences of the gapp*/
    private val configGapp: ConfigGapp by lazy {
        intent.getParcelableExtra<ConfigGapp>("CONFIG")!! }
    /**The toolbar*/
    private val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.toolbar)}
    /**The counter textView*/
    private val counter: TextView by lazy { findViewById<TextView>(R.id.tam_counter) }
    /** The duration of the instant*/
    private lateinit var duration: Duration
    /** Handler used by runnable, only for counter updating*/
    private val mainHandler = Handler(Looper.getMainLooper())
    /** FusedLocationProviderClient use to listen for location updates*/
    private var locationClient : FusedLocationProviderClient?=null
    /** The coordinates listened by the cliente*/
    private lateinit var coord: LatLng
    /** The seconds the counter starts from */
    private var timerSeconds : Long = 0
    /** The seconds elapsed since the instant was queried and active */
    private var elapsedSeconds      : Long = 0
    /** The accuracy of the location*/
    private var accuracy            : Float = 100.0F

    /** True if there is an instant in progress*/
    private var running             = false
    /** False if the current day of the user is marked as non workign on the GLPI settings*/
    private var working             = true
    /**'Is location enabled?' check*/
    private var locationChecked     = true
    /**Is layout manager set?*/
    private var layoutPending       = true
    /** The menu button to show the coordinates view*/
    private var mapMenuItem      : MenuItem? = null
    /** The menu button to show the instant timeline*/
    private var detailsMenuItem  : MenuItem? = null

    companion object {
        /**App permission checking code*/
        const val PERMISSION_REQUEST_CODE   = 0
        /**Request code for the queries regarding the instant*/
        const val DEFAULT_CODE              = 0
    }
    /**
     * Inflate the layout, fetch the instant of the day and checks permission to locate*/
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tam)

        // Queries today's instant with no coordinates and action 0. The answer arrives in
        // onResponse under DEFAULT_CODE.
        AppActions.getTamStatus(null, 0,this, DEFAULT_CODE, userGapp, configGapp)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //The user details
        findViewById<TextView>(R.id.tam_title).text ="TAM"
        findViewById<TextView>(R.id.tam_subtitle).text = "${userGapp.getRealName()} (${userGapp.getUserId()})"


        findViewById<TextView>(R.id.tam_date).text = org.threeten.bp.LocalDate.now()
            .format(
        DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
            .withLocale(Locale.getDefault())
            .withZone(ZoneId.systemDefault())     )

        /**
         * This listener starts or stops the TAM with the current coordinates,
         * asking the user to enable the location first if it is disabled*/
        val mButton: MaterialButton = findViewById(R.id.tam_button)
        mButton.setOnClickListener {
            if (!isLocationEnabled())showLocationDialog()
            else {
                mButton.text=""
                mButton.setBackgroundColor(getColor(R.color.grey_dark))
                // Action 2 when an instant is running and 1 otherwise. Request code 0 equals
                // DEFAULT_CODE, so the reply goes through the same branch of onResponse that
                // redraws the counter and the button. Clearing the text and greying the button
                // marks the request as pending until that reply.
                AppActions.getTamStatus(coord, if (running) 2 else 1,this, 0, userGapp, configGapp)
            }
        }
        /**Checks the permission on the location for the GAPP and reacts accordingly*/
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
        // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AppUtils.showSnackbar(counter, getString(R.string.tam_permission))
            // Both branches end in the same request, and the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_CODE)
        }
        // No explanation needed, ask for permission
        else ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_CODE)}
        //Permission now granted, read location and check if it is enabled
        else{
            // The client is created only after permission is granted. requestLocationUpdates
            // dereferences it with !!, so it must be set first.
            locationClient = LocationServices.getFusedLocationProviderClient(this)
            if (!isLocationEnabled())showLocationDialog()        //Ask the user to enable location
            else locationChecked = false
            requestLocationUpdates()
        }
    }
    /**
     * Recieve the menu, assign the buttons to the class and hide them.
     * @return The result of the parent implementation*/
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.tam_menu,menu)
        detailsMenuItem =menu?.findItem(R.id.tam_details)
        mapMenuItem     =menu?.findItem(R.id.tam_map)
        mapMenuItem?.isVisible          =false
        detailsMenuItem?.isVisible      =false
        // Both items stay hidden until onResponse finds timeline entries.
        return super.onCreateOptionsMenu(menu)
    }
    /**Remove Location updates from location Client*/
    override fun onDestroy() {
        super.onDestroy()
        // The client is null when permission was never granted, and the safe call then skips
        // removal.
        locationClient?.removeLocationUpdates(locationCallback)
        mainHandler.removeCallbacks(tickRunnable)
    }
    /**
     * Buttons events, depending on the ID of the items inside the menu button.*/
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId){
            R.id.tam_map ->{
                findViewById<ConstraintLayout>(R.id.tam_coord_constraint)
                    .visibility = View.VISIBLE
                mapMenuItem?.isVisible = false
                detailsMenuItem?.isVisible = true
                findViewById<RecyclerView>(R.id.tam_recycler)
                .apply{ visibility           = View.INVISIBLE }
                true
            }
            R.id.tam_details -> {
                findViewById<ConstraintLayout>(R.id.tam_coord_constraint)
                .apply{  visibility          = View.INVISIBLE }
                detailsMenuItem?.isVisible   = false
                mapMenuItem?.isVisible       = true
                findViewById<RecyclerView>(R.id.tam_recycler)
                .apply{  visibility          = View.VISIBLE }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    /**
     * Call the request to start the Location and checks the location settings before
     * attempting to retrieve data*/
    @SuppressLint("MissingPermission") //Permission is already checked
     override  fun onRequestPermissionsResult(requestCode: Int,permissions: Array<out String>,grantResults: IntArray) {
     /**'Checks Permission requested' section.*/
         super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
        PERMISSION_REQUEST_CODE -> {
            // Only one permission is requested, so only the first result counts. An empty array,
            // as on a cancelled request, is treated as a denial and closes the screen.
            if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
        /** ******************Granted **************************** */
                    locationClient = LocationServices.getFusedLocationProviderClient(this)
                    if (!isLocationEnabled()) showLocationDialog()        //Ask the user to enable location
                    else locationChecked = false
                    requestLocationUpdates()
                    }
            else finish()          // permission denied, finish activity
                }}}
    /**Ensure that if the phone is disabling the GPS, the activity still reacts*/
    override fun onResume() {
        super.onResume()
        // After the first successful check, every resume checks again. Returning from location
        // settings with location still off shows the dialog again.
        if (!locationChecked && !isLocationEnabled())showLocationDialog()
    }
    /**When instant is retrieve from GLPI, react accordingly*/
    override fun onResponse(code: Int, result: Boolean, error: GlpiApiError, obj: Any?) {
        when (code) {
            DEFAULT_CODE        -> {
            if (result) {
                    val instant = obj as TamInstant
                if (!instant.isWorkingDay()){      //Non working day
                    working     = false
                    counter.setTextColor(getColorStateList(R.color.grey_dark))
                    counter.text= DurationFormatter.formatPeriod(Duration.ZERO)
                    val button = findViewById<MaterialButton>(R.id.tam_button)
                    button.setBackgroundColor(getColor(R.color.blue_light))
                    button.text = button.context.getString(R.string.tam_nonworking)
                    button.isEnabled = false
                }
                else {            //Working day
                //The time the counter counts down from
                running             = instant.isRunning()
                // The counter counts down the time still to work, for example 28800 day seconds
                // minus 18000 worked leaves 10800 seconds to show.
                timerSeconds        = instant.getDaySeconds()-instant.getWorkedSeconds()
                duration            = Duration.ofSeconds(timerSeconds)
                // Reset so every answer restarts the countdown from the server values instead of
                // adding to the ticks already counted.
                elapsedSeconds      = 0
                counter.text        = DurationFormatter.formatPeriod(duration)
                if(duration.minusSeconds(elapsedSeconds).isNegative) counter.setTextColor(getColorStateList(R.color.red_rating))
                else counter.setTextColor(getColorStateList(R.color.green_photo))
                // Uses the last known accuracy. It starts at 100 m, so the button stays in the
                // locating state until a fix under 40 m arrives.
                updateButtonState(accuracy < 40.0F, instant.isRunning())
                val list = instant.getEntries()
                /*Layout Recycler setup*/
                val recycler = findViewById<RecyclerView>(R.id.tam_recycler)
                if(list.isEmpty()) {
                    detailsMenuItem?.isVisible  = false
                    mapMenuItem?.isVisible      = false
                }
                else{
                    // The layout manager is set only once, while the adapter is replaced on every
                    // answer. The details item is shown only the first time entries appear.
                    if (layoutPending){
                        recycler.layoutManager  = LinearLayoutManager(this)
                        layoutPending           = false
                        detailsMenuItem?.isVisible  = true
                    }
                    recycler.adapter =TamDetailAdapter(list,this)
                }
            }
            } else if (error.getCode("") == ("Error")){
                CustomDialog().apply{
                    val b1 =this@TamActivity.getString(R.string.exit)
                    setNegativeButton(b1 ,this@TamActivity)
                    val actualtime = this@TamActivity.getProfilePreferences().getInt("actualtime_ticket",0)
                    // Offered only when the profile preference "actualtime_ticket" is non-zero;
                    // that value is what openTicket receives.
                    if (actualtime != 0){ setPositiveButton(this@TamActivity.getString(R.string.gototicket),  object
                            :DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            TicketLauncher.open(this@TamActivity,actualtime,configGapp,userGapp)
                        }
                    })}
                    // The dialog can't be dismissed by tapping outside, so the user must pick
                    // exit, which closes the screen through this class's onClick, or go to the
                    // ticket.
                    setCancelable(false,null)
                    show(this@TamActivity,this@TamActivity.getString(R.string.error),error,1)
                }
            }
            else (if (obj==null) showErrorState() else {
                // Here obj holds an Int. A value of 0 shows the error state, and any other value
                // queries the instant again under DEFAULT_CODE.
                if (obj as Int==0) showErrorState()
                else {
                    AppActions.getTamStatus(null,0,this, DEFAULT_CODE, userGapp,configGapp)
                    AppUtils.showToast(this,"Sync error, updating status")}
            })
        }
    }
    }
    /**
     * Show the disable button,set the text accordingly and activate the counter
     * if GPS signal is good enough.
     * [cond]: If signal is good (accuracy < 40 m)
     * [turnedOn]: If the timer is started*/
    private fun updateButtonState(cond: Boolean,turnedOn:Boolean) {
        val button = findViewById<MaterialButton>(R.id.tam_button)
        // Below 40 m the button is enabled. Otherwise it stays disabled, but a running counter
        // keeps ticking while the location is poor.
        if (!cond){         //Locating button
            button.text             = button.context.getString(R.string.tam_locating)
            button.setBackgroundColor(getColor(R.color.grey_dark))
            button.isEnabled = false
            if(turnedOn){   //Keep counting
                if(duration.minusSeconds(elapsedSeconds).isNegative)counter.setTextColor(getColorStateList(R.color.red_rating))
                else counter.setTextColor(getColorStateList(R.color.green_photo))
                // Starts the one-second tick on the main looper; removeCallbacks in the other
                // branches stops it.
                mainHandler.removeCallbacks(tickRunnable)
                mainHandler.post(tickRunnable)
                running             = true}
            else {          //Disable Counter
                counter.setTextColor(getColorStateList(R.color.grey_dark))
                mainHandler.removeCallbacks(tickRunnable)
                running             = false}}
        else{   //Activate the button and resume counting
            if (turnedOn) {
                button.text         = button.context.getString(R.string.tam_stop)
                if(duration.minusSeconds(elapsedSeconds).isNegative)counter.setTextColor(getColorStateList(R.color.red_rating))
                else counter.setTextColor(getColorStateList(R.color.green_photo))
                button.setBackgroundColor(getColor(R.color.red_rating))
                button.isEnabled = true
                mainHandler.removeCallbacks(tickRunnable)
                mainHandler.post(tickRunnable)
                running         = true
            }
            else {
                button.text     = button.context.getString(R.string.tam_start)
                counter.setTextColor(getColorStateList(R.color.grey_dark))
                button.setBackgroundColor(getColor(R.color.green_photo))
                button.isEnabled = true
                mainHandler.removeCallbacks(tickRunnable)
                running         = false
            }
        }
    }
    /**Auxiliar to increase counter*/
    private fun tickCounter() {
        elapsedSeconds     += 1
        // The shown value is the remaining time minus the ticks since the last answer, for example
        // 10800 - 1 = 10799 seconds after the first tick.
        counter.text        =DurationFormatter.formatPeriod(duration.minusSeconds(elapsedSeconds))
        // This only turns the counter red; the green colour is set again only by onResponse or
        // updateButtonState.
        if(duration.minusSeconds(elapsedSeconds).isNegative)counter.setTextColor(getColorStateList(R.color.red_rating))
    }
    /**
     * Show to the user that something is wrong, disable the button*/
    private fun showErrorState(){
        mainHandler.removeCallbacks(tickRunnable)
        counter.setTextColor(getColorStateList(R.color.red_rating))
        counter.text        = getString(R.string.plugin_error)
        val button = findViewById<MaterialButton>(R.id.tam_button)
        button.setBackgroundColor(getColor(R.color.white))
        button.text =""
        button.setTextColor(getColorStateList(R.color.red_rating))
        button.isEnabled     = false
    }
    /**
     * Runnable to update the timer every second and display it on screen*/
    private val tickRunnable = object : Runnable {
        override fun run() {
            tickCounter()
            // Reposts itself every second, so ticking goes on until removeCallbacks is called with
            // this same runnable.
            mainHandler.postDelayed(this, 1000)
        }
    }
    /**
     * Formats the coordinates as degrees, minutes and seconds
     * @param latitude location.latitude
     * @param longitude location.longitude
     * @return An Array of string formatted as geographical
     * coordinates ["41°23'27\"N",”2°13'13\"E”], or null if they can't be formatted
     * N/S for latitude ,E/W for longitude*/
    @Suppress("SameParameterValue")
    fun formatCoordinates(latitude: Double, longitude: Double): Array<String>? {
        return try{
            //Total seconds of arc
            val latGeo = (latitude * 3600).roundToInt()
            val latDegree = latGeo / 3600
            //Remainder to minute and second
            val latMinute = (abs(latGeo % 3600)) / 60
            val latSeconds = (abs(latGeo % 3600)) % 60
            val lngGeo = (longitude * 3600).roundToInt()
            val lngDegree = lngGeo / 3600
            val lngMinute = (abs(lngGeo % 3600)) / 60
            val lngSeconds = (abs(lngGeo % 3600)) % 60
            val ns = if (latGeo >= 0) "N" else "S"
            val ew = if (lngGeo >= 0) "E" else "W"
            //Formating
            arrayOf(
                "${Math.abs(latDegree)}°$latMinute'$latSeconds\"$ns",
                "${Math.abs(lngDegree)}°$lngMinute'$lngSeconds\"$ew")
        }catch (e:Exception){null}
    }
    /**
    Location Callback, gets an event
     *when new location is available.*/
    private val locationCallback = object : LocationCallback() {
        @SuppressLint("SetTextI18n")
        override fun onLocationResult(result: LocationResult) {
            val location: Location = result.lastLocation!!
            //Get coordinates from Location object
            val latitude = location.latitude
            val longitude = location.longitude
            // Kept for the start and stop tap and for the 40 m accuracy rule.
            coord = LatLng(latitude,longitude)
            accuracy = location.accuracy

            val coords = formatCoordinates(location.latitude, location.longitude)
            if (coords != null) {
                findViewById<TextView>(R.id.tam_coord_x).text = coords[0]
                findViewById<TextView>(R.id.tam_coord_y).text = coords[1]
            } else {
                findViewById<TextView>(R.id.tam_coord_x).text = Location.convert(location.latitude, Location.FORMAT_SECONDS)
                findViewById<TextView>(R.id.tam_coord_y).text = Location.convert(location.longitude, Location.FORMAT_SECONDS)
            }
            /**Location Accuracy*/
            val precision = findViewById<TextView>(R.id.tam_coord_precision)
            precision.text = "${location.accuracy.toInt()} m"

            /**We notify the user location status*/
            precision.setTextColor(
                getColor(if (accuracy > 40.0F) R.color.red_rating else R.color.green_photo))
            /**Update button according to location*/
            if(!working)return
            // This only redraws the button. Ticking is started and stopped in updateButtonState.
            if (accuracy < 40.0F) {
                if (running) {
                    val button = findViewById<MaterialButton>(R.id.tam_button)
                    button.text = button.context.getString(R.string.tam_stop)
                    button.setBackgroundColor(getColor(R.color.red_rating))
                    button.isEnabled = true
                } else {
                    val button = findViewById<MaterialButton>(R.id.tam_button)
                    button.text = button.context.getString(R.string.tam_start)
                    button.setBackgroundColor(getColor(R.color.green_photo))
                    button.isEnabled = true
                }
            } else {
                val button = findViewById<MaterialButton>(R.id.tam_button)
                button.text = button.context.getString(R.string.tam_locating)
                button.setBackgroundColor(getColor(R.color.grey_dark))
                button.isEnabled = false
            }
        }
    }
    /**
     *  Build user alert and location
     */
    private fun showLocationDialog() {
        val mAlertDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.warning))
            .setMessage(getString(R.string.activate_location))
            .setNegativeButton(getString(R.string.exit), object
                : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {finish()}})
            .setPositiveButton(getString(R.string.activate), object
                : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Set before leaving for the settings screen so that onResume checks again on
                    // return.
                    locationChecked = false
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }}).create()
        // The dialog buttons exist only after show(), so styling must come after it.
        mAlertDialog.show()
        // Button formating and its color
        val okButton = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        okButton.setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)))
        okButton.typeface = Typeface.DEFAULT_BOLD
        val cancelButton = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        cancelButton.setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)))
        cancelButton.typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Dismisses the dialog and closes the activity*/
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        finish()  }
    /**
     * Requests high accuracy location updates every 8 seconds,
     * 5 seconds at the fastest.*/
    @SuppressLint("MissingPermission")      //Check already done on onCreate
    private fun requestLocationUpdates() {
        // High accuracy updates every 8 s, and no faster than every 5 s. They are delivered on the
        // calling thread's looper, which is the main one from onCreate and
        // onRequestPermissionsResult, so the callback may touch views.
        val locationRequest = LocationRequest().apply {
            priority    = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval    = 8000
            fastestInterval = 5000}
                locationClient!!.requestLocationUpdates(locationRequest,locationCallback,Looper.myLooper())}
}
