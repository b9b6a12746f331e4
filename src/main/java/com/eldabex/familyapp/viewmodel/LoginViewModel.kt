/*
 * Passes login input to the validator and builds the request payload, splitting the phone into a
 * country code and a local number.
 */
package com.eldabex.familyapp.viewmodel

import com.eldabex.familyapp.data.models.LoginRequest
import com.eldabex.familyapp.validator.AuthValidationResult
import com.eldabex.familyapp.validator.AuthValidator
import java.io.IOException

class LoginViewModel(private val validator: AuthValidator = AuthValidator()) {
    fun validate(phone: String, password: String): AuthValidationResult = validator.validate(phone, password)

    @Throws(IOException::class)
    fun requestFor(phone: String, password: String, countryCode: String = "+963"): LoginRequest {
        // Leading zeros are dropped, so "0944123456" becomes "944123456" to follow the country
        // code.
        val localNumber = phone.filter { it.isDigit() }.trimStart('0')
        return LoginRequest(countryCode, localNumber, password, null)
    }
}
