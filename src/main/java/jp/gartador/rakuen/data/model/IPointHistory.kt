package jp.gartador.rakuen.data.model

/**
 * Item type of the point-history list: a history row (PointHistory) or the trailing sample row.
 */
interface IPointHistory
