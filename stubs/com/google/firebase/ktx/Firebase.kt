// Stand-in for the Firebase KTX entry point object (receiver of Firebase.auth, Firebase.storage(url), ...).
package com.google.firebase.ktx

object Firebase
