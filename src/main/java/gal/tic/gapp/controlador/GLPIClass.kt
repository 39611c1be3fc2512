/*
 * Application subclass that, at process start, decides whether crash and analytics reporting and
 * production mode are on and, for the Full flavor, registers two notification channels. Its
 * companion holds process-wide shared state: mutable lists of tickets, items, user ids, group
 * relations and document extensions, int-keyed type and status names, and five searchable trees
 * behind get/reset pairs. Clear and reset functions swap in new objects instead of emptying the
 * old ones, so earlier references keep the old contents.
 */
package gal.tic.gapp.controlador

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.provider.Settings
import android.util.SparseArray
import app.cyravia.util.GappSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Item
import gal.tic.gapp.elementos.SearchableCategory
import gal.tic.gapp.elementos.SearchableProfile
import gal.tic.gapp.elementos.SearchableSolutionTemplate
import gal.tic.gapp.elementos.SearchableTaskCategory
import gal.tic.gapp.elementos.SearchableTaskTemplate
import gal.tic.gapp.elementos.Ticket
import gal.tic.gapp.elementos.UserGroupRelation
import gal.tic.gapp.full.WhiteLabel.BuildConfig
import gal.tic.gapp.full.WhiteLabel.R
import kotlin.jvm.JvmStatic

/**
 * Clase con variables estaticas compartidas en la APP.
 */
class GLPIClass : Application() {
    override fun onCreate() {
        super.onCreate()
        // Recogida de datos solo fuera de compilaciones Debug y de dispositivos de Firebase Test Lab
        val device_in_test = Settings.System.getString(contentResolver, "firebase.test.lab")
        // Reporting is on only when the build type is not Debug, ignoring case, and the Test Lab
        // system setting is not "true"; when that setting is absent getString gives null, which
        // does not equal "true", so ordinary devices count as outside Test Lab.
        GappSettings.setReportingEnabled(!BuildConfig.BUILD_TYPE.equals("Debug", ignoreCase = true) && !"true".equals(
            device_in_test, ignoreCase = true
        ))
        // Production needs reporting on and betaBrach not parsing as true; toBoolean accepts only
        // "true" in any case, so "TRUE" marks a beta build and "yes" does not.
        GappSettings.setProductionEnabled(GappSettings.isReportingEnabled() && !getString(R.string.betaBrach).toBoolean())
        // When reporting is off, collection is left as configured rather than switched off here.
        if (GappSettings.isReportingEnabled()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        }
        // Channels are created only for the Full flavor; other flavors register none.
        if (BuildConfig.FLAVOR.equals("Full", ignoreCase = true)) {
            createDefaultChannel()
            createActualTimeChannel()
        }
    }

    /**
     * Metodo que crea el canal de notificaciones en Android 8 (API 26) o superior
     */
    private fun createActualTimeChannel() {
        // Channels exist from API 26 on; re-creating an existing id on each start keeps any
        // importance the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("ACTUALTIME_GAPP_CHANNEL", "ActualTime Notification", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "ActualTime Notification Channel"
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Metodo que crea el canal de notificaciones en Android 8 (API 26) o superior
     */
    private fun createDefaultChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "DEFAULT_GAPP_CHANNEL", "Canal Estandar", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "Canal de notificaciones estandar"
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * Both maps are val, so they are never replaced; entries stay until overwritten or
         * removed.
         */
        val typeNames = SparseArray<String>()
        val statusNames = SparseArray<String>()
        var userIds = ArrayList<Int>()
        var tickets = ArrayList<Ticket>()
        var items = ArrayList<Item>()
        var documentExtensions = ArrayList<String>()

        /**
         * Each tree root is private and starts as a node named "root"; its reset function builds a
         * fresh one and returns it.
         */
        private var taskCategoryRoot = SearchableTaskCategory("root")

        private var solutionTemplateRoot = SearchableSolutionTemplate("root")
        var userGroupRelations = ArrayList<UserGroupRelation>()
        var groupRelations = ArrayList<UserGroupRelation>()
        var pendingGroupRelations = ArrayList<UserGroupRelation>()

        private var profileRoot = SearchableProfile("root")

        private var categoryRoot = SearchableCategory("root")

        private var taskTemplateRoot = SearchableTaskTemplate("root")

        @JvmStatic
        fun getCategoryRoot(): SearchableCategory {
            return categoryRoot
        }

        @JvmStatic
        fun resetCategoryRoot(): SearchableCategory {
            categoryRoot = SearchableCategory("root")
            return categoryRoot
        }

        @JvmStatic
        fun getProfileRoot(): SearchableProfile {
            return profileRoot
        }

        @JvmStatic
        fun resetProfileRoot(): SearchableProfile {
            profileRoot = SearchableProfile("root")
            return profileRoot
        }

        @JvmStatic
        fun getSolutionTemplateRoot(): SearchableSolutionTemplate {
            return solutionTemplateRoot
        }

        @JvmStatic
        fun resetSolutionTemplateRoot(): SearchableSolutionTemplate {
            solutionTemplateRoot = SearchableSolutionTemplate("root")
            return solutionTemplateRoot
        }

        @JvmStatic
        fun getTaskCategoryRoot(): SearchableTaskCategory {
            return taskCategoryRoot
        }

        @JvmStatic
        fun resetTaskCategoryRoot(): SearchableTaskCategory {
            taskCategoryRoot = SearchableTaskCategory("root")
            return taskCategoryRoot
        }

        @JvmStatic
        fun getTaskTemplateRoot(): SearchableTaskTemplate {
            return taskTemplateRoot
        }

        @JvmStatic
        fun resetTaskTemplateRoot(): SearchableTaskTemplate {
            taskTemplateRoot = SearchableTaskTemplate("root")
            return taskTemplateRoot
        }

        /**
         * Metodo que comprueba si un usuario de GLPI tiene un permiso concreto
         *
         * @param userGapp Usuario de GLPI
         * @param permission Permiso a comprobar
         * @return true si tiene permiso, false en otro caso
         */
        fun hasPermission(userGapp: GlpiUser, permission: Int): Boolean {
            // Infix and binds tighter than ==, so all bits of permission must be set: with
            // ticketPermissions 11 (0b1011), permission 3 gives 11 and 3 = 3, true, while 4 gives
            // 0, false; permission 0 is always true.
            return userGapp.ticketPermissions and permission == permission
        }

        fun clearDocumentExtensions() {
            // Assigns a new list instead of calling clear, so a list handed out earlier keeps its
            // elements.
            documentExtensions = ArrayList()
        }

        fun clearItems() {
            items = ArrayList()
        }

        fun clearGroupRelations() {
            userGroupRelations = ArrayList()
            groupRelations = ArrayList()
            pendingGroupRelations = ArrayList()
        }

        fun clearTickets() {
            tickets = ArrayList()
        }

        /** Drops what the last ticket's screens cached (its items and actors) before another one opens. */
        @JvmStatic
        fun reset() {
            // Tickets, document extensions, user ids, name maps and trees are left as they are.
            clearItems()
            clearGroupRelations()
        }
    }
}
