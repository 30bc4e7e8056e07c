/*
 * Drives three screens under Robolectric: the recipe submission form, the review list and the
 * review editor. The tests check the storage files each screen leaves under filesDir, the database
 * entries it writes and the snackbars it shows. Every test starts from an empty database, and
 * start records each controller so that stop can pause and stop it afterwards. Database reads and
 * snackbar checks depend on idle draining the main looper between an action and its assertion.
 * Reviews for one recipe are seeded straight into the database. The editor receives the current
 * count and average as the kol and mark extras, which its totals arithmetic builds on.
 */
package com.seltaria.healthyrecipes

import android.Manifest.permission
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Send a recipe, read, report and write reviews. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ReviewsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseDatabase.getInstance().reference
    /**
     * All reviews are seeded, written and read under this single recipe number.
     */
    private val recipe = "000123"

    private val started = ArrayList<ActivityController<*>>()

    @Before
    fun reset() {
        // Clears reviews, marks, short entries and users left by an earlier test.
        db.setValue(null)
    }

    /** Stops the screens, so their database listeners are gone before the next test. */
    @After
    fun stop() = started.forEach { it.pause().stop() }

    /**
     * Records the controller before setup, so stop covers it, then idles so the first loads land
     * before the screen is returned.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).also { started.add(it) }.setup().get().also { idle() }

    /**
     * Five 100 ms advances of the main looper, 500 ms in all, which is enough for chained database
     * callbacks.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    /**
     * Sets a display name and photo on the new user; the editor and the send form copy these into
     * author, photoUser and Users/uid/photoUrl.
     */
    private fun signIn(): String {
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword("cook@example.com", "secret1").result.user!!
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName("Cook")
            .setPhotoUri(Uri.parse("https://app.example/cook.jpg")).build())
        return user.uid
    }

    /**
     * Returns the value at path once the looper is drained, or null when the path is absent or the
     * read never answers.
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

    /** The text of the newest snackbar on screen. */
    private fun snack(activity: Activity): String? {
        // Idles first, so a snackbar posted by the last action is on screen before the search,
        // which looks from the newest child back.
        idle()
        fun find(v: View): TextView? = if (v.id == com.google.android.material.R.id.snackbar_text) v as TextView
            else (v as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)?.text?.toString()
    }

    /**
     * date may be null to seed a review without one; body defaults to "Body " plus the uid, which
     * the editor tests expect back.
     */
    private fun review(uid: String, stars: Int, date: Long?, body: String = "Body $uid") =
        db.child("recipes/user-posts/$recipe/$uid").setValue(hashMapOf("uid" to uid, "author" to "Name $uid",
            "body" to body, "starCount" to stars, "photoUser" to "", "date" to date))

    private fun menuClick(activity: Activity, item: Int) {
        // Fires the toolbar item, then idles so validation, uploads and snackbars finish.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        idle()
    }

    // ---- send a recipe

    private fun sendScreen() = start(SendRecipeActivity::class.java, Intent(app, SendRecipeActivity::class.java))

    private fun rows(a: Activity, id: Int) = a.findViewById<LinearLayout>(id)
    /**
     * In the send form the end icon of each TextInputLayout row is its remove button.
     */
    private fun endIcon(row: View) = (row as TextInputLayout)
        .findViewById<View>(com.google.android.material.R.id.text_input_end_icon)

    /**
     * Goes through the photo dialog's gallery button and answers the pick with a file URI. No
     * permission result is delivered here, so callers grant the read permission first.
     */
    private fun attachPhoto(a: SendRecipeActivity, photo: File) {
        a.findViewById<View>(R.id.image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pick_photo_button).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        idle()
    }

    /**
     * Four bytes, not a real image, so upload tests can compare exactly the bytes 1 to 4.
     */
    private fun photoFile() = File(app.cacheDir, "dish.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

    @Test
    fun composeAddsAndRemovesRowsButKeepsTheLast() {
        val a = sendScreen()
        val ingredients = rows(a, R.id.ingredients)
        assertEquals(1, ingredients.childCount)
        // A single row hides its remove icon.
        assertTrue(!(ingredients.getChildAt(0) as TextInputLayout).isEndIconVisible)
        a.findViewById<View>(R.id.add_ingredients).performClick()
        a.findViewById<View>(R.id.add_directions).performClick()
        assertEquals(2, ingredients.childCount)
        assertEquals(2, rows(a, R.id.directions).childCount)
        // With two rows both icons show. Removing back down to one hides the icon again, and
        // tapping it on the last row does nothing, so at least one row always remains.
        assertTrue((ingredients.getChildAt(0) as TextInputLayout).isEndIconVisible)
        endIcon(ingredients.getChildAt(1)).performClick()
        assertEquals(1, ingredients.childCount)
        assertTrue(!(ingredients.getChildAt(0) as TextInputLayout).isEndIconVisible)
        endIcon(ingredients.getChildAt(0)).performClick()
        assertEquals(1, ingredients.childCount)
    }

    @Test
    fun photoIsAttachedAfterThePermission() {
        val a = sendScreen()
        a.findViewById<View>(R.id.image).performClick()
        val asked = shadowOf(a).lastRequestedPermission
        // Without the permission, tapping the image asks for READ_MEDIA_IMAGES and shows the pick
        // dialog only after the grant arrives.
        assertEquals(permission.READ_MEDIA_IMAGES, asked.requestedPermissions.single())
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = ShadowDialog.getLatestDialog()
        assertTrue(pick.isShowing)
        pick.findViewById<View>(R.id.pick_photo_button).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        // The gallery pick uses request code 1 and the camera uses 0.
        assertEquals(1, request.requestCode)
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile())))
        idle()
        // A picked photo hides the placeholder.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.placeholder).visibility)
    }

    @Test
    fun cameraPhotoIsTurnedUpright() {
        // FileProvider keeps each authority's roots in a static map, while each test's app has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        // Registers a camera activity so the capture intent resolves and the form starts it.
        val camera = ComponentName("camera.app", "camera.app.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val a = sendScreen()
        a.findViewById<View>(R.id.image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_photo_button).performClick()
        val shot = shadowOf(a).nextStartedActivityForResult
        assertEquals(0, shot.requestCode)
        // The last segment of the output URI names the file in cacheDir, so the test writes the
        // photo there as a camera would.
        val output = File(app.cacheDir, shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // A 40 by 20 JPEG tagged rotate-90 must come back as a new temppic file that is 20 wide
        // and 40 tall.
        output.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(output).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.placeholder).visibility)
        val upright = app.cacheDir.listFiles()!!.single { it.name.startsWith("temppic") && it != output }
        // Decoding only the bounds reads the size without loading the pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(upright.path, size)
        assertEquals(20 to 40, size.outWidth to size.outHeight)
    }

    @Test
    fun deniedPermissionSaysSo() {
        val a = sendScreen()
        a.findViewById<View>(R.id.image).performClick()
        // A denied result for request code 1 shows the denied-permission snackbar.
        a.onRequestPermissionsResult(1, arrayOf(permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.deniedPermiss), snack(a))
    }

    @Test
    fun sendNeedsTitleConnectionPhotoAndPermission() {
        val a = sendScreen()
        // Checks run in order: empty title, no connection, no photo, then a photo whose read
        // permission has been revoked. Each failure stops before any upload, so no storage
        // directory appears.
        menuClick(a, R.id.action_send)
        assertEquals(a.getString(R.string.e_mail_username_not_filled_in), snack(a))
        a.findViewById<TextView>(R.id.recipe_name).text = "Soup"
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network is saved here so it can be restored after the offline check.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        menuClick(a, R.id.action_send)
        assertEquals(a.getString(R.string.no_internet), snack(a))
        connectivity.setActiveNetworkInfo(network)
        menuClick(a, R.id.action_send)
        assertEquals(a.getString(R.string.uri_to_file_error), snack(a))
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        attachPhoto(a, photoFile())
        shadowOf(app).denyPermissions(permission.READ_MEDIA_IMAGES)
        menuClick(a, R.id.action_send)
        assertEquals(a.getString(R.string.uri_to_file_error), snack(a))
        assertTrue(!File(app.filesDir, "firebase-storage").exists())
    }

    @Test
    fun sendUploadsPhotoThenTextAndTheSendersPhoto() {
        val uid = signIn()
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        val a = sendScreen()
        a.findViewById<TextView>(R.id.recipe_name).text = "Soup"
        a.findViewById<View>(R.id.add_directions).performClick()
        // The edit text inside row i of the given list.
        val field = { list: Int, i: Int -> rows(a, list).getChildAt(i).findViewById<TextView>(R.id.text_input_edit_text) }
        // Each field gets focus before its text is set, as it would when a user types.
        listOf(R.id.ingredients to 0, R.id.directions to 0, R.id.directions to 1).forEachIndexed { n, (list, i) ->
            field(list, i).requestFocus()
            field(list, i).text = listOf("Salt", "Boil", "Serve")[n]
        }
        // Removing the first direction leaves only "Serve", which the uploaded text numbers as
        // step 1.
        endIcon(rows(a, R.id.directions).getChildAt(0)).performClick()
        attachPhoto(a, photoFile())
        menuClick(a, R.id.action_send)
        // Uploads land under NewRecipes in this bucket folder, the photo under Image and the text
        // under Text, both named by the title.
        val bucket = File(app.filesDir, "firebase-storage/healthyrecipes.appspot.com/NewRecipes")
        assertEquals(listOf<Byte>(1, 2, 3, 4), File(bucket, "Image/Soup.jpg").readBytes().toList())
        // Lines end in CRLF, and the text closes with the sender's display name and uid.
        assertEquals("Soup\r\nIngredients\r\n\r\nSalt\r\n\r\nDirections\r\n\r\n1. Serve\r\n\r\nCook\r\n$uid\r\n",
            File(bucket, "Text/Soup.txt").readText())
        // The sender's profile photo is also copied to Users/uid/photoUrl.
        assertEquals("https://app.example/cook.jpg", read("Users/$uid/photoUrl"))
        assertEquals(a.getString(R.string.file_upload_success), snack(a))
        // The loading overlay is hidden again after the upload succeeds.
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.loading_overlay).visibility)
    }

    private fun sent(path: String) = File(app.filesDir, "firebase-storage/healthyrecipes.appspot.com/NewRecipes/$path")

    @Test
    fun sendWhileSignedOutUploadsTheRecipe() {
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        val a = sendScreen()
        a.findViewById<TextView>(R.id.recipe_name).text = "Soup"
        attachPhoto(a, photoFile())
        menuClick(a, R.id.action_send)
        // Sending also works signed out, without a name or uid to append.
        assertTrue(sent("Text/Soup.txt").exists())
        assertEquals(a.getString(R.string.file_upload_success), snack(a))
    }

    @Test
    fun aTitleThatCannotNameTheTextFileShowsTheErrorAndUnlocks() {
        signIn()
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        val a = sendScreen()
        // A slash in the title cannot name the text file. The send fails with a snackbar starting
        // "Exception: ", the overlay is hidden, and back still finishes the screen.
        a.findViewById<TextView>(R.id.recipe_name).text = "Soup/Stew"
        attachPhoto(a, photoFile())
        menuClick(a, R.id.action_send)
        assertTrue(snack(a)!!.startsWith("Exception: "))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.loading_overlay).visibility)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun aGalleryPhotoWhoseProviderGivesNoFilePathIsSentFromTheUri() {
        signIn()
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        val photo = photoFile()
        // A cursor with only an _id column, so no file path can be read from the provider and the
        // bytes must come from the URI itself.
        shadowOf(app.contentResolver).setCursor(Uri.fromFile(photo),
            RoboCursor().apply { setColumnNames(listOf("_id")); setResults(arrayOf(arrayOf<Any>(1))) })
        val a = sendScreen()
        a.findViewById<TextView>(R.id.recipe_name).text = "Soup"
        attachPhoto(a, photo)
        menuClick(a, R.id.action_send)
        assertEquals(listOf<Byte>(1, 2, 3, 4), sent("Image/Soup.jpg").readBytes().toList())
    }

    /** Opens the camera from the photo dialog, with a camera app to answer it, and returns its request. */
    private fun openCamera(a: SendRecipeActivity): ShadowActivity.IntentForResult {
        // FileProvider keeps each authority's roots in a static map, while each test's app has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Registers a camera activity so the capture intent resolves, then opens the camera
        // through the photo dialog.
        val camera = ComponentName("camera.app", "camera.app.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        a.findViewById<View>(R.id.image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_photo_button).performClick()
        return shadowOf(a).nextStartedActivityForResult
    }

    @Test
    fun cancellingTheCameraKeepsThePhotoPickedBefore() {
        signIn()
        shadowOf(app).grantPermissions(permission.READ_MEDIA_IMAGES)
        val a = sendScreen()
        a.findViewById<TextView>(R.id.recipe_name).text = "Soup"
        attachPhoto(a, photoFile())
        // Cancelling the camera after a gallery pick must leave the earlier photo as the one sent.
        shadowOf(a).receiveResult(openCamera(a).intent, Activity.RESULT_CANCELED, null)
        idle()
        menuClick(a, R.id.action_send)
        assertEquals(listOf<Byte>(1, 2, 3, 4), sent("Image/Soup.jpg").readBytes().toList())
    }

    // ---- reviews

    private fun reviewsScreen() = start(FeedbacksActivity::class.java,
        Intent(app, FeedbacksActivity::class.java).putExtra("numRecipe", recipe).putExtra("titleRecipe", "Soup"))

    /**
     * Only rows laid out as children are returned; the tall screen keeps every seeded review in
     * view.
     */
    private fun shownRows(a: Activity) = a.findViewById<RecyclerView>(R.id.feeds_recycler).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) } }

    @Test
    fun reviewsShowNewestFirstWithAverageAndCount() {
        // Dates order the list newest first, and a review with no date goes last with an empty
        // date text. An empty body hides its view. The average is (5+4+4+3)/4 = 4.0 over 4
        // reviews.
        review("u1", 5, 1_700_000_000_000)
        review("u2", 4, 1_710_000_000_000)
        review("u3", 4, null)
        review("u4", 3, 1_600_000_000_000, body = "")
        val a = reviewsScreen()
        assertEquals("4.0", a.findViewById<TextView>(R.id.mark_feeds).text.toString())
        assertEquals(a.getString(R.string.textMarksWithValue, "4"), a.findViewById<TextView>(R.id.kol_feeds).text.toString())
        val rows = shownRows(a)
        assertEquals(listOf("Name u2", "Name u1", "Name u4", "Name u3"),
            rows.map { it.findViewById<TextView>(R.id.name_text).text.toString() })
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.body_text).visibility)
        assertEquals("", rows[3].findViewById<TextView>(R.id.date_text).text.toString())
    }

    @Test
    fun writeFromReviewsScreenSignedInOrOut() {
        // Dates 1 and 2 serve only to order the rows.
        review("u1", 5, 1L)
        review("u2", 4, 2L)
        val a = reviewsScreen()
        a.findViewById<View>(R.id.write_button).performClick()
        val registration = shadowOf(a).nextStartedActivity
        assertEquals(RegistrationActivity::class.java.name, registration.component!!.className)
        assertEquals("Recipe", registration.getStringExtra("fromActivity"))
        signIn()
        a.findViewById<View>(R.id.write_button).performClick()
        val write = shadowOf(a).nextStartedActivity
        assertEquals(WriteReviewActivity::class.java.name, write.component!!.className)
        assertEquals(recipe, write.getStringExtra("numRecipe"))
        // kol 2 and mark 4.5 come from (5+4)/2.
        assertEquals(2, write.getIntExtra("kol", 0))
        assertEquals(4.5f, write.getFloatExtra("mark", 0f))
    }

    @Test
    fun reportMarksReviewInappropriate() {
        review("u1", 2, 1L, body = "Rude words")
        val a = reviewsScreen()
        shownRows(a).single().findViewById<View>(R.id.report_button).performClick()
        // Reporting copies the review body to Inappropriate/recipe/uid.
        assertEquals("Rude words", read("Inappropriate/$recipe/u1"))
        assertEquals(a.getString(R.string.reportSent), snack(a))
    }

    // ---- write a review

    private fun writeScreen(kol: Int, mark: Float) = start(WriteReviewActivity::class.java,
        Intent(app, WriteReviewActivity::class.java).putExtra("numRecipe", recipe).putExtra("titleRecipe", "Soup")
            .putExtra("kol", kol).putExtra("mark", mark))

    private fun touchStars(a: Activity, stars: Int) {
        val bar = a.findViewById<RatingBar>(R.id.rating_bar)
        // Touches the centre of the chosen star. With five equal stars, star n's centre lies at (n
        // - 0.5)/5 of the width, so 4 gives 0.7 of the width.
        val x = bar.width * (stars - 0.5f) / 5
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Each event gets its own timestamp, used both as down time and event time.
            val t = SystemClock.uptimeMillis()
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
        }
    }

    private fun post(a: Activity, text: String) {
        a.findViewById<TextView>(R.id.review_input).text = text
        menuClick(a, R.id.postReview)
    }

    @Test
    fun reviewNeedsAStarAndAtMost500Letters() {
        val uid = signIn()
        // Neither failed post may touch the stored review or create marks: first no stars, then
        // 501 letters, one over the limit.
        review(uid, 0, 1L)
        val a = writeScreen(1, 0f)
        post(a, "ok")
        assertEquals(a.getString(R.string.noStarsSelected), snack(a))
        touchStars(a, 4)
        post(a, "x".repeat(501))
        assertEquals(a.getString(R.string.textToManyLetters), snack(a))
        assertEquals(null, read("recipes/marks/$recipe"))
        assertEquals(0L, (read("recipes/user-posts/$recipe/$uid") as Map<*, *>)["starCount"])
    }

    @Test
    fun goodReviewIsWrittenWithShortEntryAndTotals() {
        review("u1", 4, 1L)
        review("u2", 4, 2L)
        val uid = signIn()
        val a = writeScreen(2, 4f)
        // Two 4-star reviews plus a new 3 give (4+4+3)/3 = 3.67, stored as the one-decimal string
        // "3.7" with quantity 3.
        touchStars(a, 3)
        post(a, "Nice")
        val saved = read("recipes/user-posts/$recipe/$uid") as Map<*, *>
        assertEquals(mapOf("uid" to uid, "author" to "Cook", "body" to "Nice", "starCount" to 3L,
            "photoUser" to "https://app.example/cook.jpg"), saved.filterKeys { it != "date" })
        // The short entry holds only the star count under the same recipe and uid.
        assertEquals(3L, read("recipes/short-user-posts/$recipe/$uid/starCount"))
        assertEquals(mapOf("mark" to "3.7", "quantity" to 3L), read("recipes/marks/$recipe"))
        assertEquals(a.getString(R.string.reviewSaved), snack(a))
        // The review list reads the new average from the database.
        val reviews = reviewsScreen()
        assertEquals("3.7", reviews.findViewById<TextView>(R.id.mark_feeds).text.toString())
    }

    @Test
    fun editingAReviewSwapsItsMarkInTheTotals() {
        review("u1", 4, 1L)
        val uid = signIn()
        review(uid, 2, 2L)
        val a = writeScreen(2, 3f)
        // An existing review of the user is loaded into the editor.
        assertEquals("Body $uid", a.findViewById<TextView>(R.id.review_input).text.toString())
        // Editing swaps the old mark for the new one. An average of 3 over 2 is a total of 6;
        // removing 2 and adding 5 gives 9, so 4.5 with the quantity still 2.
        touchStars(a, 5)
        post(a, "Better now")
        assertEquals(mapOf("mark" to "4.5", "quantity" to 2L), read("recipes/marks/$recipe"))
    }

    @Test
    fun secondSaveInOneVisitKeepsTheNewCount() {
        review("u1", 4, 1L)
        signIn()
        val a = writeScreen(1, 4f)
        // The first post gives (4+2)/2 = 3.0 over 2. The second save in the same screen must count
        // the review as existing and swap 2 for 5, giving (4+5)/2 = 4.5, still over 2.
        touchStars(a, 2)
        post(a, "Meh")
        assertEquals(mapOf("mark" to "3.0", "quantity" to 2L), read("recipes/marks/$recipe"))
        touchStars(a, 5)
        post(a, "Great after all")
        assertEquals(mapOf("mark" to "4.5", "quantity" to 2L), read("recipes/marks/$recipe"))
    }

    @Test
    fun deletingTheLastReviewEmptiesTheList() {
        review("u1", 2, 1L)
        val a = reviewsScreen()
        // Deleting u1 and adding u2 leaves one row; deleting u2 as well must empty the list rather
        // than keep the last row shown.
        db.child("recipes/user-posts/$recipe/u1").setValue(null)
        review("u2", 3, 2L)
        idle()
        assertEquals(1, shownRows(a).size)
        db.child("recipes/user-posts/$recipe/u2").setValue(null)
        idle()
        assertEquals(0, shownRows(a).size)
    }

    @Test
    fun editingWithoutTheCountKeepsTheTotals() {
        val uid = signIn()
        review(uid, 2, 1L)
        db.child("recipes/marks/$recipe").setValue(mapOf("mark" to "2.0", "quantity" to 1))
        // With kol 0 and mark 0 the totals are left as seeded, while the short entry still gets
        // the new 5 stars.
        val a = writeScreen(0, 0f)
        touchStars(a, 5)
        post(a, "Better now")
        assertEquals(5L, read("recipes/short-user-posts/$recipe/$uid/starCount"))
        assertEquals(mapOf("mark" to "2.0", "quantity" to 1L), read("recipes/marks/$recipe"))
        assertEquals(a.getString(R.string.reviewSaved), snack(a))
    }

    @Test
    fun postingSignedOutWritesNothing() {
        // Signed out, posting writes nothing anywhere under recipes.
        val a = writeScreen(1, 4f)
        touchStars(a, 4)
        post(a, "Nice")
        assertEquals(null, read("recipes"))
    }

    @Test
    fun aStoppedReviewsScreenHearsNoMoreAfterAPauseAndResume() {
        review("u1", 5, 1L)
        val a = reviewsScreen()
        // Paused, resumed, paused again and stopped; a review added afterwards must not change the
        // count, which stays 1.
        started.last().pause().resume().pause().stop()
        review("u2", 3, 2L)
        idle()
        assertEquals(a.getString(R.string.textMarksWithValue, "1"), a.findViewById<TextView>(R.id.kol_feeds).text.toString())
    }

    @Test
    fun aStoppedWriteScreenKeepsItsText() {
        val uid = signIn()
        review(uid, 2, 1L)
        val a = writeScreen(1, 2f)
        // After stop, a remote change to the user's own review must not overwrite the text already
        // in the editor.
        started.last().pause().stop()
        review(uid, 2, 1L, body = "Changed elsewhere")
        idle()
        assertEquals("Body $uid", a.findViewById<TextView>(R.id.review_input).text.toString())
    }
}
