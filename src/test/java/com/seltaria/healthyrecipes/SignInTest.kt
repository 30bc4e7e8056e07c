/*
 * Tests sign-in and registration, the account screen and push-message handling under Robolectric,
 * using the library singletons for auth, storage, Firestore and the Facebook SDK token.
 * Registration tests open RegistrationActivity as a recipe screen would, fill the bottom-sheet
 * dialogs by view id and check the message shown or the resulting signed-in user. Account tests
 * first create an email or social user, then start AccountActivity and drive its toolbar save,
 * photo dialogs and delete sheets. Push tests hand FCM intents straight to
 * MyFirebaseMessagingService and inspect the notifications posted, the work queued in WorkManager
 * and the documents written to Firestore. Auth and the Facebook token are static across tests, so
 * both are reset after every test.
 */
package com.seltaria.healthyrecipes

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import androidx.core.content.FileProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Sign-in, registration, account and push messages. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Getters so that each use reads the instance that belongs to the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth get() = FirebaseAuth.getInstance()

    @After
    fun signOut() {
        // Signing out and clearing the Facebook token are both needed because both persist between
        // tests; without them the next test would start already signed in.
        auth.signOut()
        AccessToken.setCurrentAccessToken(null)
        // Material's SnackbarManager is static: let this test's snackbar time out, or the next one waits behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    /**
     * Runs only the tasks already due on the main looper and does not move its clock, unlike the
     * longer idle in signOut.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** As RecipeActivity and FeedbacksActivity open it for a signed-out user. */
    private fun registration(): Activity {
        // "fromActivity" set to "Recipe" makes the screen open as a recipe screen does for a
        // signed-out user.
        val intent = Intent(app, RegistrationActivity::class.java).putExtra("fromActivity", "Recipe")
        return Robolectric.buildActivity(RegistrationActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Clicking the button opens a dialog; the newest dialog is taken as that sheet and filled
     * field by field.
     */
    private fun sheet(buttonId: Int, activity: Activity, vararg fields: Pair<Int, String>): Dialog {
        activity.findViewById<View>(buttonId).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        fields.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }
        return dialog
    }

    private fun submit(dialog: Dialog) {
        // Submitting runs the sheet's checks or auth call, and the idle delivers the result.
        dialog.findViewById<View>(R.id.submit_button).performClick()
        idle()
    }

    /**
     * Collects text from every TextView under the view, which includes buttons and edit fields.
     * Messages are found this way wherever they appear, including snackbars.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shows(activity: Activity, text: String) = texts(activity.window.decorView).contains(text)

    /**
     * Creates the user, which also signs it in, then sets its display name and idles so the update
     * is applied before the user is returned.
     */
    private fun emailUser(name: String = "Ann"): FirebaseUser {
        auth.createUserWithEmailAndPassword("ann@example.com", "secret1")
        auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
        idle()
        return auth.currentUser!!
    }

    @Test
    fun registerWithEmailSetsNameAndReturns() {
        val activity = registration()
        // All three fields are filled, so the user is created with its name and the screen closes.
        submit(sheet(R.id.email_sign_up_button, activity,
            R.id.name_input to "Ann", R.id.email_input to "ann@example.com", R.id.password_input to "secret1"))
        assertEquals("Ann", auth.currentUser!!.displayName)
        assertEquals("ann@example.com", auth.currentUser!!.email)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registerWithEmptyNameShowsItsMessage() {
        val activity = registration()
        // With the name left empty, the message is shown on the activity, the sheet is closed and
        // no account is made.
        val dialog = sheet(R.id.email_sign_up_button, activity, R.id.email_input to "ann@example.com", R.id.password_input to "secret1")
        submit(dialog)
        assertTrue(shows(activity, "Please enter your name"))
        assertFalse(dialog.isShowing)
        assertNull(auth.currentUser)
    }

    @Test
    fun emptyFieldsReportTheEmailFirst() {
        val activity = registration()
        // With every field empty only the e-mail message appears, so the checks stop at the first
        // empty field, starting with the e-mail.
        submit(sheet(R.id.email_sign_up_button, activity))
        assertTrue(shows(activity, "Please enter your e-mail"))
        assertFalse(shows(activity, "Please enter your password"))
    }

    @Test
    fun signInWithWrongPasswordShowsTheError() {
        emailUser()
        auth.signOut()
        val activity = registration()
        val dialog = sheet(R.id.sign_in_button, activity, R.id.email_input to "ann@example.com", R.id.password_input to "wrong12")
        // The same sheet serves sign-in, with the name field hidden and a different title.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.name_input).visibility)
        assertEquals("Sign in", dialog.findViewById<TextView>(R.id.title_text).text.toString())
        submit(dialog)
        // The auth error text is shown as it is, and the screen stays open for another try.
        assertTrue(shows(activity, "The password is invalid or the user does not have a password."))
        assertNull(auth.currentUser)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun signInTrimsTheEmail() {
        emailUser()
        auth.signOut()
        val activity = registration()
        // The surrounding spaces are trimmed before sign-in, so the stored account is still found.
        submit(sheet(R.id.sign_in_button, activity, R.id.email_input to " ann@example.com ", R.id.password_input to "secret1"))
        assertEquals("ann@example.com", auth.currentUser!!.email)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun googleSignInKeepsTheToken() {
        val activity = registration()
        activity.findViewById<View>(R.id.google_sign_in_button).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // An empty result intent is enough for the sign-in library here. The token is then read
        // back the same way and compared with the stored one.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        idle()
        val token = GoogleSignIn.getSignedInAccountFromIntent(Intent()).result.idToken
        // The ID token is saved under "id" in the googlesign preferences, where deleting a Google
        // account looks for it later.
        assertEquals(token, app.getSharedPreferences("googlesign", Context.MODE_PRIVATE).getString("id", null))
        assertEquals("google.com", auth.currentUser!!.providerData[0].providerId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leftGoogleSignInStoresNothing() {
        val activity = registration()
        activity.findViewById<View>(R.id.google_sign_in_button).performClick()
        // A cancelled result signs nobody in and leaves the stored token untouched.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(auth.currentUser)
        assertFalse(app.getSharedPreferences("googlesign", Context.MODE_PRIVATE).contains("id"))
    }

    @Test
    fun facebookSignInSetsTheGraphPhoto() {
        val activity = registration()
        activity.findViewById<View>(R.id.facebook_button).performClick()
        idle()
        val fbId = AccessToken.getCurrentAccessToken()!!.userId
        // The photo URL is built from the Facebook user id of the current token.
        assertEquals("https://graph.facebook.com/$fbId/picture?type=large", auth.currentUser!!.photoUrl.toString())
        assertEquals("facebook.com", auth.currentUser!!.providerData[0].providerId)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyPolicyOpensInTheBrowser() {
        val activity = registration()
        // The registration screen shows its prompt, and the privacy link opens an ACTION_VIEW
        // intent with the policy address.
        assertTrue(shows(activity, "Sign in to leave a review"))
        activity.findViewById<View>(R.id.privacy_policy_text).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.example/fb-privacy-policy.html", intent.dataString)
    }

    // --- AccountActivity, as HomeActivity.openAccount starts it

    private fun account(): AccountActivity =
        Robolectric.buildActivity(AccountActivity::class.java, Intent(app, AccountActivity::class.java)).setup().get().also { idle() }

    private fun save(activity: AccountActivity) {
        // Saving runs through the toolbar menu item, as a tap on it would.
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0)
        idle()
    }

    /**
     * Writes straight into the field. Nothing is saved until save is called.
     */
    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun accountShowsNameAndEmail() {
        emailUser()
        val activity = account()
        assertEquals("Ann", activity.findViewById<EditText>(R.id.name_edit).text.toString())
        assertEquals("ann@example.com", activity.findViewById<TextView>(R.id.email_text).text.toString())
        // An email account shows the old-password field.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.old_password_edit).visibility)
    }

    @Test
    fun socialAccountHidesPasswordFields() {
        auth.signInWithCredential(GoogleAuthProvider.getCredential("google-token", null))
        val activity = account()
        // A Google-only account has no password, so both password inputs are hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.old_password_edit).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.new_password_label).visibility)
    }

    @Test
    fun changeName() {
        val user = emailUser()
        val activity = account()
        type(activity, R.id.name_edit, "Bob")
        save(activity)
        // The same FirebaseUser object shows the new name after save.
        assertEquals("Bob", user.displayName)
        assertTrue(shows(activity, "Profile updated"))
    }

    @Test
    fun changePasswordWithTheOldOne() {
        val user = emailUser()
        val activity = account()
        type(activity, R.id.old_password_edit, "secret1")
        type(activity, R.id.new_password_edit, "secret2")
        save(activity)
        // Reauthenticating with the new password succeeds only if the change went through.
        assertTrue(user.reauthenticate(EmailAuthProvider.getCredential("ann@example.com", "secret2")).isSuccessful)
    }

    @Test
    fun newPasswordWithoutTheOldOneKeepsThePassword() {
        val user = emailUser()
        val activity = account()
        type(activity, R.id.new_password_edit, "secret2")
        save(activity)
        // Without the old password, the change is not made and the first password still works.
        assertTrue(user.reauthenticate(EmailAuthProvider.getCredential("ann@example.com", "secret1")).isSuccessful)
    }

    @Test
    fun oldPasswordTypedAfterThePromptChangesThePassword() {
        val user = emailUser()
        val activity = account()
        type(activity, R.id.new_password_edit, "secret2")
        save(activity)
        // The first save asks for the current password and reports no success.
        assertTrue(shows(activity, "Enter your current password"))
        assertFalse(shows(activity, "Profile updated"))
        type(activity, R.id.old_password_edit, "secret1")
        save(activity)
        // The new password is still in its field, so the second save, with the old password now
        // typed, applies it.
        assertTrue(user.reauthenticate(EmailAuthProvider.getCredential("ann@example.com", "secret2")).isSuccessful)
    }

    @Test
    fun galleryPhotoIsUploaded() {
        val user = emailUser()
        // With the permission already granted, the button opens the chooser dialog directly
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val activity = account()
        activity.findViewById<View>(R.id.change_photo_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.pick_photo_button).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val photo = File(app.cacheDir, "picked.jpg")
        // A 600x300 JPEG stands in for the picked photo.
        photo.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        save(activity)
        val ref = FirebaseStorage.getInstance().reference.child("Users/${user.uid}/photo/${user.uid}.jpg")
        // After save the photo is uploaded to Users/<uid>/photo/<uid>.jpg, and that file's
        // download URL becomes the user's photo URL.
        assertEquals(ref.downloadUrl.result, user.photoUrl)
    }

    @Test
    fun cameraPhotoIsTurnedByItsExifOrientation() {
        // FileProvider keeps each authority's roots in a static map, while each test's app has its own cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val user = emailUser()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Without an activity that resolves ACTION_IMAGE_CAPTURE, the camera option would have
        // nothing to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val activity = account()
        activity.findViewById<View>(R.id.profile_image).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.take_photo_button).performClick()
        val shot = shadowOf(activity).nextStartedActivityForResult.intent
        // The camera writes to the Uri passed in EXTRA_OUTPUT, which points into the cache
        // directory through the app's FileProvider.
        val out = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(app.packageName + ".provider", out.authority)
        val file = File(app.cacheDir, out.lastPathSegment!!)
        file.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(file).apply {
            // The pixels are stored 600 wide and 300 high, but EXIF says to turn them by 90
            // degrees.
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes()
        }
        // A camera result carries no data; the screen reads the file it asked the camera to fill.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null)
        save(activity)
        val uploaded = File(app.cacheDir, "uploaded.jpg")
        FirebaseStorage.getInstance().reference.child("Users/${user.uid}/photo/${user.uid}.jpg").getFile(uploaded)
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(uploaded.path, it) }
        // Turning by 90 degrees makes the image 300x600. The upload is expected at 150x300, half
        // of that, and taller than it is wide.
        assertEquals(150 to 300, size.outWidth to size.outHeight)
    }

    @Test
    fun deniedPhotoPermissionShowsMessage() {
        emailUser()
        val activity = account()
        activity.findViewById<View>(R.id.change_photo_button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // A denied result for the request the screen made shows the "Permission denied" message.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(shows(activity, "Permission denied"))
    }

    @Test
    fun signOutEverywhere() {
        emailUser()
        val activity = account()
        activity.findViewById<View>(R.id.sign_out_button).performClick()
        // The confirm dialog's action button signs the user out and closes the account screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action_button).performClick()
        idle()
        assertNull(auth.currentUser)
        assertTrue(activity.isFinishing)
    }

    /**
     * Clicks delete and confirms it, then returns whichever dialog is newest: the password sheet
     * for an email account.
     */
    private fun deleteSheet(activity: Activity): Dialog {
        activity.findViewById<View>(R.id.delete_account_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action_button).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun deleteEmailAccountAfterPassword() {
        emailUser()
        val activity = account()
        val dialog = deleteSheet(activity)
        dialog.findViewById<EditText>(R.id.password_edit).setText("secret1")
        dialog.findViewById<View>(R.id.delete_button).performClick()
        idle()
        assertNull(auth.currentUser)
        // The old credentials no longer sign in, so the account was deleted and not just signed
        // out.
        assertFalse(auth.signInWithEmailAndPassword("ann@example.com", "secret1").isSuccessful)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteWithWrongPasswordKeepsTheAccount() {
        val user = emailUser()
        val activity = account()
        val dialog = deleteSheet(activity)
        dialog.findViewById<EditText>(R.id.password_edit).setText("wrong12")
        dialog.findViewById<View>(R.id.delete_button).performClick()
        idle()
        // The wrong password leaves the same user signed in and shows the auth error.
        assertEquals(user, auth.currentUser)
        assertTrue(shows(activity, "The password is invalid or the user does not have a password."))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deleteGoogleAccountWithStoredToken() {
        auth.signInWithCredential(GoogleAuthProvider.getCredential("google-token", null))
        // The token stored at sign-in is what the delete flow uses to reauthenticate a Google
        // account.
        app.getSharedPreferences("googlesign", Context.MODE_PRIVATE).edit().putString("id", "google-token").commit()
        val activity = account()
        deleteSheet(activity)
        assertNull(auth.currentUser)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteFacebookAccountWithCurrentToken() {
        // The current Facebook token is used for deletion and is cleared afterwards.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "42"))
        auth.signInWithCredential(FacebookAuthProvider.getCredential("fb-token"))
        val activity = account()
        deleteSheet(activity)
        assertNull(auth.currentUser)
        assertNull(AccessToken.getCurrentAccessToken())
    }

    // --- push messages, delivered to the service as FCM starts it

    /** Android creates the manifest's providers (androidx.startup starts WorkManager) at process start; Robolectric on first use. */
    private fun workManager(): WorkManager {
        // getInstance throws while WorkManager is not set up. The startup provider is created only
        // then, so later calls reuse it.
        if (runCatching { WorkManager.getInstance(app) }.isFailure) Robolectric.setupContentProvider(InitializationProvider::class.java)
        return WorkManager.getInstance(app)
    }

    /**
     * Counts the work requests tagged with the worker's class name.
     */
    private fun queued() = workManager().getWorkInfosByTag(MyFirebaseMessagingService.MyWorker::class.java.name).get().size

    private fun deliver(intent: Intent) {
        // Creating the service and starting it with the intent is how FCM delivers a message or a
        // new token.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        idle()
    }

    /**
     * "gcm.n." keys form the notification part of the message. The other extras, such as "r", are
     * data.
     */
    private fun message(vararg extras: Pair<String, String>) =
        Intent("com.google.android.c2dm.intent.RECEIVE").apply { extras.forEach { (k, v) -> putExtra(k, v) } }

    /**
     * Every notification posted through the NotificationManager during the test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun notificationOpensSplashWithItsRecipe() {
        // WorkManager is set up first, because handling a message can queue work.
        workManager()
        deliver(message("gcm.n.title" to "New", "gcm.n.body" to "Soup", "r" to "000042"))
        // One notification on the "recipes" channel, whose content intent opens the splash screen
        // with the recipe number in "r".
        val n = notifications.single()
        assertEquals("recipes", n.channelId)
        val opens = shadowOf(n.contentIntent).savedIntent
        assertEquals(SplashScreenActivity::class.java.name, opens.component!!.className)
        assertEquals("000042", opens.getStringExtra("r"))
    }

    @Test
    fun notificationWithoutATitleShowsItsBody() {
        workManager()
        deliver(message("gcm.n.body" to "Soup", "r" to "000042"))
        // With no title, the body is still shown as the content text.
        assertEquals("Soup", shadowOf(notifications.single()).contentText.toString())
    }

    @Test
    fun eachNotificationOpensItsOwnRecipe() {
        workManager()
        deliver(message("gcm.n.title" to "New", "gcm.n.body" to "Soup", "r" to "000007"))
        Thread.sleep(1000) // the id is the wall clock's second, which Robolectric's clock does not drive
        deliver(message("gcm.n.title" to "New", "gcm.n.body" to "Salad", "r" to "000011"))
        // Cancelled PendingIntents are dropped, so a notification whose intent was replaced by the
        // second message would be missing. The numbers are sorted because the order is not
        // checked.
        val live = notifications.map { shadowOf(it.contentIntent) }.filterNot { it.isCanceled }
        assertEquals(listOf("000007", "000011"), live.map { it.savedIntent.getStringExtra("r") }.sorted())
    }

    @Test
    fun nothingWhileNotificationsAreOff() {
        // With notifications off, neither a message nor a new token may post anything or write to
        // Firestore.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NOTIFICATIONS_ENABLED", false).commit()
        deliver(message("gcm.n.title" to "New", "gcm.n.body" to "Soup"))
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"))
        assertTrue(notifications.isEmpty())
        assertTrue(FirebaseFirestore.getInstance().documents.isEmpty())
    }

    @Test
    fun dataMessageQueuesWorkWithoutNotification() {
        // Counted before delivery, so only the one request added by this message is checked.
        val before = queued()
        deliver(message("r" to "000042"))
        // A data-only message, with no "gcm.n." keys, posts no notification.
        assertTrue(notifications.isEmpty())
        assertEquals(before + 1, queued())
    }

    @Test
    fun newTokenIsSavedUnderTheUser() {
        val user = emailUser()
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"))
        // The token is stored under fcmTokens/<uid>, together with a timestamp.
        assertEquals("t1", FirebaseFirestore.getInstance().documents["fcmTokens/${user.uid}"]!!["token"])
        assertNotNull(FirebaseFirestore.getInstance().documents["fcmTokens/${user.uid}"]!!["timestamp"])
    }

    @Test
    fun newTokenSignedOutUsesTheFixedId() {
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2"))
        // With nobody signed in, the token goes under the fixed document id "myuserid".
        assertEquals("t2", FirebaseFirestore.getInstance().documents["fcmTokens/myuserid"]!!["token"])
    }
}
