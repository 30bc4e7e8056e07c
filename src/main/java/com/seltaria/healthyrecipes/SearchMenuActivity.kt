/*
 * Shows the recipe catalogue as a searchable, sortable list from which one recipe is picked for a
 * meal slot in a stored meal plan. onCreate reads the target day and slot from the intent and
 * loads the plan, the hidden-recipe keys and a Firebase reference. It then builds the row list on
 * an IO coroutine and, back on the main thread, attaches the RecyclerView adapter and the sort
 * spinner. The adapter holds the same ArrayList as menuItems, so filtering and sorting clear and
 * refill that list in place and then notify the adapter. Each row listens to its recipe's Firebase
 * marks node; tapping a row opens the recipe, and its add button writes the recipe index into the
 * plan, saves the file and closes the screen. Unless a premium value or a daily reward is stored,
 * an AdMob banner is shown at the bottom, replaced by an AppLovin MAX banner if it fails to load.
 */
package com.seltaria.healthyrecipes

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.ads.MaxAdView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import app.signin.HidesLoader
import app.signin.MenuLoader
import app.signin.Recipe
import app.signin.RecipeImageLoader
import app.signin.RecipeLoader
import com.seltaria.healthyrecipes.databinding.ActivitySearchMenuBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.floor

class SearchMenuActivity : AppCompatActivity() {
    /**
     * Plan loaded from the menu file: one inner JSONArray per day, reached with numDay - 1, whose
     * slots are reached with time.
     */
    private lateinit var menuArray : JSONArray
    /**
     * Day (1-based) and meal slot chosen by the caller, read from intent extras in onCreate; -1
     * means the extra was absent.
     */
    private var numDay: Int = -1
    private var time: Int = -1
    /**
     * Current search text; it is saved in onSaveInstanceState, restored in onCreate and put back
     * into the SearchView when the options menu is built.
     */
    private var findText = ""
    lateinit var adapter: RecipeAdapter
    /**
     * Spinner position of the chosen order, 0 to 3; filterMenu reuses it to re-sort each new
     * result.
     */
    private var sortMode = 0
    /**
     * Rows shown by the list, each a map with TITLE, NUMBER (recipe number as text) and NUMARRAY
     * (position in ArrayStore.recipes). The adapter keeps this same object, so once
     * setupRecyclerView has run it must be changed in place, not reassigned.
     */
    private var menuItems: ArrayList<HashMap<String, Any>>? = null
    /**
     * The adapter and the comparators read these same keys by their literal strings.
     */
    private val keyNumber = "NUMBER"
    private val keyTitle = "TITLE"
    private val keyNumArray = "NUMARRAY"
    /**
     * Set to this activity in onCreate, after setupAdView; loaders, the adapter, ad callbacks and
     * Glide use it.
     */
    lateinit var appContext: Context
    private var adView: AdView? = null
    private var maxAdView: MaxAdView? = null
    /**
     * Recipe numbers padded to six digits, read from the hides file; matching recipes are left out
     * of every list.
     */
    private var hiddenKeys = ArrayList<String>()
    private lateinit var searchView: SearchView
    private lateinit var binding: ActivitySearchMenuBinding
    /**
     * Root reference; bindRecipe goes down from here to each recipe's marks node.
     */
    private lateinit var database: DatabaseReference
    // The list build that onCreate starts; onDestroy cancels it, so it touches no views after.
    private var listJob: Job? = null


    /**
     * Sorts into a new list, then clears and refills menuItems so the adapter's shared list
     * changes in place; before setupRecyclerView there is no adapter to notify. The other three
     * sort methods take the same steps with their own comparator.
     */
    private fun sortByTitle(){
        val newList = ArrayList<HashMap<String, Any>>()
        newList.addAll(
            menuItems!!.sortedWith(SortByTitleComparator())
        )
        menuItems?.clear()
        menuItems?.addAll(newList)
        if (this::adapter.isInitialized) adapter.notifyDataSetChanged()
    }


