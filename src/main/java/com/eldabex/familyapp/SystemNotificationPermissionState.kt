/*
 * Lists four notification permission states, each carrying an Arabic display label.
 */
package com.eldabex.familyapp

internal enum class SystemNotificationPermissionState(val arabicLabel: String) {
    NotRequested("لم يُطلب الإذن بعد"),
    Allowed("مفعّلة"),
    Denied("مرفوضة ويمكن طلبها مجددًا"),
    SettingsRequired("مرفوضة وتحتاج فتح الإعدادات")
}
