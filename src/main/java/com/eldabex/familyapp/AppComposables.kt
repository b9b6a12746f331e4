/*
 * Holds the app's reusable Compose content lambdas as stored values on one object: fixed Arabic
 * labels, icons, loading skeletons and empty-state blocks. Callers pass them into slot parameters.
 * Each value is a lambda created once with the object and reused on every composition. Its
 * receiver type (RowScope, BoxScope, ColumnScope or LazyItemScope) decides which slot it can fill.
 * The receiver also decides which scope-only modifiers the body may use. Most entries are
 * independent of each other and depend only on the theme (MaterialTheme, AppSpacing, AppRadius)
 * and a few shared components such as HomeStateCard and TransportHistoryEmpty.
 */
package com.eldabex.familyapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonPinCircle
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.eldabex.familyapp.ui.components.navigation.AppDisclosureIcon
import com.eldabex.familyapp.ui.theme.AppRadius
import com.eldabex.familyapp.ui.theme.AppSpacing

object AppComposables {

    /**
     * The check icon has a spoken content description, so screen readers announce the selected
     * state instead of skipping the icon.
     */
    internal val allSchoolsCheckIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "محدد",
        )
    }

    internal val allSchoolsText: @Composable () -> Unit = {
        Text(text = "كل المدارس")
    }

    internal val allSchoolsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.School,
            contentDescription = "كل المدارس",
        )
    }

    /**
     * This is a separate value from allSchoolsCheckIcon with the same body, so each selection row
     * can be given its own slot value.
     */
    internal val schoolCheckIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "محدد",
        )
    }

    /**
     * The RowScope receiver matches slots whose content runs inside a Row, such as Material3
     * button content; a plain () -> Unit lambda would not fit those parameters.
     */
    internal val logoutConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "تسجيل الخروج")
    }

    internal val logoutCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }

    internal val logoutDialogTitle: @Composable () -> Unit = {
        Text(text = "تسجيل الخروج")
    }

    internal val logoutDialogText: @Composable () -> Unit = {
        Text(text = "هل تريد تسجيل الخروج؟")
    }

    internal val notificationPromptEnableText: @Composable RowScope.() -> Unit = {
        Text(text = "تفعيل الإشعارات")
    }

    internal val notificationPromptLaterText: @Composable RowScope.() -> Unit = {
        Text(text = "ليس الآن")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it
     * and rely on the title text next to it.
     */
    internal val notificationPromptIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = null,
        )
    }

    internal val notificationPromptTitle: @Composable () -> Unit = {
        Text(text = "لا تفوّت تنبيهات النقل")
    }

    internal val notificationPromptText: @Composable () -> Unit = {
        Text(
            text = "فعّل الإشعارات لتصلك تنبيهات تأخير الرحلة واقتراب الحافلة وصعود أو نزول الطالب، حتى عندما لا يكون التطبيق مفتوحاً.",
        )
    }

    /**
     * fillMaxWidth plus Center alignment keeps the 24 dp spinner centred across the list width,
     * whatever the item's own size would otherwise be.
     */
    internal val notificationsLoadingMoreItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppSpacing.md),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }

    /**
     * The LazyItemScope receiver lets these values be passed directly as the content of a lazy
     * list item.
     */
    internal val homeSkeletonItem: @Composable LazyItemScope.() -> Unit = {
        GuardianHomeSkeleton()
    }

    /**
     * The last HomeStateCard argument is passed as null here, while the other three supply the
     * icon and two lines of text.
     */
    internal val noChildrenItem: @Composable LazyItemScope.() -> Unit = {
        HomeStateCard(
            Icons.Default.People,
            "لا يوجد أبناء مرتبطون بالحساب",
            "ستظهر بيانات الأبناء هنا فور ربطهم من المدرسة.",
            null,
        )
    }

    internal val statusSkeletonItem: @Composable LazyItemScope.() -> Unit = {
        GuardianStatusSkeleton()
    }

    /**
     * Draws the card body: a circular icon badge, a two-line text column and a trailing disclosure
     * icon, laid out in one row with md spacing between them.
     */
    internal val absenceRequestCardContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(AppSpacing.lg),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 48 dp box gets a CircleShape background in the primary colour; the icon inside
            // is tinted onPrimary so it stays readable on that fill.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        color = MaterialTheme.colorScheme.primary,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.EventBusy,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
            // weight(1f) is possible only because this Column sits in the Row's RowScope. It gives
            // the text column all width left after the badge and the disclosure icon, so the icon
            // stays at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.xs),
            ) {
                Text(
                    text = "طلب اعتذار عن النقل",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // trimIndent strips the raw string's shared indentation and its first and last
                // blank lines, so only the single sentence is rendered, with no leading newline.
                Text(
                    text = """
                        حدّد التاريخ ونطاق الذهاب أو العودة.
                    """.trimIndent(),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            AppDisclosureIcon(
                contentDescription = "فتح طلب اعتذار عن النقل",
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }

    /**
     * Unlike the school check icons, this one has no content description, so the selected state is
     * not spoken by this icon alone.
     */
    internal val absenceScopeCheckIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
        )
    }

    internal val absenceReasonLabel: @Composable () -> Unit = {
        Text(text = "السبب (اختياري)")
    }

    internal val cancelAbsenceDialogTitle: @Composable () -> Unit = {
        Text(text = "إلغاء اعتذار النقل؟")
    }

    internal val cancelAbsenceDialogText: @Composable () -> Unit = {
        Text(
            text = """
                سيبقى السجل محفوظاً في التاريخ ويمكن إعادة تفعيله لاحقاً.
            """.trimIndent(),
        )
    }

    internal val cancelAbsenceBackText: @Composable RowScope.() -> Unit = {
        Text(text = "رجوع")
    }

    /**
     * The description language is read from LocalParentLanguage at composition time. For example,
     * "ar" or "ar-SA" gives the Arabic word, while "en" or an empty string gives "Notifications".
     * A change in the provided value recomposes this icon.
     */
    internal val notificationsBellIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = if (LocalParentLanguage.current.startsWith("ar")) "الإشعارات" else "Notifications",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The text colour is a fixed ARGB literal, not a colorScheme entry, so it does not change
     * between light and dark themes.
     */
    internal val viewChildrenText: @Composable RowScope.() -> Unit = {
        Text(
            text = "عرض ملف الأبناء",
            color = Color(0xFFAFC2FF),
        )
    }

    /**
     * Draws nothing. It can fill a slot that requires a non-null lambda when no content should
     * appear.
     */
    internal val emptySlot: @Composable () -> Unit = {
    }

    internal val otherEmptySlot: @Composable () -> Unit = {
    }

    /**
     * Shares its text with retrySharedStopsText but is a distinct value, so each retry button has
     * its own slot value.
     */
    internal val retryPointsText: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val retrySharedStopsText: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة المحاولة")
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(text = "إغلاق")
    }

    internal val chooseText: @Composable RowScope.() -> Unit = {
        Text(text = "اختيار")
    }

    internal val savePointText: @Composable RowScope.() -> Unit = {
        Text(text = "حفظ النقطة")
    }

    internal val editorBackText: @Composable RowScope.() -> Unit = {
        Text(text = "رجوع")
    }

    internal val confirmSharedStopTitle: @Composable () -> Unit = {
        Text(text = "تأكيد نقطة التجمع")
    }

    /**
     * The raw string is trimmed with trimIndent, so the displayed paragraph starts without the
     * source indentation.
     */
    internal val confirmSharedStopText: @Composable () -> Unit = {
        Text(
            text = """
                يُطبّق الموقع على الرحلات من يوم الخدمة التالي، أو بداية الخطة إن كانت لاحقًا. تبقى رحلة اليوم كما هي. لا تحتاج إلى موافقة جديدة.
            """.trimIndent(),
        )
    }

    /**
     * repeat runs twice inside one lazy item, so this single item shows two stacked history
     * skeletons.
     */
    internal val historySkeletonPairItem: @Composable LazyItemScope.() -> Unit = {
        repeat(
            times = 2,
            action = {
                TransportHistorySkeleton()
            },
        )
    }

    /**
     * TransportHistoryEmpty receives its message first and its icon second here, as it does in
     * noPastTripsItem.
     */
    internal val noLinkedStudentItem: @Composable LazyItemScope.() -> Unit = {
        TransportHistoryEmpty(
            "لم يتم ربط أي طالب بهذا الحساب بعد",
            Icons.Default.PersonPinCircle,
        )
    }

    internal val studentChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonPinCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    internal val pastTripsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "الرحلات السابقة",
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * The Int parameter matches the itemContent signature of a count-based items call. The body
     * ignores the index, so every row shows the same skeleton.
     */
    internal val historySkeletonRow: @Composable LazyItemScope.(Int) -> Unit = {
        TransportHistorySkeleton()
    }

    internal val noPastTripsItem: @Composable LazyItemScope.() -> Unit = {
        TransportHistoryEmpty(
            "لا توجد رحلات سابقة لهذا الابن حتى الآن.",
            Icons.Default.DirectionsBus,
        )
    }

    /**
     * fillMaxWidth with TextAlign.Center centres the message across the list instead of aligning
     * it to the start edge.
     */
    internal val loadingOlderTripsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "جارٍ تحميل رحلات أقدم",
            modifier = Modifier.fillMaxWidth().padding(AppSpacing.md),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

    internal val allTripsShownItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "تم عرض جميع الرحلات السابقة.",
            modifier = Modifier.fillMaxWidth().padding(AppSpacing.md),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Draws three placeholder bars in surfaceVariant with AppRadius.sm corners, at 58%, 38% and
     * 100% of the width and 18, 14 and 34 dp tall.
     */
    internal val tripLoadingSkeleton: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(AppSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = 0.58f)
                    .height(18.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(AppRadius.sm),
                    ),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = 0.38f)
                    .height(14.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(AppRadius.sm),
                    ),
            )
            // spacedBy(sm) also places a gap on each side of this Spacer. The space between the
            // second and third bars is therefore three times AppSpacing.sm, against one sm between
            // the first two bars.
            Spacer(modifier = Modifier.height(AppSpacing.sm))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(AppRadius.sm),
                    ),
            )
        }
    }

    /**
     * fillMaxSize followed by padding fills the parent and then insets by xl. With Center
     * arrangement and CenterHorizontally alignment, the icon and texts sit in the middle of the
     * remaining area.
     */
    internal val noVehicleLocationMessage: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().padding(AppSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The 8 dp and 4 dp spacers are fixed values, not AppSpacing tokens, and set the gaps
            // icon-to-title and title-to-subtitle.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "لا يوجد موقع متاح بعد",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "سيظهر موقع الحافلة فور وصوله من الرحلة.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    internal val cameraModeCheckIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The label text goes through parentCopy before display, unlike the other labels here, which
     * pass their Arabic literal straight to Text.
     */
    internal val pointDescriptionLabel: @Composable () -> Unit = {
        Text(
            text = parentCopy("""وصف الموقع (اختياري)"""),
        )
    }

    internal val useLatestDataText: @Composable RowScope.() -> Unit = {
        Text(text = "استخدام البيانات الأحدث")
    }

    internal val backToChildPointsText: @Composable RowScope.() -> Unit = {
        Text(text = "العودة إلى نقاط الابن")
    }

    internal val arabicLanguageLabel: @Composable () -> Unit = {
        Text(text = "العربية")
    }

    internal val englishLanguageLabel: @Composable () -> Unit = {
        Text(text = "English")
    }

    /**
     * The ColumnScope receiver lets this content be placed inside a Column-based slot. It shows
     * one SettingsInfoRow with a palette icon, a title and two lines of text.
     */
    internal val appearanceInfoContent: @Composable ColumnScope.() -> Unit = {
        SettingsInfoRow(
            Icons.Default.Palette,
            "مظهر التطبيق",
            "يتبع إعدادات جهازك",
            "يدعم الوضع الفاتح والداكن تلقائيًا",
        )
    }

    /**
     * Only displays the minimum-length hint; no length or reuse check on the password happens in
     * this value.
     */
    internal val passwordHintText: @Composable () -> Unit = {
        Text(
            text = "استخدم 8 أحرف على الأقل وتجنب كلمة مرور سبق استخدامها.",
            modifier = Modifier.padding(AppSpacing.md),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val passwordCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "إلغاء")
    }

    /**
     * Uses onSurfaceVariant with bodySmall and md padding, so the notice reads as secondary text
     * beneath the surrounding deletion content.
     */
    internal val deletionNoticeText: @Composable () -> Unit = {
        Text(
            text = """قد تبقى البيانات التشغيلية اللازمة للسلامة أو المتطلبات النظامية بعد إخفاء هوية الحساب.""",
            modifier = Modifier.padding(AppSpacing.md),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val deletionBackText: @Composable RowScope.() -> Unit = {
        Text(text = "رجوع")
    }
}
