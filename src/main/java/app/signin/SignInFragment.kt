/*
 * Presents a sign-in screen with Google, Facebook and email/password routes, and each route ends
 * in a Firebase credential sign-in. Google sign-in starts an activity for result that returns
 * through onActivityResult under request code 1. Other codes are forwarded to the Facebook
 * callback manager, whose success callback stores a picture URI and signs in. The email flows
 * build a bottom-sheet dialog held in signInDialog, which the success, error and keyboard helpers
 * later act on. No route navigates on success itself: the auth state listener, registered from
 * onStart to onStop, calls onBackPressed on the host activity once a user exists.
 */
package app.signin

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.seltaria.healthyrecipes.HomeActivity
import com.seltaria.healthyrecipes.R
import com.seltaria.healthyrecipes.RegistrationActivity
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.safedk.android.utils.Logger

import com.seltaria.healthyrecipes.databinding.DialogSignInBinding
import com.seltaria.healthyrecipes.databinding.FragmentSignInBinding


class SignInFragment : Fragment() {

    /**
     * Holds the binding root that onCreateView returns.
     */
    private lateinit var rootView: View
    /**
     * Created in onCreate, added in onStart and removed in onStop, so a sign-in that completes
     * while the fragment is stopped does not trigger back navigation through it.
     */
    private lateinit var mAuthListener: FirebaseAuth.AuthStateListener
    private lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var mCallbackManager: CallbackManager
    /**
     * Assigned only by showEmailDialog and showSignInDialog; the methods that dismiss it or read
     * its window throw UninitializedPropertyAccessException if neither dialog has been opened yet.
     */
    private lateinit var signInDialog: Dialog

    private lateinit var con: Context
    /**
     * Written in the Facebook success callback just before firebaseAuthWithFacebook, whose
     * completion listener reads it for the profile photo.
     */
    private lateinit var imageForFacebook: Uri
    /**
     * Set in onAttach, so it is usable from onCreate onward and in task listeners.
     */
    private lateinit var mActivity: FragmentActivity

    private var _binding: FragmentSignInBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * Lets onActivityResult tell the Google result apart from every other result, which goes to
     * Facebook.
     */
    private var googleSignInRequestCode: Int = 1
    /**
     * "Recipe" selects the RegistrationActivity cast and the alternate header text; any other
     * value, including the empty default, means HomeActivity.
     */
    private var fromActivity: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        con = requireContext()

        // A missing arguments bundle and a missing key both yield an empty string.
        fromActivity = arguments?.getString("fromActivity", "") ?: ""

        auth = Firebase.auth

        // Request an ID token and the email address.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(con, gso)

        // Runs before onCreateView configures the Facebook login button.
        FacebookSdk.sdkInitialize(con)

