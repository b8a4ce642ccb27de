/*
 * Holds one page of point history plus paging links, page numbers and counts.
 */
package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming the class, so its field names stay as
 * written.
 */
@Keep
data class History(
    val current_page: Int,
    val `data`: List<PointHistory>,
    val first_page_url: String,
    val from: Any,
    val last_page: Int,
    val last_page_url: String,
    val links: List<Link>,
    val next_page_url: Any,
    val path: String,
    val per_page: Int,
    val prev_page_url: Any,
    val to: Any,
    val total: Int
)
