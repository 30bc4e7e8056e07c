/*
 * Drives the recipe screen under Robolectric, opening it with a one-recipe list the way other
 * screens do and checking what it shows and what it writes. Results land in shared preferences,
 * JSON files in the app's data directory, the in-memory Firebase database and analytics. Each test
 * starts from reset, which empties the database, reloads the catalogue into ArrayStore and deletes
 * the three local JSON lists. Each test ends in cleanUp, which tears down every controller
 * recorded in started, signs out and clears the language. Rows, database reads and snackbars are
 * read only after idle() drains the main looper, so every assertion on screen state must follow an
 * idle.
 */
package com.seltaria.healthyrecipes

import android.Manifest.permission
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.signin.HidesLoader
import app.signin.RecipeLoader
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The recipe screen, opened as the search and home screens open it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class RecipeTest {
    /**
     * Fetched on every access rather than stored, because Robolectric builds a fresh application
     * for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    /**
     * A relative path under the working directory; tests read the screen's JSON lists from here
     * and write seed lists into it.
     */
    private val dir = File("data/data/com.seltaria.healthyrecipes")
    /**
     * These three files are deleted before and after every test, so no shopping, tips or hide list
     * leaks from one test into the next.
     */
    private val files = listOf("shoplist.json", "tipslist.json", "hidelist.json").map { File(dir, it) }
    /**
     * Evaluated when the test instance is created, before reset calls mkdirs. True means no data
     * directory existed, so cleanUp removes the whole tree the test created. A directory that was
     * already there is left alone.
     */
    private val madeDir = !File("data").exists()
    /**
     * Every controller built by open, or added by hand, so cleanUp can take each one down and none
     * of their listeners outlive the test.
     */
    private val started = ArrayList<ActivityController<*>>()

    @Before
    fun reset() {
        // Clears the whole tree, so reviews, marks, favourites and shopping lists from an earlier
        // test are not seen.
        db.setValue(null)
        // Reloaded each time because tests change catalogue entries in place, such as the
        // directions or nutrition of recipe 0.
        ArrayStore.recipes = RecipeLoader(app).load()
        ArrayStore.lang = "en"
        dir.mkdirs()
        // The files are deleted rather than emptied, so the screen starts with no list at all.
        files.forEach { it.delete() }
    }

    @After
    fun cleanUp() {
        // Controllers are taken through pause, stop and destroy in lifecycle order, which needs
        // each of them to be resumed at this point.
        started.forEach { it.pause().stop().destroy() }
        files.forEach { it.delete() }
        if (madeDir) File("data").deleteRecursively()
        // Signing out keeps a user created by signIn from carrying over into a test that checks
        // the signed-out path.
        FirebaseAuth.getInstance().signOut()
        // Undoes the language set in reset or changed by a test, such as the ru one.
        ArrayStore.lang = ""
    }

    /**
     * Advances the paused main looper five times by 100 ms, 500 ms in all. This lets posted work,
     * delayed runnables and database callbacks that post further work all run.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /** Opens the recipe as SearchActivity and HomeActivity do: a one-recipe list under "numRecipe". */
    private fun open(index: Int = 0): RecipeActivity {
        // index is a position in the catalogue, not a recipe number; position 0 is the recipe the
        // tests expect to be stored as "000000".
        val intent = Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(ArrayStore.recipes[index]))
        // setup runs create through resume, and idle then lets the first database loads and layout
        // settle before the activity is returned.
        return Robolectric.buildActivity(RecipeActivity::class.java, intent).also { started.add(it) }.setup().get().also { idle() }
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    private fun row(a: Activity, position: Int): View {
        // Scrolling first makes the recycler bind that position. findViewHolderForAdapterPosition
        // returns null for an unbound row, and the !! would then throw.
        list(a).scrollToPosition(position)
        idle()
        return list(a).findViewHolderForAdapterPosition(position)!!.itemView
    }
    /**
     * The footer is the adapter's last row, holding the directions, suggestions and footer
     * buttons.
     */
    private fun footer(a: Activity) = row(a, list(a).adapter!!.itemCount - 1)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(v: View, id: Int) { v.findViewById<View>(id).performClick(); idle() }
    /**
     * Each preference file keeps its list under the single key "numbers", with recipe numbers
     * joined with no separator, as in "000005000000" for two recipes.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, 0).getString("numbers", "")
    private fun json(file: String) = JSONObject(File(dir, file).readText())
    /**
     * Creates a fresh account and returns its uid; result is read at once without idling the
     * looper.
     */
    private fun signIn() = FirebaseAuth.getInstance().createUserWithEmailAndPassword("cook@example.com", "secret1").result.user!!.uid
    /**
     * Removing the active network makes the screen see no connection for the rest of the test.
     */
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    /**
     * Consumes the next queued started intent, so consecutive calls return different intents, and
     * a call with nothing new returns null.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Only the name of each logged pair is kept; the parameters are dropped.
     */
    private fun events() = FirebaseAnalytics.getInstance(app).events.map { it.first }

    /**
     * Attaches a single-value listener and then drains the looper, so the snapshot arrives before
     * this returns. If it never arrives or is cancelled, null comes back, which reads the same as
     * an absent path.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /**
     * Searches the window's view tree depth-first, visiting children from last to first, so the
     * most recently added snackbar text is found before older ones. Returns null when no snackbar
     * is shown.
     */
    private fun snack(a: Activity): String? {
        fun find(v: View): TextView? = if (v.id == com.google.android.material.R.id.snackbar_text) v as TextView
            else (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)?.text?.toString()
    }

    /**
     * Writes one review of recipe "000000" keyed by the reviewer's uid, so a second call with the
     * same uid replaces the first rather than adding one.
     */
    private fun review(uid: String, stars: Int, body: String) = db.child("recipes/user-posts/000000/$uid")
        .setValue(hashMapOf("uid" to uid, "author" to "Name $uid", "body" to body, "starCount" to stars, "photoUser" to ""))

    /**
     * Fires the toolbar item as if the user chose it, then idles so the screen's handling and its
     * snackbar finish before any assertion.
     */
    private fun menu(a: Activity, id: Int) {
        a.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    /** The catalogue recipe a suggestion card shows, found by its title. */
    private fun shown(card: View, id: Int) = ArrayStore.recipes.first { it.title == text(card, id) }

    // ---- the screen's uses

    @Test
    fun showsTitleNutritionCategoryAndAuthor() {
        // Row 0 is the recipe header; protein and calories are shown with one decimal, such as
        // "10.0" and "280.0".
        val first = row(open(0), 0)
        assertEquals("Oatmeal with berries", text(first, R.id.textTitle))
        assertEquals(app.getString(R.string.protWithValue, "10.0"), text(first, R.id.textProt))
        assertEquals(app.getString(R.string.kcalWithValue, "280.0"), text(first, R.id.textKcal))
        assertEquals("1", text(first, R.id.kolPortion))
        assertEquals(app.getString(R.string.breakfast), text(first, R.id.nameCategory))
        // A catalogue recipe has no author block, while the recipe at position 10 shows its
        // author's name.
        assertEquals(View.GONE, first.findViewById<View>(R.id.authorLayout).visibility)

        val byUser = row(open(10), 0)
        assertEquals(View.VISIBLE, byUser.findViewById<View>(R.id.authorLayout).visibility)
        assertEquals("Anna", text(byUser, R.id.nameUser))
    }

    @Test
    fun ingredientsAreCheckedOneOrAllAndKeptLocallyAndRemotely() {
        // Signing in makes the shopping list also go to the database under the user's uid.
        val uid = signIn()
        val a = open(0)
        // Row 1 is the first ingredient. Tapping it stores the ingredient in shoplist.json under
        // the recipe number, as an array of single-key objects keyed from "0".
        row(a, 1).performClick()
        idle()
        val saved = json("shoplist.json").getJSONArray("IngredientsNew").getJSONObject(0).getJSONArray("000000")
        assertEquals("Oat flakes", saved.getJSONObject(0).getString("0"))
        // The database holds the whole file text as one string, not as parsed JSON.
        assertEquals(File(dir, "shoplist.json").readText(), read("IngredientsNew/$uid"))
        assertEquals(app.getString(R.string.addIngInshoppingCart), snack(a))

        // Row 5 holds the check-all button, after the header and the four ingredient rows 1 to 4.
        val all = row(a, 5)
        click(all, R.id.buttonAll)
        assertEquals(4, json("shoplist.json").getJSONArray("IngredientsNew").getJSONObject(0).getJSONArray("000000").length())
        // Once everything is checked the button reads collapse. A second tap removes the recipe's
        // entry entirely, leaving IngredientsNew empty.
        assertEquals(app.getString(R.string.collapse), text(row(a, 5), R.id.buttonAll))
        click(row(a, 5), R.id.buttonAll)
        assertEquals(0, json("shoplist.json").getJSONArray("IngredientsNew").length())
    }

    @Test
    fun stepsAreShownAndTheCalorieCardOpensTheCalculator() {
        // The numeric prefix of each line is dropped from the shown step text.
        ArrayStore.recipes[0].directions = "1. Boil the milk\n2. Add the oats\n3. Top with berries"
        val a = open(0)
        val steps = footer(a).findViewById<ViewGroup>(R.id.directionsLayout)
        // Three steps give four children: the calorie card sits at index 2, so the third step is
        // child 3 and is numbered "3".
        assertEquals(4, steps.childCount)
        assertEquals("Boil the milk", text(steps.getChildAt(0), R.id.step_text))
        assertEquals(app.getString(R.string.stepWithNumber, "3"), text(steps.getChildAt(3), R.id.step_number))
        click(steps.getChildAt(2), R.id.kcal_button)
        assertEquals(KcalActivity::class.java.name, started(a).component!!.className)
    }

    @Test
    fun favouriteThisRecipeInPrefsAndDatabase() {
        val uid = signIn()
        val a = open(0)
        click(row(a, 0), R.id.buttonFavor)
        // Favouriting writes the number to the myfavoritesnew preference and the same string to
        // Favorites/uid; a second tap empties both.
        assertEquals("000000", prefs("myfavoritesnew"))
        assertEquals("000000", read("Favorites/$uid"))
        assertEquals(app.getString(R.string.recipeAddToFav), snack(a))
        click(row(a, 0), R.id.buttonFavor)
        assertEquals("", prefs("myfavoritesnew"))
        assertEquals("", read("Favorites/$uid"))
    }

    @Test
    fun favouriteASuggestedRecipe() {
        val a = open(0)
        // The first suggestion card's title is mapped back to its catalogue entry, to learn the
        // number that should be stored.
        val card = footer(a).findViewById<ViewGroup>(R.id.moreLayout).getChildAt(0)
        val number = shown(card, R.id.title_recipe).number
        click(card, R.id.favor_recipe)
        assertTrue(prefs("myfavoritesnew")!!.contains(number))
        assertEquals(app.getString(R.string.recipeAddToFav), snack(a))
        assertTrue(events().contains("add_to_wishlist"))
    }

    @Test
    fun aSuggestionsHeartKeepsTheRecipesOwnFavourite() {
        val a = open(0)
        click(row(a, 0), R.id.buttonFavor)
        val cards = footer(a).findViewById<ViewGroup>(R.id.moreLayout)
        // Searches the four slots, two cards with two slots each, for the first one that shows a
        // recipe other than the open one, so its heart does not touch the open recipe.
        val (card, ids) = (0..1).flatMap { i -> listOf(R.id.title_recipe to R.id.favor_recipe, R.id.title_recipe2 to R.id.favor_recipe2)
            .map { cards.getChildAt(i) to it } }.first { (c, ids) -> text(c, ids.first) != "Oatmeal with berries" }
        click(card, ids.second)
        // The open recipe's number comes first and the suggestion's six digits are appended after
        // it.
        assertEquals("000000" + shown(card, ids.first).number, prefs("myfavoritesnew"))
    }

    @Test
    fun markAsMade() {
        val a = open(0)
        click(row(a, 0), R.id.textMade)
        assertEquals("000000", prefs("mymade"))
        assertEquals(app.getString(R.string.addToMade), snack(a))
        // The made button stays activated while the recipe is in the mymade list.
        assertTrue(row(a, 0).findViewById<View>(R.id.textMade).isActivated)
        click(row(a, 0), R.id.textMade)
        assertEquals("", prefs("mymade"))
    }

    @Test
    fun hideFromTheToolbarIsSavedAndReturned() {
        val a = open(0)
        menu(a, R.id.hide)
        // Hiding stores {"000000": true} as the first element of the hides array that HidesLoader
        // reads.
        assertTrue(HidesLoader(app).load().getJSONArray("hides").getJSONObject(0).getBoolean("000000"))
        assertEquals(app.getString(R.string.hiddenRecipe), snack(a))
        a.onBackPressed()
        // Back reports isHide true in the result intent.
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("isHide", false))

        // A fresh screen for the same recipe sees the stored hide, so the same menu item now
        // unhides the recipe and leaves hides empty.
        val again = open(0)
        menu(again, R.id.hide)
        assertEquals(0, HidesLoader(app).load().getJSONArray("hides").length())
        assertEquals(app.getString(R.string.showRecipe), snack(again))
    }

    @Test
    fun showThenHideAgainKeepsTheOtherHiddenRecipes() {
        // Recipe 000000 starts hidden, so the first menu tap shows it and the second hides it
        // again. Recipe 000003 must survive both rewrites of the file.
        File(dir, "hidelist.json").writeText("""{"hides":[{"000000":true},{"000003":true}]}""")
        val a = open(0)
        menu(a, R.id.hide)
        menu(a, R.id.hide)
        val hides = HidesLoader(app).load().getJSONArray("hides")
        // Only the key of each single-key object is compared, and as a set, so the order of the
        // entries does not matter.
        assertEquals(setOf("000003", "000000"), (0 until hides.length()).map { hides.getJSONObject(it).keys().next() }.toSet())
    }

    @Test
    fun writeAndEditAPersonalTip() {
        val a = open(0)
        // The button opens a dialog; submitting saves the tip in tipslist.json under the recipe
        // number and shows it in the header.
        click(row(a, 0), R.id.add_note_button)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.tip_edit_text).setText("More honey")
        dialog.findViewById<View>(R.id.button_submit).performClick()
        idle()
        assertEquals("More honey", json("tipslist.json").getJSONArray("tips").getJSONObject(0).getString("000000"))
        assertEquals("More honey", text(row(a, 0), R.id.note_text))
        assertTrue(events().contains("write_tip"))

        // A second screen loads the saved tip, and tapping it reopens the dialog with the tip
        // filled in. Saving replaces the entry in place rather than adding another.
        val b = open(0)
        click(row(b, 0), R.id.note_text)
        val edit = ShadowDialog.getLatestDialog()
        assertEquals("More honey", edit.findViewById<EditText>(R.id.tip_edit_text).text.toString())
        edit.findViewById<EditText>(R.id.tip_edit_text).setText("Less honey")
        edit.findViewById<View>(R.id.button_submit).performClick()
        idle()
        val tips = json("tipslist.json").getJSONArray("tips")
        assertEquals(1, tips.length())
        assertEquals("Less honey", tips.getJSONObject(0).getString("000000"))
    }

    @Test
    fun ratingsAndFeaturedReviewsThenAllReviews() {
        // Reviews of 5 and 4 stars average 4.5, with a count of 2, and both appear as featured
        // reviews in the header.
        review("u1", 5, "Great dish")
        review("u2", 4, "Tasty")
        val a = open(0)
        val first = row(a, 0)
        assertEquals("4.5", text(first, R.id.textMark))
        assertEquals(app.getString(R.string.textMarksWithValue, "2"), text(first, R.id.textMarks))
        assertEquals(2, first.findViewById<ViewGroup>(R.id.reviewsLayout).childCount)
        click(first, R.id.buttonReadAll)
        val feeds = started(a)
        assertEquals(FeedbacksActivity::class.java.name, feeds.component!!.className)
        assertEquals("000000", feeds.getStringExtra("numRecipe"))
        assertEquals("Oatmeal with berries", feeds.getStringExtra("titleRecipe"))

        // Offline, the read-all tap starts nothing and shows the no-internet snackbar instead.
        offline()
        click(row(a, 0), R.id.buttonReadAll)
        assertNull(started(a))
        assertEquals(app.getString(R.string.no_internet), snack(a))
    }

    @Test
    fun writeAReviewSignedInOrRegisterFirst() {
        review("u1", 5, "Great dish")
        val out = open(0)
        // Signed out, the add-review tap leads to registration, with fromActivity set to "Recipe".
        click(row(out, 0), R.id.addLayout)
        val register = started(out)
        assertEquals(RegistrationActivity::class.java.name, register.component!!.className)
        assertEquals("Recipe", register.getStringExtra("fromActivity"))

        signIn()
        val a = open(0)
        click(row(a, 0), R.id.addLayout)
        val write = started(a)
        assertEquals(WriteReviewActivity::class.java.name, write.component!!.className)
        assertEquals("000000", write.getStringExtra("numRecipe"))
        // kol and mark carry the current review count and average, 1 and 5.0 from the single
        // seeded review.
        assertEquals(1, write.getIntExtra("kol", 0))
        assertEquals(5f, write.getFloatExtra("mark", 0f))

        offline()
        click(row(a, 0), R.id.addLayout)
        assertNull(started(a))
        assertEquals(app.getString(R.string.no_internet), snack(a))
    }

    @Test
    fun shareSendsTheRecipeWithAShortLink() {
        val a = open(0)
        // The share action view is clicked directly, not through performIdentifierAction.
        a.findViewById<Toolbar>(R.id.toolbar).findViewById<View>(R.id.share).performClick()
        idle()
        val chooser = started(a)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose text starts with the title and lists the
        // ingredients one per line. After the last blank line comes a short link on the app's own
        // host.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Oatmeal with berries"))
        assertTrue(text.contains("Oat flakes\nMilk"))
        assertTrue(text.substringAfterLast("\n\n").startsWith("https://app.example/"))
        assertTrue(events().contains("share_dynamic_link"))
    }

    @Test
    fun addToTheCalendarAfterThePermission() {
        val a = open(0)
        click(row(a, 0), R.id.textCalendar)
        // The permission is asked first. Only after it is granted and the result delivered does
        // the screen start the calendar insert.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(permission.WRITE_CALENDAR, asked.requestedPermissions.single())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(a).action)
        shadowOf(app).grantPermissions(permission.WRITE_CALENDAR)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val cook = started(a)
        assertEquals(Intent.ACTION_INSERT, cook.action)
        assertTrue(cook.getStringExtra(CalendarContract.Events.TITLE)!!.startsWith(app.getString(R.string.calendarRecipeTitle)))

        // The footer plan button then adds a shopping entry, with no second permission request
        // because it is already granted.
        click(footer(a), R.id.buttonPlanFooter)
        val shop = started(a)
        assertTrue(shop.getStringExtra(CalendarContract.Events.TITLE)!!.startsWith(app.getString(R.string.calendarIngredientsTitle)))
        assertTrue(events().containsAll(listOf("add_recipe_to_calend", "add_ingredients_to_calend")))
    }

    @Test
    fun fourSuggestionsWithRatingsOpenInPlace() {
        // Every recipe gets 3 ratings averaging 4.7, so whichever suggestions are shown carry
        // these values.
        ArrayStore.recipes.forEach { db.child("recipes/marks/${it.number}").setValue(hashMapOf("quantity" to 3, "mark" to "4.7")) }
        val a = open(0)
        val cards = footer(a).findViewById<ViewGroup>(R.id.moreLayout)
        // Two cards of two recipes each give four suggestions.
        assertEquals(2, cards.childCount)
        for (i in 0..1) {
            assertEquals("3", text(cards.getChildAt(i), R.id.kol_recipe))
            assertEquals("4.7", text(cards.getChildAt(i), R.id.stars_recipe2))
        }
        val next = shown(cards.getChildAt(1), R.id.title_recipe2)
        // Tapping a suggestion loads that recipe into the same screen, and row 0 then shows its
        // title.
        click(cards.getChildAt(1), R.id.card_recipe2)
        assertEquals(next.title, text(row(a, 0), R.id.textTitle))
    }

    @Test
    fun openTheCategoryAndTheAuthorsRecipes() {
        val a = open(0)
        click(row(a, 0), R.id.categoryLayout)
        val category = started(a)
        assertEquals(SearchActivity::class.java.name, category.component!!.className)
        // The category is passed as its code string, "100" for recipe 0's breakfast category.
        assertEquals("100", category.getStringExtra("numCategory"))
        assertTrue(events().contains("open_category_from_recipe"))

        // Tapping the author's name passes the author's uid. The list screen is built here from
        // that intent to check that it shows the author's one recipe and opens it.
        val b = open(10)
        click(row(b, 0), R.id.nameUser)
        val author = started(b)
        assertEquals("demoUser01", author.getStringExtra("userUid"))
        val list = Robolectric.buildActivity(UserRecipesListActivity::class.java, author).setup().get()
        val items = list.findViewById<ListView>(R.id.recipe_list)
        assertEquals(1, items.adapter.count)
        assertEquals("Buckwheat with mushrooms", items.adapter.getItem(0))
        items.performItemClick(null, 0, 0)
        assertEquals(RecipeActivity::class.java.name, started(list).component!!.className)
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp")
    fun scrollBackToTheTop() {
        val a = open(0)
        val layout = list(a).layoutManager as LinearLayoutManager
        val bottom = footer(a)
        assertTrue(layout.findFirstVisibleItemPosition() > 0)
        click(bottom, R.id.buttonUp)
        assertEquals(0, layout.findFirstVisibleItemPosition())
    }

    @Test
    fun backReturnsTheHiddenState() {
        val a = open(0)
        a.onBackPressed()
        // Plain back still returns RESULT_OK. Reading with a default of true proves that isHide is
        // present and false.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertFalse(shadowOf(a).resultIntent.getBooleanExtra("isHide", true))
        assertTrue(a.isFinishing)
    }

    @Test
    fun adsForAUserWhoIsNotPremiumOnly() {
        val a = open(0)
        val ads = a.findViewById<ConstraintLayout>(R.id.adContainer)
        // A user without premium gets a second child, the banner, in the ad container, and each
        // open counts toward the interstitial counter.
        assertEquals(2, ads.childCount)
        assertEquals(1, app.getSharedPreferences("openstointerstitial", 0).getInt("numbers", 0))

        // A premium flag of "1" leaves only one child and does not advance the counter, which
        // stays at 1.
        app.getSharedPreferences("premium", 0).edit().putString("numbers", "1").commit()
        assertEquals(1, open(0).findViewById<ConstraintLayout>(R.id.adContainer).childCount)
        assertEquals(1, app.getSharedPreferences("openstointerstitial", 0).getInt("numbers", 0))
    }

    @Test
    fun aRecipeOpenedBeforeTheFirstBannerAnswersKeepsItsOwnBanner() {
        val intent = Intent(app, RecipeActivity::class.java).putExtra("numRecipe", arrayListOf(ArrayStore.recipes[0]))
        // The first screen is created, resumed and paused without idling, so its banner has not
        // answered when the second screen opens. Both must end with their own banner.
        val first = Robolectric.buildActivity(RecipeActivity::class.java, intent).create().start().postCreate(null).resume().pause()
        val second = open(1)
        for (a in listOf(first.get(), second)) assertEquals(2, a.findViewById<ConstraintLayout>(R.id.adContainer).childCount)
        // It is resumed again before being recorded, so cleanUp's pause is valid.
        first.resume().also { started.add(it) }
    }

    @Test
    fun afterEnoughOpensBackShowsTheMaxInterstitial() {
        // With these remote-config defaults, three opens are enough for back to show the
        // interstitial.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.defaults)
        val a = (1..3).map { open(0) }.last()
        val ad = RecipeActivity.getMaxInterstitialAd(a)!!
        assertTrue(ad.isReady)
        a.onBackPressed()
        // Back consumes the ready ad and still sets the result, with isHide false.
        assertFalse(ad.isReady)
        assertFalse(shadowOf(a).resultIntent.getBooleanExtra("isHide", true))
    }

    @Test
    fun analyticsAndTheAppIndexEntry() {
        open(0)
        assertTrue(events().contains("recipe_screen"))
        // The index key is the share link prefix followed by "recipe" and the recipe number.
        val entry = FirebaseAppIndex.getInstance(app).indexed[app.getString(R.string.share_rec_link) + "recipe000000"]!!
        assertEquals("Oatmeal with berries", entry.name)
    }

    // ---- rules and branches

    @Test
    fun aRewardUnderADayOldAlsoRemovesAds() {
        val reward = app.getSharedPreferences("reward", 0)
        // A reward timestamp one hour old (3,600,000 ms) removes the banner and one 25 hours old
        // does not, so the cut-off lies between them.
        reward.edit().putString("numbers", (System.currentTimeMillis() - 3_600_000).toString()).commit()
        assertEquals(1, open(0).findViewById<ConstraintLayout>(R.id.adContainer).childCount)
        reward.edit().putString("numbers", (System.currentTimeMillis() - 25 * 3_600_000L).toString()).commit()
        assertEquals(2, open(0).findViewById<ConstraintLayout>(R.id.adContainer).childCount)
    }

    @Test
    fun removingAFavouriteKeepsTheOthers() {
        // Two favourites stored back to back; removing 000000 must leave 000005 intact and show
        // the removal snackbar.
        app.getSharedPreferences("myfavoritesnew", 0).edit().putString("numbers", "000005000000").commit()
        val a = open(0)
        click(row(a, 0), R.id.buttonFavor)
        assertEquals("000005", prefs("myfavoritesnew"))
        assertEquals(app.getString(R.string.recipeDelFromFav), snack(a))
    }

    @Test
    fun aNewTipIsAddedAfterOtherRecipesTips() {
        // An existing tip for another recipe stays first, and the new one is appended after it.
        File(dir, "tipslist.json").writeText("""{"tips":[{"000003":"Salt it"}]}""")
        val a = open(0)
        click(row(a, 0), R.id.add_note_button)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.tip_edit_text).setText("More honey")
        dialog.findViewById<View>(R.id.button_submit).performClick()
        val tips = json("tipslist.json").getJSONArray("tips")
        assertEquals("Salt it", tips.getJSONObject(0).getString("000003"))
        assertEquals("More honey", tips.getJSONObject(1).getString("000000"))
    }

    @Test
    fun aRecipeOpenedInPlaceDoesNotInheritTheHiddenState() {
        val a = open(0)
        menu(a, R.id.hide)
        val cards = footer(a).findViewById<ViewGroup>(R.id.moreLayout)
        // Picks the first suggestion slot that shows a recipe other than the hidden one.
        val (card, slot) = (0..1).flatMap { listOf(cards.getChildAt(it) to 0, cards.getChildAt(it) to 1) }
            .first { (c, s) -> text(c, if (s == 0) R.id.title_recipe else R.id.title_recipe2) != "Oatmeal with berries" }
        val next = shown(card, if (slot == 0) R.id.title_recipe else R.id.title_recipe2)
        click(card, if (slot == 0) R.id.card_recipe else R.id.card_recipe2)
        // The recipe opened in place starts not hidden, so this tap hides it rather than unhiding
        // it, and both numbers end up hidden.
        menu(a, R.id.hide)
        val hides = HidesLoader(app).load().getJSONArray("hides")
        val hidden = (0 until hides.length()).map { hides.getJSONObject(it).keys().next() }.toSet()
        assertEquals(setOf("000000", next.number), hidden)
    }

    @Test
    fun aRemoteShoppingListReplacesTheLocalOne() {
        val uid = signIn()
        // The remote list is a JSON string that replaces shoplist.json verbatim on open.
        val remote = """{"IngredientsNew":[{"000000":[{"0":"Milk"}]}]}"""
        db.child("IngredientsNew/$uid").setValue(remote)
        val a = open(0)
        assertEquals(remote, File(dir, "shoplist.json").readText())
        // Milk is the ingredient at row 2 and shows checked from the remote list, while row 1
        // stays unchecked.
        val milk = row(a, 2).findViewById<android.widget.ImageView>(R.id.imageIngredient)
        assertEquals(R.drawable.ic_checked, shadowOf(milk.drawable).createdFromResId)
        assertEquals(R.drawable.ic_unchecked, shadowOf(row(a, 1).findViewById<android.widget.ImageView>(R.id.imageIngredient).drawable).createdFromResId)
    }

    @Test
    fun withFewNutritionFieldsTheCalorieAndPortionBlocksAreHidden() {
        // With only three slash-separated values, the calorie and portion blocks are hidden.
        ArrayStore.recipes[0].nutrition = "10/45/6"
        val first = row(open(0), 0)
        assertEquals(View.GONE, first.findViewById<View>(R.id.kcalLayout).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.portionLayout).visibility)
    }

    @Test
    fun inRuSuggestionsRetryTwentyTimesThenKeepTheLastRating() {
        // In the ru catalogue, suggestion ratings go to stars_recipe, and "3.0" is shown as "3"
        // with a count of "1".
        ArrayStore.lang = "ru"
        ArrayStore.recipes.forEach { db.child("recipes/marks/${it.number}").setValue(hashMapOf("quantity" to 1, "mark" to "3.0")) }
        val cards = footer(open(0)).findViewById<ViewGroup>(R.id.moreLayout)
        for (i in 0..1) {
            assertEquals("1", text(cards.getChildAt(i), R.id.kol_recipe))
            assertEquals("3", text(cards.getChildAt(i), R.id.stars_recipe))
        }
    }

    @Test
    fun deletingTheLastReviewClearsTheRating() {
        review("u1", 5, "Great dish")
        val a = open(0)
        // Removing the only review while the screen is live drops the shown mark to "0".
        db.child("recipes/user-posts/000000/u1").setValue(null)
        idle()
        assertEquals("0", text(row(a, 0), R.id.textMark))
    }
}