    private fun sortByTitleDesc(){
        val newList = ArrayList<HashMap<String, Any>>()
        newList.addAll(
            menuItems!!.sortedWith(SortByTitleDescComparator())
        )
        menuItems?.clear()
        menuItems?.addAll(newList)
        if (this::adapter.isInitialized) adapter.notifyDataSetChanged()
    }


    private fun sortByNumberDesc(){
        val newList = ArrayList<HashMap<String, Any>>()
        newList.addAll(
            menuItems!!.sortedWith(SortByNumberDescComparator())
        )
        menuItems?.clear()
        menuItems?.addAll(newList)
        if (this::adapter.isInitialized) adapter.notifyDataSetChanged()
    }


    private fun sortByNumber(){
        val newList = ArrayList<HashMap<String, Any>>()
        newList.addAll(
            menuItems!!.sortedWith(SortByNumberComparator())
        )
        menuItems?.clear()
        menuItems?.addAll(newList)
        if (this::adapter.isInitialized) adapter.notifyDataSetChanged()
    }


    // A reward stays valid for one day after the stored timestamp.
    private fun isRewardActive(): Boolean {
        this.run {
            val millis = System.currentTimeMillis()
            val prefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
            var numbersText = ""
            if (prefs.contains("numbers")) {
                numbersText = prefs.getString("numbers", "") ?: ""
            }
            // The stored text is a millisecond timestamp and must be at least two characters.
            // Example: stored 1000 and now 50,000,000 gives a gap under 86,400,000 ms, so the
            // reward counts.
            return numbersText.length > 1 && (millis - numbersText.toLong()) < (24 * 3600 * 1000)
        }
    }


    private fun getAdSize(): AdSize {
        val display = resources.displayMetrics
        // Converts the screen width to dp, as the adaptive banner size expects; for example 1080
        // px at density 2.75 gives 392 dp.
        val adWidth = (display.widthPixels / display.density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }


    /**
     * Does nothing when isAdFree; otherwise adds an AdMob banner and pins it to the bottom and
     * both sides of the content layout only once it has loaded.
     */
    private fun setupAdView() {
        if (!isAdFree()) {
            adView = AdView(this)
            // A generated id lets ConstraintSet address a view added at runtime.
            adView!!.id = View.generateViewId()
            binding.contentLayout.addView(adView)

            adView!!.adUnitId = getString(R.string.admob_banner_id)
            adView!!.setAdSize(getAdSize())

            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)

            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // On failure the AdMob view is dropped, and an AppLovin MAX banner with a
                    // fixed height from resources takes its place with the same bottom, left and
                    // right constraints.
                    binding.contentLayout.removeView(adView)
                    adView = null

                    maxAdView = MaxAdView(
                        getString(R.string.max_banner_id),
                        appContext
                    )
                    maxAdView!!.id = View.generateViewId()
                    val heightPx =
                        resources.getDimensionPixelSize(R.dimen.applovin_banner_height)
                    maxAdView?.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        heightPx
                    )
                    maxAdView!!.setBackgroundColor(
                        ContextCompat.getColor(
                            appContext,
                            R.color.searchBackground
                        )
                    )
                    binding.contentLayout.addView(maxAdView)

                    val maxCp = ConstraintSet()
                    // Cloning after addView makes the set include the new banner; applyTo then
                    // replaces the layout's constraints with this copy.
                    maxCp.clone(binding.contentLayout)
                    maxCp.connect(
                        maxAdView!!.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM,
                        0
                    )
                    maxCp.connect(
                        maxAdView!!.id,
                        ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT,
                        0
                    )
                    maxCp.connect(
                        maxAdView!!.id,
                        ConstraintSet.RIGHT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT,
                        0
                    )
                    maxCp.applyTo(binding.contentLayout)

                    maxAdView!!.loadAd()

                    super.onAdFailedToLoad(loadAdError)
                }

