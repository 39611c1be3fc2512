package gal.tic.gapp.vista

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import gal.tic.gapp.full.WhiteLabel.R.id as ViewIds
import app.adapter.ItemDetailAdapter
import app.callback.ApiCallback
import app.cyravia.helper.DateFormats
import app.cyravia.task.ItemDetailsTask
import app.cyravia.util.AppUtils
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Item
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.format.FormatStyle
import java.util.Locale

/**
 * Actividad que muestra los datos detallados de un activo de GLPI.
 *
 *  Datos del Activo que muestra:
 *
 *  -Nombre
 *
 *  -Tipo
 *
 *  -Tipo de equipo
 *
 *  -Fabricante
 *
 *  -Modelo
 *
 *  -Número de serie
 *
 *  -Número de inventario
 *
 *  -Ubicación
 *
 *  -Fecha de alta
 *
 *  -Última actualización
 *
 * @property type Tipo de activo
 * @property name Nombre del activo
 * @property id Identificador del activo en Glpi
 * @property icon Icono a mostrar para el tipo de activo
 * @property userGapp Usuario del sistema.
 * @property configGapp Configuración por defecto de la aplicación.
 * @property link Url de la API que devuelve los datos del activo.
 *
 */
class ItemActivity : BaseActivity(), ApiCallback {

    lateinit var type: String
    lateinit var name: String
    var icon = 0
    var id = 0
    lateinit var userGapp: GlpiUser
    lateinit var configGapp: ConfigGapp
    lateinit var link: String

    /**
     * Método principal. Carga la configuración inicial de la actividad.
     * Muestra el nombre del activo, el tipo, el icono y su identificador en glpi.
     * Ejecuta {@link ItemDetailsTask} para obtener los datos del activo.
     * @param savedInstanceState
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)
        // Coge el toolbar de la actividad.
        val toolbar = findViewById<Toolbar>(R.id.item_toolbar)
        setSupportActionBar(toolbar)
        // Recupera los datos enviados desde la actividad anterior.
        type = intent.getStringExtra("type")!!
        name = intent.getStringExtra("name")!!
        link = intent.getStringExtra("link")!!
        id = intent.getIntExtra("id", 0)
        icon = intent.getIntExtra("icon", 0)
        userGapp = intent.getParcelableExtra<GlpiUser>("USER")!!
        configGapp = intent.getParcelableExtra<ConfigGapp>("CONFIG")!!
        // Coge el icono y del tipo de activo lo coloca en la miniatura.
        findViewById<ImageView>(ViewIds.item_icon).setImageDrawable(ContextCompat.getDrawable(this, icon))
        findViewById<ImageView>(ViewIds.item_icon).setBackgroundColor(
            Color.parseColor(
                "#90FFFFFF"
            )
        )
        // Coge el nombre del activo y lo muestra.
        val assetName = findViewById<TextView>(ViewIds.item_title)
        assetName.text = name
        // Coge el tipo y el id del activo y los muestra.
        val assetId = findViewById<TextView>(ViewIds.item_subtitle)
        // The subtitle shows the type and then the GLPI id, for example "Computer #42".
        assetId.text = "$type #$id"

        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
        }
        // Ejecuta una tarea asincrona para recuperar los datos detallados del activo.
        ItemDetailsTask(link, this, 0, userGapp, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Método ejecutado por {@link ItemDetailsTask}.
     * Recibe los datos del activo en caso de que las peticiones a la API hayan tenido éxito.
     * Crea un array con los campos a mostrar del activo.
     * Omite los campos vacíos o igual a cero.
     * Muestra los campos en un RecyclerView.
     * @param id Id de la tarea. Se corresponde con el id de método al que pertenece.
     * @param isSuccess Indica si la tarea se ha ejecutado con éxito y la respuesta se ha obtenido correctamente.
     * @param glpiApiError Datos a procesar.
     * @param extra
     */
    override fun onResponse(
        id: Int,
        isSuccess: Boolean,
        glpiApiError: GlpiApiError,
        extra: Any?
    ) {
        if (isSuccess) {
            // Crea un array en el que se almacenarán los campos a mostrar.
            val itemFields = ArrayList<Item.Field>()
            // Procesa la respuesta de la API
            val data = JsonParser.parseString(glpiApiError.getErrorHeader("{}"))
            // The text from getErrorHeader must be a JSON object, because Gson's asJsonObject
            // throws on an array or a primitive.
            val json = data.asJsonObject
            // Extrae los datos del objeto
            addField("name", getString(R.string.glpi_original_name), 1, json, itemFields)
            addField(
                "computertypes_id",
                getString(R.string.glpi_original_type),
                2,
                json,
                itemFields
            )
            // This shares field id 2 with computertypes_id, so both type fields carry the same id
            // if both are present.
            addField(
                "softwarecategories_id",
                getString(R.string.glpi_original_category),
                2,
                json,
                itemFields
            )
            // Software labels manufacturers_id as publisher, and every other type labels it as
            // manufacturer. Both use field id 4.
            if (type == "Software") {
                addField(
                    "manufacturers_id",
                    getString(R.string.glpi_original_publisher),
                    4,
                    json,
                    itemFields
                )
            } else {
                addField(
                    "manufacturers_id",
                    getString(R.string.glpi_original_manufacturer),
                    4,
                    json,
                    itemFields
                )
            }
            addField(
                "computermodels_id",
                getString(R.string.glpi_original_model),
                5,
                json,
                itemFields
            )
            addField(
                "serial",
                getString(R.string.glpi_original_serial_number),
                3,
                json,
                itemFields
            )
            addField(
                "otherserial",
                getString(R.string.glpi_original_inventory_number),
                7,
                json,
                itemFields
            )
            addField(
                "locations_id",
                getString(R.string.glpi_original_location),
                6,
                json,
                itemFields
            )
            // With isDate true, the stored value is reformatted for the device locale and time
            // zone instead of being shown as received.
            addField(
                "date_creation",
                getString(R.string.glpi_original_creation_date),
                8,
                json,
                itemFields,
                true
            )
            addField(
                "date_mod",
                getString(R.string.glpi_original_last_update),
                9,
                json,
                itemFields,
                true
            )
            addField("comment", getString(R.string.glpi_original_comments), 10, json, itemFields)
            // Muestra los datos en un RecyclerView.
            val itemDetailsRV = findViewById<RecyclerView>(ViewIds.item_recyclerview)
            itemDetailsRV.setHasFixedSize(true)
            itemDetailsRV.setLayoutManager(LinearLayoutManager(this))
            // The adapter is attached only after a successful response, so the list stays empty
            // until then.
            itemDetailsRV.setAdapter(ItemDetailAdapter(itemFields, icon, type, this))
        } else {
            // Si ha habido un error, muestra el mensaje y finaliza la actividad.
            AppUtils.showToast(this, glpiApiError.getErrorMessage())
            // On failure the message is shown and the activity closes, so there is no retry from
            // this screen.
            finish()
        }
    }

