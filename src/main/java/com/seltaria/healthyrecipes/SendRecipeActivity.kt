/*
 * Lets a user compose a recipe and send it to Firebase Storage. The screen has a title, growing
 * lists of ingredient and direction fields, and a photo. The photo comes from the camera or the
 * gallery, after a storage permission check, and returns through onActivityResult by request code.
 * Each field writes its text into its own slot of the ingredients or directions list when it loses
 * focus. On send, the lists become one CRLF-separated text and the photo is uploaded under the
 * title with .jpg. Only after that succeeds is the text written to a private file and uploaded
 * under the title with .txt; a blocking dialog, overlay and the uploading flag lock the screen
 * until a result listener releases them.
 */
package com.seltaria.healthyrecipes

import android.Manifest.permission
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storageMetadata
import com.safedk.android.utils.Logger

import com.seltaria.healthyrecipes.databinding.DialogChangePhotoBinding

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.ArrayList

class SendRecipeActivity : AppCompatActivity() {
    
    private lateinit var toolbar: Toolbar

    /**
     * The currently chosen image. takePhoto sets it to a file URI before the camera opens, and the
     * gallery result sets it to the returned content URI. After a camera result it points at an
     * upright copy, and uploadRecipe resolves it to a file path through getRealPathFromUri.
     */
    private var photoUri: Uri? = null
    // The image chosen before the camera was opened; it is chosen again if the camera is cancelled.
    private var previousPhotoUri: Uri? = null
    private var recipeImage: ImageView? = null

    private var ingredientsContainer: LinearLayout? = null
    private var directionsContainer: LinearLayout? = null

    /**
     * Next free slot index, never decremented. Each field keeps the value it saw when created, so
     * removing a field blanks its slot instead of shifting the others. Adding three ingredients
     * and removing the second leaves the list as ["a", "", "c"] with the count still 3.
     */
    private var ingredientCount = 0
    private var directionCount = 0

    /**
     * Set to true only by a successful camera or gallery result. uploadRecipe refuses to send
     * without it.
     */
    private var hasImage = false
    /**
     * True from the start of the image upload until a failure handler or the final text-upload
     * success resets it. While true, onBackPressed does nothing.
     */
    private var uploading = false
    private var titleInput: TextInputEditText? = null
    private var loadingOverlay: RelativeLayout? = null
    private var pickerDialog: Dialog? = null
    private var placeholderLayout: ConstraintLayout? = null
    
    private var context: Context = this

    /**
     * One entry per ingredient field ever added, in creation order, including blanked entries of
     * removed fields; buildRecipeText skips the empty ones.
     */
    private var ingredients: MutableList<String> = ArrayList()
    private var directions: MutableList<String> = ArrayList()

