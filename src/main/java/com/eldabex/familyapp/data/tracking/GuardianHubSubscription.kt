/*
 * Pairs a hub method name with the student id sent as that method's only argument.
 */
package com.eldabex.familyapp.data.tracking

data class GuardianHubSubscription(val method: String, val studentId: String)
