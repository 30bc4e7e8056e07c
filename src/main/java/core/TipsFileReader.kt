/*
 * Parses tipslist.json, found relative to the working directory, into a JSONObject. Each call
 * reads the file anew, and malformed text makes JSONObject throw.
 */
package core

import android.content.Context
import org.json.JSONObject
import java.io.File

/** Reads the personal tips the recipe screen writes (tipslist.json); {} when there are none. */
class TipsFileReader(private val context: Context) {
    fun read(): JSONObject {
        val file = File("data/data/${context.packageName}/tipslist.json")
        return if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }
}
