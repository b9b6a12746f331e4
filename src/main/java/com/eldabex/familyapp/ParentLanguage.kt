package com.eldabex.familyapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The parent's chosen language code, provided by App; Arabic until a choice is made.
 */
val LocalParentLanguage = staticCompositionLocalOf { "ar" }

/**
 * The text in the parent's language: the English copy of a known Arabic text when the language is
 * not Arabic; any other text (server messages, times) comes back unchanged.
 */
@Composable
fun parentCopy(text: String): String =
    if (LocalParentLanguage.current.startsWith("ar")) text else englishCopies[text] ?: text

private val englishCopies = mapOf(
    "فتح بيانات الطالب" to "Open student details",
    "وصف الموقع (اختياري)" to "Location description (optional)",
    "ابحث عن مكان أو عنوان" to "Search for a place or address",
    "رجوع" to "Back",
    "مسح البحث" to "Clear search",
    "طلب تعديل الموقع" to "Request a location change",
    "نقطة الذهاب إلى المدرسة" to "Pickup point to school",
    "نقطة العودة من المدرسة" to "Drop-off point from school",
    "للذهاب والعودة" to "For both trips",
    "تحديث النقطة" to "Update point",
    "نقطة النقل الحالية" to "Current transport point",
    "غير حالية" to "Not current",
    "نقطة تجمع" to "Gathering point",
    "منزل أو موقع خاص" to "Home or private location",
    "قد يستخدم هذه النقطة عدة طلاب. لا تظهر بيانات الطلاب الآخرين." to "Several students may use this point. Other students' details are not shown.",
    "المدرسة" to "School",
    "المشرفة" to "Supervisor",
    "ولي الأمر" to "Guardian",
    "آخر تحديث غير متاح" to "Last update unavailable",
    "وقت غير متاح" to "Time unavailable",
    "السجل" to "History",
    "غير متوفر" to "Not available",
    "جارٍ تحديد موقعك الحالي…" to "Finding your current location…",
    "لم تُمنح صلاحية الموقع. يمكنك اختيار النقطة يدويًا من الخريطة." to "Location permission was not granted. You can pick the point on the map yourself.",
    "خدمة الموقع (GPS) متوقفة. شغّلها أو اختر النقطة يدويًا من الخريطة." to "Location service (GPS) is off. Turn it on or pick the point on the map yourself.",
    "تعذر تحديد موقعك الآن. اختر النقطة يدويًا من الخريطة." to "Your location can't be found right now. Pick the point on the map yourself.",
    "رقم الهاتف أو كلمة المرور غير صحيحة." to "The phone number or password is incorrect.",
    "تعذر تسجيل الدخول. تحقق من اتصال الإنترنت وحاول مجددًا." to "Couldn't sign in. Check your internet connection and try again.",
    "لا تملك صلاحية تنفيذ هذا الإجراء." to "You don't have permission to do this.",
    "البيانات المطلوبة لم تعد متاحة." to "The requested data is no longer available.",
    "استغرق الاتصال وقتًا أطول من المتوقع." to "The connection took longer than expected.",
    "حدث خطأ في الخادم. حاول بعد قليل." to "A server error occurred. Try again shortly.",
    "اللغة" to "Language",
    "مظهر التطبيق" to "App appearance",
    "يتبع إعدادات جهازك" to "Follows your device settings",
    "يدعم الوضع الفاتح والداكن تلقائيًا" to "Supports light and dark mode automatically",
    "الإشعارات" to "Notifications",
    "إشعارات النقل" to "Transport notifications",
    "لا يوجد اتصال. يظهر آخر إعداد محفوظ." to "No connection. Showing the last saved setting.",
    "تم حفظ إعداد الإشعارات." to "Notification setting saved.",
    "تنبيه اقتراب الحافلة" to "Bus approach alert",
    "إذن إشعارات النظام" to "System notification permission",
    "لم يُطلب الإذن بعد" to "Not requested yet",
    "مفعّلة" to "Allowed",
    "مرفوضة ويمكن طلبها مجددًا" to "Denied, can be requested again",
    "مرفوضة وتحتاج فتح الإعدادات" to "Denied, allow it in the settings",
    "السماح بالإشعارات" to "Allow notifications",
    "فتح إعدادات الإشعارات" to "Open notification settings",
    "تجربة تنبيه اقتراب الحافلة" to "Test the bus approach alert",
    "تعذر عرض التنبيه. تحقق من إذن الإشعارات." to "Couldn't show the alert. Check the notification permission.",
    "الأمان" to "Security",
    "تغيير كلمة المرور" to "Change password",
    "كلمة المرور الحالية" to "Current password",
    "كلمة المرور الجديدة" to "New password",
    "حفظ كلمة المرور" to "Save password",
    "تم تغيير كلمة المرور." to "Password changed.",
    "الحساب" to "Account",
    "طلب حذف الحساب" to "Request account deletion",
    "تأكيد حذف الحساب" to "Confirm account deletion",
    "كلمة المرور غير صحيحة." to "The password is incorrect.",
    "تسجيل الخروج" to "Sign out",
    "تحقق من البيانات المدخلة ثم حاول مجددًا." to "Check the entered details and try again.",
    "انتهت جلستك. يرجى تسجيل الدخول مجددًا." to "Your session has ended. Please sign in again.",
    "تعذر حفظ التعديل. تحقق من اتصال الإنترنت وحاول مجددًا." to "Couldn't save the change. Check your internet connection and try again.",
    "لا يوجد اتصال بالإنترنت أو تعذر تحميل البيانات." to "No internet connection, or the data couldn't be loaded.",
    "تتبع مباشر" to "Track live",
    "لا يوجد اتصال؛ تُعرض آخر نقاط محفوظة." to "Offline; showing the last saved points.",
    "موقعي الحالي" to "My current location",
)
