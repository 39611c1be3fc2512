package gal.tic.gapp.vista

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NotificationAdapter
import app.callback.ApiCallback
import app.data.notification.NotificationEntity
import app.data.notification.NotificationLoader
import app.actualtime.RecyclerDividerDecoration
import gal.tic.gapp.utils.TicketLauncher
import app.cyravia.util.AppActions
import app.cyravia.util.CustomDialog
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import gal.tic.gapp.bbdd.NotificationDatabase
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import java.util.Timer
import java.util.TimerTask

// Vista para ver las notificaciones

class NotificationViewer : AppCompatActivity(), ApiCallback {

    // Vars

    private var notifications: ArrayList<NotificationEntity> = ArrayList()
    /**
     * This is only assigned on the error path with status false, before the task that dismisses it
     * is scheduled.
     */
    lateinit var loadingDialog: AlertDialog
    // Vars relacionadas con GLPI

    lateinit var userGapp: GlpiUser
    lateinit var configGapp: ConfigGapp

    /*
     *  CUANDO SE CREE se cargan de la base de datos las notificaciones locales
     *  una vez cargadas se rellena la lista
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_viewer)
        // Cogemos todos los parcelables
        configGapp = intent.getParcelableExtra("CONFIG")!!
        // Both extras are required. The !! throws on creation if CONFIG or USER is missing.
        userGapp = intent.getParcelableExtra("USER")!!

        // Obtenemos las instancias necesarias
        val instance = NotificationDatabase.getDatabase(applicationContext)

        // EventListener
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }
        // Procedemos a cargar los datos

        // Especificamos que se cargan directamente los datos de la base de datos
        NotificationLoader(instance, userGapp.userId, this, LOAD_NOTIFICATIONS).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    override fun onResponse(responseType: Int, status: Boolean, array: GlpiApiError, optData: Any?) {
        when(responseType){
            LOAD_NOTIFICATIONS -> {
                // This unchecked cast assumes the loader returns an ArrayList of entities for
                // LOAD_NOTIFICATIONS. The same list feeds the adapter and the header check below,
                // so both see identical positions.
                notifications = optData as ArrayList<NotificationEntity>
                // Configuramos el RecyclerView
                findViewById<RecyclerView>(R.id.notificationList).apply {
                    // Especificamos el tamaño fijo
                    setHasFixedSize(true)
                    // Fijamos el LayoutManager
                    layoutManager = LinearLayoutManager(this@NotificationViewer)
                    // Rellenamos el RecyclerView con el adapter
                    adapter = NotificationAdapter(this@NotificationViewer, notifications, this@NotificationViewer, userGapp, configGapp)
                    // Añadimos la decoración que distingue las cabeceras
                    this.addItemDecoration(RecyclerDividerDecoration(this, false, { position: Int ->
                        position >= 0 && position < adapter!!.itemCount && notifications[position].type.equals("header", true)
                    }))
                }
            }
            ERROR_RESPONSE -> {
                if (status){
                    // When status is true, the error message must parse as an Int. toInt throws
                    // NumberFormatException otherwise.
                    TicketLauncher.open(this, array.message.toInt(), configGapp, userGapp)
                } else {
                    // Mostramos un dialog indicando la carga
                    loadingDialog = CustomDialog.createLoadingDialog(this)
                    //Lo mostramos
                    loadingDialog.show()
                    // Hago un delay de 1 segundo para cerrar el dialog

                    val time = Timer()
                    // On ERROR_RIGHT_MISSING, optData must be an Int passed to openTicket. Any
                    // other type makes the cast throw.
                    val timer: TimerTask = object : TimerTask() {
                        override fun run() {
                            time.cancel()
                            runOnUiThread {
                                // Cuando pasa el segundo mostramos el error
                                if (array.getCode("").equals("ERROR_RIGHT_MISSING", ignoreCase = true)) {
                                    // Abrimos el ticket
                                    AppActions.requestRight(this@NotificationViewer, optData as Int)
                                } else {
                                    // Mostramos el dialog con el error
                                    CustomDialog().setPositiveButton(getString(R.string.ok), DismissListener()).setCancelable(false, null).show(this@NotificationViewer, getString(R.string.error), array, Companion.ERROR_RESPONSE)
                                }
                                // Dismiss el dialog
                                loadingDialog.dismiss()
                            }
                        }
                    }
                    // The task runs once, after 1000 ms, and posts its work to the main thread.
                    // It then dismisses the loading dialog shown just above.
                    time.schedule(timer, 1000)
                }
            }
        }


    }

    /**
     * These codes are passed to the loader and come back as responseType. Any other value falls
     * through the when and is ignored.
     */
    companion object {
        const val LOAD_NOTIFICATIONS = 0x00
        const val ERROR_RESPONSE = 0x01
    }

    internal class DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // A null dialog throws here.
            dialog!!.dismiss()
        }

    }


}
