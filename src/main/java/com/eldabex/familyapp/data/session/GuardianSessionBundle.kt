package com.eldabex.familyapp.data.session

import com.eldabex.familyapp.data.models.GuardianAccountSession
import com.eldabex.familyapp.data.models.GuardianSchoolContext
import com.eldabex.familyapp.data.models.GuardianSession
import kotlinx.serialization.Serializable

/**
 * Envelope persisted by the shared [SessionStore]: the guardian's account
 * session, the currently selected school session, the linked school contexts
 * and the session kept for each school.
 */
@Serializable
data class GuardianSessionBundle(
    val account: GuardianAccountSession? = null,
    val school: GuardianSession? = null,
    val contexts: List<GuardianSchoolContext> = emptyList(),
    val schoolSessions: Map<String, GuardianSession> = emptyMap()
)
