package jp.gartador.rakuen.data.model

/**
 * The extra row appended to the "all" tab of the point-history list.
 */
object PointItemSample : IPointHistory
