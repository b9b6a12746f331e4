/*
 * Tells the error mapper which kind of operation failed.
 */
package com.eldabex.familyapp.data.api

enum class GuardianErrorContext {
    Login,
    DataLoad,
    Mutation,
    Session
}
