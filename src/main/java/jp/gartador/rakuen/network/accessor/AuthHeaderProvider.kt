/*
 * Builds an HTTP Basic header from the user id and password in AppCommonData; the other properties
 * read AppCommonData or AppSettings afresh on each access, with AppSettings looked up by the
 * container app id.
 */
package jp.gartador.rakuen.network.accessor

import android.util.Base64
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import app.settings.AppCommonData
import app.storage.AppSettings

internal object AuthHeaderProvider {

    fun basicAuthHeader(): String {
        val credentials = "$username:$password"
        val bytes = credentials.toByteArray(Charsets.UTF_8)
        // NO_WRAP keeps the encoded value on one line, as a header needs; for example "u" and "p"
        // give "Basic dTpw".
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "Basic $encoded"
    }

    val accessToken: String
        get() = AppCommonData.getInstance().containerAppId

    val username: String
        get() = AppCommonData.getInstance().userId

    val password: String
        get() = AppCommonData.getInstance().userPass

    val userProfile: String
        get() = AppSettings.getInstance(
            OmiseAppApplication.appContext
        ).getAccessToken(accessToken)

    val userProfileRaw: String
        get() = AppSettings.getInstance(
            OmiseAppApplication.appContext
        ).getUserId(accessToken)
}
