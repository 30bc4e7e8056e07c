/*
 * Holds one review and flattens it with toMap into the key-value form a database write takes. The
 * keys equal the property names, and a null author stays a null value in the map.
 */
package app.signin

/** One user's review of a recipe, stored at <databaseRoot>/user-posts/<recipe>/<uid>. */
class ReviewData(
    val uid: String,
    val author: String?,
    val body: String,
    val starCount: Int,
    val photoUser: String,
    val date: Long
) {
    fun toMap(): Map<String, Any?> = hashMapOf(
        "uid" to uid,
        "author" to author,
        "body" to body,
        "starCount" to starCount,
        "photoUser" to photoUser,
        "date" to date
    )
}
