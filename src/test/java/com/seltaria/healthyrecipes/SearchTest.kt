/*
 * Tests the recipe search screens and the list comparators under Robolectric, starting
 * SearchActivity and SearchMenuActivity by intent and reading what their RecyclerView shows.
 * Helpers write JSON files such as the hide list into the app's data directory and delete them
 * after each test, and ArrayStore.recipes is emptied before each test. Each screen builds its list
 * in the background, so start and shown alternate idling the main looper with short real sleeps
 * until an adapter appears. Only after that do rows, titles, type and pickSort read or drive the
 * UI. The very tall screen set by @Config keeps every row attached, because rows reads only the
 * RecyclerView's current children.
 */
package com.seltaria.healthyrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.signin.MenuLoader
import app.signin.Recipe
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.android.gms.ads.AdView
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** SearchActivity, SearchMenuActivity and the comparators. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class SearchTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A relative path in the working directory where write puts JSON files. The hidden-recipe and
     * menu tests expect the app to read its files from here.
     */
    private val dir = File("data/data/com.seltaria.healthyrecipes")
    /**
     * Every file a test creates or expects the app to create, so cleanUp can delete it even when
     * an assertion fails.
     */
    private val written = ArrayList<File>()

    @Before
    fun reset() {
        // Cleared before each test so that no recipes kept in this static store carry over from an
        // earlier test.
        ArrayStore.recipes = ArrayList()
    }

    @After
    fun cleanUp() {
        // Files are deleted first so that the directories emptied by this can be removed next.
        written.forEach { it.delete() }
        // Walks from the data directory up to its relative root, deleting each level. A directory
        // that still holds other files is not empty, so File.delete leaves it in place.
        generateSequence(dir) { it.parentFile }.forEach { it.delete() }
    }

    private fun write(name: String, json: String) {
        dir.mkdirs()
        File(dir, name).also { written.add(it) }.writeText(json)
    }

    /**
     * Writes {"hides":[{"000006":true}, ...]}: one object per hidden recipe number, each mapping
     * the number to true.
     */
    private fun hide(vararg numbers: String) =
        write("hidelist.json", JSONObject().put("hides", JSONArray(numbers.map { JSONObject().put(it, true) })).toString())

    /**
     * Five steps of 100 ms move the main looper's clock forward by 500 ms in total, which runs
     * delayed posts such as debounced search input.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Starts the activity and runs until its list (built in the background) is shown. */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent) = shown(Robolectric.buildActivity(cls, intent).setup().get())

    /**
     * Polls up to 200 times, each round idling 500 ms of looper time and sleeping 20 ms of real
     * time so the background thread can finish. It returns as soon as the adapter is set, then
     * idles once more so the rows are laid out. If the adapter never appears it fails with "no
     * list".
     */
    private fun <T : Activity> shown(a: T): T {
        repeat(200) {
            idle()
            if (a.findViewById<RecyclerView>(R.id.recyclerView).adapter != null) return a.also { idle() }
            Thread.sleep(20)
        }
        throw AssertionError("no list")
    }

    /**
     * A null code still puts the "numCategory" extra, but with a null value.
     */
    private fun search(code: String?) =
        start(SearchActivity::class.java, Intent(app, SearchActivity::class.java).putExtra("numCategory", code))

    /**
     * "numDay" and "time" are the menu slot that the chosen recipe will fill.
     */
    private fun menu(day: Int, time: Int) = start(SearchMenuActivity::class.java,
        Intent(app, SearchMenuActivity::class.java).putExtra("numDay", day).putExtra("time", time))

    /** Recipe rows in screen order (not ad slots, not the footer). */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.textKol) != null &&
            rv.getChildViewHolder(it).let { h -> h is SearchActivity.RecipeAdapter.RecipeViewHolder ||
                h is SearchMenuActivity.RecipeAdapter.RecipeViewHolder } }
    }

    /**
     * Reads the visible titles in screen order, which is what the order and filter assertions
     * compare.
     */
    private fun titles(a: Activity) = rows(a).map { it.findViewById<TextView>(R.id.recipeTitle).text.toString() }

    private fun type(a: Activity, text: String) {
        // Sets the text of the SearchView's inner field, which fires its query listener as typing
        // would. The idle lets the filter run.
        a.window.decorView.findViewById<SearchView.SearchAutoComplete>(androidx.appcompat.R.id.search_src_text).setText(text)
        idle()
    }

    /** Opens the sort dropdown and clicks its row at position. */
    private fun pickSort(a: Activity, position: Int) {
        // Opens the dropdown so that Robolectric records its popup window.
        a.findViewById<AutoCompleteTextView>(R.id.sortSpinner).showDropDown()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // Builds the row's view from the popup's adapter and clicks it, which goes through the
        // same item-click listener a tap would use.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun opened(a: Activity): Recipe {
        // nextStartedActivity takes the intent off the queue, so each started activity can be read
        // only once.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(RecipeActivity::class.java.name, intent.component!!.className)
        // The recipe travels as a one-element list, and single() fails unless exactly one recipe
        // was sent.
        return (intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>).single()
    }

    @Test
    fun categoryFromHomeListsItsRecipesWithoutHiddenOnes() {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)
            .putExtra("dayRecipe", 2).putExtra("numOpenRecipe", "")).setup().get()
        // Drains every activity HomeActivity started during setup, so the next intent read is the
        // one openCategory sends.
        while (shadowOf(home).nextStartedActivity != null) Unit
        home.openCategory(2)
        // Written after the category is opened but before SearchActivity starts, so the list it
        // builds already sees the hide.
        hide("000006")
        val a = start(SearchActivity::class.java, shadowOf(home).nextStartedActivity)
        assertEquals("Search: " + app.getString(R.string.category_2), a.findViewById<Toolbar>(R.id.toolbar).title)
        // Category 2 lists four recipes when nothing is hidden (see the typing test), so hiding
        // 000006 leaves three.
        assertEquals(listOf("Baked salmon", "Vegetable omelette", "Buckwheat with mushrooms"), titles(a))
    }

    @Test
    fun mealCodeAndAllRecipesBranches() {
        // "100" is a meal code rather than a category, and the toolbar shows the meal name.
        val breakfast = search("100")
        assertEquals("Search: Breakfasts", breakfast.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Oatmeal with berries", "Cottage cheese pancakes", "Berry smoothie"), titles(breakfast))
        // An empty code selects all recipes: 22 here.
        val all = search("")
        assertEquals(app.getString(R.string.search_all), all.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(22, titles(all).size)
    }

    @Test
    fun typingFiltersTitleAndIngredientsWithinTheCategory() {
        val a = search("2")
        // Upper case still matches, and "Vegetable omelette" has no "egg" in its title, so the
        // match has to come from its ingredients.
        type(a, "EGG")
        assertEquals(listOf("Vegetable omelette"), titles(a))
        type(a, "")
        // Clearing the text brings back all four recipes of the category, not all 22.
        assertEquals(4, titles(a).size)
    }

    @Test
    fun sortOptionsReorderAndLaterSearchesKeepTheOrder() {
        val a = search("")
        // Position 2 is title ascending, and the field then shows that option's label.
        pickSort(a, 2)
        assertEquals("Baked apples", titles(a).first())
        assertEquals(app.getString(R.string.sortTitleAsc), a.findViewById<TextView>(R.id.sortSpinner).text.toString())
        pickSort(a, 1)
        assertEquals("Buckwheat with mushrooms", titles(a).first())
        // Position 3 sorts by title descending. The filtered list checked next must keep that
        // order.
        pickSort(a, 3)
        type(a, "o")
        val shown = titles(a)
        assertEquals(shown.sortedDescending(), shown)
    }

    @Test
    fun rowsShowCountAndMarkFromTheDatabase() {
        val marks = FirebaseDatabase.getInstance().reference.child("recipes/marks")
        // The mark arrives as a string in one record and as a Long in the other, and the row shows
        // both with at most one decimal: "4.25" shows as "4.3" and 4 shows as "4".
        marks.child("000003").setValue(mapOf("quantity" to 7L, "mark" to "4.25"))
        marks.child("000006").setValue(mapOf("quantity" to 2L, "mark" to 4L))
        val rows = rows(search("2"))
        fun shown(i: Int) = rows[i].findViewById<TextView>(R.id.textKol).text.toString() to
            rows[i].findViewById<TextView>(R.id.textMark).text.toString()
        assertEquals("7" to "4.3", shown(0))
        assertEquals("2" to "4", shown(1))
        // A recipe with no record in recipes/marks shows 0 for both count and mark.
        assertEquals("0" to "0", shown(2))
    }

    @Test
    fun aRecycledRowShowsOnlyItsOwnRating() {
        // Runs once for each screen, with count 13 and then 14, so a value left from the first
        // pass can't satisfy the second.
        for ((i, a) in listOf(search(""), menu(1, 0)).withIndex()) {
            // Filtering and then clearing rebinds the rows, so view holders are recycled onto
            // other recipes before the rating changes.
            type(a, "salmon")
            type(a, "")
            FirebaseDatabase.getInstance().reference.child("recipes/marks/000003").setValue(mapOf("quantity" to 13L + i, "mark" to "4.6"))
            idle()
            // Only the Baked salmon row may show the new count. A recycled holder must not show a
            // rating from the recipe it held before.
            assertEquals(listOf("Baked salmon"), rows(a).filter { it.findViewById<TextView>(R.id.textKol).text == "${13 + i}" }
                .map { it.findViewById<TextView>(R.id.recipeTitle).text.toString() })
        }
    }

    /** Types text while the list is still being built: the background load waits in RecipeLoader while the app's assets are held. */
    private fun <T : Activity> typeWhileLoading(cls: Class<T>, intent: Intent, text: String) = shown(synchronized(app.assets) {
        // Typing happens while the load is still blocked, so the screen must keep the query and
        // apply it once the list is shown after the lock is released.
        Robolectric.buildActivity(cls, intent).setup().get().also { idle(); type(it, text) }
    })

    @Test
    fun textTypedWhileTheListIsBuiltFiltersItOnceShown() {
        assertEquals(listOf("Baked salmon"), titles(typeWhileLoading(SearchActivity::class.java, Intent(app, SearchActivity::class.java), "salmon")))
    }

    @Test
    fun clickingAResultOpensItsRecipe() {
        val a = search("")
        type(a, "salmon")
        rows(a).single().performClick()
        // Baked salmon is recipe 000003, the same number whose marks the rating tests set.
        assertEquals("000003", opened(a).number)
    }

    @Test
    fun aRecipeHiddenOnItsScreenIsLeftOutOnComingBack() {
        // The controller is kept so that the same activity can be waited on again after the result
        // arrives.
        val controller = Robolectric.buildActivity(SearchActivity::class.java,
            Intent(app, SearchActivity::class.java).putExtra("numCategory", "0")).setup()
        val a = shown(controller.get())
        assertEquals(2, titles(a).size)
        // The row is opened for a result, so RecipeActivity can report back that it hid the
        // recipe.
        rows(a)[0].performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        // The hide list is written before the result is delivered, so the rebuilt list reads the
        // new hide.
        hide("000001")
        // The result says "isHide", which makes the screen rebuild its list without the hidden
        // recipe. Category 0 drops from two titles to one.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("isHide", true))
        idle()
        assertEquals(listOf("Quinoa bowl"), titles(shown(controller.get())))
    }

    @Test
    fun closingTheSearchFieldLeaves() {
        val a = search("")
        // Collapsing the search action view finishes the activity.
        a.findViewById<Toolbar>(R.id.menuBar).menu.findItem(R.id.searchItem).collapseActionView()
        assertTrue(a.isFinishing)
    }

    /**
     * Only banner views count: either an AdView or a MaxAdView placed in adContainer.
     */
    private fun bannerOf(a: Activity) = a.findViewById<ConstraintLayout>(R.id.adContainer).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filter { it is AdView || it is MaxAdView } }

    @Test
    fun nonPremiumUserGetsMaxBannerAfterAdMobFailsAndNativeSlot() {
        // Loads the app's remote config defaults, which these ad tests need before the screen
        // starts.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.defaults)
        val a = search("")
        // Exactly one banner remains, and it is the MaxAdView.
        assertTrue(bannerOf(a).single() is MaxAdView)
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Adapter position 13 is the native ad slot, and its adLayout holds the native ad view.
        val slot = rv.findViewHolderForAdapterPosition(13)!!.itemView
        assertTrue(slot.findViewById<ConstraintLayout>(R.id.adLayout).getChildAt(0) is MaxNativeAdView)
        // The ad slot is not a recipe row, so all 22 recipes are still counted.
        assertEquals(22, titles(a).size)
    }

    @Test
    fun premiumOrRewardedUserGetsNoAds() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.defaults)
        // A non-empty "numbers" in the premium preferences turns the banner off.
        app.getSharedPreferences("premium", Context.MODE_PRIVATE).edit().putString("numbers", "1").commit()
        assertTrue(bannerOf(search("")).isEmpty())
        // Premium is cleared first, so the second check shows that a reward time from one hour
        // earlier turns ads off by itself.
        app.getSharedPreferences("premium", Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences("reward", Context.MODE_PRIVATE).edit()
            .putString("numbers", (System.currentTimeMillis() - 3_600_000).toString()).commit()
        assertTrue(bannerOf(search("")).isEmpty())
    }

    @Test
    fun oneMatchIsShownAndNotTakenForTheFooter() {
        val a = search("")
        // A list with a single match must still render that match as a recipe row; rows leaves the
        // footer out.
        type(a, "quinoa")
        assertEquals(listOf("Quinoa bowl"), titles(a))
    }

    @Test
    fun menuSlotListsSearchesSortsAndOpensRecipes() {
        hide("000004")
        FirebaseDatabase.getInstance().reference.child("recipes/marks/000002")
            .setValue(mapOf("quantity" to 3L, "mark" to "3.5"))
        val a = menu(1, 0)
        // The menu slot lists all 22 recipes except the hidden 000004, which leaves 21.
        assertEquals(21, titles(a).size)
        type(a, "bread")
        // A query with no match leaves no recipe rows.
        assertEquals(emptyList<String>(), titles(a))
        type(a, "soup")
        val row = rows(a).single()
        // The single "soup" match is recipe 000002, whose mark was set to "3.5" above.
        assertEquals("3.5", row.findViewById<TextView>(R.id.textMark).text.toString())
        type(a, "")
        // Title descending puts "Vegetable omelette" first, and opening it sends recipe 000007.
        pickSort(a, 3)
        assertEquals("Vegetable omelette", titles(a).first())
        rows(a).first().performClick()
        assertEquals("000007", opened(a).number)
    }

    @Test
    fun textTypedWhileTheMenuSlotListIsBuiltFiltersItOnceShown() {
        val a = typeWhileLoading(SearchMenuActivity::class.java,
            Intent(app, SearchMenuActivity::class.java).putExtra("numDay", 1).putExtra("time", 0), "soup")
        assertEquals(listOf("Lentil soup"), titles(a))
    }

    @Test
    fun addButtonWritesTheRecipeIntoTheDaySlotAndCloses() {
        // Registers menu.json for deletion before the screen writes it, and creates its directory.
        written.add(File(dir.also { it.mkdirs() }, "menu.json"))
        val a = menu(3, 1)
        type(a, "lentil")
        // "lentil" leaves one row, Lentil soup (000002), and its add button both saves the recipe
        // and closes the screen.
        rows(a).single().findViewById<TextView>(R.id.addButton).performClick()
        assertTrue(a.isFinishing)
        val days = MenuLoader(app).load().getJSONArray("menu")
        assertEquals(7, days.length())
        // Day 3 is stored at index 2 of the seven days, and the entry at index 1 holds key "1"
        // with the recipe number 000002 saved as the integer 2.
        assertEquals(2, days.getJSONArray(2).getJSONObject(1).getInt("1"))
    }

    @Test
    fun menuSlotRecreatedWithAQueryListsItsMatches() {
        val a = shown(Robolectric.buildActivity(SearchMenuActivity::class.java, Intent(app, SearchMenuActivity::class.java)
            .putExtra("numDay", 1).putExtra("time", 0)).setup(Bundle().apply { putString("findText", "soup") }).get())
        assertEquals(listOf("Lentil soup"), titles(a))
    }

    /**
     * Builds the map shape the comparators read. TITLE is left out when title is null.
     */
    private fun row(number: String, title: String?) = hashMapOf<String, Any>("NUMBER" to number).also {
        if (title != null) it["TITLE"] = title }

    @Test
    fun numberComparatorsCompareNumerically() {
        // As strings "10" would sort before "9", so this order shows the numbers are compared as
        // integers.
        val rows = listOf(row("10", "a"), row("9", "b"), row("100", "c"))
        assertEquals(listOf("9", "10", "100"), rows.sortedWith(NumberAscComparator()).map { it["NUMBER"] })
        assertEquals(listOf("100", "10", "9"), rows.sortedWith(NumberDescComparator()).map { it["NUMBER"] })
    }

    @Test(expected = NumberFormatException::class)
    fun numberComparatorRejectsNonNumbers() {
        // "12a" does not parse as a number, so the comparator throws NumberFormatException.
        NumberAscComparator().compare(row("12a", "x"), row("1", "y"))
    }

    @Test
    fun titleComparatorsAreCaseSensitiveWithMissingTitlesFirst() {
        val rows = listOf(row("1", "banana"), row("2", "Cherry"), row("3", null), row("4", "apple"))
        // The missing title sorts first, and because comparison is case-sensitive, upper-case
        // "Cherry" comes before lower-case "apple" and "banana".
        assertEquals(listOf(null, "Cherry", "apple", "banana"), rows.sortedWith(TitleAscComparator()).map { it["TITLE"] })
        // The descending comparator gives the exact reverse, with the missing title last.
        assertEquals(listOf("banana", "apple", "Cherry", null), rows.sortedWith(TitleDescComparator()).map { it["TITLE"] })
    }
}
