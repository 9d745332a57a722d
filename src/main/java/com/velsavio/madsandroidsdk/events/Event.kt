/*
 * One reporting event: its name and the parameters serialized with it.
 */
package com.velsavio.madsandroidsdk.events

import com.velsavio.madsandroidsdk.events.helper.EventParameters
import com.velsavio.madsandroidsdk.events.models.EventName
import kotlinx.serialization.Serializable

@Serializable
class Event(val name: EventName, val parameters: EventParameters)
