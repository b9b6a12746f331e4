package com.eldabex.familyapp.data.tracking

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Only a RunStatusChanged frame whose first argument carries an authorized studentId passes; a
 * missing or null studentId is rejected.
 */
fun isStudentLifecycleEvent(frame: JsonObject, authorizedStudents: Set<String>): Boolean {
    if (frame["target"]?.jsonPrimitive?.contentOrNull != "RunStatusChanged") return false
    val event = (frame["arguments"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return false
    val studentId = event["studentId"]?.jsonPrimitive?.contentOrNull
    return studentId in authorizedStudents
}
