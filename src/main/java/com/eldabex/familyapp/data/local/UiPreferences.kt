/*
 * Declares UiPreferences as an interface with no members, so implementers need nothing.
 */
package com.eldabex.familyapp.data.local

interface UiPreferences