                override fun onAdLoaded() {
                    val adCp = ConstraintSet()
                    adCp.clone(binding.contentLayout)
                    adCp.connect(
                        adView!!.id,
                        ConstraintSet.BOTTOM,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.BOTTOM,
                        0
                    )
                    adCp.connect(
                        adView!!.id,
                        ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT,
                        0
                    )
                    adCp.connect(
                        adView!!.id,
                        ConstraintSet.RIGHT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT,
                        0
                    )
                    adCp.applyTo(binding.contentLayout)
                }
            }
        }
    }


    /**
     * Runs on the IO coroutine. With no query, the 50-item list is built only while menuItems is
     * still null, so an existing list is kept; with a query, a fresh list is filled by filterMenu.
     * ArrayStore.recipes is loaded on first need and reused after.
     */
    private fun loadMenuItems() {
        if (findText.isEmpty()) {
            if (menuItems == null) {
                menuItems = ArrayList()
                if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes = RecipeLoader(appContext).load()
                val recipes = ArrayStore.recipes
                // With no query only the first 50 catalogue entries are offered, minus hidden
                // ones, so the list may hold fewer than 50.
                for (i in 0 until minOf(50, recipes.size)) {
                    // Hidden keys are six-digit strings, so the recipe number is padded the same
                    // way before the lookup, e.g. 42 becomes 000042.
                    if (!hiddenKeys.contains(padNumber(recipes[i].number.toString()))) {
                        menuItems!!.add(
                            hashMapOf(
                                keyTitle to recipes[i].title,
                                keyNumber to recipes[i].number.toString(),
                                keyNumArray to recipes[i].index
                            )
                        )
                    }
                }
            }
        } else {
            // A new list object is used here before the adapter exists, so the adapter is still
            // built on this list.
            menuItems = ArrayList()
            if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes = RecipeLoader(appContext).load()
            filterMenu(findText)
        }
    }


    private fun setupRecyclerView() {
        binding.recyclerView.setHasFixedSize(true)
        // Tablets in landscape get a two-column grid; every other case gets a single column.
        if (resources.getBoolean(R.bool.isTablet)) {
            if (resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
                binding.recyclerView.layoutManager =
                    GridLayoutManager(appContext, 2)
            } else {
                binding.recyclerView.layoutManager =
                    LinearLayoutManager(appContext)
            }
        } else {
            binding.recyclerView.layoutManager = LinearLayoutManager(appContext)
        }
        // Hands over the menuItems object itself, which later filtering and sorting mutate.
        adapter = RecipeAdapter(menuItems)
        binding.recyclerView.adapter = adapter
    }


    // Ads are hidden for premium users or while a reward is active.
    private fun isAdFree(): Boolean {
        val prefs = getSharedPreferences(
            "premium",
            Context.MODE_PRIVATE
        )
        var numbersText = ""
        if (prefs.contains("numbers")) {
            numbersText = prefs.getString("numbers", "") ?: ""
        }
        // The reward is checked only when no premium value is stored; any non-empty premium value
        // alone makes the screen ad-free.
        if (numbersText.isEmpty() && isRewardActive()) {
            numbersText = "1"
        }
        return numbersText.isNotEmpty()
    }


    /**
     * Starts from an empty array so menuArray is always set, and stays empty if the loaded JSON
     * has no menu array.
     */
    private fun loadMenuArray(){
        menuArray = JSONArray()
        val menuJson = MenuLoader(appContext).load()
        try {
            menuArray = menuJson.getJSONArray("menu")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    private fun restoreState(inState: Bundle) {
        findText = inState.getString("findText", "")
    }


    private fun initPlaceholder(){
    }


    /**
     * Shows one row per item plus a footer row at position items.size, so when the list is empty
     * the footer is the only row.
     */
    inner class RecipeAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val footerType = 1


        /**
         * Footer holders skip the view lookups and leave the lateinit views unset; bindRecipe
         * returns before touching them.
         */
        inner class RecipeViewHolder(itemView: View, viewType: Int) :
            RecyclerView.ViewHolder(itemView) {
            lateinit var recipeImage: ImageView
            var recipeTitle: TextView? = null
            lateinit var textKol: TextView
            lateinit var textMark: TextView
            lateinit var addButton: Button
            /**
             * Firebase node and listener attached at the last bind, kept so a recycled holder can
             * detach them before it listens to another recipe.
             */
            var marks: Pair<DatabaseReference, ValueEventListener>? = null

            init {
                when (viewType) {
                    footerType -> {
                    }
                    else -> {
                        itemView.run {
                            recipeTitle = findViewById(R.id.recipeTitle)
                            recipeImage = findViewById(R.id.recipeImage)
                            textKol = findViewById(R.id.textKol)
                            textMark = findViewById(R.id.textMark)
                            addButton = findViewById(R.id.addButton)
                        }
                    }
                }
            }
        }


        /**
         * Writes the node's quantity into textKol and its mark into textMark. Whole marks show
         * without decimals and others show one decimal, rounded half up: 4.0 shows 4, 4.25 shows
         * 4.3. If the node does not exist, the 0 placeholders set by bindRecipe stay.
         */
        private inner class RecipeMarkListener(
            private val holder: RecipeViewHolder,
            private val activity: SearchMenuActivity,
        ) : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (!dataSnapshot.exists()) return
                val kolStr = dataSnapshot.child("quantity").value.toString()
                holder.textKol.text = kolStr

                val markStr = dataSnapshot.child("mark").value.toString()
                if (floor(markStr.toFloat()) == markStr.toFloat()) {
                    holder.textMark.text = String.format(
                        activity.roundMark(markStr.toFloat(), 0).toString()
                    )
                } else {
                    holder.textMark.text = String.format(
                        activity.roundMark(markStr.toFloat(), 1).toString()
                    )
                }
            }

            /**
             * A cancelled read leaves the zero placeholders on the row.
             */
            override fun onCancelled(databaseError: DatabaseError) { }
        }


        /**
         * Fills a row from items[position]: loads the image, sets the title, wires the open and
         * add clicks, and swaps the Firebase marks listener. Returns at once for the footer
         * position.
         */
        private fun bindRecipe(holder: RecipeViewHolder, position: Int) {
            if (position >= items!!.size) return

            RecipeImageLoader().load(
                items[position]["NUMBER"].toString(),
                holder.recipeImage,
                appContext,
                resources.getDimension(R.dimen.recipeImageSize).toInt()
            )

            holder.recipeTitle!!.text = items[position]["TITLE"] as CharSequence?

            holder.itemView.setOnClickListener {
                // The position captured at bind time is checked against the current list size,
                // since the list may have been refiltered since then.
                if (position < menuItems!!.size) {
                    val recipeIntent = Intent(this@SearchMenuActivity, RecipeActivity::class.java)
                    val numRecipe = ArrayList<Recipe>()
                    if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes = RecipeLoader(appContext).load()
                    val recipes = ArrayStore.recipes
                    // NUMARRAY is the index into ArrayStore.recipes, so the full Recipe is looked
                    // up there and sent as a one-item list.
                    numRecipe.add(recipes[menuItems!![position]["NUMARRAY"] as Int])
                    recipeIntent.putExtra("numRecipe", numRecipe)

                    if (this@SearchMenuActivity::searchView.isInitialized) {
                        searchView.clearFocus()
                    }
                    startActivity(recipeIntent)
                }
            }

            // Marks live under the databaseRoot string, then marks, then the six-digit recipe
            // number; keepSynced keeps the client's local copy of that node up to date.
            val markQuery = this@SearchMenuActivity.database
                .child(getText(R.string.databaseRoot).toString())
                .child("marks")
                .child(padNumber(items[position]["NUMBER"].toString()))
            markQuery.keepSynced(true)

            // Resets the counters, since a recycled holder still shows the previous recipe's
            // values until the new listener fires.
            holder.textKol.text = "0"
            holder.textMark.text = "0"

            // Detaches the listener from the previous bind; without this it would keep writing
            // another recipe's marks into this holder.
            holder.marks?.let { (ref, listener) -> ref.removeEventListener(listener) }
            holder.marks = markQuery to markQuery.addValueEventListener(
                RecipeMarkListener(holder, this@SearchMenuActivity)
            )

            holder.addButton.setOnClickListener {
                val listMeal = JSONObject()
                val arrDay = JSONArray()
                // numDay is 1-based. Example: numDay 3, time 1 and NUMARRAY 42 set day index 2,
                // slot 1 to {"1":42}; JSONArray.put(index, value) pads with nulls when the day has
                // fewer slots.
                val dayJSON = menuArray.getJSONArray(
                    numDay - 1
                )
                listMeal.put(time.toString(), items[position]["NUMARRAY"])
                dayJSON.put(time, listMeal)
                // The day array was changed in place, so this stores the same object back; the
                // plan is then written to disk and the screen closes.
                menuArray.put(numDay - 1, dayJSON)

                saveMenuFile()

                finish()
            }
        }


        /**
         * Both non-null cases give items.size + 1, the extra row being the footer.
         */
        override fun getItemCount(): Int {
            return if (items == null) {
                0
            } else {
                if (items.size != 0) items.size + 1 else 1
            }
        }


        override fun getItemViewType(position: Int): Int {
            return if (position == items!!.size) {
                footerType
            } else {
                super.getItemViewType(position)
            }
        }


        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return when (viewType) {
                footerType -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.search_footer, parent, false)
                    RecipeViewHolder(view, viewType)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.search_menu_recipe_item, parent, false)
                    RecipeViewHolder(view, viewType)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindRecipe(holder as RecipeViewHolder, position)
        }
    }


    /**
     * Compares titles in natural String order, which is case-sensitive; SortByTitleDescComparator
     * swaps the operands.
     */
    private class SortByTitleComparator : Comparator<HashMap<String, Any>> {
        override fun compare(
            o1: java.util.HashMap<String, Any>?,
            o2: java.util.HashMap<String, Any>?
        ): Int {
            return compareValues(o1!!["TITLE"] as Comparable<*>?, o2!!["TITLE"] as Comparable<*>?)
        }

    }


    private class SortByTitleDescComparator : Comparator<HashMap<String, Any>> {
        override fun compare(
            o1: java.util.HashMap<String, Any>?,
            o2: java.util.HashMap<String, Any>?
        ): Int {
            return compareValues(o2!!["TITLE"] as Comparable<*>?, o1!!["TITLE"] as Comparable<*>?)
        }

    }


    /**
     * Parses NUMBER back to Int so 9 sorts before 10; comparing the text would put "10" first.
     */
    private class SortByNumberComparator : Comparator<HashMap<String, Any>> {
        override fun compare(
            o1: java.util.HashMap<String, Any>?,
            o2: java.util.HashMap<String, Any>?
        ): Int {
            return compareValues(
                o1!!["NUMBER"].toString().toInt(),
                o2!!["NUMBER"].toString().toInt()
            )
        }

    }


    private class SortByNumberDescComparator : Comparator<HashMap<String, Any>> {
        override fun compare(
            o1: java.util.HashMap<String, Any>?,
            o2: java.util.HashMap<String, Any>?
        ): Int {
            return compareValues(
                o2!!["NUMBER"].toString().toInt(),
                o1!!["NUMBER"].toString().toInt()
            )
        }

    }
    /**
     * The intent extras and the saved query are read before the list is built, and appContext is
     * set before any loader uses it. The list is built off the main thread; the adapter and
     * spinner exist only after it finishes, which is why the sort and search paths check that the
     * adapter is initialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val decorView: View = window.decorView

        super.onCreate(savedInstanceState)

        // Phones are locked to portrait; tablets may rotate and then get the grid layout.
        if (!this.resources.getBoolean(R.bool.isTablet)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        binding = ActivitySearchMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        numDay = intent.getIntExtra("numDay", -1)
        time = intent.getIntExtra("time", -1)

        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }

        setupAdView()

        appContext = this

        loadMenuArray()

        initPlaceholder()

        val hidesJson = HidesLoader(appContext).load()
        try {
            val hidesArray = hidesJson.getJSONArray("hides")
            for (i in 0 until hidesArray.length()) {
                val hideEntry = hidesArray.getJSONObject(i)
                // Only the first key of each hides entry is used, as a six-digit recipe key.
                hiddenKeys.add(hideEntry.keys().next())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        database = FirebaseDatabase.getInstance().reference


//        Sort spinner
        listJob = GlobalScope.launch(Dispatchers.IO) {
            loadMenuItems()
            withContext(Dispatchers.Main) {
                setupRecyclerView()
                // Text typed while the list was being built.
                if (findText.isNotEmpty()) filterMenu(findText)

                val arraySpinner = arrayOf(
                    getString(R.string.sortNumberAsc),
                    getString(R.string.sortNumberDesc),
                    getString(R.string.sortTitleAsc),
                    getString(R.string.sortTitleDesc)
                )
                binding.sortSpinner.setDropDownBackgroundResource(R.color.dropdownBackground)
                // The default label matches sortMode 0, number ascending.
                binding.sortSpinner.setText(R.string.sortNumberAsc)

                val spinAdapter = ArrayAdapter(appContext, R.layout.spinner_item, arraySpinner)
                binding.sortSpinner.setAdapter(spinAdapter)

                // Positions follow arraySpinner order: 0 number ascending, 1 number descending, 2
                // title ascending, 3 title descending; the choice is kept in sortMode for later
                // filters.
                binding.sortSpinner.onItemClickListener = AdapterView.OnItemClickListener {
                    _, _, position, _ ->
                    when (position) {
                        0 -> sortByNumber()
                        1 -> sortByNumberDesc()
                        2 -> sortByTitle()
                        3 -> sortByTitleDesc()
                        else -> print("11")
                    }
                    sortMode = position
                }

            }
        }

    }


    /**
     * Opens the search field at once, styles it, restores any saved query and routes text changes
     * to filterMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem: MenuItem? = menu.findItem(R.id.searchItem)

        if (searchMenuItem != null) {
            searchMenuItem.expandActionView()
            searchView = searchMenuItem.actionView as SearchView
            searchView.setIconifiedByDefault(true)
            searchView.setBackgroundColor(ContextCompat.getColor(this, R.color.searchBackground))
            val textView = searchView.findViewById<SearchAutoComplete>(R.id.search_src_text)

            textView.setHintTextColor(ContextCompat.getColor(appContext, R.color.hintTextColor))
            textView.setTextColor(ContextCompat.getColor(appContext, R.color.textColor))
            textView.textSize = 16f
            searchView.queryHint = getText(R.string.searchHint)

            val searchPlate = searchView.findViewById<View>(R.id.search_plate)
            searchPlate.setBackgroundColor(ContextCompat.getColor(this, R.color.searchBackground))

            // Removes the SearchView's default width limit so it can fill the toolbar.
            searchView.maxWidth = Int.MAX_VALUE

            textView.typeface = ResourcesCompat.getFont(appContext, R.font.search)

            if (findText.isNotEmpty()) {
                searchView.setQuery(findText, false)
            }

            searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    // Collapsing the search field closes the screen through onBackPressed.
                    onBackPressed()
                    return false
                }

                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return false
                }

            })

            searchView.setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    findText = newText.toString()
                    // Until the list is shown it is still being built on the IO thread; the query
                    // is applied once it is shown.
                    if (!this@SearchMenuActivity::adapter.isInitialized) return false
                    // Clearing the text filters with an empty string, which every recipe contains,
                    // so the whole catalogue minus hidden recipes is listed, not just the first
                    // 50.
                    filterMenu(newText.toString())
                    adapter.notifyDataSetChanged()
                    return false
                }
            })

            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        }
        return super.onCreateOptionsMenu(menu)
    }


    override fun onDestroy() {
        adView?.destroy()
        maxAdView?.destroy()
        listJob?.cancel()

        super.onDestroy()
    }


    /**
     * A search intent delivered to this running activity is put into the field; setting the query
     * fires onQueryTextChange, which filters the list.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (Intent.ACTION_SEARCH == intent.action) {
            val text = intent.getStringExtra(SearchManager.QUERY)

            if (this::searchView.isInitialized) {
                searchView.setQuery(text, false)
            }
        }
    }


    /**
     * Pauses ad refresh and Glide image requests while the screen is not visible; onResume
     * restarts both.
     */
    override fun onPause() {
        adView?.pause()
        maxAdView?.stopAutoRefresh()
        Glide.with(appContext).pauseRequests()
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        adView?.resume()
        maxAdView?.startAutoRefresh()
        Glide.with(appContext).resumeRequests()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("findText", findText)
    }


    // Left-pads the number with zeros up to six digits.
    fun padNumber(num: String): String {
        // Five passes are enough for a one-digit number: 7 becomes 000007, 42 becomes 000042, and
        // numbers of six or more digits come back unchanged.
        var padded = num
        repeat(5) {
            if (padded.length < 6) padded = "0$padded"
        }
        return padded
    }


    /**
     * Rebuilds menuItems in place from every recipe whose lower-cased title plus ingredients
     * contains the lower-cased query, skipping hidden ones, then re-sorts by sortMode. Locale.ROOT
     * keeps case folding the same whatever the device language. Unlike the no-query list there is
     * no 50-item limit.
     */
    fun filterMenu(findString: String) {
        menuItems!!.clear()
        for (num in 0 until ArrayStore.recipes.size) {
            if ((ArrayStore.recipes[num].title.lowercase(Locale.ROOT) +
                ArrayStore.recipes[num].ingredients.lowercase(Locale.ROOT))
                        .contains(findString.lowercase(Locale.ROOT))) {
                if (!hiddenKeys.contains(padNumber(ArrayStore.recipes[num].number.toString()))) {
                    menuItems!!.add(
                        hashMapOf(
                            keyTitle to ArrayStore.recipes[num].title,
                            keyNumber to ArrayStore.recipes[num].number.toString(),
                            keyNumArray to ArrayStore.recipes[num].index
                        )
                    )
                }
            }
        }
        // Reapplies the sort chosen in the spinner; each sort method also notifies the adapter once
        // setupRecyclerView has made it.
        when (sortMode) {
            0 -> sortByNumber()
            1 -> sortByNumberDesc()
            2 -> sortByTitle()
            3 -> sortByTitleDesc()
            else -> print("11")
        }
    }


    /**
     * Writes {"menu": menuArray} as the whole file after deleting the old one; any error is only
     * logged under the MenuFile tag, and the add button's finish() still runs.
     */
    private fun saveMenuFile() {
        val pack = packageName
        val fileName = getString(R.string.menuFileName)
        val nDays = JSONObject()
        nDays.put("menu", menuArray)
        try {
            val menuFile = File("data/data/$pack/$fileName.json")
            menuFile.delete()
            val stream = FileOutputStream(menuFile)
            val writer = OutputStreamWriter(stream)
            try {
                writer.write(nDays.toString())
            } finally {
                writer.close()
            }
        } catch (e: Throwable) {
            Log.e("MenuFile", e.message.toString())
        }
    }


    fun roundMark(mark: Float, scale: Int): BigDecimal {
        // Building from the Float's text form rounds the printed digits, so 4.35f gives 4.4 at
        // scale 1, whereas its binary value, just under 4.35, would round to 4.3.
        val decimal = BigDecimal("$mark")
        return decimal.setScale(scale, RoundingMode.HALF_UP)
    }
}
