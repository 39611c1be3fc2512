package app.ticket.task.viewmodel

import b.x.g0
import b.x.t0

import c.c.e.l
import c.c.e.m
import c.c.e.n
import c.c.e.p

import app.cyravia.helper.HtmlUtils

import app.calendar.CalendarEvent

import app.model.RcsPart

import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser

/**
 * State for the task screen; bindTaskInfo fills the ticket and asset fields in one pass from a
 * task record and its calendar event.
 */
class TaskViewModel: t0() {
    // usuario
    var user = g0<GlpiUser>()

    // configuracion de la app
    var config = g0<ConfigGapp>()

    // estado general de la actividad
    var status = g0<Int>()

    // estado cargando
    var loading = g0<Boolean>()

    // dimensiones
    var dimensions = g0<Pair<Int, Int>>()

    // ID del ticket
    var ticketId = g0<Int>()

    // datos del ticket y de la tarea
    //   ticket_title : Título del ticket
    //   ticket_content : Descripción del ticket
    //   ticket_intervention_type : Tipo de intervención del ticket
    //   eventCode : ID del evento de la tarea
    var ticketTitle = g0<String>()

    var ticketContent = g0<String>()

    var interventionType = g0<Int>()

    var eventCode = g0<Int>()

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
    var taskContent = g0<CharSequence>()

    var userName = g0<String>()

    var helper = g0<String>()

    var driverName = g0<String>()

    var vehiclePlate = g0<String>()

    var assignedName = g0<String>()

    var agency = g0<String>()

    var requesterLogin = g0<String>()

    var requesterName = g0<String>()

    var requesterPhone = g0<String>()

    var ticketLocation = g0<String>()

    var ticketEntity = g0<String>()

    var distance = g0<String>()

    // datos para pintar la sección de resumen del activo
    //   item_name : Nombre del activo
    //   item_id : ID del activo
    //   item_model_name : Modelo del activo
    //   item_serial : Número de serie del activo
    //   item_type_name : Tipo del activo
    //   contract_num : Número de contrato
    var itemName = g0<String>()

    var itemId = g0<Int>()

    var itemModelName = g0<String>()

    var itemSerial = g0<String>()

    var itemTypeName = g0<String>()

    var contractNum = g0<String>()

    // lista de elementos, su número y una etiqueta
    var items = g0<ArrayList<RcsPart>>()

    var count = g0<Int>()

    var label = g0<String>()

    var priority = g0<Int>()

    var appSelected = g0<Boolean>()

    var calendarSelected = g0<Boolean>()

    var resetLabel = g0<String>()

    var actionLabel = g0<String>()

    var mode = g0<Int>()

    var noteEnabled = g0<Boolean>()

    var closeTicket = g0<Boolean>()

    var primaryNote = g0<String>()

    var secondaryNote = g0<String>()

    // función para establecer el valor por defecto " --- " de campos optativos vacíos o no informados
    private fun l.toDisplayText(): String = when (this::class.java) {
        // Matches on the exact runtime class, so a subclass of m or p falls to the else branch. An
        // m always shows " --- ".
        m::class.java -> " --- "
        // A p whose text is blank or only whitespace also shows " --- ", as does any other type.
        p::class.java -> this.z().ifBlank { " --- " }
        else -> " --- "
    }

    // función trigger para carga de datos en el viewModel
    fun bindTaskInfo(taskInfo: n, taskEvent: CalendarEvent) {

        // datos del ticket y de la tarea
        ticketId.q(taskInfo.O("ticket_id").o())
        // The title, the content and the numeric ids below get no " --- " fallback, unlike the
        // summary fields.
        ticketTitle.q(taskInfo.O("ticket_title").z())
        ticketContent.q(taskInfo.O("ticket_content").z())
        interventionType.q(taskInfo.O("ticket_intervention_type").o())
        // The event code comes from the calendar event, not from taskInfo.
        eventCode.q(taskEvent.taskId)

        // datos para pintar la sección de resumen del ticket
        taskContent.q(HtmlUtils.fromHtml(taskInfo.O("task_content").z()))
        // This is read from user when bindTaskInfo runs; the ?. passes a null from user.f()
        // through as a null name.
        userName.q(user.f()?.name)
        helper.q(taskInfo.O("helper").toDisplayText())
        driverName.q(taskInfo.O("driver_name").toDisplayText())
        vehiclePlate.q(taskInfo.O("vehicle_plate").toDisplayText())
        assignedName.q(taskInfo.O("assigned_name").toDisplayText())
        agency.q(taskInfo.O("agency").toDisplayText())
        requesterLogin.q(taskInfo.O("requester_login").toDisplayText())
        requesterName.q(taskInfo.O("requester_name").toDisplayText())
        requesterPhone.q(taskInfo.O("requester_phone").toDisplayText())
        ticketLocation.q(taskInfo.O("ticket_location").toDisplayText())
        ticketEntity.q(taskInfo.O("ticket_entity").toDisplayText())
        // The unit is added after the fallback, so "12.5" shows as "12.5 km" and a missing value
        // as " ---  km".
        distance.q("${taskInfo.O("distance").toDisplayText()} km")

        // datos para pintar la sección de resumen del activo
        itemName.q(taskInfo.O("item_name").toDisplayText())
        itemId.q(taskInfo.O("item_id").o())
        itemModelName.q(taskInfo.O("item_model_name").toDisplayText())
        itemSerial.q(taskInfo.O("item_serial").toDisplayText())
        // The type name is HTML-decoded before the blank check, so markup that renders to nothing
        // also shows " --- ". A value that is not an n shows " --- " without decoding.
        itemTypeName.q(if (taskInfo.O("item_type_name") is n) HtmlUtils.fromHtml(taskInfo.O("item_type_name").z()).ifBlank { null }?.toString() ?: " --- " else " --- ")
        contractNum.q(taskInfo.O("contract_num").toDisplayText())

        // estado inicial del viewmodel
        status.q(0)
    }
}
