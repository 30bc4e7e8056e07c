package core

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/** Reads the personal tips the recipe screen writes (tipslist.json); {} when there are none. */
class TipsFileReader(private val context: Context) {
    fun read(): JSONObject {
        val file = File("data/data/${context.packageName}/tipslist.json")
        if (!file.exists()) return JSONObject()
        return try {
            JSONObject(file.readText())
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
