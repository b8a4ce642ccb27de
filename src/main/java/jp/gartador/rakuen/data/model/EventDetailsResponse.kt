/*
 * Wraps the JSON "event" object so Gson can deserialize it into EventDetails.
 */
package jp.gartador.rakuen.data.model

import com.google.gson.annotations.SerializedName

data class EventDetailsResponse(
    @field:SerializedName("event")
    val eventDetails: EventDetails
)
