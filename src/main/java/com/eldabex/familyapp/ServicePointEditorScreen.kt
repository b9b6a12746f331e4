package com.eldabex.familyapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import com.eldabex.familyapp.data.api.ApiException
import com.eldabex.familyapp.data.api.GuardianErrorContext
import com.eldabex.familyapp.data.api.userFacingMessage
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.ui.theme.AppSpacing
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch

@Composable
internal fun ServicePointEditorScreen(route: Route.Point, navigate: (Route) -> Unit) {
    val session = GuardianAppComposition.session
    val api = GuardianAppComposition.api
    val student = route.student
    val tenantId = student.tenantId.orEmpty()
    val existing = route.existing
    val selected = remember { mutableStateOf((existing?.latitude ?: 0.0) to (existing?.longitude ?: 0.0)) }
    val servicePointId = remember { mutableStateOf(existing?.id) }
    val revision = remember { mutableStateOf(route.revision) }
    val text = remember { mutableStateOf(existing?.description.orEmpty()) }
    val usage = remember { mutableIntStateOf(route.preferredUsage) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val conflict = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(existing != null) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val back = { navigate(Route.Detail(student)) }
    BackHandler(onBack = back)
    // Without a given point the editor starts from the child's current Home point.
    LaunchedEffect(Unit) {
        if (existing == null) runCatching { session.authorized(tenantId) { loadServicePointProfile(api, student, it) } }.onSuccess { profile ->
            profile.points.firstOrNull { it.type == "Home" && it.isCurrent }?.let { home ->
                servicePointId.value = home.id
                selected.value = home.latitude to home.longitude
                text.value = home.description.orEmpty()
            }
            revision.value = profile.revision
        }
        ready.value = true
    }
    Column(
        Modifier.fillMaxSize().nestedScroll(KeyboardDismissConnection(focusManager)).pointerInput(Unit, DismissKeyboardOnTapHandler(focusManager))
            .verticalScroll(rememberScrollState()).padding(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        if (ready.value) SelectLocationScreen(LatLng(selected.value.first, selected.value.second), back) { selected.value = it.latitude to it.longitude }
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
            (1..3).forEach { option ->
                FilterChip(usage.intValue == option, { usage.intValue = option }, { Text(parentCopy(servicePointUsage(option).transportPointUsageLabel())) })
            }
        }
        OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = AppComposables.pointDescriptionLabel)
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (conflict.value) {
            TextButton({
                scope.launch {
                    runCatching { session.authorized(tenantId) { reloadServicePointProfileAfterConflict(api, student, it, servicePointId, revision) } }
                        .onSuccess { conflict.value = false; error.value = null }
                }
            }, content = AppComposables.useLatestDataText)
            TextButton(back, content = AppComposables.backToChildPointsText)
        }
        Button({
            saving.value = true
            error.value = null
            scope.launch {
                runCatching { session.authorized(tenantId) { token -> saveServicePoint(token, api, student, usage.intValue, selected.value, servicePointId, revision, text) } }
                    .onSuccess {
                        runCatching { session.authorized(tenantId) { reloadServicePointProfileAfterSave(api, student, it) } }
                        navigate(Route.Detail(student))
                    }
                    .onFailure {
                        conflict.value = (it as? ApiException)?.isRevisionConflict == true
                        error.value = it.userFacingMessage(GuardianErrorContext.Mutation)
                    }
                saving.value = false
            }
        }, Modifier.fillMaxWidth(), enabled = !saving.value && !conflict.value && isUsableMapCoordinate(selected.value.first, selected.value.second), content = AppComposables.savePointText)
        TextButton(back, content = AppComposables.editorBackText)
    }
}
