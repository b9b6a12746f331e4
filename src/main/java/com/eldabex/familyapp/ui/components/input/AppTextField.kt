/*
 * Renders a full-width outlined text field whose label, placeholder, error text and icons come
 * from the caller. A non-null error both marks the field as in error and puts the message in the
 * supporting slot. With isPassword set, the end slot always holds the visibility toggle, so
 * endIcon is dropped, the keyboard is forced to the password type whatever keyboardType says, and
 * the text is masked until passwordVisible is true. The caller owns the visible state: the field
 * reads passwordVisible and only reports taps through onTogglePasswordVisibility.
 */
package com.eldabex.familyapp.ui.components.input

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import com.eldabex.familyapp.ui.theme.AppRadius

/**
 * The app's outlined text field: the error shows under the field; a password
 * field gets its own visibility toggle in the end slot.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    enabled: Boolean = true,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    cornerRadius: Dp = AppRadius.md,
    onEditingFinished: () -> Unit = {},
    startIcon: (@Composable () -> Unit)? = null,
    endIcon: (@Composable () -> Unit)? = null,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onTogglePasswordVisibility: () -> Unit = {},
    showPasswordLabel: String = "",
    hidePasswordLabel: String = "",
    imeAction: ImeAction = ImeAction.Next,
) {
    // Any IME action first runs onEditingFinished and then performs the default behaviour for the
    // configured imeAction. With the default Next, the callback fires and focus still moves on.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = startIcon,
        trailingIcon = if (isPassword) {
            {
                // The button changes nothing by itself. The mask and icon stay as they are until
                // the caller flips passwordVisible and recomposes.
                IconButton(onClick = onTogglePasswordVisibility) {
                    // The icon shows what a tap will do: a crossed-out eye while the text is
                    // shown, a plain eye while it is masked. The hide or show label for
                    // accessibility matches it.
                    Icon(
                        imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (passwordVisible) hidePasswordLabel else showPasswordLabel,
                    )
                }
            }
        } else endIcon,
        supportingText = if (error != null) { { Text(error) } } else null,
        isError = error != null,
        visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onEditingFinished(); defaultKeyboardAction(imeAction) }),
        singleLine = singleLine,
        shape = RoundedCornerShape(cornerRadius),
    )
}
