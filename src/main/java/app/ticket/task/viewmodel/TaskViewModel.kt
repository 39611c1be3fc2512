package app.ticket.task.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import app.cyravia.helper.HtmlUtils

import app.calendar.CalendarEvent

import app.model.RcsPart

import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser

/**
 * State for the task screen; bindTaskInfo fills the ticket and asset fields in one pass from a
 * task record and its calendar event.
 */
class TaskViewModel: ViewModel() {
    // usuario
    var user = MutableLiveData<GlpiUser>()

    // configuracion de la app
    var config = MutableLiveData<ConfigGapp>()

    // estado general de la actividad
    var status = MutableLiveData<Int>()

    // estado cargando
    var loading = MutableLiveData<Boolean>()

    // dimensiones
    var dimensions = MutableLiveData<Pair<Int, Int>>()

    // ID del ticket
    var ticketId = MutableLiveData<Int>()

    // datos del ticket y de la tarea
    //   ticket_title : Título del ticket
    //   ticket_content : Descripción del ticket
    //   ticket_intervention_type : Tipo de intervención del ticket
    //   eventCode : ID del evento de la tarea
    var ticketTitle = MutableLiveData<String>()

    var ticketContent = MutableLiveData<String>()

    var interventionType = MutableLiveData<Int>()

    var eventCode = MutableLiveData<Int>()

    // datos para pintar la sección de resumen del ticket
    //   task_content : Contenido de la tarea
    //   userName : Nombre del usuario
    //   helper : Técnico que acompaña
    //   driver_name : Conductor
    //   vehicle_plate : Matrícula
    //   assigned_name : Usuario asignado al ticket
    //   agency : Agencia del ticket
    //   requester_login : Login del solicitante
    //   requester_name : Nombre del solicitante
    //   requester_phone : Teléfono del solicitante
    //   ticket_location : Ubicación del ticket
    //   ticket_entity : Entidad del ticket
    //   distance : Distancia en km
    var taskContent = MutableLiveData<CharSequence>()

    var userName = MutableLiveData<String>()

    var helper = MutableLiveData<String>()

    var driverName = MutableLiveData<String>()

    var vehiclePlate = MutableLiveData<String>()

    var assignedName = MutableLiveData<String>()

    var agency = MutableLiveData<String>()

    var requesterLogin = MutableLiveData<String>()

    var requesterName = MutableLiveData<String>()

    var requesterPhone = MutableLiveData<String>()

    var ticketLocation = MutableLiveData<String>()

    var ticketEntity = MutableLiveData<String>()

    var distance = MutableLiveData<String>()

    // datos para pintar la sección de resumen del activo
    //   item_name : Nombre del activo
    //   item_id : ID del activo
    //   item_model_name : Modelo del activo
    //   item_serial : Número de serie del activo
    //   item_type_name : Tipo del activo
    //   contract_num : Número de contrato
    var itemName = MutableLiveData<String>()

    var itemId = MutableLiveData<Int>()

    var itemModelName = MutableLiveData<String>()

    var itemSerial = MutableLiveData<String>()

    var itemTypeName = MutableLiveData<String>()

    var contractNum = MutableLiveData<String>()

    // lista de elementos, su número y una etiqueta
    var items = MutableLiveData<ArrayList<RcsPart>>()

    var count = MutableLiveData<Int>()

    var label = MutableLiveData<String>()

    var priority = MutableLiveData<Int>()

    var resolveState = MutableLiveData<Boolean>()

    var interventionState = MutableLiveData<Boolean>()

    var techDescriptionText = MutableLiveData<String>()

    var observationText = MutableLiveData<String>()

    var mode = MutableLiveData<Int>()

    var resolveFlag = MutableLiveData<Boolean>()

    var interventionFlag = MutableLiveData<Boolean>()

    var primaryNote = MutableLiveData<String>()

    var secondaryNote = MutableLiveData<String>()

    // función para establecer el valor por defecto " --- " de campos optativos vacíos o no informados
    private fun JsonElement.toDisplayText(): String = when (this::class.java) {
        // Matches on the exact runtime class, so a subclass of JsonNull or JsonPrimitive falls to the else branch. A
        // JsonNull always shows " --- ".
        JsonNull::class.java -> " --- "
        // A primitive whose text is blank or only whitespace also shows " --- ", as does any other type.
        JsonPrimitive::class.java -> this.getAsString().ifBlank { " --- " }
        else -> " --- "
    }

    // función trigger para carga de datos en el viewModel
    fun bindTaskInfo(taskInfo: JsonObject, taskEvent: CalendarEvent) {

        // datos del ticket y de la tarea
        ticketId.setValue(taskInfo.get("ticket_id").getAsInt())
        // The title, the content and the numeric ids below get no " --- " fallback, unlike the
        // summary fields.
        ticketTitle.setValue(taskInfo.get("ticket_title").getAsString())
        ticketContent.setValue(taskInfo.get("ticket_content").getAsString())
        interventionType.setValue(taskInfo.get("ticket_intervention_type").getAsInt())
        // The event code comes from the calendar event, not from taskInfo.
        eventCode.setValue(taskEvent.taskId)

        // datos para pintar la sección de resumen del ticket
        taskContent.setValue(HtmlUtils.fromHtml(taskInfo.get("task_content").getAsString()))
        // This is read from user when bindTaskInfo runs; the ?. passes a null from user.getValue()
        // through as a null name.
        userName.setValue(user.getValue()?.name)
        helper.setValue(taskInfo.get("helper").toDisplayText())
        driverName.setValue(taskInfo.get("driver_name").toDisplayText())
        vehiclePlate.setValue(taskInfo.get("vehicle_plate").toDisplayText())
        assignedName.setValue(taskInfo.get("assigned_name").toDisplayText())
        agency.setValue(taskInfo.get("agency").toDisplayText())
        requesterLogin.setValue(taskInfo.get("requester_login").toDisplayText())
        requesterName.setValue(taskInfo.get("requester_name").toDisplayText())
        requesterPhone.setValue(taskInfo.get("requester_phone").toDisplayText())
        ticketLocation.setValue(taskInfo.get("ticket_location").toDisplayText())
        ticketEntity.setValue(taskInfo.get("ticket_entity").toDisplayText())
        // The unit is added after the fallback, so "12.5" shows as "12.5 km" and a missing value
        // as " ---  km".
        distance.setValue("${taskInfo.get("distance").toDisplayText()} km")

        // datos para pintar la sección de resumen del activo
        itemName.setValue(taskInfo.get("item_name").toDisplayText())
        itemId.setValue(taskInfo.get("item_id").let { if (it is JsonNull) 0 else it.getAsInt() })
        itemModelName.setValue(taskInfo.get("item_model_name").toDisplayText())
        itemSerial.setValue(taskInfo.get("item_serial").toDisplayText())
        // The type name is HTML-decoded before the blank check, so markup that renders to nothing
        // also shows " --- ". A value that is not a primitive shows " --- " without decoding.
        itemTypeName.setValue(if (taskInfo.get("item_type_name") is JsonPrimitive) HtmlUtils.fromHtml(taskInfo.get("item_type_name").getAsString()).ifBlank { null }?.toString() ?: " --- " else " --- ")
        contractNum.setValue(taskInfo.get("contract_num").toDisplayText())

        // estado inicial del viewmodel
        status.setValue(0)
    }
}
