package app.signin

import android.content.Context
import org.json.JSONObject
import java.io.File

/** The meal plan SearchMenuActivity writes: {"menu":[[day 1 slots], …]}; {} when there is none. */
class MenuLoader(private val context: Context) {
    fun load(): JSONObject {
        val file = File("data/data/${context.packageName}/${context.getString(R.string.menuFileName)}.json")
        return if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }
}
