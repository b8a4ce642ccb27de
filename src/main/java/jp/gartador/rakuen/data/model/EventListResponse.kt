package jp.gartador.rakuen.data.model

import r4.c_2

/**
 * The list is read from the JSON key "events" through the annotation, not from the property name.
 */
data class EventListResponse(
    @field:c_2("events")
    val events: List<Event>
)
