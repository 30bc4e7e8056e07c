/*
 * Drives the splash screen and HomeActivity under Robolectric, using Firebase and the bundled
 * 22-recipe catalogue. Each test checks which activity an action starts and what the tabs show.
 * reset empties the shared catalogue so every test reloads it, and cleanUp signs out, clears the
 * app locale and removes any downloaded data file. next and idle advance the main looper so posted
 * work and Firebase callbacks run. home builds HomeActivity from the same extras the splash sends.
 * Tests seed the database or storage first, then act.
 */
package com.seltaria.healthyrecipes

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.recyclerview.widget.RecyclerView
import app.signin.Recipe
import app.signin.RecipeLoader
import app.signin.SignInFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.storage.FirebaseStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.time.Duration

/** The splash, HomeActivity and its three tabs, driven as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class HomeTest {
    /**
     * A getter, so each read returns the application of the current Robolectric run and not one
     * from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Relative to the working directory, like the paths the loaders build.
     */
    private val updateDir = File("data/data")
    /**
     * Set only when a test created the data folder itself, so cleanUp deletes only what it made.
     */
    private var madeUpdateDir = false

    @Before
    fun reset() {
        // ArrayStore outlives each test. Emptying it makes HomeActivity load the catalogue again,
        // including any userId a test assigns before building it.
        ArrayStore.recipes = ArrayList()
    }

    @After
    fun cleanUp() {
        // Later tests start signed out, so the my-recipes tab starts on SignInFragment.
        FirebaseAuth.getInstance().signOut()
        // An empty locale list returns the app to the system locale after the ru tests.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        // A downloaded data file is read-only, and RecipeLoader would read it in later tests.
        File(updateDir, "${app.packageName}/recipes.json").let { it.setWritable(true); it.delete() }
        // Removes the whole tree, but only when this test created it.
        if (madeUpdateDir) File("data").deleteRecursively()
    }

    /**
     * Five steps of 100 ms give 500 ms of looper time, enough for HomeActivity's 300 ms
     * goBackDelayed post to run.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Runs the main looper (and lets background work go on) until the activity starts another one. The clock moves
     * 10 ms per 20 ms of real time, at most 5 s in all, so the splash's 7-second fallback never overtakes its work.
     */
    private fun next(activity: Activity): Intent {
        repeat(500) {
            // The check comes before the clock moves, so an activity started during setup is found
            // without advancing time.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        // Reached only after all 500 rounds pass with nothing started.
        throw AssertionError("nothing started from ${activity.javaClass.simpleName}")
    }

    private fun splash(intent: Intent = Intent(app, SplashScreenActivity::class.java)) =
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()

    private fun home(day: Int = 2, open: String = ""): HomeActivity {
        // These are the two extras the splash passes; the default open of "" opens nothing.
        val intent = Intent(app, HomeActivity::class.java).putExtra("dayRecipe", day).putExtra("numOpenRecipe", open)
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { idle() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun openedRecipe(intent: Intent): Recipe {
        assertEquals(RecipeActivity::class.java.name, intent.component!!.className)
        // single also checks that exactly one recipe travels with the intent.
        return (intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>).single()
    }

    private fun searchCategory(intent: Intent): String? {
        assertEquals(SearchActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("numCategory")
    }

    private fun tab(home: HomeActivity, id: Int) {
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }

    @Test
    fun startOpensHomeWithTheDayRecipe() {
        // The splash's own intent for home is captured and not launched, so its extras can be
        // inspected.
        val home = next(splash())
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("", home.getStringExtra("numOpenRecipe"))
        val day = home.getIntExtra("dayRecipe", -2)
        // The range 0 until 22 matches the 22 bundled recipes asserted below, and the draw is also
        // saved under dayrecipe/recipe.
        assertTrue(day in 0 until 22)
        assertEquals(day, app.getSharedPreferences("dayrecipe", 0).getInt("recipe", -2))
        assertEquals(22, ArrayStore.recipes.size)
        assertEquals(3L, Firebase.remoteConfig.getLong("numbersOfRecipesToInterstitial"))
        // The splash must have created the recipes notification channel by the time home is
        // started.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("recipes"))
        // The launch counters are written by the splash's background thread after the day's recipe is picked.
        repeat(500) { if (!app.getSharedPreferences("isAskPay", 0).contains("starts")) Thread.sleep(20) }
        // The first launch in a clean run sets both counters to 1.
        assertEquals(1, app.getSharedPreferences("isAskRate", 0).getInt("starts", 0))
        assertEquals(1, app.getSharedPreferences("isAskPay", 0).getInt("starts", 0))
    }

    @Test
    fun dayRecipeNeedsGoodMarksInRatedLanguages() {
        val marks = FirebaseDatabase.getInstance().reference.child("recipes/marks")
        // %06d gives the six-digit keys, so 7 becomes 000007.
        for (i in 0 until 22) marks.child("%06d".format(i)).setValue(
            mapOf("quantity" to 5L + i, "mark" to if (i % 2 == 0) "4.6" else "4.2"))
        // Switching the app to ru is what brings the rating rule into play for this draw.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("ru"))
        val day = next(splash()).getIntExtra("dayRecipe", -2)
        assertEquals(0, day % 2)
    }

    @Test
    fun dayRecipeIsKeptAfterTwentyLowRatedDraws() {
        val marks = FirebaseDatabase.getInstance().reference.child("recipes/marks")
        for (i in 0 until 22) marks.child("%06d".format(i)).setValue(mapOf("quantity" to 5L, "mark" to "4.2"))
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("ru"))
        val day = next(splash()).getIntExtra("dayRecipe", -2)
        assertEquals(day, app.getSharedPreferences("dayrecipe", 0).getInt("recipe", -2))
    }

    @Test
    @Config(qualifiers = "+ru")
    fun earlierDrawsAreNotHeardOnceTheSplashIsGone() {
        val marks = FirebaseDatabase.getInstance().reference.child("recipes/marks")
        for (i in 0 until 22) marks.child("%06d".format(i)).setValue(mapOf("quantity" to 5L, "mark" to "4.2"))
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        next(splash.get())
        splash.pause().stop().destroy()
        val settings = app.getSharedPreferences("dayrecipe", 0)
        // commit is synchronous, so the clear is done before the marks change.
        settings.edit().clear().commit()
        for (i in 0 until 22) marks.child("%06d/mark".format(i)).setValue("4.8")
        // Lets pending database callbacks run before the check.
        idle()
        assertFalse(settings.contains("recipe"))
    }

    @Test
    fun startDownloadsTheNewerDataFile() {
        // Recorded before mkdirs, so cleanUp knows whether this test made the folder.
        madeUpdateDir = !File("data").exists()
        File(updateDir, app.packageName).mkdirs()
        // Changing one title makes the downloaded text differ from the bundled asset, so a match
        // proves the download was written.
        val text = app.assets.open("recipes.json").bufferedReader().readText().replace("Oatmeal with berries", "Updated oatmeal")
        FirebaseStorage.getInstance("gs://healthyrecipes.appspot.com").reference.child("data/recipes.json").putBytes(text.toByteArray())
        next(splash())
        val file = File(updateDir, "${app.packageName}/recipes.json")
        assertEquals(text, file.readText())
        // A finished download is marked read-only (checked on the mode bits: canWrite() is true for root).
        assertTrue(PosixFilePermission.OWNER_WRITE !in Files.getPosixFilePermissions(file.toPath()))
    }

    @Test
    fun pushRecipeOpensThatRecipe() {
        val toHome = next(splash(Intent(app, SplashScreenActivity::class.java).putExtra("r", "000004")))
        assertEquals("000004", toHome.getStringExtra("numOpenRecipe"))
        // Built from the splash's own intent, so the extras are exactly what the splash sent.
        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        assertEquals("000004", openedRecipe(next(home)).number)
    }

    @Test
    fun appLinkReachesHomeAsNumOpenRecipe() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/recipe000007.html"))
        assertEquals("000007", next(splash(link)).getStringExtra("numOpenRecipe"))
    }

    @Test
    fun viewIntentWithoutALinkStillOpensHome() {
        assertEquals("", next(splash(Intent(Intent.ACTION_VIEW))).getStringExtra("numOpenRecipe"))
    }

    @Test
    fun homeTabShowsTheDayRecipeAndOpensIt() {
        FirebaseDatabase.getInstance().reference.child("recipes/marks/000002")
            .setValue(mapOf("quantity" to 7L, "mark" to "4.25"))
        val home = home(day = 2)
        val card = home.findViewById<View>(R.id.card_view_day)
        assertEquals("Lentil soup", card.findViewById<TextView>(R.id.textTitle).text.toString())
        // Lentil soup in the bundled data has four ingredients and four steps.
        assertEquals("Ingredients: 4, steps: 4", card.findViewById<TextView>(R.id.textIngredients).text.toString())
        assertEquals("7", card.findViewById<TextView>(R.id.textKol).text.toString())
        assertEquals("4.3", card.findViewById<TextView>(R.id.textMark).text.toString())
        assertTrue(home.findViewById<TextView>(R.id.day_footer).text.isNotEmpty())
        card.performClick()
        assertEquals("000002", openedRecipe(next(home)).number)
    }

    @Test
    fun homeTabCardsOpenTheirCategory() {
        val home = home()
        home.findViewById<View>(R.id.card_category1).performClick()
        assertEquals("100", searchCategory(next(home)))
        home.findViewById<View>(R.id.category_title).performClick()
        assertEquals("1000", searchCategory(next(home)))
    }

    @Test
    fun newRecipeRatingsAreShownAfterAnotherTab() {
        val marks = FirebaseDatabase.getInstance().reference.child("recipes/marks")
        for (i in 0 until 22) marks.child("%06d".format(i)).setValue(mapOf("quantity" to 5L + i, "mark" to "4.5"))
        val home = home()
        tab(home, R.id.nav_categories)
        tab(home, R.id.nav_home)
        // The strip is the RecyclerView beside the new-recipes title, reached through the title's
        // grandparent.
        val strip = (home.findViewById<View>(R.id.category_title).parent.parent as View).findViewById<RecyclerView>(R.id.recycleView)
        val counts = (0 until strip.childCount).map { strip.getChildAt(it).findViewById<TextView>(R.id.textKol).text.toString() }
        assertTrue(counts.isNotEmpty())
        assertTrue(counts.none { it == "0" })
    }

    @Test
    fun dayRecipeImageShowsThePlaceholder() {
        assertNotNull(home().findViewById<View>(R.id.card_view_day).findViewById<ImageView>(R.id.imageRecipe).drawable)
    }

    @Test
    fun seeAllNewRecipesListsTheNewestRecipes() {
        val home = home()
        home.findViewById<View>(R.id.category_title).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, next(home)).setup().get()
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits up to 200 rounds for the search screen to attach its adapter, then idles once more
        // so rows are laid out.
        repeat(200) { if (list.adapter == null) { Thread.sleep(20); idle() } }
        idle()
        val titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.recipeTitle)?.text?.toString() }
        assertEquals(ArrayStore.recipes.takeLast(10).map { it.title }.sorted(), titles.sorted())
    }

    @Test
    fun heartKeepsTheDayRecipeAsFavourite() {
        val home = home(day = 3)
        home.findViewById<View>(R.id.card_view_day).findViewById<View>(R.id.buttonFavor).performClick()
        assertEquals("000003", app.getSharedPreferences("myfavoritesnew", 0).getString("numbers", null))
    }

    @Test
    fun closedHomeNoLongerFollowsTheAccountFavourites() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token", null))
        val intent = Intent(app, HomeActivity::class.java).putExtra("dayRecipe", 2).putExtra("numOpenRecipe", "")
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        // pause then resume runs the resume path a second time before destruction.
        home.pause().resume()
        home.pause().stop().destroy()
        FirebaseDatabase.getInstance().reference.child("Favorites/${FirebaseAuth.getInstance().currentUser!!.uid}").setValue("000009")
        idle()
        assertNull(app.getSharedPreferences("myfavoritesnew", 0).getString("numbers", null))
    }

    @Test
    fun shareSendsTheDayRecipe() {
        val home = home(day = 1)
        home.findViewById<View>(R.id.button_open).performClick()
        val chooser = next(home)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Greek salad"))
    }

    @Test
    fun shareLeftBeforeTheLinkArrivesSendsNothing() {
        val home = home(day = 1)
        home.findViewById<View>(R.id.button_open).performClick()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_categories
        // Runs the replace at once, so the home fragment is gone before the looper moves on.
        home.supportFragmentManager.executePendingTransactions()
        idle()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun categoriesTabOpensSearch() {
        val home = home()
        tab(home, R.id.nav_categories)
        home.findViewById<View>(R.id.search_breakfast).performClick()
        assertEquals("100", searchCategory(next(home)))
        home.findViewById<View>(R.id.search_all).performClick()
        assertEquals("", searchCategory(next(home)))
        home.findViewById<LinearLayout>(R.id.categories_container).getChildAt(1)
            .findViewById<View>(R.id.category_title).performClick()
        assertEquals("1", searchCategory(next(home)))
    }

    @Test
    fun myRecipesTabSignsInThenComesBack() {
        val home = home()
        tab(home, R.id.nav_my_recipes)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragment_container) is SignInFragment)
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token", null))
        idle()
        assertEquals(R.id.nav_home, home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
    }

    @Test
    fun myRecipesTabListsAndOpensMyRecipes() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token", null))
        ArrayStore.recipes = RecipeLoader(app).load().also { it[5].userId = FirebaseAuth.getInstance().currentUser!!.uid }
        val home = home()
        tab(home, R.id.nav_my_recipes)
        val title = home.findViewById<TextView>(R.id.textViewBig)
        assertEquals("Cottage cheese pancakes", title.text.toString())
        (title.parent as View).performClick()
        assertEquals("000005", openedRecipe(next(home)).number)
        home.findViewById<View>(R.id.add_recipe_button).performClick()
        assertEquals(SendRecipeActivity::class.java.name, next(home).component!!.className)
        home.findViewById<View>(R.id.button_my_recipes_add).performClick()
        assertEquals(AccountActivity::class.java.name, next(home).component!!.className)
    }

    /**
     * Loads the catalogue with recipe 10 owned by the current user, then opens the my-recipes tab.
     * A user must already be signed in, or the !! throws.
     */
    private fun myRecipes(): HomeActivity {
        ArrayStore.recipes = RecipeLoader(app).load().also { it[10].userId = FirebaseAuth.getInstance().currentUser!!.uid }
        return home().also { tab(it, R.id.nav_my_recipes) }
    }

    @Test
    fun myRecipesShowTheirReviewsInEnglish() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token", null))
        FirebaseDatabase.getInstance().reference.child("recipes/short-user-posts/500010")
            .setValue(mapOf("a" to mapOf("starCount" to 5L), "b" to mapOf("starCount" to 4L)))
        assertEquals("2", myRecipes().findViewById<TextView>(R.id.textViewLike).text.toString())
    }

    @Test
    fun myRecipesHeartIsKeptInTheAccount() {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token", null))
        FirebaseDatabase.getInstance().reference.child("Favorites/${FirebaseAuth.getInstance().currentUser!!.uid}").setValue("000001")
        val home = myRecipes()
        home.findViewById<View>(R.id.favorite_animation).performClick()
        // Leaving the tab goes through the navigation listener before the stored numbers are read.
        tab(home, R.id.nav_home)
        assertEquals("000001500010", app.getSharedPreferences("myfavoritesnew", 0).getString("numbers", null))
    }
}
