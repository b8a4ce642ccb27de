/*
 * Gives each settings row kind a fixed view type number, 0 through 5, for the list adapter.
 */
package jp.gartador.rakuen.fragment.ui.cells

/**
 * The kinds of row in the settings lists, each with its RecyclerView view type.
 */
enum class CellType(val viewType: Int) {
    HEADER_CELL(0),
    TEXT_ARROW_CELL(1),
    SECTION_CELL(2),
    TEXT_CHECK_CELL(3),
    TEXT_VALUE_CELL(4),
    NONE_CELL(5)
}
