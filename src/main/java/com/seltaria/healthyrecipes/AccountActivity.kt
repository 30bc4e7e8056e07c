/*
 * Lets a signed-in user edit their account: display name, password, profile photo, plus sign-out
 * and account deletion. Photos come from the camera or the gallery, are downscaled and rotated,
 * and are uploaded to Firebase Storage when Save is pressed. The returned download URL then
 * becomes the user's profile photo. Text watchers and image results raise a shared unsaved-changes
 * flag that gates the save. Deletion first reauthenticates with a password, a Facebook token or a
 * stored Google token, depending on the sign-in provider found in onCreate. A Google API client is
 * connected in onStart and disconnected in onStop, and the Google sign-out goes through it.
 */
package com.seltaria.healthyrecipes

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage
import com.safedk.android.utils.Logger
import com.seltaria.healthyrecipes.databinding.ActivityAccountBinding
import com.seltaria.healthyrecipes.databinding.BottomSheetActionBinding
import com.seltaria.healthyrecipes.databinding.DialogChangePhotoBinding
import com.seltaria.healthyrecipes.databinding.DialogDeleteAccountBinding
import app.signin.ImageOrientationHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Single screen whose state lives in the flags below; onCreate must run before any click handler,
 * since it sets binding, user and the Google client.
 */
class AccountActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAccountBinding
    /**
     * Assigned once here at construction and again in onCreate; used for resource lookups and the
     * photo dialog builder.
     */
    private var context: Context = this@AccountActivity
    /**
     * Filled from the new-password field by changePassword and read again in its nested callbacks,
     * so it keeps the value from the moment Save was pressed.
     */
    private var newPassword: String = ""
    /**
     * Set in onCreate when any provider entry is google.com or facebook.com; it hides the password
     * fields and picks the deletion path.
     */
    private var isSocialLogin = false
    /**
     * Raised by both text watchers, both image results and a missing old password; cleared by
     * updateDisplayName, changePassword and a successful photo profile update.
     */
    private var hasUnsavedChanges = false
    /**
     * Set to true only in onActivityResult; nothing in this class sets it back to false.
     */
    private var hasNewPhoto = false
    /**
     * Meaningful only when isSocialLogin is true; if it is false there, deletion reauthenticates
     * through the Google branch.
     */
    private var isFacebookUser = false
    /**
     * Points to the camera's temp file, the gallery's content URI, or the recompressed temp file.
     * It is only read after hasNewPhoto is set, and by then it has always been assigned.
     */
    private lateinit var selectedImage: Uri
    /**
     * Holds the photo source dialog so its two button handlers can cancel it after starting the
     * chosen intent.
     */
    private lateinit var alert: Dialog
    /**
     * Taken from FirebaseAuth in onCreate and dereferenced with !! throughout, so the screen
     * expects a user to be signed in.
     */
    private var user: FirebaseUser? = null
    /**
     * Built in onCreate with the Google sign-in API; signOutEverywhere needs it between onStart's
     * connect and onStop's disconnect.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient

    /**
     * One shared callback object for every Google sign-out result, so no new listener is made per
     * call.
     */
    private object GoogleSignOutCallback : ResultCallback<Status> {
        override fun onResult(status: Status) {
            // Nothing to do once the Google sign-out completes
        }
    }


    // Largest power of two not above the ratio, at least 1
    private fun calculateSampleSize(ratio: Double): Int {
        // floor(3.9) = 3, whose highest one bit is 2; a ratio below 1 floors to 0, giving 0 here
        // and 1 as the result.
        val highestOneBit = Integer.highestOneBit(Math.floor(ratio).toInt())
        return if (highestOneBit == 0) 1 else highestOneBit
    }

    /**
     * Starts the camera with request code 0 so it writes a full-size JPEG into a cache file.
     * onActivityResult then decodes that file.
     */
    private fun launchCamera() {
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // A new uniquely named file in the app cache dir per launch; if creating it throws
            // IOException, the stack trace is printed and the camera is not started.
            val image = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
            // Without an activity that handles image capture, nothing is launched and
            // selectedImage keeps its old value.
            if (takePhotoIntent.resolveActivity(packageManager) != null) {

                // The camera app gets a content URI through FileProvider; getUriForFile throws
                // IllegalArgumentException if no provider is configured for this authority.
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this@AccountActivity, context.packageName + ".provider", image))

                // The plain file URI is kept so onActivityResult can pass its path to
                // BitmapFactory and ExifInterface.
                selectedImage = Uri.fromFile(image)
                startActivityForResultLogged(this, takePhotoIntent, 0)
            }
        } catch (t: Throwable) {
            // Only IOException is swallowed here; any other throwable is rethrown unchanged.
            if(t is IOException) {
                t.printStackTrace()
            } else throw t
        }

    }

    /**
     * Opens the system image picker on external media; its result comes back with request code 1
     * and carries the chosen content URI.
     */
    private fun pickImageFromGallery() {
        //Create an Intent with action as ACTION_PICK
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Launching the Intent
        startActivityForResultLogged(this, intent, 1)

    }

    /**
     * Decodes the camera file in two passes, bounds first and then a subsampled decode, and
     * rotates the pixels by the file's EXIF orientation so the preview and upload are upright.
     */
    private fun decodeRotatedBitmap(selectedImageFile: String?): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This call fills options.outWidth and outHeight only. They set the sample size below.
        BitmapFactory.decodeFile(selectedImageFile, options)
        // A full-size photo and its rotated copy may not fit in memory, and the upload keeps at
        // most 511 pixels a side, so a larger photo is decoded subsampled, its longest side kept
        // at 512 or more. The decode sets outWidth and outHeight to the decoded size, which bound
        // the createBitmap call.
        options.inJustDecodeBounds = false
        // A 4032x3024 photo gives 4032 / 512.0 = 7.875, so floor 7, sample size 4, and a decode of
        // about 1008x756.
        options.inSampleSize = calculateSampleSize(maxOf(options.outWidth, options.outHeight) / 512.0)
        val bitmap = BitmapFactory.decodeFile(selectedImageFile, options)
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(selectedImageFile!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The EXIF orientation tag is a decimal integer string such as 6 for ROTATE_90; values
        // other than the three rotations below give 0 degrees.
        val orientation = Integer.parseInt(exif!!.getAttribute(ExifInterface.TAG_ORIENTATION)!!)

        // Rotate according to the EXIF orientation
        val degrees = when (orientation) {

            ExifInterface.ORIENTATION_ROTATE_270 -> 270

            ExifInterface.ORIENTATION_ROTATE_180 -> 180

            ExifInterface.ORIENTATION_ROTATE_90 -> 90

            else -> 0
        }
        val matrix = Matrix()
        // Rotating about the centre, with createBitmap then mapping the rotated bounds, swaps
        // width and height for 90 or 270 degrees, e.g. 1008x756 becomes 756x1008.
        matrix.setRotate(degrees.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)
        // After the second decode, outWidth and outHeight hold the sampled size, so this region
        // covers the whole decoded bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight,
                matrix, true)
    }

    /**
     * Opens the URI twice: once to read only the bounds and once to decode with a power-of-two
     * sample size. It returns null when the bounds pass finds no decodable image.
     */
    @Throws(IOException::class)
    fun loadScaledBitmap(imageUri: Uri?): Bitmap? {

        val stream = contentResolver.openInputStream(imageUri!!)
        var bmap: Bitmap? = null
        val boundsOptions = BitmapFactory.Options()
        boundsOptions.inJustDecodeBounds = true
        boundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
        // With inJustDecodeBounds no pixels are allocated. The stream is consumed by this pass,
        // which is why a second stream is opened below.
        BitmapFactory.decodeStream(stream, null, boundsOptions)
        stream!!.close()

        // BitmapFactory reports -1 dimensions when the data is not a decodable image.
        if (boundsOptions.outWidth == -1 || boundsOptions.outHeight == -1)
            return null

        val originalSize = if (boundsOptions.outHeight > boundsOptions.outWidth)
            boundsOptions.outHeight
        else
            boundsOptions.outWidth

        // Integer division comes first: a 1000-pixel side gives 1000 / 256 = 3, sample size 2,
        // about 500 pixels. A 4000-pixel side gives 15, sample size 8, 500 pixels.
        val ratio = if (originalSize > 256)
            (originalSize / 256).toDouble()
        else
            1.0

        val bitmapOptions = BitmapFactory.Options()
        bitmapOptions.inSampleSize = calculateSampleSize(ratio)
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
        // Reopened because the first stream was read to its bounds and closed.
        val stream2 = contentResolver.openInputStream(imageUri)
        bmap = BitmapFactory.decodeStream(stream2, null, bitmapOptions)
        stream2!!.close()
        return bmap

    }

    /**
     * Delegates to ImageOrientationHelper to read the orientation stored for the URI and turn it
     * into degrees; uploadProfilePhoto rotates only when the result is above zero.
     */
    private fun getImageRotation (contentUrl : Uri) : Int  {
        return ImageOrientationHelper.orientationToDegrees(ImageOrientationHelper.readOrientation(this, contentResolver, contentUrl))
    }

    /**
     * Save handler. With a new photo, it uploads a scaled, rotated JPEG and, only after the upload
     * and URL fetch succeed, sets the photo and then saves the name and password. Without a photo,
     * it saves the name and password right away. If the photo cannot be decoded, nothing further
     * happens.
     */
    fun uploadProfilePhoto() {

        // Nothing is saved unless a text watcher, an image result or the old-password prompt has set
        // this flag.
        if (hasUnsavedChanges) {
            if (hasNewPhoto) {
                var bitmap: Bitmap? = null
                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                // One fixed object per user, Users/<uid>/photo/<uid>.jpg, so each upload replaces
                // the previous photo.
                val profilePictureRef = storageRef.child("Users/" + user!!.uid + "/photo/" + user!!.uid + ".jpg")

                try {
                    bitmap = loadScaledBitmap(selectedImage)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (bitmap != null) {
                    // The orientation is read from selectedImage itself, which for camera photos
                    // is the recompressed temp file written in onActivityResult.
                    val angle = getImageRotation(selectedImage)
                    if (angle > 0) {
                        val matrix = Matrix()
                        matrix.setRotate(angle.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    }

                    val baos = ByteArrayOutputStream()
                    // JPEG quality 20 keeps the uploaded bytes small; the scaled bitmap is already
                    // at most a few hundred pixels a side.
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 20, baos)
                    val data = baos.toByteArray()
                    val uploadTask = profilePictureRef.putBytes(data)
                    // Shown while the upload runs; hidden in the final completion listener whether
                    // it succeeded or failed.
                    binding.progressBar.setVisibility(View.VISIBLE)


                    // Chains the upload into the download-URL request, so the completion listener
                    // below sees one task that holds the URL or the first failure.
                    uploadTask.continueWithTask { task ->
                        if (!task.isSuccessful) {

                            // Throwing the upload's exception makes the chained task fail with it,
                            // so the listener's else branch shows that message.
                            throw task.exception!!
                        }

                        // Continue with the task to get the download URL
                        profilePictureRef.downloadUrl
                    }.addOnCompleteListener { task ->
                        if (task.isSuccessful) {

                            val downloadUri = task.result
                            // The Storage download URL becomes the Firebase profile photo URI; the
                            // flag is cleared only when this profile update succeeds.
                            val profileUpdates = UserProfileChangeRequest.Builder().setPhotoUri(downloadUri).build()
                            user!!.updateProfile(profileUpdates)
                                    .addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            hasUnsavedChanges = false
                                        } else {
                                            showMessage(task.exception!!.localizedMessage!!)
                                        }

                                    }

                            // These run right after the photo update is sent, without waiting for
                            // it, and the success message appears whether or not the name or
                            // password calls later fail.
                            updateDisplayName()
                            showMessage(getText(R.string.msg_profile_updated) as String)
                            changePassword()

                        } else {
                            showMessage(task.exception!!.localizedMessage!!)
                        }
                        binding.progressBar.setVisibility(View.INVISIBLE)
                    }

                }

            } else {
                // No photo: only the name and password are saved, with the same success message.
                updateDisplayName()
                showMessage(getText(R.string.msg_profile_updated) as String)
                changePassword()
            }
        }
    }

    /**
     * Hides the soft keyboard before showing a short Snackbar on the root layout.
     */
    private fun showMessage(message: String) {
        hideKeyboard()
        Snackbar.make(binding.rootLayout, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Signs out of Firebase, the Facebook SDK and Google sign-in together, so the next sign-in
     * starts from no cached account on any provider.
     */
    private fun signOutEverywhere() {

        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()
        // Runs on the GoogleApiClient connected in onStart; the result only reaches the empty
        // shared callback.
        val signOutResult = Auth.GoogleSignInApi.signOut(mGoogleApiClient)
        signOutResult.setResultCallback(GoogleSignOutCallback)
    }

    /**
     * Bottom sheet that asks for confirmation; its action button signs out everywhere and leaves
     * this screen.
     */
    private fun showSignOutDialog() {
        val mBottomSheetDialog = BottomSheetDialog(this)
        val dialogBinding = BottomSheetActionBinding.inflate(layoutInflater)
        mBottomSheetDialog.setContentView(dialogBinding.root)
        mBottomSheetDialog.setCancelable(true)

        // The sheet opens fully expanded rather than peeking; findViewById targets the Material
        // bottom sheet container, which the !! assumes exists.
        val mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!)
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialogBinding.messageText.text = this.getString(R.string.title_bs_sign_out)

        dialogBinding.actionButton.setOnClickListener {

            signOutEverywhere()

            showMessage(getText(R.string.msg_signed_out) as String)
            mBottomSheetDialog.dismiss()
            // Leaves the account screen once signed out, since every other action here needs a
            // current user.
            onBackPressed()
        }
        mBottomSheetDialog.show()

    }

    /**
     * Reuses the action bottom sheet restyled in red. Its button picks a reauthentication path by
     * provider, then deletes the Firebase user, signs out everywhere and closes the screen.
     */
    private fun showDeleteAccountDialog() {

        val mBottomSheetDialog = BottomSheetDialog(this)
        val dialogBinding = BottomSheetActionBinding.inflate(layoutInflater)
        mBottomSheetDialog.setContentView(dialogBinding.root)
        mBottomSheetDialog.setCancelable(true)

        val mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!)
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The same layout as the sign-out sheet; only the text, icon and red tint set here tell
        // the two apart.
        dialogBinding.actionButton.text = this.getString(R.string.title_bs_delete_account)
        dialogBinding.actionButton.icon = ContextCompat.getDrawable(context, R.drawable.ic_delete_forever_24dp)
        dialogBinding.actionButton.setTextColor(ContextCompat.getColor(context, R.color.red_a400))
        // SRC_ATOP tints the drawable's visible pixels with the same red as the text.
        dialogBinding.actionButton.icon!!.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.red_a400), PorterDuff.Mode.SRC_ATOP))

        dialogBinding.messageText.text = this.getString(R.string.summary_bs_delete_account_deep)

        // Firebase requires a recent login before deleting an account, so each branch
        // reauthenticates before calling delete.
        dialogBinding.actionButton.setOnClickListener {

            //Alert dialog
            if (!isSocialLogin) {
                mBottomSheetDialog.dismiss()
                // Email users get a second dialog that asks for the current password; the bottom
                // sheet is dismissed first.
                val mDialog = Dialog(this@AccountActivity)
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                mDialog.window!!.setBackgroundDrawableResource(R.drawable.ic_dialog_bg)
                mDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

                // This binding shadows the bottom sheet's binding; the buttons and password field
                // below come from the delete-account layout.
                val dialogBinding = DialogDeleteAccountBinding.inflate(layoutInflater)
                mDialog.setContentView(dialogBinding.root)
                mDialog.setCancelable(true)

                dialogBinding.cancelButton.setOnClickListener { mDialog.dismiss() }

                dialogBinding.deleteButton.setOnClickListener {

                    // Builds an email credential from the account email and the typed password; an
                    // empty or wrong password fails reauthentication and only its message is
                    // shown.
                    val deleteCredentials = EmailAuthProvider.getCredential(user!!.email!!, dialogBinding.passwordEdit.text.toString())

                    user!!.reauthenticate(deleteCredentials).addOnCompleteListener(OnCompleteListener { task ->

                        if (task.isSuccessful) {

                            user!!.delete().addOnCompleteListener(OnCompleteListener { task ->

                                if (task.isSuccessful) {

                                    showMessage(getText(R.string.msg_delete_account) as String)
                                    mDialog.dismiss()
                                    // Sign-out follows a successful delete so no provider still
                                    // holds a session for the removed account.
                                    signOutEverywhere()
                                    onBackPressed()
                                } else {
                                    showMessage(task.exception!!.localizedMessage!!)
                                    mDialog.dismiss()
                                }
                            })
                        } else {

                            showMessage(task.exception!!.localizedMessage!!)

                        }
                    })

                }
                mDialog.show()

            } else {
                if (isFacebookUser) {

                    var deleteFbCredentials : AuthCredential

                    // Uses the Facebook SDK's current access token; the !! expects a Facebook
                    // session to still be active.
                    deleteFbCredentials = FacebookAuthProvider.getCredential(AccessToken.getCurrentAccessToken()!!.token)
                    user!!.reauthenticate(deleteFbCredentials).addOnCompleteListener(OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            user!!.delete().addOnCompleteListener(OnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    showMessage(getText(R.string.msg_delete_account) as String)
                                    mBottomSheetDialog.dismiss()
                                    signOutEverywhere()
                                    onBackPressed()
                                } else {
                                    showMessage(task.exception!!.localizedMessage!!)
                                    mBottomSheetDialog.dismiss()
                                }
                            })
                        } else {
                            showMessage(task.exception!!.localizedMessage!!)

                        }
                    })

                } else {

                    // Reads a Google token stored under key "id" in the "googlesign" preferences;
                    // if it is absent, the credential is built from an empty string.
                    val sharedPreferences = getSharedPreferences("googlesign", Context.MODE_PRIVATE)
                    var id = ""
                    if (sharedPreferences.contains("id"))
                        id = sharedPreferences.getString("id", "")!!
                    // The stored value is passed as the Google ID token, with no access token.
                    val deleteGsCredentials = GoogleAuthProvider.getCredential(id, null)
                    user!!.reauthenticate(deleteGsCredentials).addOnCompleteListener(OnCompleteListener { task ->

                        if (task.isSuccessful) {

                            user!!.delete().addOnCompleteListener(OnCompleteListener { task ->
                                if (task.isSuccessful) {

                                    showMessage(getText(R.string.msg_delete_account) as String)
                                    mBottomSheetDialog.dismiss()
                                    signOutEverywhere()
                                    onBackPressed()
                                } else {
                                    showMessage(task.exception!!.localizedMessage!!)
                                    mBottomSheetDialog.dismiss()
                                }
                            })

                        } else {

                            showMessage(task.exception!!.localizedMessage!!)
                        }
                    })

                }

            }
        }


        mBottomSheetDialog.show()
    }

    /**
     * Sends a display-name update when the field is not empty; an empty field leaves the current
     * name unchanged. Only failures are reported.
     */
    private fun updateDisplayName() {
        val newDisplayName = binding.nameEdit.text.toString()

        if (newDisplayName.length > 0) {
            // Cleared before the request finishes, so a failed update still counts as saved until
            // the field is edited again.
            hasUnsavedChanges = false
            val profileUpdates = UserProfileChangeRequest.Builder().setDisplayName(newDisplayName).build()
            user!!.updateProfile(profileUpdates)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            showMessage(task.exception!!.localizedMessage!!)
                        }
                    }

        }


    }

    /**
     * Email users only. It reauthenticates with the old password, sets the new one and then
     * reauthenticates with the new one. An empty new-password field changes nothing.
     */
    private fun changePassword() {
        if (!isSocialLogin) {
            newPassword = ""
            // Cleared up front; only the missing-old-password case below raises it again.
            hasUnsavedChanges = false
            newPassword = binding.newPasswordEdit.text.toString()
            var oldPassword = binding.oldPasswordEdit.text.toString()

            if (newPassword.length > 0) {


                // A new password without the old one stops here and leaves the flag raised, so the
                // next Save retries the password step.
                if (oldPassword.length <= 0) {
                    showMessage(this.getString(R.string.enterOldPassword))
                    hasUnsavedChanges = true
                    return
                }
                // Firebase needs a recent login before updatePassword, hence the reauthentication
                // with the old password first.
                val credential = EmailAuthProvider.getCredential(user!!.email!!, oldPassword)
                user!!.reauthenticate(credential)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                user!!.updatePassword(newPassword)
                                        .addOnCompleteListener { task ->
                                            if (task.isSuccessful) {

                                                // Signs in again with the new password so the
                                                // current session matches the changed credential;
                                                // only a failure is reported.
                                                val newcredential = EmailAuthProvider.getCredential(user!!.email!!, newPassword)
                                                user!!.reauthenticate(newcredential)
                                                        .addOnCompleteListener { task ->
                                                            if (!task.isSuccessful) {
                                                                showMessage(task.exception!!.localizedMessage!!)
                                                            }
                                                        }


                                            } else {
                                                showMessage(task.exception!!.localizedMessage!!)
                                            }
                                        }
                            } else {
                                showMessage(task.exception!!.localizedMessage!!)
                            }
                        }
            }
        }
    }

    /**
     * Request code 1 is the gallery and 0 is the camera, matching pickImageFromGallery and
     * launchCamera. Other codes and non-OK results change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Detect if user selected an image or took picture
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // For gallery picks the content URI is kept as is and only decoded at upload time.
            hasNewPhoto = true
            selectedImage = data!!.data!!
            hasUnsavedChanges = true

            Glide //load and show image
                    .with(this@AccountActivity)
                    .load(selectedImage)
                    .apply(RequestOptions().centerCrop().dontAnimate().circleCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(binding.profileImage)


        }
        // Camera photos are decoded, rotated and recompressed now, and selectedImage is switched
        // to the smaller copy.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {

                // The flags are raised before decoding, so if decoding throws, a later save reads
                // the camera's original file from selectedImage.
                hasNewPhoto = true
                hasUnsavedChanges = true
                // Uses the file path kept by launchCamera; the camera wrote to the same file
                // through the FileProvider URI.
                val bitmap = decodeRotatedBitmap(selectedImage.path)
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos)

                //as the image wont be saved anywhere write it in temp file
                val tempPhoto = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                // createTempFile already created the file, so this call finds it present and
                // returns false.
                tempPhoto.createNewFile()
                val fos = FileOutputStream(tempPhoto)

                fos.write(baos.toByteArray())
                fos.close()
                // From here the upload reads the recompressed JPEG instead of the full-size camera
                // file.
                selectedImage = Uri.fromFile(tempPhoto)

                Glide
                        //load and show image
                        .with(this@AccountActivity)
                        .load(selectedImage)
                        .apply(RequestOptions().centerCrop().circleCrop().dontAnimate()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(binding.profileImage)

            } catch (t: Throwable) {
                // Any Exception is printed and the old preview remains; Errors are rethrown.
                if(t is Exception){
                    t.printStackTrace()
                } else throw t
            }

        }

    }



    /**
     * Builds the toolbar and Google client, loads the current user into the form, hides the
     * password fields for social logins and wires every button. It ends with the listeners that
     * start each flow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Phones are locked to portrait; layouts where the isTablet resource is true may rotate.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        binding = ActivityAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        context = this@AccountActivity
        //app tool bar configuration
        val tbTitle = SpannableString(this.getString(R.string.action_save))
        // Applies the toolbar menu text style to the whole title, from character 0 to its length.
        tbTitle.setSpan(TextAppearanceSpan(this, R.style.toolbar_menu_text), 0, tbTitle.length, 0)
        binding.toolbar.menu.findItem(R.id.action_save).setTitle(tbTitle)
        binding.toolbar.setTitleTextAppearance(this@AccountActivity,
                R.style.MultilineAppbar)
        binding.toolbar.title = this.getString(R.string.title_account)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        // Only action_save is handled; returning false for other items lets them fall through to
        // default handling.
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_save -> {

                    // Only IOException is caught around the save; other throwables propagate.
                    try {
                        uploadProfilePhoto()
                    } catch (t: Throwable) {
                        if (t is IOException){
                            t.printStackTrace()
                        } else throw t
                    }
                    return@setOnMenuItemClickListener true

                }
            }
            false
        }
        binding.progressBar.visibility = View.INVISIBLE


        // Read once; every later call uses this reference rather than asking FirebaseAuth again.
        user = FirebaseAuth.getInstance().currentUser
        // Google API client used for the Google sign-out
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(this.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Only the Google sign-in API is added; the client is used solely for sign-out and is
        // connected in onStart.
        mGoogleApiClient = GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        // Set before the watcher is added, so filling the field does not mark the form as changed.
        binding.nameEdit.setText(user!!.displayName)

        //if user changes text set a flag
        binding.nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // Any edit, even one that restores the original text, marks the form as unsaved.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                hasUnsavedChanges = true
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        binding.newPasswordEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                hasUnsavedChanges = true
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Password fields are hidden if the user signed in with Google or Facebook
        val providerData = user!!.providerData
        // A user can have several providers; any google.com or facebook.com entry makes the
        // account social, and a Facebook entry also selects the Facebook deletion path.
        for (profile in providerData) {

            println(profile.providerId)
            if (profile.providerId == "google.com" || profile.providerId == "facebook.com") {

                binding.newPasswordEdit.visibility = View.GONE
                binding.newPasswordLabel.visibility = View.GONE
                binding.oldPasswordEdit.visibility = View.GONE
                binding.oldPasswordLabel.visibility = View.GONE

                isSocialLogin = true
                if (profile.providerId == "facebook.com") {

                    isFacebookUser = true
                }
            }
        }



        binding.emailText.setText(user!!.email)
        // A null photo URL becomes the string "null", which Glide fails to load, so the
        // placeholder stays.
        val photoUrl = user!!.photoUrl.toString()

        Glide
        //load and show image
                .with(this@AccountActivity)
                .load(photoUrl)
                .apply(RequestOptions()
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.no_account_pic))
                        .dontAnimate()
                        .centerCrop()
                        .circleCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(binding.profileImage)

        // Asks for READ_EXTERNAL_STORAGE below Android 13 and READ_MEDIA_IMAGES from 13 on, using
        // request code 1. With the permission already granted, it opens the source dialog
        // directly.
        binding.changePhotoButton.setOnClickListener {

            //request the image read permission that matches the SDK level
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request permission.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)

                } else {
                    showPhotoSourceDialog()
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    // Request permission.
                    requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), 1)

                } else {
                    showPhotoSourceDialog()
                }
            } else {
                showPhotoSourceDialog()
            }
        }

        // Same flow as the change-photo button but with request code 2; onRequestPermissionsResult
        // handles both codes the same way.
        binding.profileImage.setOnClickListener {
            //request the image read permission that matches the SDK level
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request permission.
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 2)

                } else {
                    showPhotoSourceDialog()
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    // Request permission.
                    requestPermissions(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), 2)

                } else {
                    showPhotoSourceDialog()
                }
            } else {
                showPhotoSourceDialog()
            }
        }

        binding.signOutButton.setOnClickListener {
            showSignOutDialog()
        }

        binding.deleteAccountButton.setOnClickListener {
            showDeleteAccountDialog()
        }

    }

    /**
     * Dialog with two choices. Each starts its intent and then cancels the dialog; the chosen
     * image arrives later in onActivityResult.
     */
    private fun showPhotoSourceDialog() {

        val alertBuilder = MaterialAlertDialogBuilder(context)
        val dialogBinding = DialogChangePhotoBinding.inflate(layoutInflater)
        alertBuilder.setView(dialogBinding.root)
        alertBuilder.setCancelable(true)

        // Stored in the field so both click handlers can cancel this same dialog instance.
        alert = alertBuilder.create()
            //Launch camera activity
            dialogBinding.takePhotoButton.setOnClickListener {

                launchCamera()
                alert.cancel()
            }

            //Launch image gallery activity
            dialogBinding.pickPhotoButton.setOnClickListener {

                pickImageFromGallery()
                alert.cancel()
            }

            alert.show()


    }

    /**
     * Uses the focused view's window token; with nothing focused, nothing happens.
     */
    private fun hideKeyboard() {
        // Check if no view has focus:
        val view = this.currentFocus
        if (view != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Connects the Google client while the screen is visible so a sign-out can be sent through it.
     */
    override fun onStart(){
        super.onStart()
        mGoogleApiClient.connect()

    }

    /**
     * Disconnects the client connected in onStart.
     */
    override fun onStop(){
        super.onStop()
        mGoogleApiClient.disconnect()
    }


    /**
     * Closes the soft keyboard when the screen leaves the foreground.
     */
    override fun onPause() {

        hideKeyboard()
        super.onPause()
    }

    /**
     * The save item is looked up in the toolbar's own menu in onCreate, so nothing is inflated
     * here; returning true keeps the options menu enabled.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {


        return true
    }


    /**
     * Both photo request codes open the source dialog when the first permission is granted. A
     * denial shows a message, and an empty result array from a cancelled request does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showPhotoSourceDialog()
                } else if ((grantResults.isNotEmpty() &&
                                grantResults[0] == PackageManager.PERMISSION_DENIED)) {

                    showMessage(this.getString(R.string.deniedPermiss))
                }

            }
            // Code 2 comes from tapping the profile image; its outcome matches code 1.
            2 -> {

                if (grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showPhotoSourceDialog()
                } else if ((grantResults.isNotEmpty() &&
                                grantResults[0] == PackageManager.PERMISSION_DENIED)) {

                    showMessage(this.getString(R.string.deniedPermiss))
                }

            }
        }
    }

    /**
     * Shared helper used by launchCamera and pickImageFromGallery to start activities for a
     * result.
     */
    companion object {
        // Logs the call before starting the activity; a null intent is ignored
        @JvmStatic
        fun startActivityForResultLogged(activity: ComponentActivity, intent: Intent?, requestCode: Int) {
            // Writes a fixed debug line through the Logger before every launch attempt, including
            // a null intent.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            // A null intent returns without starting anything, so no result callback follows.
            if (intent == null) {
                return
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
