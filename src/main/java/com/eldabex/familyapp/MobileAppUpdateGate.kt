/*
 * Wraps the app's content and lays an update dialog over it when the version service reports that
 * the installed build needs an update. One forced check runs shortly after first composition.
 * After that, each change of foregroundSignal triggers a check, limited by a five-minute cooldown
 * that is stored in lastAttemptAt and shared by both paths. checkForUpdate saves each successful
 * result to the cache and shows the dialog for any required update, or for an optional one that
 * has not been dismissed for that latest build. If the network call fails, it falls back to a
 * cached result only when that result is a required update. In the dialog, choosing "Later" clears
 * the shown state and records the dismissal in the cache.
 */
package com.eldabex.familyapp

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.eldabex.familyapp.data.api.MobileAppPlatform
import com.eldabex.familyapp.data.api.MobileAppUpdateKind
import com.eldabex.familyapp.data.api.MobileAppVersionApi
import com.eldabex.familyapp.data.api.MobileAppVersionCheckResult
import com.eldabex.familyapp.data.api.updateKindFor
import com.eldabex.familyapp.data.cache.MobileAppVersionCache
import com.eldabex.familyapp.data.network.createHttpClient
import com.eldabex.familyapp.ui.components.button.AppButtonVariant
import com.eldabex.familyapp.ui.components.button.AppButton
import com.eldabex.familyapp.ui.theme.AppSpacing
import com.eldabex.familyapp.ui.theme.AppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Renders content at all times and adds the dialog only while both activeUpdate and activeKind are
 * non-null; language chooses between the Arabic and English texts.
 */
@Composable
fun MobileAppUpdateGate(
    foregroundSignal: Int,
    language: String,
    content: @Composable () -> Unit,
) {
    // The installed build number, which is passed to the service and used as part of every cache
    // key.
    val currentBuildNumber = BuildConfig.VERSION_CODE
    // remember keeps a single client and cache across recompositions instead of creating new ones
    // on every recomposition.
    val api = remember { MobileAppVersionApi(createHttpClient()) }
    val cache = remember { MobileAppVersionCache() }
    val scope = rememberCoroutineScope()
    var activeUpdate by remember { mutableStateOf<MobileAppVersionCheckResult?>(null) }
    // Both values are set together by checkForUpdate and cleared together by onLater, so the
    // dialog shows only when both are present.
    var activeKind by remember { mutableStateOf<MobileAppUpdateKind?>(null) }
    // Foreground checks wait until this turns true, so none of them runs before the first forced
    // check.
    var splashFinished by remember { mutableStateOf(false) }
    // Holds the time of the last check attempt in epoch milliseconds; it is passed as a state
    // object so checkForUpdate can read and update it.
    val lastAttemptAt = remember { mutableLongStateOf(0L) }

    // Keyed on Unit, so it runs once while the gate stays composed.
    LaunchedEffect(Unit) {
        // The forced check runs synchronously up to its network suspension and records
        // lastAttemptAt before the recomposition caused by splashFinished can start the effect
        // below, so a foreground check started then is usually held back by the cooldown.
        delay(1_050)
        splashFinished = true
        checkForUpdate(
            lastAttemptAt = lastAttemptAt,
            api = api,
            currentBuildNumber = currentBuildNumber,
            cache = cache,
            setActiveUpdate = { activeUpdate = it },
            setActiveKind = { activeKind = it },
            force = true,
        )
    }
    // Restarts when either key changes, and a restart cancels a check still running from the
    // previous keys.
    LaunchedEffect(foregroundSignal, splashFinished) {
        // A foregroundSignal of zero or less never starts a check.
        if (splashFinished && foregroundSignal > 0) {
            checkForUpdate(
                lastAttemptAt = lastAttemptAt,
                api = api,
                currentBuildNumber = currentBuildNumber,
                cache = cache,
                setActiveUpdate = { activeUpdate = it },
                setActiveKind = { activeKind = it },
                force = false,
            )
        }
    }

    AppTheme {
        content()
        // Local copies let the null check smart-cast values read from delegated state properties.
        val update = activeUpdate
        val kind = activeKind
        if (update != null && kind != null) {
            MobileAppUpdateDialog(
                update = update,
                required = kind == MobileAppUpdateKind.Required,
                language = language,
                onLater = {
                    val buildNumber = update.latestBuildNumber ?: return@MobileAppUpdateDialog
                    activeUpdate = null
                    activeKind = null
                    scope.launch {
                        // The dismissal is keyed by the latest build number, so a later response
                        // with a higher latestBuildNumber is no longer treated as dismissed and
                        // shows the dialog again.
                        cache.dismissOptional(
                            MobileAppPlatform.Android,
                            currentBuildNumber,
                            buildNumber,
                        )
                    }
                },
            )
        }
    }
}

/**
 * 5 × 60,000 = 300,000 ms.
 */
private const val UPDATE_CHECK_COOLDOWN_MILLIS = 5 * 60_000L

/**
 * Runs one check and reports the result through the two setters; it never clears a dialog that is
 * already shown.
 */
