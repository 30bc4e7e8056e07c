/*
 * Shows a splash animation while it picks a recipe of the day, counts launches, and refreshes an
 * update file from Firebase Storage, then opens HomeActivity. onCreate fixes orientation and
 * locale and reads any recipe to open from extras, app links or dynamic links into recipeId.
 * setupScreen then starts prepareData on a background thread and arms a seven-second fallback
 * timer. chooseRecipe either reuses today's stored number or draws a new one, for some languages
 * redrawing through Realtime Database ratings, and its branches lead to saveLaunchDay and from
 * there to checkUpdateFile, whose callbacks call navigateToHome. The navigationStarted flag lets
 * only the first of navigateToHome and the timer start HomeActivity, and canNavigate holds
 * navigateToHome back while a download runs.
 */
package com.seltaria.healthyrecipes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.firebase.storage.ktx.storage
import app.signin.RecipeLoader
import holder.AppContextHolder
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deprecated calls used here include systemUiVisibility, activeNetworkInfo and Bundle.get.
 */
@Suppress("DEPRECATION")
class SplashScreenActivity : AppCompatActivity() {
    /**
     * Set by whichever of the timer or navigateToHome runs first; after that both skip, so
     * HomeActivity is started once.
     */
    private var navigationStarted = false
    private lateinit var settings: SharedPreferences
    /**
     * Replaced by string resources in setupScreen before the background thread reads them.
     */
    private var timeKey = "time"
    private var recipeKey = "recipe"
    /**
     * Stays -1 until a recipe is drawn or read back, and that value is what HomeActivity receives
     * if navigation comes first.
     */
    private var recipeNumber = -1
    /**
     * Holds an id taken from a link, the value of the "r" extra, or "day", which is swapped for
     * the padded recipeNumber at navigation time.
     */
    private var recipeId = ""
    /**
     * Kept with marksListener so a redraw or onDestroy can detach the previous listener.
     */
    private var dbReference: DatabaseReference? = null
    private var timeoutHandler: Handler? = null
    private var marksListener: ValueEventListener? = null
    /**
     * Counts rating callbacks across redraws; at 20 the current draw is accepted whatever its
     * rating.
     */
    private var visitCount = 0
    /**
     * False while a download runs, which makes navigateToHome return without navigating.
     */
    private var canNavigate = true

    /**
     * Preferences file holding the saved day of month and the chosen recipe number.
     */
    private val prefsName = "dayrecipe"

