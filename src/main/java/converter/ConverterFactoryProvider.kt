/*
 * Gives Retrofit a Gson-based JSON converter; @JvmStatic lets Java call create() directly.
 */
package converter

import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory

/** The body converter of the JSON API: the models carry Gson @SerializedName annotations. */
object ConverterFactoryProvider {
    @JvmStatic
    fun create(): Converter.Factory = GsonConverterFactory.create()
}
