/*
 * Reads the JSON "events" array into a list of Event for Gson.
 */
package jp.gartador.rakuen.data.model

import com.google.gson.annotations.SerializedName

data class EventListResponse(
    @field:SerializedName("events")
    val events: List<Event>
)
