/*
 * Turns each launch or new intent into one pending deep-link string held in Compose state, which
 * App reads and clears through its consumed callback. Links published on GuardianPushNavigation
 * are copied into the same slot and then consumed there. Opened bus-approach pushes are also
 * passed to a shared event gate, keyed per notification or per event. Each resume bumps a counter
 * that MobileAppUpdateGate receives, and the chosen language lives in private shared preferences
 * with "ar" as the default.
 */
package com.eldabex.familyapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.eldabex.familyapp.notifications.GuardianPushNavigation
import com.eldabex.familyapp.notifications.GuardianPushRegistration
import com.eldabex.familyapp.notifications.isBusApproachNotificationType
import com.eldabex.familyapp.notifications.isSupportedBusApproachDirection
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Holds a single link: a newer intent or published link overwrites one that App has not yet
     * consumed, and null means nothing to route.
     */
    private val pendingDeepLink = mutableStateOf<String?>(null)
    /**
     * Only the change in this value matters; it rises by one on every onResume and is handed to
     * MobileAppUpdateGate.
     */
    private val foregroundSignal = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        initializeGoogleMapsServices(this)
        // Runs on every onCreate, including recreation, unlike the link derivation below.
        recordApproachEventOpened(intent)
        // A link is derived on a fresh launch only, so a recreated activity does not route the
        // consumed link again. Null means this intent carries nothing routable.
        pendingDeepLink.value = if (savedInstanceState == null) pushDeepLink(intent) else null
        Log.i("AmanakPush", "Deep-link routing result=${if (pendingDeepLink.value != null) "accepted" else "ignored"}.")
        setContent {
            // remember keeps this state across recompositions, so preferences are read only when
            // the block first enters composition; a stored null also falls back to "ar".
            val language = remember { mutableStateOf(getSharedPreferences("amanak_parent", MODE_PRIVATE).getString("language", "ar") ?: "ar") }
            MobileAppUpdateGate(foregroundSignal = foregroundSignal.intValue, language = language.value) {
                // Keyed on Unit, so one collector runs for as long as this content stays composed;
                // null emissions are skipped.
                LaunchedEffect(Unit) {
                    GuardianPushNavigation.pendingDeepLink.collect { deepLink ->
                        if (deepLink != null) {
                            pendingDeepLink.value = deepLink
                            GuardianPushNavigation.consume(deepLink)
                        }
                    }
                }
                App(
                    pushDeepLink = pendingDeepLink.value,
                    onPushDeepLinkConsumed = { pendingDeepLink.value = null },
                    languageCode = language.value,
                    onLanguageCodeChange = { language.value = it; getSharedPreferences("amanak_parent", MODE_PRIVATE).edit().putString("language", it).apply() },
                )
            }
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the launch
        // intent.
        setIntent(intent)
        recordApproachEventOpened(intent)
        // Unlike onCreate there is no saved-state check, and a non-routable intent sets null,
        // dropping any link still pending.
        pendingDeepLink.value = pushDeepLink(intent)
        Log.i("AmanakPush", "Deep-link routing result=${if (pendingDeepLink.value != null) "accepted" else "ignored"}.")
    }

    override fun onResume() {
        super.onResume()
        foregroundSignal.intValue += 1
    }

    /**
     * The student id is read from the camelCase extra first, then from the snake_case one.
     */
    private fun pushDeepLink(intent: Intent): String? =
        guardianPushDeepLink(
            explicitDeepLink = intent.getStringExtra("deepLink"),
            intentData = intent.dataString,
            type = intent.getStringExtra("type"),
            studentId = intent.getStringExtra("studentId") ?: intent.getStringExtra("student_id"),
            transportRunId = intent.getStringExtra("transportRunId"),
            tenantId = intent.getStringExtra("tenantId"),
            eventId = intent.getStringExtra("eventId"),
            notificationId = intent.getStringExtra("notificationId"),
            direction = intent.getStringExtra("direction"),
        )

    /**
     * Only bus-approach pushes with a supported direction are recorded. The gate key is
     * "notification|<id>" when a notification id is present; otherwise it joins the parts with
     * "|", with missing parts left empty, e.g. "t1|s7|r3|<direction>|e9".
     */
    private fun recordApproachEventOpened(intent: Intent) {
        if (!isBusApproachNotificationType(intent.getStringExtra("type")) || !isSupportedBusApproachDirection(intent.getStringExtra("direction"))) return
        // Without an event id nothing is recorded, even if a notification id is present.
        val eventId = intent.getStringExtra("eventId") ?: return
        GuardianPushRegistration.eventGate().tryAcquire(
            intent.getStringExtra("notificationId")?.takeIf { it.isNotBlank() }?.let { "notification|$it" } ?: listOf(
                intent.getStringExtra("tenantId").orEmpty(),
                intent.getStringExtra("studentId") ?: intent.getStringExtra("student_id").orEmpty(),
                intent.getStringExtra("transportRunId").orEmpty(),
                intent.getStringExtra("direction").orEmpty(),
                eventId,
            ).joinToString("|"),
        )
    }
}

