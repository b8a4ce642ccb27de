/*
 * Holds one link's URL, label and active flag, and each of them may be null.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

@Keep
data class Link(
    val url: String?,
    val label: String?,
    val active: Boolean?
)
