/*
 * Parcelable holder of server connection settings and app options. Computed properties join
 * protocol, host and apiPath into URLs, and the add methods fill a SparseArray of Plugin entries,
 * each under its own fixed integer key. The Parcel constructor and writeToParcel must mirror each
 * other in field order. The timeout getter turns seconds into milliseconds, and writeToParcel
 * divides them back, so a round trip keeps the stored seconds.
 */
package gal.tic.gapp.elementos

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

class ConfigGapp: Parcelable {
    var protocol: String = ""
    var host: String = ""
    var apiPath: String = "apirest.php"
    var glpiVersion: String = ""
    var priorityColors = SparseArray<String>()
    /**
     * The add methods below assign keys 1 to 8; calling one twice replaces the entry under that
     * key rather than adding a second.
     */
    var plugins = SparseArray<Plugin>()
    /**
     * These defaults apply until the Parcel constructor overwrites them.
     */
    var startTime: LocalTime = LocalTime.parse("08:00")
    var endTime: LocalTime = LocalTime.parse("20:00")
    var maxUploadSize: Int = 0
    var debugMode: Boolean = false
    var notificationsEnabled: Boolean = false
    // Set in seconds, read in milliseconds (5000 when unset).
    var timeout: Int = 0
        get() = if (field == 0) 5000 else (field * 1000)
    var maxRetries: Int = 0

    /**
     * baseUrl is protocol, "://", host and a trailing slash; apiUrl is the same with apiPath
     * appended, and hostAndPath drops the scheme.
     */
    val baseUrl: String
        get() = "$protocol://$host/"

    val apiUrl: String
        get() = "$protocol://$host/$apiPath"

    val hostAndPath: String
        get() = "$host/$apiPath"

    /**
     * The empty constructor leaves every property at its default, which is where the Parcel
     * constructor starts.
     */
    constructor()

