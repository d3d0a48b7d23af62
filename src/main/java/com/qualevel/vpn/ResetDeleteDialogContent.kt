/*
 * Renders the delete dialog's cancel button. A click closes the dialog and clears the typed
 * password together, so reopening the dialog starts empty.
 */
package com.qualevel.vpn

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ResetDeleteDialogContent(
    private val deleteDialog: MutableState<Boolean>,
    private val deletePassword: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // resetState returns the reset lambda itself, so remember caches that function instead of
        // running the reset during composition.
        val onDismiss: () -> Unit =
            remember {
                resetState(
                    deleteDialog,
                    deletePassword,
                )
            }
        TextButton(
            onClick = onDismiss,
            content = ComposableSingletonsMainActivity.resetDeleteCancelText,
        )
    }

    private fun resetState(dialog: MutableState<Boolean>, password: MutableState<String>): () -> Unit = {
        setDeleteDialogOpen(dialog, false)
        setDeletePassword(password, "")
    }
}
