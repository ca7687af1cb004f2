/*
 * Renders a single-line outlined text field in the app's warm accent styling. It passes the value,
 * change callback, enabled and error flags, optional icons and visual transformation straight
 * through to Material 3. The caller owns the text state: the field shows value and reports each
 * edit through onValueChange without keeping anything itself.
 */
package com.dorronex.app.feature.login

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmInk3

/**
 * 输入框组件。
 */
@Composable
internal fun AccountLinkField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType,
    enabled: Boolean = true,
    isError: Boolean = false,
    supportingText: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // The supporting-text slot is always supplied, even when supportingText keeps its default. The
    // focused border, label and cursor use warmAction, the unfocused label uses warmInk3, and the
    // keyboard type comes from the caller.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        isError = isError,
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        supportingText = { Text(supportingText) },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
        ),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = warmAction,
            focusedLabelColor = warmAction,
            unfocusedLabelColor = warmInk3,
            cursorColor = warmAction,
        ),
        shape = RoundedCornerShape(20.dp),
    )
}