    /**
     * Reads must follow writeToParcel field by field: protocol, host, apiPath, maxUploadSize, glpiVersion,
     * priorityColors, plugins, two flag bytes, timeout, maxRetries, then the two times.
     */
    constructor(parcel: Parcel) : this() {
        protocol = parcel.readString().toString()
        host = parcel.readString().toString()
        apiPath = parcel.readString().toString()
        maxUploadSize = parcel.readInt()
        glpiVersion = parcel.readString().toString()
        priorityColors = parcel.readSparseArray(ClassLoader.getSystemClassLoader())!!
        plugins = parcel.readSparseArray(Plugin::class.java.classLoader)!!
        // Flags come back true for any non-zero byte, matching the 1 or 0 written.
        debugMode = parcel.readByte() != 0.toByte()
        notificationsEnabled = parcel.readByte() != 0.toByte()
        // The stored value is the seconds written by writeToParcel, so the getter again returns
        // milliseconds.
        timeout = parcel.readInt()
        maxRetries = parcel.readInt()
        startTime = LocalTime.parse(parcel.readString())
        endTime = LocalTime.parse(parcel.readString())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(protocol)
        parcel.writeString(host)
        parcel.writeString(apiPath)
        parcel.writeInt(maxUploadSize)
        parcel.writeString(glpiVersion)
        parcel.writeSparseArray(priorityColors)
        parcel.writeSparseArray(plugins)
        parcel.writeByte(if (debugMode) 1 else 0)
        parcel.writeByte(if (notificationsEnabled) 1 else 0)
        // timeout is read through its getter here, so dividing by 1000 gives seconds: a stored 30
        // reads as 30000 and is written as 30, while an unset 0 reads as 5000 and is written as 5,
        // so it comes back as 5.
        parcel.writeInt(timeout / 1000)
        parcel.writeInt(maxRetries)
        // Times are written as hours and minutes only, which LocalTime.parse reads back; seconds
        // are not kept, so 08:30:45 returns as 08:30.
        parcel.writeString(startTime.format(DateTimeFormatter.ofPattern("HH:mm")))
        parcel.writeString(endTime.format(DateTimeFormatter.ofPattern("HH:mm")))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConfigGapp> {
        override fun createFromParcel(parcel: Parcel): ConfigGapp {
            return ConfigGapp(parcel)
        }

        override fun newArray(size: Int): Array<ConfigGapp?> {
            return arrayOfNulls(size)
        }
    }
    /**
     * <h1><b>Adds the Actualtime plugin.</b></h1>
     */
    fun addActualtimePlugin() {
        // Stored under key 5. SparseArray keeps its keys sorted, so each plugin's position by
        // index depends on its key, not on the order the add methods run in.
        plugins.append(5, Plugin(
            R.drawable.logo_plugin_actualtime, "Examplesoft", "Actualtime",
            "actualtime",
            Uri.parse("https://vendor.example/project/actualtime-plugin-glpi/"),
            Uri.parse("https://vendor.example/"), null
        ))
    }

    /**
     * <h1><b>Adds the Behaviors plugin.</b></h1>
     */
    fun addBehavioursPlugin() {
        plugins.append(4, Plugin(
            R.drawable.logo_plugin_tam,
            "Jane Sample, John Sample",
            "Behaviours",
            "behaviors",
            Uri.parse("https://forge.glpi-project.org/projects/behaviors"),
            Uri.EMPTY, null
        ))
    }

    /**
     * <h1><b>Adds the Credits plugin.</b></h1>
     */
    fun addCreditPlugin() {
        plugins.append(6, Plugin(
            R.mipmap.credit_logo,
            "Teclib'",
            "Credit vouchers",
            "credit",
            Uri.parse("https://github.com/pluginsGLPI/credit"),
            Uri.parse("http://www.teclib.com/"),
            "https://raw.githubusercontent.com/pluginsGLPI/credit/develop/plugin-icon2.png"
        ))
    }

    /**
     * <h1><b>Adds the Essentials plugin.</b></h1>
     */
    fun addGappEssentialsPlugin() {
        plugins.append(1, Plugin(
            R.drawable.logo_plugin_gappessential, "Examplesoft", "GAPP Essentials",
            "gappessentials",
            Uri.parse("https://vendor.example/gappessentials/"), Uri.parse("https://vendor.example/"), null
        ))
    }

    /**
     * <h1><b>Adds the eXtended plugin.</b></h1>
     */
    fun addGappExtendedPlugin() {
        plugins.append(2, Plugin(
            R.drawable.logo_plugin_gappextended, "Examplesoft", "GAPP eXtended",
            "gappextended",
            Uri.parse("https://vendor.example/gappessentials/"), Uri.parse("https://vendor.example/"), null
        ))
    }

    /**
     * <h1><b>Adds the FusionInventory plugin.</b></h1>
     */
    fun addFusionInventoryPlugin() {
        plugins.append(7, Plugin(
            R.mipmap.fusion_logo,
            "Alex Sample & FusionInventory team",
            "Fusion Inventory",
            "fusioninventory",
            Uri.parse("https://github.com/fusioninventory"),
            Uri.parse("http://fusioninventory.org/"), null
        ))
    }

    /**
     * <h1><b>Adds the client plugin.</b></h1>
     */
    fun addClientPlugin() {
        // Unlike the other add methods, this passes 0 as the first argument, where the others pass
        // a drawable or mipmap resource id.
        plugins.append(8, Plugin(
            0, "Examplesoft", "SampleClient", "rcsangola",
            Uri.parse("https://vendor.example/gappessentials/"), Uri.parse("https://vendor.example/"),
            "https://client.example/assets/images/logo-dark.png"
        ))
    }

    /**
     * <h1><b>Adds the TAM plugin.</b></h1>
     */
    fun addTamPlugin() {
        // Key 3; this passes the same drawable as its first argument as addBehavioursPlugin does.
        plugins.append(3, Plugin(
            R.drawable.logo_plugin_tam, "Examplesoft", "TAM", "tam",
            Uri.parse("https://vendor.example/project/tam/"), Uri.parse("https://vendor.example/"), null
        ))
    }

}
