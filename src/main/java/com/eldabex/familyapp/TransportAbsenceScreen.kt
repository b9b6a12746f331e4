/*
 * Lists one child's transport absence notices and lets the guardian add, edit or cancel them. All
 * screen state lives in remembered values; mode switches between the notice list and an inline
 * form, and the back action leaves the form before it leaves the screen. Loading runs in an effect
 * keyed on the selected child and a reload counter. The save and cancel coroutines receive that
 * counter along with the states they update. A notice card offers edit and cancel only for active
 * notices dated today or later.
 */
package com.eldabex.familyapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import com.eldabex.familyapp.data.models.StudentSummary
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.TransportAbsenceScope
import com.eldabex.familyapp.data.models.TransportAbsenceStatus
import com.eldabex.familyapp.data.session.GuardianAppComposition
import com.eldabex.familyapp.ui.components.button.AppPrimaryButton
import com.eldabex.familyapp.ui.components.button.AppSecondaryButton
import com.eldabex.familyapp.ui.components.navigation.AppBackHeader
import com.eldabex.familyapp.ui.text.isolateLeftToRightWhenNeeded
import com.eldabex.familyapp.ui.theme.AppSpacing
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * The child's transport absence notices with the new/edit form and the cancel confirmation.
 */
@Composable
internal fun TransportAbsenceScreen(students: List<StudentSummary>, onBack: () -> Unit) {
    val repository = GuardianAppComposition.transportAbsences
    val coroutineScope = rememberCoroutineScope()
    // Captured once when the screen enters composition; it is the form's default date and is
    // handed to every item.
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    // Falls back to the first child when nothing is chosen or the chosen id is no longer listed;
    // null only for an empty list.
    val selected = students.firstOrNull { it.id == selectedId.value } ?: students.firstOrNull()
    val notices = remember { mutableStateOf(emptyList<StudentTransportAbsenceNotice>()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val fromCache = remember { mutableStateOf(false) }
    // Only "list" and "form" are assigned here; any value other than "form" shows the list.
    val mode = remember { mutableStateOf<String?>("list") }
    val editing = remember { mutableStateOf<StudentTransportAbsenceNotice?>(null) }
    // Holds ISO text as LocalDate.toString gives it; the field edits it freely and nothing here
    // parses it.
    val date = remember { mutableStateOf(today.toString()) }
    val noticeScope = remember { mutableStateOf(TransportAbsenceScope.WholeDay) }
    val reason = remember { mutableStateOf("") }
    val success = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Bumping it re-runs the load effect; the save and cancel paths receive it for that purpose.
    val reload = remember { mutableIntStateOf(0) }
    val cancelCandidate = remember { mutableStateOf<StudentTransportAbsenceNotice?>(null) }
    // Shared by system back and the header: from the form it returns to the list, otherwise it
    // leaves the screen.
    val back: () -> Unit = { if (mode.value == "form") mode.value = "list" else onBack() }
    BackHandler(onBack = back)
    // A new child or a reload bump cancels any running load and starts another with the current
    // states.
    LaunchedEffect(selected, reload.intValue) {
        TransportAbsenceLoadCoroutine(selected, loading, error, repository, notices, fromCache).invoke()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(AppSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.md),
    ) {
        item { AppBackHeader(title = parentCopy("رجوع"), onBack = back) }
        item { Text("طلب اعتذار عن النقل", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge) }
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            ) {
                students.forEach { student ->
                    FilterChip(
                        selected = student.id == selected?.id,
                        onClick = {
                            selectedId.value = student.id
                            mode.value = "list"
                        },
                        label = { Text(student.fullName) },
                    )
                }
            }
        }
        // Messages sit above both modes, so they stay visible when the mode changes.
        success.value?.let { item { Text(it, color = MaterialTheme.colorScheme.primary) } }
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // With no children, only the header, title, an empty chip row and the messages are shown.
        if (selected == null) return@LazyColumn
        // The form replaces the list entirely; the early return keeps the list items from being
        // added.
        if (mode.value == "form") {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.md)) {
                    Text(
                        if (editing.value == null) "اعتذار جديد" else "تعديل الاعتذار",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    OutlinedTextField(
                        value = date.value,
                        onValueChange = { date.value = it },
                        enabled = editing.value == null,
                        singleLine = true,
                        label = { Text("التاريخ (YYYY-MM-DD)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm),
                    ) {
                        TransportAbsenceScope.entries.forEach { option ->
                            FilterChip(
                                selected = noticeScope.value == option,
                                onClick = { noticeScope.value = option },
                                label = { Text(transportAbsenceScopeText(option)) },
                                leadingIcon = AppComposables.absenceScopeCheckIcon.takeIf { noticeScope.value == option },
                            )
                        }
                    }
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it },
                        label = AppComposables.absenceReasonLabel,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Each tap clears both messages first. The saving flag is raised before the
                    // launch, so a second tap while it stays true starts no second save.
                    AppPrimaryButton(
                        text = "حفظ",
                        loadingText = "جارٍ الحفظ…",
                        isLoading = saving.value,
                        onClick = {
                            success.value = null
                            error.value = null
                            if (!saving.value) {
                                saving.value = true
                                coroutineScope.launch {
                                    TransportAbsenceSaveCoroutine(
                                        notices, date, repository, selected, noticeScope, reason, editing, success, mode,
                                        reload, error, saving,
                                    ).invoke()
                                }
                            }
                        },
                    )
                    // Returns to the list without clearing the form fields.
                    AppSecondaryButton(text = parentCopy("رجوع"), onClick = { mode.value = "list" })
                }
            }
            return@LazyColumn
        }
        item {
            // A new notice resets every form field: nothing being edited, today's date, whole day
            // and an empty reason.
            AppPrimaryButton(
                text = "اعتذار جديد",
                loadingText = "اعتذار جديد",
                isLoading = false,
                onClick = {
                    editing.value = null
                    date.value = today.toString()
                    noticeScope.value = TransportAbsenceScope.WholeDay
                    reason.value = ""
                    error.value = null
                    success.value = null
                    mode.value = "form"
                },
            )
        }
        if (fromCache.value) {
            item { Text("تُعرض آخر نسخة محفوظة.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The spinner shows only when nothing is loaded; during a reload the existing notices stay
        // visible, and the empty message appears only after loading stops.
        if (loading.value && notices.value.isEmpty()) {
            item { CircularProgressIndicator() }
        } else if (notices.value.isEmpty()) {
            item { Text("لا توجد اعتذارات نقل لهذا الابن.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Lazy lists require unique keys, so notice ids must not repeat in the list.
        items(
            count = notices.value.size,
            key = TransportAbsenceItemKeyAt({ (it as StudentTransportAbsenceNotice).id }, notices.value),
            contentType = TransportAbsenceItemContentTypeAt(TransportAbsenceNullContentType, notices.value),
        ) { index ->
            TransportAbsenceItemContent(
                notices.value, today, editing, date, noticeScope, reason, error, mode, cancelCandidate, this, index,
            )
        }
    }
    // Confirm is disabled while any save or cancel runs; confirming clears the success message and
    // raises saving before the coroutine starts.
    cancelCandidate.value?.let { notice ->
        AlertDialog(
            onDismissRequest = { cancelCandidate.value = null },
            confirmButton = {
                TextButton(
                    enabled = !saving.value,
                    onClick = {
                        success.value = null
                        saving.value = true
                        coroutineScope.launch {
                            // The tenant comes from the child selected at confirmation time, not
                            // from the notice.
                            cancelTransportNotice(
                                repository, checkNotNull(selected?.tenantId), notice, success, cancelCandidate, reload, error, saving,
                            )
                        }
                    },
                ) { Text("إلغاء الاعتذار") }
            },
            dismissButton = {
                TextButton(onClick = { cancelCandidate.value = null }, content = AppComposables.cancelAbsenceBackText)
            },
            title = AppComposables.cancelAbsenceDialogTitle,
            text = AppComposables.cancelAbsenceDialogText,
        )
    }
}

@Composable
internal fun TransportAbsenceNoticeCard(notice: StudentTransportAbsenceNotice, edit: () -> Unit, cancel: () -> Unit) {
    // Any status other than Active is shown as cancelled and never gets actions.
    val active = notice.status == TransportAbsenceStatus.Active
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(AppSpacing.lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.xs)) {
            Text(isolateLeftToRightWhenNeeded(notice.serviceDate), fontWeight = FontWeight.Bold)
            Text(transportAbsenceScopeText(notice.scope))
            notice.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Text(
                if (active) "نشط" else "ملغى",
                color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Shown for every notice flagged pendingSync, whatever its status.
            if (notice.pendingSync) {
                Text("بانتظار المزامنة", color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium)
            }
            // serviceDate and today's ISO text are compared as strings; for zero-padded
            // year-month-day text this matches calendar order, so notices for past days lose their
            // actions. Unlike the screen, the card reads today again on each composition.
            if (active && notice.serviceDate >= Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()) {
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.sm)) {
                    TextButton(onClick = edit) { Text("تعديل") }
                    TextButton(onClick = cancel) { Text("إلغاء") }
                }
            }
        }
    }
}

/**
 * The when covers the enum without an else, so a new scope will not compile until it gets a text
 * here.
 */
internal fun transportAbsenceScopeText(scope: TransportAbsenceScope): String = when (scope) {
    TransportAbsenceScope.ToSchool -> "الذهاب إلى المدرسة"
    TransportAbsenceScope.FromSchool -> "العودة من المدرسة"
    TransportAbsenceScope.WholeDay -> "اليوم كاملاً"
}