fun guardianPushDeepLink(
    explicitDeepLink: String?,
    intentData: String?,
    type: String?,
    studentId: String?,
    transportRunId: String?,
    tenantId: String? = null,
    eventId: String? = null,
    notificationId: String? = null,
    direction: String? = null,
): String? {
    // Matched case-insensitively, and a null type is never a delay.
    val isDelay = type != null && type.equals("transport_run_delay", ignoreCase = true)
    val isBusApproach = isBusApproachNotificationType(type)
    if (isBusApproach && !isSupportedBusApproachDirection(direction)) return null
    explicitDeepLink?.takeIf { it.isNotBlank() }?.let { link ->
        if (link.startsWith("amanakone://notifications", ignoreCase = true) && !isDelay) return null
        if (link.startsWith("amanakone://notifications", ignoreCase = true) &&
            !notificationId.isNullOrBlank() &&
            !link.contains("notificationId=")
        ) {
            return link + (if (link.contains('?')) '&' else '?') + "notificationId=" + notificationId.deepLinkQueryValue()
        }
        return link
    }
    // The intent data is returned verbatim, without the type checks that follow.
    intentData?.takeIf { it.isNotBlank() }?.let { return it }
    if (isDelay) {
        val query = notificationId?.takeIf { it.isNotBlank() }?.let { "?notificationId=" + it.deepLinkQueryValue() }
        return "amanakone://notifications" + (query ?: "")
    }
    // Lowercasing with Locale.ROOT keeps the comparison independent of the device locale, and a
    // null type is never in the set.
    if (type?.lowercase(Locale.ROOT) !in setOf("exceptional_trip_created", "student_exited", "student_boarded") && !isBusApproach) {
        return null
    }
    // Transport links need a non-blank student id; otherwise nothing is routed.
    val student = studentId?.takeIf { it.isNotBlank() } ?: return null
    val query = listOfNotNull(
        tenantId?.takeIf { it.isNotBlank() }?.let { "tenantId=" + it.deepLinkQueryValue() },
        eventId?.takeIf { it.isNotBlank() }?.let { "eventId=" + it.deepLinkQueryValue() },
    ).joinToString("&").takeIf { it.isNotBlank() }?.let { "?$it" }
    // The student and run ids go into the path unencoded, and a missing run id leaves an empty
    // last segment ending in "/transport/".
    return "amanakone://students/$student/transport/${transportRunId.orEmpty()}" + (query ?: "")
}

/** Percent-encodes every UTF-8 byte outside the unreserved URI character set. */
private fun String.deepLinkQueryValue(): String {
    val builder = StringBuilder()
    for (byte in encodeToByteArray()) {
        // Kotlin bytes are signed, so masking maps them to 0..255 before the range tests.
        val value = byte.toInt() and 0xff
        // The ranges are ASCII a–z, A–Z and 0–9.
        if (value in 97..122 || value in 65..90 || value in 48..57 ||
            value == '-'.code || value == '.'.code || value == '_'.code || value == '~'.code
        ) {
            builder.append(value.toChar())
        } else {
            // Emits the high and low hex digits of the byte: a space, 0x20, becomes "%20", and
            // "é", encoded as 0xC3 0xA9, becomes "%C3%A9".
            builder.append('%').append("0123456789ABCDEF"[value shr 4]).append("0123456789ABCDEF"[byte.toInt() and 0xf])
        }
    }
    return builder.toString()
}
