/*
 * Process-wide holders that live as long as the app process. Screens fill recipes with
 * RecipeLoader only when it is still empty.
 */
package com.seltaria.healthyrecipes

import app.signin.Recipe

/** The loaded recipe catalogue and the app language, shared by all screens. */
object ArrayStore {
    var recipes: ArrayList<Recipe> = ArrayList()
    var lang: String = ""
}
