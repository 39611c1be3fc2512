/*
 * Holds the LiveData state of one task: a waypoint snapshot, an actual-time snapshot and a numeric
 * status derived from them. startTask resets the state with postValue. applyTaskJson replaces both
 * snapshots from a server JSON object and then recomputes statusCode. The update and copy methods
 * adjust the current actual-time snapshot in place. applyTaskJson reads ticketId and taskId with
 * !!, so both must hold values before it runs.
 */
package app.actualtime

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.cyravia.helper.DateFormats
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.WaypointInstant
import org.threeten.bp.LocalDateTime

class TaskViewModel: ViewModel() {
    var actualTimeInstant = MutableLiveData<ActualtimeInstant>()
    var waypoint = MutableLiveData<WaypointInstant>()
    var statusCode = MutableLiveData<Int>()
    var glpiUser = MutableLiveData<GlpiUser>()
    var configGapp = MutableLiveData<ConfigGapp>()
    var ticketId = MutableLiveData<Int>()
    var statusMessage = MutableLiveData<String>()
    var taskId = MutableLiveData<Int>()
    var stepCount = MutableLiveData<Int>()
    var timerRunning = MutableLiveData<Boolean>()
    var locationRequest = MutableLiveData<Boolean>()

    /**
     * Mutates the current object in place without setValue, so observers are not notified, and
     * does nothing if no instant is set; offsetTime becomes now.
     */
    fun updateActualTime(newInstantActualtime: ActualtimeInstant){
        actualTimeInstant.value?.apply {
            runningTimer = newInstantActualtime.runningTimer
            actiontime = newInstantActualtime.actiontime
            offsetTime = LocalDateTime.now()
        }

    }

    /**
     * Same in-place update, but the incoming offsetTime is kept.
     */
    fun copyActualTime(newInstantActualtime: ActualtimeInstant){
        actualTimeInstant.value?.apply {
            runningTimer = newInstantActualtime.runningTimer
            actiontime = newInstantActualtime.actiontime
            offsetTime = newInstantActualtime.offsetTime
        }

    }

    /**
     * The waypoint sets 0, 1 or 2 first, and the actual-time instant, when set, overrides it: a
     * waypoint with actiontime 120 and a running timer gives 2, then 3. Active observers can see
     * both values; with neither set the code is left unchanged.
     */
    fun updateStatusCode(){
        waypoint.value?.let {
            if(it.actiontime !=0)                   statusCode.value = 2
            else if(it.runningTimer)             statusCode.value = 1
            else                                    statusCode.value = 0
        }
        actualTimeInstant.value?.let{
            if(it.finishTask)                       statusCode.value = 5
            else if(it.runningTimer)             statusCode.value = 3
            else if(it.actiontime !=0)              statusCode.value = 4
            else                                    statusCode.value = 2
        }
    }

    /**
     * Resets the live data for the task with the received id
     */
    fun startTask(taskId:Int){
        // postValue delivers later on the main thread, so reads of .value see these resets only
        // after that.
        statusCode.postValue(0)
        ticketId.postValue(0)
        statusMessage.postValue("Returning base")
        waypoint.postValue(
            WaypointInstant(
                taskId,
                taskId,
                0,
                0,
                false,
                LocalDateTime.now(),
                WaypointInstant.WaypointType.WAYPOINT_ROUND,
                finishTask = false,
                finalTimer = 0
            )
        )
        this.taskId.postValue(taskId)
    }

    fun applyTaskJson(obj: JsonObject){
        // Only an explicit JSON null gives a null waypoint; a missing key passes this check and
        // fails at asJsonObject. Setting .value requires the main thread.
        waypoint.value = if(obj.get("waypoint") !is JsonNull){
            WaypointInstant(
            obj
                .get("waypoint")
                .asJsonObject
                .get("glpi_task_id")
                .asInt,
            if( obj
                    .get("waypoint")
                    .asJsonObject
                    .get("gapp_task_id")
                    .asInt == 0){ //Si es 0, tomamos el de Glpi
                obj
                    .get("waypoint")
                    .asJsonObject
                    .get("glpi_task_id")
                    .asInt
            } else { // Si es distinto a 0, tomamos el gapp_task_id
                obj
                    .get("waypoint")
                    .asJsonObject
                    .get("gapp_task_id")
                    .asInt
            },
            ticketId.value!!,
            obj
                .get("waypoint")
                .asJsonObject
                .get("actiontime")
                .asInt,
            obj
                .get("waypoint")
                .asJsonObject
                .get("date_end") is JsonNull,
            LocalDateTime.parse(obj
                .get("waypoint")
                .asJsonObject
                .get("date_start")
                .asString,
                DateFormats.dateTimeFormatter()),
            WaypointInstant.WaypointType.values().first {
                // first throws NoSuchElementException when no WaypointType code matches the type
                // field.
                it.code == obj
                    .get("waypoint")
                    .asJsonObject
                    .get("type")
                    .asInt

            },
                obj
                    .get("waypoint")
                    .asJsonObject
                    .get("date_end") !is JsonNull,
            if (obj
                    .get("waypoint")
                    .asJsonObject
                    .get("date_end") is JsonNull){
                // date_end decides the last two arguments: when it is present the waypoint is
                // finished and its actiontime becomes the final timer, otherwise 0.
                0
            }else{
                obj
                    .get("waypoint")
                    .asJsonObject
                    .get("actiontime")
                    .asInt
            }
            )}else{
                null
        }

        // The value is replaced rather than mutated, so observers are notified; the offset starts
        // now, and the last two arguments are fixed at false and 0.
        actualTimeInstant.value =
            ActualtimeInstant(
                taskId.value!!,
                ticketId.value!!,
                obj
                    .get("actualtime")
                    .asJsonObject
                    .get("time")
                    .asInt,
                obj
                    .get("actualtime")
                    .asJsonObject
                    .get("timer_active")
                    .asBoolean,
                LocalDateTime.now(),
                false,
                0
            )
        // Runs after both snapshots are set, so the actual-time instant decides the final code.
        updateStatusCode()
    }
}