private suspend fun checkForUpdate(
    lastAttemptAt: MutableLongState,
    api: MobileAppVersionApi,
    currentBuildNumber: Int,
    cache: MobileAppVersionCache,
    setActiveUpdate: (MobileAppVersionCheckResult?) -> Unit,
    setActiveKind: (MobileAppUpdateKind?) -> Unit,
    force: Boolean,
) {
    val now = System.currentTimeMillis()
    // Forced calls skip the cooldown but still record the time. For example, with a last attempt
    // at 1,000,000 and now at 1,200,000, the gap of 200,000 is below 300,000, so a non-forced call
    // returns.
    if (!force && now - lastAttemptAt.longValue < UPDATE_CHECK_COOLDOWN_MILLIS) return
    // The time is recorded before the network call, so a failed attempt also starts the cooldown.
    lastAttemptAt.longValue = now

    // Any exception from check goes to onFailure instead of reaching the effect.
    runCatching {
        api.check(
            platform = MobileAppPlatform.Android,
            currentBuildNumber = currentBuildNumber,
        )
    }.fold(
        onSuccess = { result ->
            cache.save(MobileAppPlatform.Android, currentBuildNumber, result)
            val kind = result.updateKindFor(currentBuildNumber)
            if (kind != MobileAppUpdateKind.Required && kind != MobileAppUpdateKind.Optional) return
            if (kind == MobileAppUpdateKind.Optional &&
                cache.isOptionalDismissed(
                    MobileAppPlatform.Android,
                    currentBuildNumber,
                    result.latestBuildNumber ?: -1,
                )
            ) return
            setActiveUpdate(result)
            setActiveKind(kind)
        },
        onFailure = {
            // Offline: only a cached required update blocks the app
            cache.result(MobileAppPlatform.Android, currentBuildNumber)?.value
                ?.takeIf { it.updateKindFor(currentBuildNumber) == MobileAppUpdateKind.Required }
                ?.let {
                    // Required is set directly because takeIf has already confirmed that kind.
                    setActiveUpdate(it)
                    setActiveKind(MobileAppUpdateKind.Required)
                }
        },
    )
}

/**
 * Shows a card whose text and whether it can be dismissed depend on required; errors from opening
 * the store are stored in local state.
 */
@Composable
private fun MobileAppUpdateDialog(
    update: MobileAppVersionCheckResult,
    required: Boolean,
    language: String,
    onLater: () -> Unit,
) {
    val context = LocalContext.current
    var openStoreError by remember { mutableStateOf<String?>(null) }
    // Any language tag that begins with "ar", in any case, such as "ar-EG", selects the Arabic
    // strings.
    val isArabic = language.startsWith("ar", ignoreCase = true)
    if (required) {
        // An empty handler consumes back presses while the update is required.
        BackHandler(enabled = true) {}
    }
    // Together with DialogProperties, this lets back presses and outside taps close the dialog,
    // and call onLater, only for optional updates.
    Dialog(
        onDismissRequest = { if (!required) onLater() },
        properties = DialogProperties(
            dismissOnBackPress = !required,
            dismissOnClickOutside = !required,
        ),
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(
                modifier = Modifier.padding(AppSpacing.xxl),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(modifier = Modifier.width(AppSpacing.md))
                    Text(
                        localized(
                            isArabic,
                            if (required) "يلزم تحديث التطبيق" else "يتوفر تحديث جديد",
                            if (required) "An app update is required" else "A new update is available",
                        ),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // The version line appears only when latestVersion is present and not blank.
                update.latestVersion?.takeIf { it.isNotBlank() }?.let { version ->
                    Text(
                        localized(isArabic, "الإصدار $version", "Version $version"),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // A non-blank server message replaces the default text.
                Text(
                    update.message?.takeIf { it.isNotBlank() } ?: localized(
                        isArabic,
                        if (required) "للمتابعة بأمان، حدّث التطبيق إلى أحدث إصدار." else "حدّث التطبيق للحصول على أحدث التحسينات.",
                        if (required) "To continue safely, update the app to the latest version." else "Update the app to get the latest improvements.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // After a failed open, the error stays under the message until this dialog leaves
                // composition.
                openStoreError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                // The store counts as opened only when storeUrl parses, is not blank, and
                // startActivity does not throw, for example when no app can handle the URI.
                // NEW_TASK lets the launch work from a context that is not an Activity.
                AppButton(
                    text = localized(isArabic, if (required) "تحديث التطبيق" else "تحديث الآن", if (required) "Update app" else "Update now"),
                    onClick = {
                        val url = runCatching { update.storeUrl?.let(Uri::parse) }.getOrNull()
                        val opened = url != null && !update.storeUrl.isNullOrBlank() && runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }.isSuccess
                        if (!opened) openStoreError = localized(
                            isArabic,
                            "تعذر فتح صفحة التحديث. حاول مرة أخرى.",
                            "Couldn't open the update page. Please try again.",
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only optional updates offer a way to close the dialog without updating.
                if (!required) {
                    AppButton(
                        text = localized(isArabic, "لاحقًا", "Later"),
                        onClick = onLater,
                        modifier = Modifier.fillMaxWidth(),
                        variant = AppButtonVariant.Outline,
                    )
                }
            }
        }
    }
}

/**
 * Returns the Arabic text when isArabic is true and the English text otherwise.
 */
private fun localized(isArabic: Boolean, arabic: String, english: String): String = if (isArabic) arabic else english
