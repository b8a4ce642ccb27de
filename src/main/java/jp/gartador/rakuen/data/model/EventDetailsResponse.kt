package jp.gartador.rakuen.data.model

import r4.c_2

/**
 * The annotation maps the JSON key "event" onto eventDetails, so the Kotlin name can differ from
 * the wire name.
 */
data class EventDetailsResponse(
    @field:c_2("event")
    val eventDetails: EventDetails
)
