/*
 * Builds a TamInstant from a JSON object holding a status, a working-day flag, times and a tam
 * array of periods. Each period becomes a Detail, either open or closed depending on date_end. The
 * working_day field is read in one of two formats, chosen by the version stored in
 * configGapp.plugins[2]. That version is the one applyPluginStates fills from the gappextended
 * entry.
 */
package app.cyravia.helper

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.TamInstant
import org.threeten.bp.LocalDateTime

class TamParser {
    companion object {
        @JvmStatic
        fun parseTamInstant(
            json: JsonObject,
            configGapp: ConfigGapp
        ): TamInstant {
            val details = ArrayList<TamInstant.Detail>()
            json["tam"].asJsonArray.forEach {
                // The cast throws if an entry of tam is not a JSON object.
                val detail = it as JsonObject
                details.add(
                    // A period without end date is still open
                    if (detail["date_end"] is JsonNull) {
                        TamInstant.Detail(
                            id = detail["id"].asInt,
                            pluginTamDaysId = detail["plugin_tam_days_id"].asInt,
                            dateStart = LocalDateTime.parse(
                                detail["date_start"].asString,
                                DateFormats.dateTimeFormatter()
                            ),
                            ipStart = detail["ip_start"].asString,
                            originStart = detail["origin_start"].asInt
                        )
                    } else {
                        TamInstant.Detail(
                            id = detail["id"].asInt,
                            pluginTamDaysId = detail["plugin_tam_days_id"].asInt,
                            dateStart = LocalDateTime.parse(
                                detail["date_start"].asString,
                                DateFormats.dateTimeFormatter()
                            ),
                            ipStart = detail["ip_start"].asString,
                            originStart = detail["origin_start"].asInt,
                            dateEnd = LocalDateTime.parse(
                                detail["date_end"].asString,
                                DateFormats.dateTimeFormatter()
                            ),
                            ipEnd = detail["ip_end"].asString,
                            originEnd = detail["origin_end"].asInt
                        )
                    }
                )
            }
            return TamInstant(
                active = json["status"].asString == "initiated",
                // From version 1.3.1 of the extended plugin working_day is numeric
                workingDay = if (VersionUtils.parseVersion(configGapp.plugins[2].version) >= VersionUtils.parseVersion("1.3.1"))
                    json["working_day"].asInt == 0
                else json["working_day"].asBoolean,
                activeTime = json["active_time"].asLong,
                totalWorkTime = try {
                    json["total_worked"].asLong
                } catch (_: Exception) {
                    0
                },
                details = details
            )
        }
    }
}
