/*
 * Registers the device for push, keeping the token, the installation id and per-tenant
 * registration ids in one SharedPreferences file. initialize must run first, since context, prefs
 * and gate are lateinit. The hooks it installs route sync, deactivate and discardLocal back here.
 * A token from onRegistered is stored and passed through sync to register, which keeps one retry
 * loop on an IO scope.
 */
package com.eldabex.familyapp.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import com.eldabex.familyapp.BuildConfig
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.models.PushDeviceRegistrationRequest
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Negative attempts count as zero. For example, attempt 2 waits 15 s, and attempt 5 or higher
 * waits five minutes.
 */
internal fun pushRetryDelayMillis(attempt: Int): Long =
    when (attempt.coerceAtLeast(0)) {
        0 -> 2_000L
        1 -> 5_000L
        2 -> 15_000L
        3 -> 30_000L
        4 -> 60_000L
        else -> 300_000L
    }

/**
 * Creates the notification channels, installs PushRegistrationHooks and registers the messaging
 * token with every school of the signed-in account, retrying with pushRetryDelayMillis.
 */
object GuardianPushRegistration {
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences
    private lateinit var gate: BusApproachEventGate
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Refers to the latest registration loop, which register, deactivate and discardLocal cancel
     * before they act.
     */
    private var syncJob: Job? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
        prefs = context.getSharedPreferences("amanak_push", Context.MODE_PRIVATE)
        gate = BusApproachEventGate(prefs)
        // If the manager is null, no channels are created, but the hooks are still installed.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(
                NotificationChannel("student_transport", "تنبيهات النقل", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel("bus_approach_alerts_v4", "اقتراب الحافلة", NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(busApproachSound(context), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                    enableVibration(true)
                },
            ),
        )
        // Until this runs, every PushRegistrationHooks action is a no-op or returns false.
        PushRegistrationHooks.install(
            sync = ::sync,
            deactivate = ::deactivate,
            discardLocal = ::discardLocal,
            testApproach = { title, body -> TransportNotificationRenderer.test(this.context, title, body) },
        )
    }

    internal fun eventGate(): BusApproachEventGate = gate

    fun busApproachSound(context: Context): Uri? = Uri.parse("android.resource://${context.packageName}/raw/bus_arrival_alert")

    fun onRegistered(token: String) {
        // apply updates the in-memory value at once, so sync reads this token even before the disk
        // write finishes.
        prefs.edit().putString("token", token).apply()
        sync()
    }

    private fun sync() {
        if (!BuildConfig.PUSH_ENABLED) return
        val token = prefs.getString("token", null)
        // With no stored token, Firebase is asked for one and register runs only on success. A
        // failed task calls no listener.
        if (token != null) register(token) else runCatching { FirebaseMessaging.getInstance().token.addOnSuccessListener(::register) }
    }

    private fun register(token: String) {
        // Cancelling first means only the most recent token's loop keeps running.
        syncJob?.cancel()
        syncJob = scope.launch {
            val session = GuardianAppComposition.session
            var attempt = 0
            while (true) {
                try {
                    // Contexts are re-read on each attempt. An empty list ends the loop and marks
                    // registration inactive.
                    val tenants = session.contexts().map { it.tenantId }
                    tenants.forEach { tenantId ->
                        val installationId = prefs.getString("installation_id", null)
                            ?: UUID.randomUUID().toString().also { prefs.edit().putString("installation_id", it).apply() }
                        val registration = session.authorized(tenantId) {
                            GuardianAppComposition.api.registerPushDevice(it, PushDeviceRegistrationRequest(installationId, token, "Android"))
                        }
                        prefs.edit().putString("registration_$tenantId", registration.id).apply()
                    }
                    PushRegistrationHooks.markBackendRegistrationActive(tenants.isNotEmpty())
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A refused request (signed out, forbidden) waits for the next sync.
                    if (e is ApiException && e.statusCode in 400..499) return@launch
                    // Any other failure waits and retries every tenant from the start: 2 s after
                    // the first failure, then 5 s after the second.
                    delay(pushRetryDelayMillis(attempt++))
                }
            }
        }
    }

    /**
     * Skips schools with no stored registration id. If a remote call throws, discardLocal is not
     * reached and the ids stay stored.
     */
    private suspend fun deactivate() {
        syncJob?.cancel()
        val session = GuardianAppComposition.session
        session.contexts().forEach { school ->
            prefs.getString("registration_${school.tenantId}", null)?.let { registrationId ->
                session.authorized(school.tenantId) { GuardianAppComposition.api.deactivatePushDevice(it, registrationId) }
            }
        }
        discardLocal()
    }

    private fun discardLocal() {
        syncJob?.cancel()
        // Only registration_ keys are removed, so the token and installation id survive.
        prefs.edit().apply { prefs.all.keys.filter { it.startsWith("registration_") }.forEach(::remove) }.apply()
    }
}
