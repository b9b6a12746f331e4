/*
 * Turns any Throwable into an Arabic message for the user. The message is chosen first by a known
 * ApiException error code, then by HTTP status, then by the operation context. Other throwables
 * have null codes, so they fall through to the context-based fallback.
 */
package com.eldabex.familyapp.data.api

fun Throwable.userFacingMessage(context: GuardianErrorContext = GuardianErrorContext.DataLoad): String {
    val apiError = this as? ApiException
    // Error codes take priority over the status code, whatever the context.
    when (apiError?.errorCode) {
        "StudentServicePoint.PublishedRoutePointRequired" ->
            return "النقطة لا تتوافق مع اتجاه النقل في المسار المنشور. راجع نقطة الذهاب أو العودة ووضع النقل مع المدرسة."
        "TransportationPlanAmendment.PendingExists" ->
            return "يوجد تعديل سابق على خطة النقل يجب أن تعالجه المدرسة أولًا. تواصل مع المدرسة لإكماله ثم حاول مجددًا."
    }

    return when (apiError?.statusCode) {
        // At login, 400 and 401 both mean bad credentials; elsewhere a 401 means the session
        // ended.
        400 -> when (context) {
            GuardianErrorContext.Login -> "رقم الهاتف أو كلمة المرور غير صحيحة."
            else -> "تحقق من البيانات المدخلة ثم حاول مجددًا."
        }
        401 -> when (context) {
            GuardianErrorContext.Login -> "رقم الهاتف أو كلمة المرور غير صحيحة."
            else -> "انتهت جلستك. يرجى تسجيل الدخول مجددًا."
        }
        403 -> "لا تملك صلاحية تنفيذ هذا الإجراء."
        404 -> "البيانات المطلوبة لم تعد متاحة."
        408 -> "استغرق الاتصال وقتًا أطول من المتوقع."
        409 -> "تم تعديل البيانات من جهاز أو مستخدم آخر. راجع أحدث البيانات ثم أعد المحاولة."
        in 500..599 -> "حدث خطأ في الخادم. حاول بعد قليل."
        else -> when (context) {
            // Reached when there is no status, such as network failures, or an unlisted code such
            // as 429.
            GuardianErrorContext.Login -> "تعذر تسجيل الدخول. تحقق من اتصال الإنترنت وحاول مجددًا."
            GuardianErrorContext.Mutation -> "تعذر حفظ التعديل. تحقق من اتصال الإنترنت وحاول مجددًا."
            GuardianErrorContext.Session -> "تعذر استعادة الجلسة."
            GuardianErrorContext.DataLoad -> "لا يوجد اتصال بالإنترنت أو تعذر تحميل البيانات."
        }
    }
}
