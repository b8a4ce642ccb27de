package jp.gartador.rakuen.data.model

import androidx.annotation.Keep

/**
 * Answer of api/point/usage_info: the points that a use of the given points on the given amount
 * earns.
 */
@Keep
data class DataPointUsageInfo(
    val point: Int
)
