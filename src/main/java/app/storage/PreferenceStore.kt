/*
 * Process-wide string store in a private SharedPreferences file. put encrypts each value with
 * EncryptedPrefs before writing and get decrypts it, while keys are stored as given.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import jp.gartador.rakuen.common.method.EncryptedPrefs

/**
 * Small store for credentials and tokens (login email and password, web-view auth tokens).
 * Values are kept encrypted with EncryptedPrefs; a missing key reads as "".
 */
class PreferenceStore private constructor(context: Context) {

    /**
     * Holding the application context keeps the singleton from retaining the caller's activity.
     */
    private val context: Context = context.applicationContext
    private val prefs: SharedPreferences =
        this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        // apply writes in the background, yet a get right afterwards already sees the new value in
        // memory.
        prefs.edit().putString(key, EncryptedPrefs.encrypt(context, value)).apply()
    }

    fun get(key: String): String {
        val stored = prefs.getString(key, null) ?: return ""
        return EncryptedPrefs.decrypt(context, stored)
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        private const val PREFS_NAME = "preference_store"

        @Volatile
        private var instance: PreferenceStore? = null

        @JvmStatic
        fun getInstance(context: Context): PreferenceStore =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads from both creating a store;
                // only the first caller's context is ever used.
                instance ?: PreferenceStore(context).also { instance = it }
            }
    }
}
