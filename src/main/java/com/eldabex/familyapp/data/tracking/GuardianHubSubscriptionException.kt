/*
 * Thrown by GuardianHubProtocol.accept when a subscribe completion reply carries an error field.
 */
package com.eldabex.familyapp.data.tracking

class GuardianHubSubscriptionException : Exception("The tracking subscription was rejected")