    /**
     * Crea un objeto {@link Item.Field} con el campo recibido.
     * Cada uno es un elemento a mostrar en el RecyclerView.
     * @param field Campo del objeto.
     * @param title Nombre a mostrar.
     * @param id ldentificador del campo.
     * @param json Objeto con los datos del activo.
     * @param itemFields Array donde se almacena el campo.
     * @param isDate Indica si el campo es de tipo Date.
     */
    private fun addField(
        field: String,
        title: String,
        id: Int,
        json: JsonObject,
        itemFields: ArrayList<Item.Field>,
        isDate: Boolean = false
    ) {
        //El campo es null, lo ignora.
        if (json.get(field) == null) {
            return
        }
        // Los campos de tipo JsonNull no se añaden, pero se quitan del objeto.
        val tipo = json.get(field)
        // Once a field is present, only a value of type JsonNull or one that reaches itemFields.add gets
        // to the remove call below.
        if (tipo !is JsonNull) {
            // El campo está vacío o es cero, lo ignora.
            if (json.get(field).asString == "0" || json.get(field).asString == "") {
                // This return also skips the remove call below, so a "0" or empty value stays in
                // json.
                return
            }
            // Si es fecha, obtiene los valores del campo a mostrar.
            // Dependiendo del formato de fecha, lo formatea de una forma o otra.
            val value: String = if (!isDate) {
                json.get(field).asString
            } else {
                // The value is first parsed as a date-time and shown as a long date with a short
                // time. If that throws DateTimeParseException, it is parsed again as a date only.
                try {
                    val date = LocalDateTime.parse(json.get(field).asString, DateFormats.dateTimeFormatter())
                    date.format(
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT)
                        .withLocale(Locale.getDefault())
                        .withZone(ZoneId.systemDefault()))
                } catch (e: DateTimeParseException) {
                    // If the value also fails the date-only format, DateTimeParseException is
                    // thrown out of this catch and out of onResponse.
                    val date = LocalDate.parse(json.get(field).asString, DateFormats.dateFormat())
                    // A value parsed as a date only has no time part, so only the long date is
                    // shown.
                    date.format(
                        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                        .withLocale(Locale.getDefault())
                        .withZone(ZoneId.systemDefault()))
                }
            }
            // Añade el campo al array.
            itemFields.add(Item.Field(field, title, value, id))
        }
        // Lo borra del objeto.
        json.remove(field)
    }

}
