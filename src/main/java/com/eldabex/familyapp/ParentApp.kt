package com.eldabex.familyapp

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.eldabex.familyapp.data.models.CountryOption
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.data.session.GuardianAuthenticationState
import com.eldabex.familyapp.notifications.PushRegistrationHooks
import com.eldabex.familyapp.ui.components.input.supportedCountries
import com.eldabex.familyapp.ui.screen.LoginScreen
import com.eldabex.familyapp.ui.screen.LoginUiState
import com.eldabex.familyapp.ui.theme.appLayoutDirection
import kotlinx.coroutines.launch

/**
 * The app root: restores the stored session, then routes between sign-in, the shell and the
 * screens opened from it; push deep links are routed once signed in.
 */
@Composable
fun App(
    pushDeepLink: String?,
    onPushDeepLinkConsumed: () -> Unit,
    languageCode: String,
    onLanguageCodeChange: (String) -> Unit,
) {
    val session = GuardianAppComposition.session
    val route = remember { mutableStateOf<Route>(Route.Loading) }
    val loginState = remember { mutableStateOf(LoginUiState()) }
    val selectedCountry = remember { mutableStateOf<CountryOption>(supportedCountries.first()) }
    val selectedTab = remember { mutableStateOf(ParentTab.Home) }
    val selectedSchool = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val navigate: (Route) -> Unit = { route.value = it }

    LaunchedEffect(Unit) {
        // A stored session that can't be restored (none, or a failure) leads to sign-in.
        route.value = if (runCatching { session.restoreOutcome() }.getOrNull() != null) Route.Shell else Route.Login
        if (route.value == Route.Shell) PushRegistrationHooks.sync()
        session.authenticationState.collect { state ->
            if (state == GuardianAuthenticationState.LoggedOut || state == GuardianAuthenticationState.DefinitivelyExpired) {
                route.value = Route.Login
                selectedTab.value = ParentTab.Home
                selectedSchool.value = null
            }
        }
    }

    DisposableEffect(Unit) {
        val appLifecycle = ProcessLifecycleOwner.get()
        val tracker = GuardianAppComposition.tracking
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) tracker.setForeground(true)
            if (event == Lifecycle.Event.ON_STOP) tracker.setForeground(false)
        }
        appLifecycle.lifecycle.addObserver(observer)
        LocationTrackerDisposable(appLifecycle, observer, tracker)
    }

    val signedIn = route.value != Route.Loading && route.value != Route.Login
    LaunchedEffect(pushDeepLink, signedIn) {
        val link = pushDeepLink?.takeIf { signedIn } ?: return@LaunchedEffect
        val uri = Uri.parse(link)
        when (uri.host) {
            "notifications" -> route.value = Route.Notifications(uri.getQueryParameter("notificationId"))
            "students" -> uri.pathSegments.takeIf { it.size >= 2 }?.let { segments ->
                val push = TransportPushRoute(segments[0], segments.getOrNull(2)?.takeIf { it.isNotBlank() }, uri.getQueryParameter("tenantId"), uri.getQueryParameter("eventId"))
                runCatching { push.route() }.onSuccess { route.value = it }
            }
        }
        onPushDeepLinkConsumed()
    }

    CompositionLocalProvider(
        LocalParentLanguage provides languageCode,
        LocalLayoutDirection provides appLayoutDirection(languageCode),
    ) {
        // Fallback for screens without their own back handling: Point returns to its student,
        // every other inner route to the shell.
        val current = route.value
        BackHandler(enabled = signedIn && current != Route.Shell) {
            route.value = if (current is Route.Point) Route.Detail(current.student) else Route.Shell
        }
        when (current) {
            Route.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            Route.Login -> LoginScreen(
                state = loginState.value,
                country = selectedCountry.value,
                language = languageCode,
                onCountryClick = {},
                onCountryChanged = { selectedCountry.value = it },
                onLogin = { phone, password ->
                    loginState.value = LoginUiState(isLoading = true)
                    scope.launch { loginAndRoute(session, phone, password, selectedCountry, loginState, route) }
                },
                onLoginSuccess = {},
            )
            Route.Shell -> ParentShell(selectedTab, selectedSchool, languageCode, onLanguageCodeChange, navigate)
            is Route.Detail -> StudentDetailScreen(current, navigate)
            is Route.Live -> LiveTrackingScreen(current, navigate)
            is Route.Point -> ServicePointEditorScreen(current, navigate)
            is Route.Historical -> HistoricalTripScreen(current, navigate)
            is Route.Notifications -> NotificationsScreen(current, navigate)
        }
    }
}
