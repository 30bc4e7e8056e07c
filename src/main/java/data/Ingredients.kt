/*
 * Parses shoplist.json, found relative to the working directory, into a JSONObject. Each call
 * reads the file anew, and malformed text makes JSONObject throw.
 */
package data

import android.content.Context
import org.json.JSONObject
import java.io.File

/** Reads the shopping list the recipe screen writes (shoplist.json); {} when there is none. */
class Ingredients(private val context: Context) {
    fun getData(): JSONObject {
        val file = File("data/data/${context.packageName}/shoplist.json")
        return if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }
}