        // FirebaseAuth also invokes a listener right after it is added, so a user who is already
        // signed in when the fragment starts causes an immediate back press.
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser != null) {
                // The cast throws ClassCastException if the host activity is not the type this
                // branch expects.
                if (fromActivity == "Recipe")
                    (activity as RegistrationActivity).onBackPressed()
                else
                    (activity as HomeActivity).onBackPressed()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSignInBinding.inflate(inflater, container, false)
        rootView = binding.root

        // Google Sign in listener
        binding.googleSignInButton.setOnClickListener {
            startGoogleSignIn()
        }

        // Initialize facebook login
        mCallbackManager = CallbackManager.Factory.create()
        binding.facebookLoginButton.setPermissions("email", "public_profile")
        binding.facebookLoginButton.registerCallback(
            mCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // The URI embeds the Facebook user id from the access token; it is applied to
                    // the Firebase profile only after the credential sign-in succeeds.
                    imageForFacebook = Uri.parse("https://graph.facebook.com/${loginResult.accessToken.userId}/picture?type=large")
                    firebaseAuthWithFacebook(loginResult.accessToken)
                }

                // Cancel and error leave the screen unchanged, with no message.
                override fun onCancel() {}

                override fun onError(error: FacebookException) {}
            })

        // Listener for initiate facebook login
        binding.facebookButton.setOnClickListener {
            // Forwarding the click runs the SDK button's own login flow, so the callback
            // registered above receives the result.
            binding.facebookLoginButton.performClick()
        }

        // Listener for email registration
        binding.emailSignUpButton.setOnClickListener {
            showEmailDialog()
        }

        binding.signInButton.setOnClickListener {
            showSignInDialog()
        }

        // Only the "Recipe" entry point replaces the header text; otherwise the layout's text
        // stays.
        if (fromActivity == "Recipe")
            binding.headerText.text = getString(R.string.text_add_scan_image_dialog_text)

        binding.privacyPolicyText.setOnClickListener { openPrivacyPolicy() }

        return rootView
    }

    /**
     * Opens the policy page with ACTION_VIEW through the logging wrapper, which skips a null
     * intent.
     */
    private fun openPrivacyPolicy() {
        val privacyUrl = "https://app.example/fb-privacy-policy.html";
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(privacyUrl)
        startActivityWithLog(this, intent)
    }

    /**
     * Anchored to the activity's content view, so the message can still appear after a dialog has
     * been dismissed.
     */
    private fun showSnackbar(text: String) {
        Snackbar.make(
            mActivity.findViewById(android.R.id.content),
            text,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun onStart() {
        super.onStart()
        auth.addAuthStateListener(mAuthListener)
    }

    override fun onStop() {
        // Removed before super.onStop, mirroring the add in onStart, so no listener is left
        // registered across repeated start/stop cycles.
        auth.removeAuthStateListener(mAuthListener)
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches the Google request; the result is parsed from the returned intent whatever
        // resultCode is.
        if (requestCode == googleSignInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                Log.d("", "firebaseAuthWithGoogle:" + account.email)
                // The options in onCreate request an ID token; the !! throws if the account still
                // comes back without one.
                firebaseAuthWithGoogle(account.idToken!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w("TAG", "Google sign in failed", e)
                e.localizedMessage
            }
        } else {
            // Every non-Google code goes to the Facebook manager, which dispatches to the callback
            // registered in onCreateView.
            mCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun startGoogleSignIn() {
        val signInIntent = googleSignInClient.signInIntent
        // The result comes back to onActivityResult of this fragment, because the fragment, not
        // the activity, starts it.
        startActivityForResultWithLog(this, signInIntent, googleSignInRequestCode)
    }

    /**
     * Exchanges the Facebook token for a Firebase credential; on failure the exception message is
     * shown, and on success the profile photo is set to imageForFacebook, with the update's
     * outcome ignored.
     */
    private fun firebaseAuthWithFacebook(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (!task.isSuccessful) {
                    // Both !! assume a failed task carries an exception with a localized message.
                    showSnackbar(task.exception!!.localizedMessage!!)
                } else {
                    val user = auth.currentUser
                    user?.updateProfile(
                        UserProfileChangeRequest.Builder()
                            .setPhotoUri(imageForFacebook)
                            .build()
                    )?.addOnCompleteListener { }
                }
            }
    }

    /**
     * Signs in with the Google ID token, passing null for the access token; on success the token
     * is saved under key "id" in the private "googlesign" preferences, and a failure shows
     * nothing.
     */
    private fun firebaseAuthWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    val sharedPreferences =
                        mActivity.getSharedPreferences("googlesign", Context.MODE_PRIVATE)
                    val editor = sharedPreferences.edit()
                    editor.putString("id", idToken)
                    editor.apply()
                }
            }
    }

    /**
     * Success closes the dialog and the keyboard; leaving the screen is left to the auth state
     * listener. A failure shows its message via showErrorAndDismiss, which also closes the dialog.
     */
    private fun signInWithEmail(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(mActivity) { task ->
                if (task.isSuccessful) {
                    signInDialog.dismiss()
                    hideKeyboard()
                } else {
                    task.exception?.let {
                        showErrorAndDismiss(it.localizedMessage!!)
                    }
                }
            }
    }

    /**
     * After the account is created, the display name update runs in the background; the dialog is
     * dismissed at once, without waiting for that update.
     */
    private fun createAccountWithEmail(email: String, password: String, name: String) {
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(mActivity) { task ->
                if (task.isSuccessful) {
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setDisplayName(name)
                        .build()

                    // A successful create leaves the new user signed in, so currentUser is
                    // expected to be non-null here.
                    val user = auth.currentUser!!
                    user.updateProfile(profileUpdates).addOnCompleteListener { task1 ->
                        if (task1.isSuccessful)
                            Log.d("", "User profile updated.")
                    }

                    signInDialog.dismiss()
                    hideKeyboard()
                } else {
                    task.exception?.let {
                        showErrorAndDismiss(it.localizedMessage!!)
                    }
                }
            }
    }

    /**
     * Hides the soft keyboard of whichever activity view has focus; nothing happens when no view
     * has focus or it has no window token.
     */
    private fun hideKeyboard() {
        val imm = mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = mActivity.currentFocus
        if (view != null) {
            if (view.windowToken != null)
                imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Works on the dialog's own window, whose focused view is separate from the activity's, so it
     * reaches a keyboard opened by the dialog's inputs.
     */
    private fun hideDialogKeyboard() {
        val imm: InputMethodManager =
            signInDialog.window!!.decorView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view = signInDialog.window!!.currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * The keyboard is hidden first, while the dialog window still holds focus; then the dialog
     * closes and the message appears on the activity.
     */
    private fun showErrorAndDismiss(text: String) {
        hideDialogKeyboard()
        signInDialog.dismiss()
        Snackbar.make(
            mActivity.findViewById(android.R.id.content),
            text,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    /**
     * Checks email, then password, then name, and the first empty one ends the flow. For example,
     * a filled email with an empty password and name reports the password message. No trimming
     * happens, so a single space counts as filled.
     */
    private fun validateAndSignIn(name: String, email: String, password: String) {
        if (email.isNotEmpty()) {
            if (password.isNotEmpty()) {
                if (name.isNotEmpty()) {
                    createAccountWithEmail(email, password, name)
                } else {
                    showErrorAndDismiss(getText(R.string.text_validation_message_name) as String)
                }
            } else {
                showErrorAndDismiss(getText(R.string.text_validation_message_password) as String)
            }
        } else {
            showErrorAndDismiss(getText(R.string.text_validation_message_email) as String)
        }
    }

    private fun showEmailDialog() {
        // Each open builds a new dialog and replaces signInDialog, so dismiss and keyboard
        // calls always act on the newest one. The sign-in dialog uses the same layout.
        signInDialog = BottomSheetDialog(con)
        val bindDialog = DialogSignInBinding.inflate(layoutInflater)
        val view = bindDialog.root
        signInDialog.setContentView(view)
        signInDialog.setCancelable(true)
        // Expanded so the whole form is visible without the user dragging the sheet up.
        val mBehavior: BottomSheetBehavior<*> =
            BottomSheetBehavior.from(signInDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!)
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        // The keyboard's Done action on the password field runs the same validation as the submit
        // button; returning true consumes the action.
        bindDialog.passwordInput.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateAndSignIn(
                    bindDialog.nameInput.text.toString(),
                    bindDialog.emailInput.text.toString(),
                    bindDialog.passwordInput.text.toString()
                )
                return@setOnEditorActionListener true
            }
            false
        }

        bindDialog.submitButton.setOnClickListener {
            validateAndSignIn(
                bindDialog.nameInput.text.toString(),
                bindDialog.emailInput.text.toString(),
                bindDialog.passwordInput.text.toString()
            )
        }

        // Clears any activity keyboard before the sheet appears.
        hideKeyboard()
        signInDialog.show()
    }

    private fun showSignInDialog() {
        signInDialog = BottomSheetDialog(con)
        val bindDialog = DialogSignInBinding.inflate(layoutInflater)
        val view = bindDialog.root
        signInDialog.setContentView(view)
        signInDialog.setCancelable(true)
        val mBehavior: BottomSheetBehavior<*> =
            BottomSheetBehavior.from(signInDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!)
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        // Reuses the registration layout as a sign-in form by relabelling it and hiding the name
        // field.
        bindDialog.submitButton.text = getString(R.string.signin_text_signin)
        bindDialog.titleText.text = getString(R.string.signin_text_signin)

        bindDialog.nameInput.visibility = View.GONE

        bindDialog.passwordInput.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (bindDialog.emailInput.length() > 0) {
                    if (bindDialog.passwordInput.length() > 0)
                        signInWithEmail(
                            bindDialog.emailInput.text.toString().trim { it <= ' ' },
                            bindDialog.passwordInput.text.toString()
                        )
                    else
                        showErrorAndDismiss(getText(R.string.text_validation_message_password) as String)
                } else
                    showErrorAndDismiss(getText(R.string.text_validation_message_email) as String)
                return@setOnEditorActionListener true
            }
            false
        }

        // Same checks and order as the Done action above: email first, then password.
        bindDialog.submitButton.setOnClickListener {
            if (bindDialog.emailInput.length() > 0) {
                if (bindDialog.passwordInput.length() > 0)
                    signInWithEmail(
                        bindDialog.emailInput.text.toString().trim { it <= ' ' },
                        bindDialog.passwordInput.text.toString()
                    )
                else
                    showErrorAndDismiss(getText(R.string.text_validation_message_password) as String)
            } else
                showErrorAndDismiss(getText(R.string.text_validation_message_email) as String)
        }

        hideKeyboard()
        signInDialog.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment is attached at this point, so requireActivity returns the host.
        mActivity = requireActivity()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the destroyed view hierarchy is not held; signInDialog is not
        // touched here.
        _binding = null
    }

    companion object {
        // Logs the call through SafeDK before forwarding it; a null intent is ignored.
        @JvmStatic
        fun startActivityForResultWithLog(fragment: Fragment, intent: Intent?, requestCode: Int) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) {
                return
            }
            fragment.startActivityForResult(intent, requestCode)
        }

        // Logs the call through SafeDK before forwarding it; a null intent is ignored.
        @JvmStatic
        fun startActivityWithLog(fragment: Fragment, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            fragment.startActivity(intent)
        }
    }

}
