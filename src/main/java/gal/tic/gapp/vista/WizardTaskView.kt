/*
 * Shows one task as a paged wizard, first fetching the task by id on an IO thread and loading the
 * result into two view models: the task form model and the actualtime model. It then restores
 * saved parts and draft notes from the local database. For a signed task the notes come from the
 * fetched tech_task object instead. The integer held in taskViewModel.status drives the whole
 * screen: it sets the page count (3 at status 2, otherwise 2), the icon and visibility of the menu
 * action, and which branch the action takes. Intent extras must be read before anything else,
 * because the lateinit fields and the pager's second page depend on them.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import app.actualtime.ActualtimeBottomFragment
import app.cyravia.task.TaskFetcher
import app.calendar.CalendarEvent
import app.android.ext.showToast
import app.model.RcsPart
import app.ticket.task.viewmodel.TaskViewModel
import app.ticket.task.viewmodel.TicketWizardFragment
import app.ticket.task.viewmodel.WizardTaskFragment
import app.ticket.task.viewmodel.WizardSignFragment
import app.cyravia.util.CustomDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import gal.tic.gapp.bbdd.RCSDatabase
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.customItems.LockableViewPager
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.WaypointInstant
import gal.tic.gapp.full.WhiteLabel.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDateTime

class WizardTaskView: BaseActivity(){

    /**
     * Lazy lookups, so the views are found only on first use, which comes after setContentView in
     * onCreate.
     */
    private val viewPager by lazy{ findViewById<LockableViewPager>(R.id.view_pager) }
    private val tabLayout by lazy{ findViewById<TabLayout>(R.id.tabs) }
    private val taskViewModel: TaskViewModel by viewModels()
    /**
     * A different class from taskViewModel despite the same simple name. It is filled only after a
     * successful fetch.
     */
    private val actualTimeViewModel: app.actualtime.TaskViewModel by viewModels()
    private lateinit var loadingScreen: AlertDialog
    private lateinit var userGapp: GlpiUser
    private lateinit var configGapp: ConfigGapp
    private lateinit var taskEvent: CalendarEvent

    companion object{
        /**
         * Page indices for the adapter and setCurrentItem. getCount never exceeds 3, so only the
         * first three are reached.
         */
        const val TAB_FIRST = 0
        const val TAB_SECOND = 1
        const val TAB_THIRD = 2
        const val TAB_FOURTH = 3
        const val TAB_FIFTH = 4

        val taskTypes = arrayOf("Regular","Problema eléctrico","Instalaçoes inadequadas","Uso inadequado")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.task_view_activity)
        // Must run first: the adapter and the dimensions line below read taskEvent. A missing
        // USER, CONFIG or TASK_EVENT extra throws at the !! in loadIntentExtras.
        loadIntentExtras()
        viewPager.adapter = TaskPagerAdapter(supportFragmentManager,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        tabLayout.setupWithViewPager(viewPager)
        loadingScreen = CustomDialog.createLoadingDialog(this)
        loadingScreen.show()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        bindObservers()
        // The title observer turns this pair into "<ticket string> 12-34" for ticket 12, task 34.
        taskViewModel.dimensions.value = Pair(taskEvent.ticketId,taskEvent.taskId)
        var techTask : JsonObject? = null
        // The block suspends while the activity is below STARTED and resumes when it starts again.
        lifecycleScope.launchWhenStarted {
            val request = withContext(Dispatchers.IO){
                TaskFetcher.fetch(taskEvent.taskId, userGapp, configGapp)
            }
            // On a false result the activity finishes and shows whichever of the error or Error
            // fields the response carries.
            if(request["result"].asBoolean){
                val task = request["array"].asJsonObject
                taskViewModel.bindTaskInfo(task,taskEvent)
                actualTimeViewModel.glpiUser.value = userGapp
                actualTimeViewModel.configGapp.value = configGapp
                actualTimeViewModel.statusMessage.value = taskEvent.title
                actualTimeViewModel.ticketId.value = taskEvent.ticketId
                actualTimeViewModel.taskId.value = taskEvent.taskId
                actualTimeViewModel.applyTaskJson(task["waypoint"].asJsonObject)
                // Status 3 hides the actualtime menu action, because the menu observer shows it
                // only below 3.
                if(taskEvent.isCancelled)taskViewModel.status.value = 3
                techTask = task["tech_task"]?.asJsonObject
                if(intent.getBooleanExtra("CREATE_WAYPOINT",false)){
                    val wayPointTo = intent.getIntExtra("WAYPOINT_TO",0)
                    // The flag is 1 when WAYPOINT_TO is missing (0) or equals this task. For
                    // example, task 42 with WAYPOINT_TO 0 or 42 gives a go waypoint to 42, while
                    // WAYPOINT_TO 57 gives a round waypoint to 57, from 42.
                    val isGoType = (if(wayPointTo == 0) 1 else 0) or
                            (if(wayPointTo == taskEvent.taskId) 1 else 0)
                    val taskTo = if (isGoType != 0)taskEvent.taskId else wayPointTo
                    val taskFrom = taskEvent.taskId
                    val tickedId = taskEvent.ticketId
                    val now = LocalDateTime.now()
                    val wayPointType = if(isGoType != 0) WaypointInstant.WaypointType.WAYPOINT_GO
                    else WaypointInstant.WaypointType.WAYPOINT_ROUND
                    actualTimeViewModel.waypoint.value = WaypointInstant(taskTo, taskFrom, tickedId, 0, false, now, wayPointType, false, 0)
                }
            }else{
                finish()
                showToast((request["error"] ?: request["Error"]).asString,0)
            }
            // Runs whether or not the fetch succeeded. With no eventCode it returns early, and the
            // restore is skipped, but the loading dialog is still dismissed below.
            withContext(Dispatchers.IO){
                val localDb = RCSDatabase.getDatabase(this@WizardTaskView)
                val key = taskViewModel.eventCode.value ?: return@withContext
                val textItem = localDb.rcsDao().getTextBox(key)
                val items = localDb.rcsDao().getPartsByTask(key)
                withContext(Dispatchers.Main){
                    taskViewModel.items.value = ArrayList()
                    // Adding to the list held in items does not notify its observers, so count is
                    // set afterwards to the number of stored parts.
                    for(item in items) taskViewModel.items.value?.add(RcsPart.fromPart(item))
                    taskViewModel.count.value = items.size
                    if(taskEvent.signed){
                        taskViewModel.primaryNote.value = techTask?.get("job_description")?.asString
                        // A JSON null comment becomes an empty string. An absent key or a missing
                        // tech_task leaves null.
                        taskViewModel.secondaryNote.value = techTask?.get("tech_comment")?.let{
                            when(it){
                                is JsonNull -> ""
                                else -> return@let it.asString
                            }
                        }
                        taskViewModel.resolveFlag.value = techTask?.get("is_done")?.asInt == 1
                        taskViewModel.interventionFlag.value = techTask?.get("new_task")?.asInt == 1
                        // The server id is shifted to a zero-based priority, so malfunctions_id 3
                        // gives 2. A missing value gives null, replacing the -1 set in
                        // loadIntentExtras.
                        taskViewModel.priority.value = techTask?.get("malfunctions_id")?.run { asInt - 1 }
                        // The lock comes after the answers: a disabled MaterialButton ignores setChecked.
                        taskViewModel.status.value = 4
                    }else{
                        // For an unsigned task the draft saved locally for this eventCode, if any,
                        // refills the form.
                        textItem?.run{
                            taskViewModel.primaryNote.value = this.textBox1
                            taskViewModel.secondaryNote.value = this.textBox2
                            taskViewModel.resolveFlag.value = this.option1
                            taskViewModel.interventionFlag.value = this.option2
                            taskViewModel.mode.value = this.malfunction
                        }
                    }
                    // Set from the DISABLED extra. The menu's loading observer reads it.
                    taskViewModel.loading.value = intent.getBooleanExtra("DISABLED",false)
                }
            }
            loadingScreen.dismiss()
        }
    }

    private fun loadIntentExtras() {
        userGapp = intent.getParcelableExtra("USER")!!
        taskViewModel.user.value = userGapp
        configGapp = intent.getParcelableExtra("CONFIG")!!
        taskViewModel.config.value = configGapp
        taskEvent = intent.getParcelableExtra("TASK_EVENT")!!
        taskViewModel.priority.value = -1
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean{
        menuInflater.inflate(R.menu.actualtime_menu,menu)
        // Action icon: the undo icon at status 2, the actualtime logo otherwise. The action is
        // visible only for status below 3, and the !! assumes status is set whenever it is
        // observed.
        taskViewModel.status.observe(this){
            menu?.getItem(0)?.apply{
                icon = ContextCompat.getDrawable(this@WizardTaskView, if(it != 2){
                    R.drawable.logo_plugin_actualtime_black_simple
                }else{
                    R.drawable.icon_undo
                })
                isVisible = it!! < 3
            }
        }
        // Hide the actualtime action when the task was opened as disabled
        taskViewModel.loading.observe(this){
            if(it)menu?.getItem(0)?.isVisible = false
        }
        taskViewModel.label.observe(this){
            // Each non-blank label deletes the locally stored parts with that part number, off the
            // main thread.
            lifecycleScope.launch(Dispatchers.IO){
                if(it.isNotBlank())RCSDatabase.getDatabase(this@WizardTaskView).rcsDao().deleteByPartNumber(it)
            }
        }
        return true
    }
    private fun bindObservers() {
        taskViewModel.dimensions.observe(this){
            // The title shows the ticket and task ids joined by a dash.
            supportActionBar?.title = "${getString(R.string.ticket)} ${it.first}-${it.second}"
        }
        taskViewModel.contractNum.observe(this){
            supportActionBar?.subtitle = "Contrato: $it"
        }
        actualTimeViewModel.statusCode.observe(this){
            // An actualtime status code of 3 or 4 moves the form to status 1 once, and the pager
            // is notified so its page count is recomputed.
            if(it in 3..4){
                if(taskViewModel.status.value != 1){
                    taskViewModel.status.value = 1
                    viewPager.adapter?.notifyDataSetChanged()
                }
            }
        }
        taskViewModel.status.observe(this){
            // Status 2 adds the third page and jumps to it.
            if(it == 2){
                refreshPages()
            }
        }

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean{
        // With no status yet, every item gets the default handling.
        val status = taskViewModel.status.value
            ?: return super.onOptionsItemSelected(item)
        if(item.itemId == R.id.actualtime_bar){
            when{
                // At status 2 the action works as undo: it returns to status 1, which drops the
                // third page, and shows the second page.
                status == 2 ->{
                    taskViewModel.status.value = 1
                    viewPager.adapter?.notifyDataSetChanged()
                    viewPager.setCurrentItem(TAB_SECOND,true)
                }else->{
                    when{
                        // Opening actualtime needs the location permission and an enabled location
                        // service. Without the service a dialog offers the system location
                        // settings.
                        hasLocationPermission(LOCATION_PERMISSION_REQUEST)->{
                            when{
                                isLocationEnabled()-> showActualTimeDialog()
                                else->{
                                    showLocationDialog(DialogInterface.OnClickListener{_,_->
                                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                    },DialogInterface.OnClickListener{dialog,_->
                                        dialog.dismiss()
                                    })
                                }
                            }
                        }else->{
                            requestLocationPermission(LOCATION_PERMISSION_REQUEST)
                        }
                    }
                }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    inner class TaskPagerAdapter(fm : FragmentManager, behavior : Int) : FragmentStatePagerAdapter(fm,behavior){
        /**
         * Three pages only at status 2, otherwise two, so the sign page at index 2 exists only in
         * that state.
         */
        override fun getCount() = if(taskViewModel.status.value == 2) 3 else 2
        override fun getPageTitle(position: Int): CharSequence =
            getString(arrayOf(R.string.rcs_page_summary, R.string.rcs_page_close, R.string.rcs_page_sign)[position])
        override fun getItem(position: Int): Fragment{
            return when(position){
                TAB_FIRST -> TicketWizardFragment.newInstance()
                // A cancelled task gets the sign fragment on its second page instead of the task
                // form.
                TAB_SECOND -> if(taskEvent.isCancelled) WizardSignFragment.create() else WizardTaskFragment.newInstance()
                else -> WizardSignFragment.create()
            }
        }
    }
    private fun refreshPages() {
        viewPager.adapter?.notifyDataSetChanged()
        // Selecting TAB_THIRD works only after notifyDataSetChanged has raised the count to 3.
        viewPager.setCurrentItem(TAB_THIRD,true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            LOCATION_PERMISSION_REQUEST->{
                // An empty result array, as when the request is interrupted, counts as a denial
                // and does nothing.
                if((grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED)){
                    when{
                        isLocationEnabled()-> showActualTimeDialog()
                        else->{
                            showLocationDialog(DialogInterface.OnClickListener{_,_->
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            },DialogInterface.OnClickListener{dialog,_->
                                dialog.dismiss()
                            })
                        }
                    }

                }
            }
        }
    }
    private fun showActualTimeDialog(){
        // The bottom sheet gets no arguments. It is shown under the tag bottom_actualtime.
        ActualtimeBottomFragment.newInstance(
            Bundle.EMPTY,
            false
        ).show(supportFragmentManager,"bottom_actualtime")
    }
}
