package com.qualevel.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsMainActivity {
    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val viewPlansText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // The RowScope receiver lets this lambda fill slots typed RowScope.() -> Unit, so the
            // Text is laid out inside a Row.
            Text("查看服務計劃")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val cancelText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val laterText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("稍後")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val confirmPasswordLabel: @Composable () -> Unit = @Composable {
        // There is no receiver, so this fits slots that take a plain composable rather than a
        // RowScope one.
        Text("確認密碼")
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val notNowText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("暫不開啟")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val registerPromptText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("沒有帳戶？立即註冊")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val forgotPasswordText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("忘記密碼？")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val openPaymentPageText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("打開付款頁面")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val accountLoadingRow: @Composable () -> Unit = @Composable {
        // The 22dp padding goes around the whole row. The spinner itself is also 22dp.
        Row(
            modifier = Modifier.padding(22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This indicator is tinted with MainActivity.Mint, while the one in verifyingPackageRow
            // keeps the default color.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MainActivity.Mint,
                strokeWidth = 2.dp
            )
            // The 14dp start padding keeps the text clear of the 22dp spinner.
            Text("正在載入帳戶資料……", modifier = Modifier.padding(start = 14.dp), color = Color.White)
        }
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val reloadText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("重新整理")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val otherPlansText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("查看其他會員計劃")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val logoutText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("登出")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val allowNotificationsText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("允許通知")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val pendingOrderOtherPlansText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // This holds the same text as otherPlansText, but it is a separate instance. Both
            // must be edited to keep them in step.
            Text("查看其他會員計劃")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val verifyingPackageRow: @Composable () -> Unit = @Composable {
        // Unlike accountLoadingRow, this row has no outer padding and only 12dp between spinner and
        // text. It relies on its container for spacing.
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp
            )
            Text("正在校驗版本、包名和簽名……", modifier = Modifier.padding(start = 12.dp))
        }
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val splashContent: @Composable () -> Unit = @Composable {
        // Width is applied before padding, so the padding sits inside the 280dp. That leaves 280 -
        // 2*12 = 256dp for the content.
        Column(
            modifier = Modifier.width(280.dp).padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("", modifier = Modifier.padding(8.dp), color = Color.White)
        }
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val closeText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("關閉")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val resetDeleteCancelText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // This holds the same text as cancelText, but it is a separate instance. Editing
            // one leaves the other unchanged.
            Text("取消")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val backToLoginText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("返回登入")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val currentPasswordLabel: @Composable () -> Unit = @Composable {
        Text("目前密碼")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val emailLabel: @Composable () -> Unit = @Composable {
        Text("電郵地址")
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val acceptDisclosureText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("我已閱讀並同意")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val continuePaymentText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("繼續付款 / 檢查結果")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val notificationPromptTitle: @Composable () -> Unit = @Composable {
        Text("開啟版本更新通知")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val notificationPromptText: @Composable () -> Unit = @Composable {
        Text("允許通知後，即使 APP 在後台運行，也能收到新版本提醒。")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val verifyingPackageTitle: @Composable () -> Unit = @Composable {
        Text("正在驗證安裝包")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val deleteAccountTitle: @Composable () -> Unit = @Composable {
        Text("永久刪除帳戶")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val downloadConfirmButton: @Composable () -> Unit = @Composable {
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val verifyingConfirmButton: @Composable () -> Unit = @Composable {
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val downloadAndInstallText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("下載並安裝")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val deleteForeverText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // An explicit color overrides the content color the enclosing container would
            // otherwise give this Text.
            Text("永久刪除", color = Color(0xFFFF5263))
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val updateOfferText: @Composable () -> Unit = @Composable {
        // The text tells the user the system install confirmation will still appear after an
        // in-app download.
        Text("可以直接在 APP 內下載更新。Android 仍會顯示系統安裝確認，這是系統安全限制，應用不能靜默繞過。")
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val deleteAccountText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // This uses a different red tone from deleteForeverText. Changing one color does not
            // change the other.
            Text("刪除帳戶", color = Color(0xFFFF8994))
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val renewText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // The 12.sp size is fixed here rather than inherited. Being in sp, it still scales
            // with the user's font size setting.
            Text("續費", fontSize = 12.sp)
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val sendCodeText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("發送")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val retryText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("重試")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val updateFailedTitle: @Composable () -> Unit = @Composable {
        Text("更新下載失敗")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val verificationCodeLabel: @Composable () -> Unit = @Composable {
        Text("6 位驗證碼")
    }
}
