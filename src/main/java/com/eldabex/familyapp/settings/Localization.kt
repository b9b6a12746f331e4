/*
 * Maps each string key to fixed user-facing text in one of two languages. Arabic is returned when
 * isLocalized holds, and English otherwise, except for the app name, which is the same in both.
 */
package com.eldabex.familyapp.settings

object Localization {
    /**
     * The when has no else branch, so every AppStringKey entry must have a case here or the code
     * will not compile. That means a new key cannot be added without giving it text.
     */
    fun text(key: AppStringKey, language: String = ""): String {
        // Lowercasing before the prefix test makes the language match case-insensitive.
        val isLocalized = language.lowercase().startsWith("")
        return when (key) {
            // This key has no language branch, so both languages get identical text.
            AppStringKey.APP_NAME -> "Amanak Way"
            AppStringKey.APP_LOGO -> if (isLocalized) "" else "Amanak Way logo"
            AppStringKey.WELCOME -> if (isLocalized) "أهلاً بك" else "Welcome"
            AppStringKey.LOGIN_SUBTITLE -> if (isLocalized) "سجّل الدخول للوصول إلى حساب العائلة" else "Sign in to access your family account"
            AppStringKey.PHONE_LABEL -> if (isLocalized) "رقم الهاتف" else "Phone number"
            AppStringKey.PHONE_PLACEHOLDER -> if (isLocalized) "أدخل رقم الهاتف" else "Enter phone number"
            // Used when the phone field is empty, while PHONE_INVALID below is for a value that is
            // present but rejected.
            AppStringKey.PHONE_REQUIRED -> if (isLocalized) "رقم الهاتف مطلوب" else "Phone number is required"
            AppStringKey.PHONE_INVALID -> if (isLocalized) "أدخل رقم هاتف صالحًا" else "Enter a valid phone number"
            AppStringKey.PASSWORD_LABEL -> if (isLocalized) "كلمة المرور" else "Password"
            AppStringKey.PASSWORD_PLACEHOLDER -> if (isLocalized) "أدخل كلمة المرور" else "Enter password"
            AppStringKey.PASSWORD_REQUIRED -> if (isLocalized) "كلمة المرور مطلوبة" else "Password is required"
            AppStringKey.LOGIN_BUTTON -> if (isLocalized) "تسجيل الدخول" else "Sign in"
            AppStringKey.LOGIN_LOADING -> if (isLocalized) "جارٍ تسجيل الدخول" else "Signing in"
            AppStringKey.SELECT_COUNTRY -> if (isLocalized) "اختر الدولة" else "Select country"
            AppStringKey.COUNTRY_SEARCH -> if (isLocalized) "ابحث عن دولة" else "Search countries"
            AppStringKey.UNEXPECTED_ERROR -> if (isLocalized) "حدث خطأ غير متوقع" else "An unexpected error occurred"
            // This key and HIDE_PASSWORD form a toggle pair, so exactly one of them is shown for
            // the current password visibility.
            AppStringKey.SHOW_PASSWORD -> if (isLocalized) "إظهار كلمة المرور" else "Show password"
            AppStringKey.HIDE_PASSWORD -> if (isLocalized) "إخفاء كلمة المرور" else "Hide password"
        }
    }
}
