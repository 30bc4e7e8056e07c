// Stand-in for Firebase Authentication: e-mail accounts kept in memory; Google and Facebook credentials sign in one account per provider.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.PerApp
import com.google.firebase.onMain
import java.util.UUID

class FirebaseAuth private constructor() {
    /**
     * Accounts exist only in memory for this application; real accounts are kept by the Firebase
     * project and outlive the process.
     */
    private val accounts = HashMap<String, FirebaseUser>()   // by e-mail, or by provider id for Google/Facebook
    private val listeners = ArrayList<AuthStateListener>()
    private var user: FirebaseUser? = null

    /**
     * Null at start; the real SDK restores the last signed-in user from storage.
     */
    val currentUser: FirebaseUser? get() = user

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.add(listener) }
        tell(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.remove(listener) }
    }

    /**
     * Checks run on the spot and the returned task is already complete; the real tasks finish only
     * after a server reply.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        checkEmail(email)?.let { return Tasks.forException(it) }
        if (accounts.containsKey(email)) return Tasks.forException(
            FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."))
        weak(password)?.let { return Tasks.forException(it) }
        signIn(FirebaseUser(this, "password", email, password).also { accounts[email] = it })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signInWithCredential(EmailAuthProvider.getCredential(email, password))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(this) {
        if (credential.provider == "password") {
            checkEmail(credential.email)?.let { return Tasks.forException(it) }
            val account = accounts[credential.email]
                ?: return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."))
            account.check(credential)?.let { return Tasks.forException(it) }
            return signIn(account)
        }
        // Any non-empty token is accepted, and every token from one provider signs in the same
        // account; the real service verifies the token and maps it to that person's own account.
        if (credential.secret.isNullOrEmpty()) return Tasks.forException(invalidCredential())
        signIn(accounts.getOrPut(credential.provider) { FirebaseUser(this, credential.provider, null, null) })
    }

    fun signOut() {
        signIn(null)
    }

    private fun signIn(account: FirebaseUser?): Task<AuthResult> {
        val changed = synchronized(this) { (user !== account).also { user = account } }
        if (changed) synchronized(this) { listeners.toList() }.forEach { tell(it) }
        return Tasks.forResult(AuthResult(account))
    }

    private fun tell(listener: AuthStateListener) = onMain {
        if (synchronized(this) { listener in listeners }) listener.onAuthStateChanged(this)
    }

    internal fun remove(account: FirebaseUser) {
        synchronized(this) { accounts.values.remove(account) }
        if (user === account) signIn(null)
    }

    companion object {
        private val instance = PerApp { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance.get()

        private fun checkEmail(email: String?): Exception? = when {
            email.isNullOrEmpty() -> IllegalArgumentException("Given String is empty or null")
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) ->
                FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            else -> null
        }

        internal fun weak(password: String?): Exception? = if ((password?.length ?: 0) >= 6) null else
            FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]")

        internal fun invalidCredential() =
            FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.")
    }
}

interface UserInfo {
    val providerId: String
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth, private val provider: String, email: String?, private var password: String?
) {
    private val id = UUID.randomUUID().toString().replace("-", "").take(28)
    private var name: String? = null
    private var photo: Uri? = null
    private val mail = email

    val uid: String get() = id
    val displayName: String? get() = name
    val email: String? get() = mail
    val photoUrl: Uri? get() = photo

    /** One entry for the provider the account signs in with: "password", "google.com" or "facebook.com". */
    val providerData: List<UserInfo>
        get() = listOf(object : UserInfo {
            override val providerId = provider
        })

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        if (request.nameSet) name = request.displayName
        if (request.photoSet) photo = request.photoUri
        return Tasks.forResult(null)
    }

    /**
     * Never asks for a recent sign-in; the real call may fail with ERROR_REQUIRES_RECENT_LOGIN.
     */
    fun updatePassword(password: String): Task<Void> {
        FirebaseAuth.weak(password)?.let { return Tasks.forException(it) }
        this.password = password
        return Tasks.forResult(null)
    }

    fun reauthenticate(credential: AuthCredential): Task<Void> =
        check(credential)?.let { Tasks.forException<Void>(it) } ?: Tasks.forResult(null)

    /**
     * Also succeeds without a recent sign-in, which the real call may require.
     */
    fun delete(): Task<Void> {
        auth.remove(this)
        return Tasks.forResult(null)
    }

    internal fun check(c: AuthCredential): Exception? = when {
        c.provider != provider -> FirebaseAuthException("ERROR_USER_MISMATCH",
            "The supplied credentials do not correspond to the previously signed in user.")
        provider != "password" -> if (c.secret.isNullOrEmpty()) FirebaseAuth.invalidCredential() else null
        c.email != mail -> FirebaseAuthException("ERROR_USER_MISMATCH",
            "The supplied credentials do not correspond to the previously signed in user.")
        c.secret != password -> FirebaseAuthException("ERROR_WRONG_PASSWORD",
            "The password is invalid or the user does not have a password.")
        else -> null
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(val provider: String, internal val email: String?, internal val secret: String?)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String) = AuthCredential("password", email, password)
}

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com", null, idToken ?: accessToken)
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String) = AuthCredential("facebook.com", null, accessToken)
}

class UserProfileChangeRequest private constructor(
    val displayName: String?, val photoUri: Uri?, internal val nameSet: Boolean, internal val photoSet: Boolean
) {
    class Builder {
        private var name: String? = null
        private var photo: Uri? = null
        private var nameSet = false
        private var photoSet = false
        fun setDisplayName(displayName: String?) = apply { name = displayName; nameSet = true }
        fun setPhotoUri(photoUri: Uri?) = apply { photo = photoUri; photoSet = true }
        fun build() = UserProfileChangeRequest(name, photo, nameSet, photoSet)
    }
}

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
