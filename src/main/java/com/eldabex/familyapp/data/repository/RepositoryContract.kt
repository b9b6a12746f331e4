/*
 * Declares an empty marker interface with no members to implement.
 */
package com.eldabex.familyapp.data.repository

interface RepositoryContract