    private fun setupScreen() {
        FirebaseApp.initializeApp(this@SplashScreenActivity)
        val remoteConfig =  Firebase.remoteConfig
        // Cached config values are reused for up to 3600 seconds, one hour, before a new fetch.
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds  = 3600}
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.defaults)
        // The fetch is not awaited, and nothing in this class reads config values.
        remoteConfig.fetchAndActivate()
        val decorView: View = this@SplashScreenActivity.window.decorView
        // Draws content behind the status bar and asks for dark status bar icons.
        val uiOptions: Int = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        decorView.systemUiVisibility = uiOptions
        // These three assignments must come before the thread below starts, because chooseRecipe
        // reads the keys and settings.
        recipeKey = getString(R.string.recipe)
        timeKey =  getString(R.string.time)
        settings = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val lottieAnimationView = findViewById<LottieAnimationView>(R.id.splash_animation)
        // chooseRecipe, the counter writes and the Firebase calls they start all begin on this
        // plain thread, not the main thread.
        Thread { prepareData() }.start()

        // Fallback that ignores canNavigate: after 7000 ms it leaves for HomeActivity even if a
        // download is still running.
        timeoutHandler = Handler(Looper.getMainLooper())
        timeoutHandler?.postDelayed({
            if (!navigationStarted) {
                navigationStarted = true
                lottieAnimationView.pauseAnimation()
                lottieAnimationView.cancelAnimation()
                GlobalScope.launch(Dispatchers.IO) {
                    val rawRecipes = RecipeLoader(this@SplashScreenActivity).load()
                    ArrayStore.recipes = rawRecipes
                    withContext(Dispatchers.Main) {
                        // The "day" marker becomes the zero-padded drawn number, so 42 gives
                        // "000042".
                        if (recipeId == "day") recipeId = padRecipeId("$recipeNumber")
                        val intent = Intent(this@SplashScreenActivity, HomeActivity::class.java)
                        // CLEAR_TASK with NEW_TASK removes the splash from the back stack.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("numOpenRecipe", recipeId)
                        intent.putExtra("dayRecipe", recipeNumber)
                        startActivity(intent)
                        finish()
                    }
                }
            }
        }, 7000)
    }

    private fun prepareData() {
        // chooseRecipe runs first; the two counter updates that follow are plain preference
        // writes.
        chooseRecipe()
        updateAskRateCounter()
        updateAskPayCounter()
    }


    /**
     * Counts launches in "isAskPay" and, on the first run only, stores a time five days ahead as a
     * string; a first run at time T stores T plus 432000000 ms with starts 1.
     */
    private fun updateAskPayCounter() {
        val settings = getSharedPreferences("isAskPay", Context.MODE_PRIVATE)
        var starts = 0
        val days: String
        if (settings.contains("starts")) {
            starts = settings.getInt("starts", 0)
        }
        if (settings.contains("days")) {
            // An existing value is kept, so the date is fixed on the first launch.
            days = settings.getString("days", "")!!
        } else {
            val activateDays = System.currentTimeMillis() +
                    TimeUnit.DAYS.toMillis(5)
            days = activateDays.toString()
        }
        starts++
        val editor = settings.edit()
        editor.putString("days", days)
        editor.apply()
        // Both values reach the file; each apply writes what the editor holds so far.
        editor.putInt("starts", starts)
        editor.apply()
    }

    /**
     * Same counting as the pay counter, except the stored time is the first launch itself with no
     * offset.
     */
    private fun updateAskRateCounter() {
        val settings = getSharedPreferences("isAskRate", Context.MODE_PRIVATE)
        var starts = 0
        val days: String
        if (settings.contains("starts")) {
            starts = settings.getInt("starts", 0)
        }
        if (settings.contains("days")) {
            days = settings.getString("days", "")!!
        } else {
            days = System.currentTimeMillis().toString()
        }
        starts++
        val editor = settings.edit()
        editor.putString("days", days)
        editor.apply()
        editor.putInt("starts", starts)
        editor.apply()
    }

    private fun saveLaunchDay() {
        val calendar = Calendar.getInstance()
        val editor = settings.edit()
        // Only the day of month is kept, so chooseRecipe treats 5 March and 5 April as the same
        // day.
        editor.putInt(timeKey, calendar[Calendar.DAY_OF_MONTH])
        editor.putInt(recipeKey, recipeNumber)
        editor.apply()
        // Every call, whichever branch of chooseRecipe made it, goes on to the storage check that
        // ends in navigation.
        checkUpdateFile()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; creating an existing channel id again leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = getString(R.string.default_notification_channel_id)
            val name = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(NotificationChannel(id,name,NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    private fun chooseRecipe(){
        var isNewDay = false
        // On a first run there is no saved day, so isNewDay stays false, but recipeKey is also
        // missing and the else branch draws a number.
        if (settings.contains(timeKey)) {
            val calendar = Calendar.getInstance()
            val savedDay = settings.getInt(timeKey, 0)
            if (calendar[Calendar.DAY_OF_MONTH] != savedDay){
                isNewDay = true
            }
        }

        // Same day with a stored number reuses it, so every launch on one day shows the same
        // recipe.
        if (settings.contains(recipeKey) && !isNewDay){
            recipeNumber = settings.getInt(recipeKey, 50)
            saveLaunchDay()
        } else {
            val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            // Offline on a new day the number is not redrawn; on a fresh process recipeNumber is
            // -1, which is what gets stored.
            if (networkInfo != null && networkInfo.isConnected) {
                when (ArrayStore.lang) {
                    "ru", "uk", "kk", "az", "be", "ka", "ky", "hy" ->
                    {
                        // Picks from 0..299 (fewer when the data holds fewer recipes). The number is
                        // zero-padded to six digits to form the marks key, e.g. 42 gives "000042".
                        if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes = RecipeLoader(this).load()
                        recipeNumber = Random().nextInt(minOf(300, ArrayStore.recipes.size))
                        // A retry first removes the listener of the draw before it.
                        marksListener?.let { dbReference?.removeEventListener(it) }
                        // Rating node path is the database root string, then "marks", then the
                        // six-digit key.
                        dbReference = FirebaseDatabase.getInstance().reference.child("${getText(R.string.databaseRoot)}").child("marks").child(padRecipeId("$recipeNumber"))
                        // Keeps this node in the local cache, so the check can be answered from
                        // cached data.
                        dbReference?.keepSynced(true)
                        val valueEventListener: ValueEventListener = object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {
                                saveLaunchDay()
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // A field, not a local, so the count carries over from each redraw
                                // to the next listener.
                                visitCount++
                                if (dataSnapshot.exists()) {
                                    // A draw is accepted with at least 5 marks and an average of
                                    // 4.6 or more; quantity 7 with mark 4.8 is kept, while
                                    // quantity 3, or quantity 7 with mark 4.2, leads to a redraw.
                                    val countMarks = "${dataSnapshot.child("quantity").value}".toInt()
                                    if (countMarks >= 5) {
                                        val mark = "${dataSnapshot.child("mark").value}".toFloat()
                                        if (mark < 4.6f) {
                                            if (visitCount < 20) {
                                                chooseRecipe()
                                            }
                                            else{
                                                // Pinning to 20 means a later change delivered to
                                                // this listener skips the redraw and calls
                                                // saveLaunchDay again.
                                                visitCount = 20
                                                saveLaunchDay()
                                            }
                                        }
                                        else {
                                            visitCount = 20
                                            saveLaunchDay()
                                        }
                                    } else {
                                        if (visitCount < 20) {
                                            chooseRecipe()
                                        }
                                        else{
                                            visitCount = 20
                                            saveLaunchDay()
                                        }
                                    }
                                } else {
                                    if (visitCount < 20) {
                                        chooseRecipe()
                                    }
                                    else{
                                        visitCount = 20
                                        saveLaunchDay()
                                    }
                                }
                            }
                        }
                        marksListener = valueEventListener
                        // The listener fires once with the current value and again on each change
                        // until it is removed.
                        dbReference?.addValueEventListener(valueEventListener)
                    }
                    else -> {
                        // Other languages pick from 0..399 (or the data's size) with no rating check.
                        if (ArrayStore.recipes.isEmpty()) ArrayStore.recipes = RecipeLoader(this).load()
                        // No rating lookup here, so the day's number is saved at once.
                        recipeNumber = Random().nextInt(minOf(400, ArrayStore.recipes.size))
                        saveLaunchDay()
                    }
                }
            } else {
                saveLaunchDay()
            }
        }
    }

    private fun handleDynamicLink() {
        // Only launches carrying a data URI are checked; the result arrives asynchronously on the
        // main thread and may land after navigation has begun.
        if (intent.data != null) {
            try {
                FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(this) { pendingDynamicLinkData ->
                        if (pendingDynamicLinkData != null) {
                            pendingDynamicLinkData.getUpdateAppIntent(this@SplashScreenActivity)
                            val deepLink: Uri? = pendingDynamicLinkData.link
                            if (deepLink != null) {
                                if (deepLink.lastPathSegment != null &&
                                        deepLink.lastPathSegment!!.length >= 12) {
                                    try {
                                        // Takes characters 6 to 11 of the last path segment, so a
                                        // segment "abcdef000042" yields "000042".
                                        recipeId = deepLink.lastPathSegment!!.substring(6, 12)
                                    } catch (e: NumberFormatException) {
                                        recipeId = ""
                                    }
                                }
                            }
                        }
                    }
                    .addOnFailureListener(this) { }
            } catch (e: NumberFormatException) {
                Log.i("getDynamicLink", e.message!!)
            }
        }
    }

    private fun checkUpdateFile() {
        // Uses the storage bucket named by a string resource.
        val storage = Firebase.storage(getString(R.string.database_name))
        val storageRef = storage.reference
        val updateFileRef = storageRef.child(
            "${getText(R.string.storage_path)}${getText(R.string.update_name)}"
        )
        val fileName = getString(R.string.update_name)
        val downloadPath = "data/data/$packageName/$fileName"

        val localFile = File(downloadPath)

        // A read-only local copy is a finished download; refresh it only if the cloud copy is newer
        if (localFile.exists() && !(localFile.exists() and localFile.canWrite())) {
            updateFileRef.metadata
                .addOnSuccessListener { metadata ->
                    val cloudLastModified: Long = metadata.updatedTimeMillis
                    val localLastModified = localFile.lastModified()
                    // Downloads again only when the cloud copy was updated after the local file
                    // was last modified.
                    if (cloudLastModified > localLastModified) {
                        localFile.delete()
                        try {
                            localFile.createNewFile()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            navigateToHome(1)
                        }
                        // Blocks navigateToHome until a download callback resets the flag; the
                        // timer can still fire.
                        canNavigate = false
                        val download = updateFileRef.getFile(localFile)
                        download
                            .addOnSuccessListener {
                                // Read-only marks a completed download, so the next launch takes
                                // the metadata branch instead of downloading again.
                                localFile.setReadOnly()
                                canNavigate = true
                                navigateToHome(1)
                            }
                            .addOnFailureListener {
                                // The partial file is removed so the next launch downloads it in
                                // full again.
                                localFile.delete()
                                canNavigate = true
                                navigateToHome(1)
                            }
                            .addOnProgressListener {  }
                    } else {
                        canNavigate = true
                        navigateToHome(1)
                    }
                }
                .addOnFailureListener {
                    // A metadata failure keeps the existing file and moves on.
                    canNavigate = true
                    navigateToHome(1)
                }
        } else {
            // Reached when the file is missing or still writable, which is treated as an
            // unfinished download, so it is fetched fresh.
            try {
                localFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                navigateToHome(1)
            }
            val download = updateFileRef.getFile(localFile)
            canNavigate = false
            download
                .addOnSuccessListener {
                    localFile.setReadOnly()
                    canNavigate = true
                    navigateToHome(1)
                }
                .addOnFailureListener {
                    localFile.delete()
                    canNavigate = true
                    navigateToHome(1)
                }
                .addOnProgressListener {  }
                .addOnCanceledListener { navigateToHome(1) }
        }

    }

    private fun handleIntent(intent: Intent) {
        val appLinkAction = intent.action
        // App links arrive as ACTION_VIEW; the same characters 6 to 11 of the last segment become
        // the recipe id.
        if (Intent.ACTION_VIEW == appLinkAction) {
            val appLinkData = intent.data
            if (appLinkData?.lastPathSegment != null && appLinkData.lastPathSegment!!.length >= 12) {
                recipeId = appLinkData.lastPathSegment!!
                recipeId = recipeId.substring(6, 12)
            }
        }
    }

    /**
     * Adds up to five leading zeros until the string reaches six characters: "7" gives "000007",
     * and "1234567" comes back unchanged.
     */
    fun padRecipeId(recipeIdIn: String): String {
        var recipeId = recipeIdIn
        recipeId = if (recipeId.length < 6) "0$recipeId" else recipeId
        recipeId = if (recipeId.length < 6) "0$recipeId" else recipeId
        recipeId = if (recipeId.length < 6) "0$recipeId" else recipeId
        recipeId = if (recipeId.length < 6) "0$recipeId" else recipeId
        recipeId = if (recipeId.length < 6) "0$recipeId" else recipeId
        return recipeId
    }

    private fun navigateToHome(source: Int) {
        // Runs once and only when no download is pending; removing the timer callbacks stops the
        // fallback from navigating a second time.
        if (canNavigate && !navigationStarted) {
            navigationStarted = true
            timeoutHandler?.removeCallbacksAndMessages(null)
            GlobalScope.launch(Dispatchers.IO) {
                val rawRecipes = RecipeLoader(this@SplashScreenActivity).load()
                ArrayStore.recipes = rawRecipes
                withContext(Dispatchers.Main) {
                    if (recipeId == "day") recipeId = padRecipeId("$recipeNumber")
                    val intent = Intent(this@SplashScreenActivity, HomeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("numOpenRecipe", recipeId)
                    intent.putExtra("dayRecipe", recipeNumber)
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and locale are set before super.onCreate so the first layout uses them.
        requestedOrientation = if (!resources.getBoolean(R.bool.allowRotation)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Uses an app-specific locale if one is set; otherwise takes the device language and saves
        // it as the app locale.
        if (AppCompatDelegate.getApplicationLocales().toLanguageTags().isNotEmpty()) {
            ArrayStore.lang = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        } else {
            ArrayStore.lang = Locale.getDefault().language
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(ArrayStore.lang))
        }
        super.onCreate(savedInstanceState)
        // Keeps the application context, not the activity, in the shared holder.
        AppContextHolder.appContext = applicationContext
        setContentView(R.layout.splash_screen)
        createNotificationChannel()
        if (intent.extras != null) {
            val extras = intent.extras
            // The first key that is "r" or "dayRecipe" decides and ends the loop; any value under
            // "dayRecipe" just sets the "day" marker.
            for (key in extras!!.keySet()) {
                val value = intent.extras?.get(key)
                when (key) {
                    "r" -> {
                        recipeId = "$value"
                        break
                    }
                    "dayRecipe" -> {
                        recipeId = "day"
                        break
                    }
                }
            }
        }
        // Runs after the extras loop, so an app link id replaces an extras id; a dynamic link may
        // replace it again later.
        handleIntent(intent)
        handleDynamicLink()
        // Comes after setContentView so the animation view can be found.
        setupScreen()
    }

    override fun onDestroy() {
        // Detaches the rating listener so database changes no longer trigger redraws once the
        // activity is gone.
        dbReference?.removeEventListener(marksListener!!)
        super.onDestroy()
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent only updates recipeId, which is read when navigation happens; setup is not
        // restarted.
        this.handleIntent(intent)
    }

}
