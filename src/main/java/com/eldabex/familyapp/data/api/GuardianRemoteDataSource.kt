/*
 * Declares the remote calls a guardian client makes: sign-in and token handling, account changes,
 * push devices, students with their service points and shared stops, transport run history,
 * notifications, preferences and transport absence notices. Every call after login takes a token
 * string as its first argument. Eleven members have no body and must be implemented; the rest have
 * defaults, most of which throw UnsupportedOperationException, while deactivatePushDevice does
 * nothing and schoolTransportLocation returns null.
 */
package com.eldabex.familyapp.data.api

import com.eldabex.familyapp.data.models.AccountDeletionResult
import com.eldabex.familyapp.data.models.GuardianNotificationPage
import com.eldabex.familyapp.data.models.GuardianNotificationPreferences
import com.eldabex.familyapp.data.models.GuardianSchoolContext
import com.eldabex.familyapp.data.models.GuardianServicePointMutationResult
import com.eldabex.familyapp.data.models.GuardianServicePointProfile
import com.eldabex.familyapp.data.models.GuardianServicePointUpdateRequest
import com.eldabex.familyapp.data.models.GuardianSession
import com.eldabex.familyapp.data.models.GuardianSharedTransportStop
import com.eldabex.familyapp.data.models.LoginRequest
import com.eldabex.familyapp.data.models.PushDeviceRegistration
import com.eldabex.familyapp.data.models.PushDeviceRegistrationRequest
import com.eldabex.familyapp.data.models.PushDeviceRegistrationSummary
import com.eldabex.familyapp.data.models.SchoolTransportLocation
import com.eldabex.familyapp.data.models.StudentDetails
import com.eldabex.familyapp.data.models.StudentNotificationPreferences
import com.eldabex.familyapp.data.models.StudentPage
import com.eldabex.familyapp.data.models.StudentTransportAbsenceNotice
import com.eldabex.familyapp.data.models.StudentTransportRunHistoryPage
import com.eldabex.familyapp.data.models.TransportAbsenceOfflineEvent
import com.eldabex.familyapp.data.models.TransportAbsenceScope

/**
 * Every member is a suspend function, so calls must come from a coroutine or from another suspend
 * function.
 */