    /**
     * The camera writes into an empty temp JPEG in the cache directory through a FileProvider
     * content URI. photoUri keeps a plain file URI to the same file, so the camera branch of
     * onActivityResult can read its path directly. If no app handles the capture intent, nothing
     * is started and photoUri is left unchanged.
     */
    private fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            val photoFile = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
            if (intent.resolveActivity(packageManager) != null) {
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, context.packageName + ".provider", photoFile)
                )
                // The old value is saved before photoUri is overwritten, so a cancelled camera can
                // restore it.
                previousPhotoUri = photoUri
                photoUri = Uri.fromFile(photoFile)
                // Request code 0 routes the result to the camera branch of onActivityResult.
                startActivityForResultLogged(this, intent, 0)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun pickFromGallery() {
        // Request code 1 selects the gallery branch of onActivityResult. The permission request
        // also uses 1, but its answer arrives in onRequestPermissionsResult instead.
        startActivityForResultLogged(
            this,
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            1
        )
    }

    /**
     * Decodes the full-size photo and turns it upright from its EXIF orientation tag. The first,
     * bounds-only decode fills options.outWidth and outHeight without allocating pixels, and those
     * values serve as the source rectangle for the rotated copy. A 4000x3000 photo tagged
     * ROTATE_90 comes back as 3000x4000.
     */
    private fun decodeRotatedBitmap(path: String): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val decodeOptions = BitmapFactory.Options()
        var photo = BitmapFactory.decodeFile(path, decodeOptions)
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The tag is read as a string and parsed. Flipped or transposed orientations fall through
        // to an angle of 0, so they are left as they are.
        val orientation =
                exif!!.getAttribute(ExifInterface.TAG_ORIENTATION)!!
        val rotationAngle: Int
        when (orientation.toInt()) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotationAngle = 90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotationAngle = 180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotationAngle = 270
            }
        else -> rotationAngle = 0
        }
        val matrix = Matrix()
        matrix.setRotate(
            rotationAngle.toFloat(),
            photo.width.toFloat() / 2,
            photo.height.toFloat() / 2
        )
        // With a filtering matrix, createBitmap returns a new bitmap that holds the rotated
        // pixels.
        photo = Bitmap.createBitmap(
                photo,
            0,
            0,
            options.outWidth,
            options.outHeight,
            matrix,
            true
        )
        return photo
    }

    private fun showSnackbar(message: String) {
       
        // Anchored to the root view with id layout.
        Snackbar.make(findViewById<RelativeLayout>(R.id.layout),message,Snackbar.LENGTH_SHORT).show()
    }

    /**
     * From API 33 (TIRAMISU) READ_MEDIA_IMAGES is checked; below it, READ_EXTERNAL_STORAGE. If the
     * permission is already granted the picker opens at once. Otherwise the request is made with
     * code 1, and onRequestPermissionsResult opens the picker on a grant.
     */
    private fun requestImagePermission() {
        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


                requestPermissions(arrayOf(permission.READ_EXTERNAL_STORAGE), 1)
            } else {
                showImagePickerDialog()
            }

        } else if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {

            if (checkSelfPermission(permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(permission.READ_MEDIA_IMAGES), 1)
            } else {
                showImagePickerDialog()
            }
        } else {
            showImagePickerDialog()
        }
    }

    /**
     * A fresh dialog and binding are built on every call, and pickerDialog holds the latest one.
     * Each button starts its action first and then cancels the dialog.
     */
    private fun showImagePickerDialog() {

        val alertBuilder = MaterialAlertDialogBuilder(context)
        val binding: DialogChangePhotoBinding =
            DialogChangePhotoBinding.inflate(layoutInflater)
        val view: View = binding.root
        alertBuilder.setView(view)
        alertBuilder.setCancelable(true)
        pickerDialog = alertBuilder.create()

        binding.takePhotoButton.setOnClickListener {
            takePhoto()
            pickerDialog!!.cancel()
        }

        binding.pickPhotoButton.setOnClickListener {
            pickFromGallery()
            pickerDialog!!.cancel()
        }

        pickerDialog!!.show()

    }

    /**
     * Appends one direction field and its empty slot. The field keeps its slot index, and its text
     * is saved into the slot when focus leaves it. The end icon removes the field, and the last
     * remaining field has its icon hidden so that at least one field stays.
     */
    private fun addDirectionField() {
        val directionView = createDirectionView()
        val currentPosition = directionCount
        val directionEditLayout: TextInputLayout = directionView.findViewById(R.id.text_input_layout)
        directions.add("")
        directionEditLayout.setEndIconOnClickListener { v: View? ->
            val container =
                directionsContainer
            // A field is removed only while more than one is present.
            if (container!!.childCount > 1) {
                directionsContainer!!.removeView(directionView)
                // The slot is blanked rather than deleted, so indices held by later fields stay
                // valid.
                directions[currentPosition] = ""
            }
            // Once a single field is left, its remove icon is hidden.
            if (directionsContainer!!.childCount == 1) {
                val remainingField = directionsContainer!!.getChildAt(0)
                val remainingLayout: TextInputLayout = remainingField.findViewById(R.id.text_input_layout)
                remainingLayout.isEndIconVisible = false
            }
        }
        val directionEditText: TextInputEditText = directionView.findViewById(R.id.text_input_edit_text)
        directionEditText.requestFocus()
        directionEditText.onFocusChangeListener = OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                val editText = v.findViewById<TextInputEditText>(R.id.text_input_edit_text)
                val text = editText.text.toString()
                // Text reaches the list only on focus loss. uploadRecipe moves focus to the title
                // so that the field being edited saves its text.
                directions[currentPosition] = text
            }
        }
        directionsContainer!!.addView(directionView)
        val firstField =
            directionsContainer!!.getChildAt(0)
        val firstLayout: TextInputLayout? = firstField.findViewById(R.id.text_input_layout)
        // Only the first field's icon is set here: hidden when it is alone, shown once a second
        // field exists. Fields after the first keep the icon state they were inflated with.
        firstLayout!!.isEndIconVisible = directionsContainer!!.childCount != 1
        directionCount += 1
    }

    //Creates Direction Views for the recipe
    private fun createDirectionView(): View {
        return View.inflate(context, R.layout.item_dir_for_send, null)
    }

    /**
     * Same scheme as addDirectionField, for ingredients: a captured slot index, an end icon that
     * removes the field and blanks its slot while more than one remains, and the text saved into
     * the slot on focus loss.
     */
    private fun addIngredientField() {
        val ingredientView = createIngredientView()
        val currentPosition = ingredientCount
        val ingredientEditLayout: TextInputLayout = ingredientView.findViewById(R.id.text_input_layout)
        ingredients.add("")
        ingredientEditLayout.setEndIconOnClickListener { v: View? ->
            val container =
                ingredientsContainer
            if (container!!.childCount > 1) {
                ingredientsContainer!!.removeView(ingredientView)
                ingredients[currentPosition] = ""
            }
            if (ingredientsContainer!!.childCount == 1) {
                val remainingField = ingredientsContainer!!.getChildAt(0)
                val remainingLayout: TextInputLayout = remainingField.findViewById(R.id.text_input_layout)
                remainingLayout.isEndIconVisible = false
            }
        }
        val ingredientEditText: TextInputEditText = ingredientView.findViewById(R.id.text_input_edit_text)
        ingredientEditText.requestFocus()
        ingredientEditText.onFocusChangeListener = OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                val editText = v.findViewById<TextInputEditText>(R.id.text_input_edit_text)
                val text = editText.text.toString()
                ingredients[currentPosition] = text
            }
        }
        ingredientsContainer!!.addView(ingredientView)
        val firstField =
            ingredientsContainer!!.getChildAt(0)
        val firstLayout: TextInputLayout? = firstField.findViewById(R.id.text_input_layout)
        firstLayout!!.isEndIconVisible = ingredientsContainer!!.childCount != 1
        ingredientCount += 1
    }



    //Creates Ingredient Views for the recipe
    private fun createIngredientView(): View {
        return View.inflate(context, R.layout.item_ing_for_send, null)
    }

    /**
     * The lists are cleared before the first two fields are added, so those fields take slot 0 in
     * lists that start empty. The image view asks for permission before opening the picker.
     */
    private fun initViews() {
        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingOverlay!!.visibility = View.INVISIBLE
        ingredients.clear()
        directions.clear()
        placeholderLayout = findViewById(R.id.placeholder)
        recipeImage = findViewById(R.id.image)
        recipeImage!!.setOnClickListener{
            requestImagePermission()
        }
        ingredientsContainer = findViewById(R.id.ingredients)
        directionsContainer = findViewById(R.id.directions)
        addIngredientField()
        addDirectionField()
        titleInput = findViewById(R.id.recipe_name)
        titleInput!!.requestFocus()
    }

    /**
     * Builds the text in this order: the title, the write_an_article string, a blank line, each
     * non-empty ingredient on its own line, a blank line, the directions string, a blank line,
     * then the numbered directions, with CRLF line ends throughout. j counts only non-empty
     * directions, so ["Boil", "", "Serve"] gives "1. Boil" and "2. Serve". For a signed-in user
     * with a display name, the name and the uid follow on separate lines.
     */
    private fun buildRecipeText(): String {

        var recipePost =
            titleInput!!.text.toString() + '\r' + '\n' + getString(R.string.write_an_article) + '\r' + '\n' + '\r' + '\n'
        for (i in ingredients.indices) {
            if (ingredients[i] != "") {
                recipePost = """$recipePost${ingredients[i]}""" + '\r' + '\n'
            }
        }
        recipePost = recipePost + '\r' + '\n' + getString(R.string.directions) + '\r' + '\n' + '\r' + '\n'
        var j = 1
        for (i in directions.indices) {
            if (directions[i] != "") {
                recipePost += j.toString() + ". " + directions[i] + '\r' + '\n'
                j++
            }
        }
        val user = FirebaseAuth.getInstance().currentUser

        if (user != null && user.displayName != null && user.uid != null)
             recipePost += "\r\n" + user.displayName!! + "\r\n" + user.uid + "\r\n"
        return recipePost
    }

    /**
     * Looks up the file path behind a content URI from the _data column of the first row of a
     * resolver query. When the resolver returns no cursor, the URI's own path is used.
     */
    private fun getRealPathFromUri(contentUri: Uri): String? {
        val cursor = contentResolver.query(contentUri, null, null, null, null)
        val column_index: Int
        val result: String?
        if (cursor == null) {
            result = contentUri.path
        } else {
            cursor.moveToFirst()
            column_index = cursor.getColumnIndex("_data")
            // With no row or no _data column the URI's own path is used, as with no cursor.
            result = if (cursor.count > 0 && column_index >= 0) cursor.getString(column_index) else contentUri.path
            cursor.close()
        }
        return result
    }

    /**
     * Read by the upload success listener to name the text file.
     */
    fun getTitleInput(): TextInputEditText? {
        return titleInput
    }

    /**
     * Click target for the add-directions view set in onCreate.
     */
    private fun addDirection() {
        addDirectionField()
    }

    /**
     * Click target for the add-ingredients view set in onCreate.
     */
    private fun addIngredient() {
        addIngredientField()
    }

    private fun uploadRecipe() {
        // Moving focus onto the title makes any focused ingredient or direction field lose focus,
        // which saves its text before buildRecipeText reads the lists.
        titleInput!!.requestFocus()
        titleInput!!.clearFocus()
        titleInput!!.requestFocus()
        // Checks run in order: non-empty title, then a connected active network, then a chosen
        // image, then a readable file. Each failed check shows its own snackbar.
        if (titleInput!!.text!!.isNotEmpty()) {
            // The text is built now, so later edits made during the upload are not included.
            val recipeText = buildRecipeText()
            val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                val storage = FirebaseStorage.getInstance()
                val storageReference = storage.getReferenceFromUrl(getString(R.string.database_name))
                val imagesReference = storageReference.child("NewRecipes/Image")
                // The title names both stored objects, so two recipes with the same title go to
                // the same storage paths.
                val imageReference = imagesReference.child(titleInput!!.text.toString() + ".jpg")
                if (hasImage) {
                    var fis: FileInputStream? = null
                    val sdkVersion = Build.VERSION.SDK_INT
                    // The read permission is checked again. If it is missing, fis stays null and
                    // the uri_to_file_error snackbar is shown.
                    if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
                       

                        if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            val imagePath = getRealPathFromUri(photoUri!!)
                            fis = try {
                                FileInputStream(File(imagePath!!))
                            } catch (e: IOException) {
                                e.printStackTrace()
                                null
                            }
                        }
                    } else if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                        if (checkSelfPermission(permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                            val imagePath = getRealPathFromUri(photoUri!!)
                            fis = try {
                                FileInputStream(File(imagePath!!))
                            } catch (e: IOException) {
                                e.printStackTrace()
                                null
                            }
                        }
                    } else {
                        val imagePath = getRealPathFromUri(photoUri!!)
                        fis = try {
                            FileInputStream(File(imagePath!!))
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                    }
                    if (fis != null) {


                        // The dialog cannot be cancelled. The dialog, the animation, the overlay
                        // and the uploading flag are undone together on each end path: image
                        // failure, file-write failure, text failure and text success.
                        val dialogBuild =
                            MaterialAlertDialogBuilder(context, R.style.LoadingDialog)
                        dialogBuild.setCancelable(false)
                        val dialog = dialogBuild.create()
                        dialog.show()

                        val anim: LottieAnimationView = findViewById(R.id.lottie)
                        anim.playAnimation()
                        loadingOverlay!!.visibility = View.VISIBLE
                        uploading = true

                        // Used only for the text upload; the image is sent without metadata.
                        val metadata = storageMetadata {
                            // Set metadata properties
                            contentType = "application/octet-stream"
                        }
                        val openFileUploadTask = imageReference.putStream(fis).addOnFailureListener { e: Exception ->

                            showSnackbar(getString(R.string.file_upload_failed))
                            loadingOverlay!!.visibility = View.INVISIBLE
                            anim.cancelAnimation()
                            uploading = false
                            dialog.dismiss()
                        }
                        // Runs only after the image upload succeeds. It writes the recipe text to
                        // an app-private file named after the title, opens it again, and uploads
                        // that stream.
                        openFileUploadTask.addOnSuccessListener { uploadedImage: UploadTask.TaskSnapshot? ->

                            val storage1 = FirebaseStorage.getInstance()

                            val storageReference1 =
                                storage1.getReferenceFromUrl(getString(R.string.database_name))
                            val textsReference = storageReference1.child("NewRecipes/Text")
                            val fileName = getTitleInput()!!.text.toString() + ".txt"
                            val textReference = textsReference.child(fileName)
                            val textContents = recipeText
                            val outputStreamWriter: OutputStreamWriter
                            try {
                                //Writing the string to a file

                                val outputStream = openFileOutput(fileName, MODE_PRIVATE)
                                outputStreamWriter = OutputStreamWriter(outputStream)
                                outputStreamWriter.write(textContents)
                                outputStreamWriter.close()

                            } catch (e: Throwable) {

                                showSnackbar("Exception: $e")
                                // Without the file there is no text to upload, so the screen is
                                // unlocked as in the failure handlers.
                                loadingOverlay!!.visibility = View.INVISIBLE
                                anim.cancelAnimation()
                                uploading = false
                                dialog.dismiss()
                                return@addOnSuccessListener
                            }
                            val tis = try {
                                openFileInput(fileName)
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                                null
                            }
                             val textUploadTask = textReference.putStream(tis!!, metadata).addOnFailureListener { e: Exception ->

                                showSnackbar(getString(R.string.file_upload_failed))
                                loadingOverlay!!.visibility = View.INVISIBLE
                                anim.cancelAnimation()
                                uploading = false
                                dialog.dismiss()
                            }
                            // The private file is deleted only after the text upload succeeds.
                            textUploadTask.addOnSuccessListener { textUploaded: UploadTask.TaskSnapshot? ->

                                showSnackbar(getString(R.string.file_upload_success))
                                loadingOverlay!!.visibility = View.INVISIBLE
                                anim.cancelAnimation()
                                uploading = false
                                dialog.dismiss()
                                deleteFile(fileName)

                            }

                            // This runs as soon as the text upload starts, without waiting for it
                            // to finish, and only for a signed-in user.
                            val user = FirebaseAuth.getInstance().currentUser
                            val firebaseDatabase = FirebaseDatabase.getInstance()
                            val database = firebaseDatabase.reference
                            if (user != null) {
                                // Stores the signed-in user's photoUrl, as a string, under Users,
                                // the uid, then photoUrl.
                                val photoUrlRef = database.child("Users").child(user.uid).child("photoUrl")
                                photoUrlRef.setValue(user.photoUrl.toString())
                            }
                        }
                    } else {
                        showSnackbar(getString(R.string.uri_to_file_error))
                    }
                } else {
                    showSnackbar(getString(R.string.uri_to_file_error))
                }
            } else {
                showSnackbar(getString(R.string.no_internet))
            }
        } else {
            showSnackbar(getString(R.string.e_mail_username_not_filled_in))
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 1 is the gallery. A successful pick stores the returned content URI and shows the
        // image with rounded corners. Memory and disk caching are off, so a new image is not
        // served from an old cache entry; a cancelled pick leaves photoUri as it was.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                hasImage = true
                photoUri = data!!.data
                placeholderLayout!!.visibility = View.INVISIBLE
                val imageTransformation =
                    RoundedCorners(resources.getDimension(R.dimen.medium).toInt())
                Glide.with(this)
                    .load(photoUri)
                    .apply(
                        RequestOptions().skipMemoryCache(true).transform(imageTransformation)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                    )
                    .into(recipeImage!!)
            }
        } else if (requestCode == 0) {
            // Code 0 is the camera. photoUri still holds the file URI set in takePhoto, so its
            // path is the captured JPEG.
            if (resultCode == RESULT_OK) {
                try {
                    hasImage = true
                    // The upright bitmap is written as a JPEG at quality 100 to a new temp file,
                    // and photoUri is moved to that copy, which is the file uploadRecipe later
                    // reads.
                    val bitmap = decodeRotatedBitmap(photoUri!!.path!!)
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    val photoFile = File.createTempFile("temppic", ".jpg", applicationContext.cacheDir)
                    photoFile.createNewFile()
                    val fos = FileOutputStream(photoFile)
                    fos.write(stream.toByteArray())
                    fos.close()
                    placeholderLayout!!.visibility = View.INVISIBLE
                    photoUri = Uri.fromFile(photoFile)
                    val imageTransformation =
                        RoundedCorners(resources.getDimension(R.dimen.medium).toInt())
                    Glide.with(this)
                        .load(photoUri)
                        .apply(
                            RequestOptions().centerCrop().skipMemoryCache(true)
                                .transform(imageTransformation)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                        )
                        .into(recipeImage!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else photoUri = previousPhotoUri
        }
    }

    override fun onBackPressed() {
        // Toolbar navigation also goes through here, so neither closes the screen during an
        // upload.
        if (!uploading) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keyboard stays hidden when the screen opens, even though initViews gives focus to
        // the title.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Portrait is forced unless the allowRotation resource is true for this configuration.
        if (!resources.getBoolean(R.bool.allowRotation)) requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_create_recipe)
        // context already points at this activity from its initializer; it is set again here.
        context = this

        toolbar = findViewById(R.id.toolbar)
        val sendTitle = SpannableString(getString(R.string.send))
        // Styles the whole send title with the toolbar_menu_text appearance.
        sendTitle.setSpan(TextAppearanceSpan(this, R.style.toolbar_menu_text), 0, sendTitle.length, 0)
        toolbar.menu.findItem(R.id.action_send).title = sendTitle
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // The menu item at position 0 starts the upload. Returning false leaves the click
        // unconsumed.
        toolbar.menu.getItem(0).setOnMenuItemClickListener { menuItem ->
            uploadRecipe()
            false
        }
        // initViews must run after setContentView, because it looks up views in the inflated
        // layout.
        initViews()
        findViewById<TextView>(R.id.add_directions).setOnClickListener { addDirection() }
        findViewById<TextView>(R.id.add_ingredients).setOnClickListener { addIngredient() }
    }

    // Callback with the request from calling requestPermissions(...)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImagePickerDialog()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showSnackbar(getString(R.string.deniedPermiss))
            }
        }
    }

    companion object {
        // Logs the call before starting the activity; a null intent is ignored
        @JvmStatic
        fun startActivityForResultLogged(activity: ComponentActivity, intent: Intent?, requestCode: Int) {
            // The fixed message is logged on every call, including calls with a null intent that
            // start nothing.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            // The result returns to this activity's onActivityResult with the same requestCode.
            activity.startActivityForResult(intent, requestCode)
        }
    }

}
