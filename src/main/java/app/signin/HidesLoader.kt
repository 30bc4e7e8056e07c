/*
 * Returns the saved hide list parsed as JSON, or a fresh empty object when the file is absent. The
 * path is relative, so it resolves against the process working directory.
 */
package app.signin

import android.content.Context
import org.json.JSONObject
import java.io.File

/** The hidden recipes RecipeActivity writes: {"hides":[{"<6-digit number>": true}, …]}; {} when there is none. */
class HidesLoader(private val context: Context) {
    fun load(): JSONObject {
        val file = File("data/data/${context.packageName}/hidelist.json")
        return if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }
}