interface GuardianRemoteDataSource {
    suspend fun login(request: LoginRequest): LoginPayload
    suspend fun logout(refreshToken: String)
    @Throws(ApiException::class)
    suspend fun refresh(refreshToken: String): GuardianSession
    /**
     * The default body throws, so an implementation that omits this still compiles and the gap
     * only shows at runtime; callers of any defaulted member here should be ready for
     * UnsupportedOperationException.
     */
    suspend fun guardianContexts(accountAccessToken: String): List<GuardianSchoolContext> {
        throw UnsupportedOperationException("Guardian contexts are not implemented by this data source.")
    }
    /**
     * Takes the account-level token rather than a per-tenant one, together with a tenant id, and
     * yields a GuardianSession.
     */
    suspend fun tenantSession(accountAccessToken: String, tenantId: String): GuardianSession {
        throw UnsupportedOperationException("Tenant sessions are not implemented by this data source.")
    }
    suspend fun changePassword(
        accessToken: String,
        currentPassword: String,
        newPassword: String,
    )
    suspend fun requestAccountDeletion(
        accessToken: String,
        currentPassword: String,
    ): AccountDeletionResult
    suspend fun registerPushDevice(
        accessToken: String,
        request: PushDeviceRegistrationRequest,
    ): PushDeviceRegistration {
        throw UnsupportedOperationException("Push registration is not implemented by this data source.")
    }
    /**
     * Unlike registration and listing, the default deactivation returns Unit without doing
     * anything, so a missing implementation goes unnoticed instead of throwing.
     */
    suspend fun deactivatePushDevice(accessToken: String, registrationId: String) = Unit
    suspend fun pushDevices(accessToken: String): List<PushDeviceRegistrationSummary> {
        throw UnsupportedOperationException("Push device listing is not implemented by this data source.")
    }
    /**
     * The defaults declared here are the ones every call uses, because Kotlin overrides inherit
     * default arguments and cannot redeclare them; a bare call asks for page 1, no search text and
     * activeOnly false.
     */
    suspend fun students(
        accessToken: String,
        page: Int = 1,
        search: String? = null,
        activeOnly: Boolean = false,
    ): StudentPage
    suspend fun student(accessToken: String, studentId: String): StudentDetails
    suspend fun servicePoints(accessToken: String, studentId: String): GuardianServicePointProfile
    /**
     * A null result comes both from this default and from any implementation reporting no
     * location, so callers cannot tell the two apart.
     */
    suspend fun schoolTransportLocation(accessToken: String): SchoolTransportLocation? = null
    suspend fun updateServicePoint(
        accessToken: String,
        studentId: String,
        servicePointId: String,
        request: GuardianServicePointUpdateRequest,
    ): GuardianServicePointMutationResult
    suspend fun sharedStops(
        accessToken: String,
        studentId: String,
        usage: String,
    ): List<GuardianSharedTransportStop> {
        throw UnsupportedOperationException("Guardian shared stops are not implemented by this data source.")
    }
    suspend fun selectSharedStop(
        accessToken: String,
        studentId: String,
        usage: String,
        sharedStopId: String,
    ) {
        throw UnsupportedOperationException("Guardian shared-stop selection is not implemented by this data source.")
    }
    /**
     * Paging defaults to page 1 with 10 runs per page; dateFrom and dateTo are plain strings, so
     * any format rule lives in the implementation.
     */
    suspend fun transportRuns(
        accessToken: String,
        studentId: String,
        page: Int = 1,
        pageSize: Int = 10,
        dateFrom: String? = null,
        dateTo: String? = null,
    ): StudentTransportRunHistoryPage {
        throw UnsupportedOperationException("Transport run history is not implemented by this data source.")
    }
    /**
     * Uses pageNumber rather than page and a default page size of 20, unlike transportRuns with
     * its 10.
     */
    suspend fun guardianNotifications(
        accessToken: String,
        pageNumber: Int = 1,
        pageSize: Int = 20,
        isRead: Boolean? = null,
    ): GuardianNotificationPage {
        throw UnsupportedOperationException("Guardian notifications are not implemented by this data source.")
    }
    suspend fun guardianNotificationUnreadCount(accessToken: String): Int {
        throw UnsupportedOperationException("Guardian notifications are not implemented by this data source.")
    }
    suspend fun markAllGuardianNotificationsRead(accessToken: String) {
        throw UnsupportedOperationException("Guardian notifications are not implemented by this data source.")
    }
    suspend fun markGuardianNotificationRead(accessToken: String, notificationId: String) {
        throw UnsupportedOperationException("Guardian notifications are not implemented by this data source.")
    }
    suspend fun notificationPreferences(accessToken: String): GuardianNotificationPreferences
    suspend fun updateNotificationPreferences(
        accessToken: String,
        receivesTransportNotifications: Boolean,
    ): GuardianNotificationPreferences
    suspend fun studentNotificationPreferences(
        accessToken: String,
        studentId: String,
    ): StudentNotificationPreferences {
        throw UnsupportedOperationException("Student notification preferences are not implemented by this data source.")
    }
    suspend fun updateStudentNotificationPreferences(
        accessToken: String,
        studentId: String,
        busApproachNotificationEnabled: Boolean,
    ): StudentNotificationPreferences {
        throw UnsupportedOperationException("Student notification preferences are not implemented by this data source.")
    }
    suspend fun transportAbsenceNotices(
        accessToken: String,
        studentId: String,
        dateFrom: String,
        dateTo: String,
        includeCancelled: Boolean,
    ): List<StudentTransportAbsenceNotice> {
        throw UnsupportedOperationException("Transport absence notices are not implemented by this data source.")
    }
    /**
     * expectedVersion may be null here, whereas cancelTransportAbsenceNotice requires a non-null
     * Long; both take a clientOperationId string supplied by the caller.
     */
    suspend fun upsertTransportAbsenceNotice(
        accessToken: String,
        studentId: String,
        serviceDate: String,
        clientOperationId: String,
        scope: TransportAbsenceScope,
        reason: String?,
        expectedVersion: Long?,
    ): StudentTransportAbsenceNotice {
        throw UnsupportedOperationException("Transport absence notices are not implemented by this data source.")
    }
    suspend fun cancelTransportAbsenceNotice(
        accessToken: String,
        studentId: String,
        serviceDate: String,
        clientOperationId: String,
        expectedVersion: Long,
    ): StudentTransportAbsenceNotice {
        throw UnsupportedOperationException("Transport absence notices are not implemented by this data source.")
    }
    /**
     * Takes a whole TransportAbsenceOfflineEvent instead of the separate fields the online upsert
     * and cancel calls use, and returns nothing.
     */
    suspend fun submitOfflineTransportAbsenceEvent(
        accessToken: String,
        event: TransportAbsenceOfflineEvent,
    ) {
        throw UnsupportedOperationException("Offline transport absence events are not implemented by this data source.")
    }
}
