/*
 * Declares an empty singleton object in the navigation package.
 */
package com.eldabex.familyapp.navigation

object AppNavigation
