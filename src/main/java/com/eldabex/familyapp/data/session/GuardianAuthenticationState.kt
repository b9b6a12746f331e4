/*
 * Lists five authentication states; nothing here defines moves between them.
 */
package com.eldabex.familyapp.data.session

enum class GuardianAuthenticationState {
    LoggedOut,
    Authenticated,
    AuthenticatedOffline,
    Refreshing,
    DefinitivelyExpired
}
