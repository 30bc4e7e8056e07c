/*
 * Parses the bundled asset into a JSONArray on each call; use closes the reader once the text is
 * read.
 */
package app.signin

import android.content.Context
import org.json.JSONArray

/** Tips of the day: a JSON array of {"text": …} from the bundled nutrition.json. */
class NutritionLoader(private val context: Context) {
    fun load(): JSONArray =
        JSONArray(context.assets.open("nutrition.json").bufferedReader().use { it.readText() })
}
