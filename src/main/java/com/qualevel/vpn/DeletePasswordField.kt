/*
 * Renders the account deletion confirmation: a warning text above a masked, single-line password
 * field whose value is read from and written back to the shared deletePassword state.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.PasswordVisualTransformation

internal class DeletePasswordField(
    private val deletePassword: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column {
            Text("此操作會立即撤銷服務，刪除設備與診斷資料並匿名化帳戶，無法恢復。依法需要留存的付款和訂閱記錄不會包含原電郵地址。請輸入目前密碼確認。")
            val onChangeValue = readDeletePassword(deletePassword)
            // remember with no keys keeps one callback across recompositions. It still writes to
            // the right state because deletePassword is a fixed val of this instance.
            val onChange: (String) -> Unit =
                remember {
                    { setDeletePassword(deletePassword, it) }
                }
            OutlinedTextField(
                value = onChangeValue,
                onValueChange = onChange,
                label = ComposableSingletonsMainActivity.currentPasswordLabel,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
        }
    }
}
