/*
 * Renders a scrollable privacy disclosure inside a parent column, ending in a full-width button
 * that runs the supplied accept callback. The column takes the height left over by the parent's
 * other children, so only the disclosure text scrolls. The button's label comes from a shared
 * composable singleton rather than from this class.
 */
package com.qualevel.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DisclosureContent(
    private val onAccept: Function0<Unit>
) {
    @Composable
    fun invoke(screenScope: ColumnScope) {
        // weight is only available in ColumnScope, hence with(screenScope); verticalScroll comes
        // after it so the scroll area is the weighted height, and padding after the scroll pads
        // the scrolled content.
        Column(
            modifier = with(screenScope) { Modifier.fillMaxWidth().weight(1f) }
                .verticalScroll(rememberScrollState())
                .padding(30.dp)
        ) {
            Text(text = "VPN 資料與隱私說明", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(text = "連線前請確認以下內容", modifier = Modifier.padding(top = 8.dp, bottom = 24.dp), color = MainActivity.Mint)
            Text(text = "• 服務會處理帳戶電郵地址、設備名稱、設備公鑰、節點選擇和彙總流量計數。\n\n• VPN 節點負責轉發設備網絡流量；本程式不在資料庫中儲存瀏覽內容或 DNS 查詢內容。\n\n• 為排查閃退和連線故障，APP 會將脫敏後的版本、設備系統、節點名稱、錯誤資訊和堆棧暫存於本機，並在登入後上傳後台；VLESS 連結、私鑰和登入令牌會被移除。\n\n• 設備到節點之間按所選節點使用 WireGuard 或 VLESS/Xray 加密。外部 VLESS 節點由其營運者處理流量；服務營運者仍須依法提供隱私政策、資料保留期限和聯絡方式。", color = Color.White, lineHeight = 23.sp)
            // onAccept runs on every tap; nothing here disables the button after the first one.
            Button(onClick = onAccept, modifier = Modifier.fillMaxWidth().padding(top = 30.dp).height(52.dp)) {
                ComposableSingletonsMainActivity.acceptDisclosureText(this)
            }
        }
    }
}
