/*
 * Applies a server's plugin list to a ConfigGapp, registering plugins and writing each one's state
 * and version into a fixed slot of its plugins list. applyPluginStates adds the extended plugin
 * first. It then walks the array and matches each entry by its directory name. For each match it
 * adds that plugin and overwrites the slot's state, which is forced to a fixed value when the
 * version is too old or the base URL fails SecretHolder.matchesSecret. After the loop, an inactive
 * extended plugin triggers resetPlugins.
 */
package app.cyravia.helper

import app.cyravia.util.SecretHolder
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.ConfigGapp

class PluginSync {
    companion object {
        @JvmStatic
        fun applyPluginStates(
            array: JsonArray,
            configGapp: ConfigGapp
        ) {
            // Always true, so the essentials plugin is never added here
            val isFullSync = "Full".equals("full", ignoreCase = true)
            if (!isFullSync) {
                configGapp.addGappEssentialsPlugin()
            }
            // Added before the loop because the gappextended branch writes plugins[2] without
            // adding that plugin itself.
            configGapp.addGappExtendedPlugin()
            for (element in array) {
                val json = element.asJsonObject
                // Unlisted directories are skipped, as the when has no else branch; a missing
                // directory, state or version field throws and stops the remaining entries.
                when (json["directory"].asString) {
                    "tam" -> {
                        configGapp.addTamPlugin()
                        // The server's state is copied only when the base URL passes
                        // matchesSecret; otherwise the slot gets state 20 and keeps its version.
                        if (SecretHolder.matchesSecret(configGapp.baseUrl)) {
                            configGapp.plugins[3].state = json["state"].asInt
                            configGapp.plugins[3].version = json["version"].asString
                            // An old version overrides the copied state: a reported 1.0.9 parses
                            // below 1.1.0, so state becomes 6, while 1.1.0 itself keeps the
                            // server's value.
                            if (VersionUtils.parseVersion(json["version"].asString) < VersionUtils.parseVersion("1.1.0"))
                                configGapp.plugins[3].state = 6
                        } else {
                            configGapp.plugins[3].state = 20
                        }
                    }

                    "gappextended" -> {
                        // Every branch writes a fixed index (2 here, 3 to 8 elsewhere), so these
                        // indexes must stay in step with where ConfigGapp holds each plugin.
                        configGapp.plugins[2].state = json["state"].asInt
                        configGapp.plugins[2].version = json["version"].asString
                        if (VersionUtils.parseVersion(json["version"].asString) < VersionUtils.parseVersion("1.4.1"))
                            configGapp.plugins[2].state = 6
                    }

                    "behaviors" -> {
                        // Behaviors and rcsangola take the server's values with no base URL check
                        // and no minimum version.
                        configGapp.addBehavioursPlugin()
                        configGapp.plugins[4].state = json["state"].asInt
                        configGapp.plugins[4].version = json["version"].asString
                    }

                    "actualtime" -> {
                        configGapp.addActualtimePlugin()
                        if (SecretHolder.matchesSecret(configGapp.baseUrl)) {
                            configGapp.plugins[5].state = json["state"].asInt
                            configGapp.plugins[5].version = json["version"].asString
                            if (VersionUtils.parseVersion(json["version"].asString) < VersionUtils.parseVersion("1.3.0"))
                                configGapp.plugins[5].state = 6
                        } else {
                            configGapp.plugins[5].state = 20
                        }
                    }

                    "credit" -> {
                        configGapp.addCreditPlugin()
                        if (SecretHolder.matchesSecret(configGapp.baseUrl)) {
                            configGapp.plugins[6].state = json["state"].asInt
                            configGapp.plugins[6].version = json["version"].asString
                            if (VersionUtils.parseVersion(json["version"].asString) < VersionUtils.parseVersion("1.6.3"))
                                configGapp.plugins[6].state = 6
                        } else {
                            configGapp.plugins[6].state = 20
                        }
                    }

                    "fusioninventory" -> {
                        configGapp.addFusionInventoryPlugin()
                        if (SecretHolder.matchesSecret(configGapp.baseUrl)) {
                            configGapp.plugins[7].state = json["state"].asInt
                            configGapp.plugins[7].version = json["version"].asString
                        } else {
                            configGapp.plugins[7].state = 20
                        }
                    }

                    "rcsangola" -> {
                        configGapp.addClientPlugin()
                        configGapp.plugins[8].state = json["state"].asInt
                        configGapp.plugins[8].version = json["version"].asString
                    }

                    "gappessentials" -> {
                        if (!isFullSync) {
                            configGapp.plugins[1].state = json["state"].asInt
                            configGapp.plugins[1].version = json["version"].asString
                            if (VersionUtils.parseVersion(json["version"].asString) < VersionUtils.parseVersion("1.1.0"))
                                configGapp.plugins[1].state = 6
                        }
                    }
                }
            }
            // Runs after every entry has been applied, so isActive sees the extended plugin's
            // final state.
            if (isFullSync) {
                if (!configGapp.plugins[2].isActive) {
                    resetPlugins(configGapp)
                }
            } else {
                if (!configGapp.plugins[1].isActive) {
                    resetPlugins(configGapp)
                }
            }
        }

        @JvmStatic
        fun resetPlugins(configGapp: ConfigGapp) {
            configGapp.plugins[5]?.state = 10
            configGapp.plugins[3]?.state = 10
            configGapp.plugins[6]?.state = 10
        }
    }
}
