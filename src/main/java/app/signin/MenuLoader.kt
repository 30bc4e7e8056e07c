/*
 * Returns the saved meal plan from a file named by the menuFileName string resource plus ".json",
 * parsed fresh on each call.
 */
package app.signin

import android.content.Context
import com.seltaria.healthyrecipes.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The meal plan SearchMenuActivity writes: {"menu":[[day 1 slots], …]}; seven empty days when there is none. */
class MenuLoader(private val context: Context) {
    fun load(): JSONObject {
        val file = File("data/data/${context.packageName}/${context.getString(R.string.menuFileName)}.json")
        // The fallback holds seven empty arrays under "menu", so callers can index days 0 to 6
        // without checking first.
        return if (file.exists()) JSONObject(file.readText()) else JSONObject().put("menu", JSONArray(List(7) { JSONArray() }))
    }
}
