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
import d0.q_2

object ComposableSingletonsMainActivity {
    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda1926204504: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // The RowScope receiver lets this lambda fill slots typed RowScope.() -> Unit, so the
            // Text is laid out inside a Row.
            Text("查看服務計劃")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda585194634: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("取消")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg690906542: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("稍後")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambda335410874: @Composable () -> Unit = @Composable {
        // There is no receiver, so this fits slots that take a plain composable rather than a
        // RowScope one.
        Text("確認密碼")
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda128513718: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("暫不開啟")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda472456479: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("沒有帳戶？立即註冊")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg1801521542: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("忘記密碼？")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg763553665: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("打開付款頁面")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambda966867833: @Composable () -> Unit = @Composable {
        // The 22dp padding goes around the whole row. The spinner itself is also 22dp.
        Row(
            modifier = Modifier.padding(22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This indicator is tinted with MainActivity.Mint, while the one in lambdaNeg109097619
            // keeps the default color.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = MainActivity.Mint,
                strokeWidth = 2.dp
            )
            // The 14dp start padding keeps the text clear of the 22dp spinner.
            Text("正在載入帳戶資料……", modifier = Modifier.padding(start = 14.dp), color = q_2.c)
        }
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda1880012296: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("重新整理")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg1684005660: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("查看其他會員計劃")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda1345468607: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("登出")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg1765820168: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("允許通知")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda200096020: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // This holds the same text as lambdaNeg1684005660, but it is a separate instance. Both
            // must be edited to keep them in step.
            Text("查看其他會員計劃")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambdaNeg109097619: @Composable () -> Unit = @Composable {
        // Unlike lambda966867833, this row has no outer padding and only 12dp between spinner and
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
    val lambdaNeg1455098939: @Composable () -> Unit = @Composable {
        // Width is applied before padding, so the padding sits inside the 280dp. That leaves 280 -
        // 2*12 = 256dp for the content.
        Column(
            modifier = Modifier.width(280.dp).padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("", modifier = Modifier.padding(8.dp), color = q_2.c)
        }
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg1214871406: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("關閉")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg364244927: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // This holds the same text as lambda585194634, but it is a separate instance. Editing
            // one leaves the other unchanged.
            Text("取消")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg1792149080: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("返回登入")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambdaNeg2144019349: @Composable () -> Unit = @Composable {
        Text("目前密碼")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambda283855208: @Composable () -> Unit = @Composable {
        Text("電郵地址")
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda1403273575: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("我已閱讀並同意")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda2107151681: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("繼續付款 / 檢查結果")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambda1074697361: @Composable () -> Unit = @Composable {
        Text("開啟版本更新通知")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambda2021864304: @Composable () -> Unit = @Composable {
        Text("允許通知後，即使 APP 在後台運行，也能收到新版本提醒。")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambdaNeg1158966834: @Composable () -> Unit = @Composable {
        Text("正在驗證安裝包")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambda1149862428: @Composable () -> Unit = @Composable {
        Text("永久刪除帳戶")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambdaNeg598853783: @Composable () -> Unit = @Composable {
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambdaNeg1063476398: @Composable () -> Unit = @Composable {
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda1383114260: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("下載並安裝")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg1888007549: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // An explicit color overrides the content color the enclosing container would
            // otherwise give this Text.
            Text("永久刪除", color = Color(0xFFFF5263))
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambda1665112716: @Composable () -> Unit = @Composable {
        // The text tells the user the system install confirmation will still appear after an
        // in-app download.
        Text("可以直接在 APP 內下載更新。Android 仍會顯示系統安裝確認，這是系統安全限制，應用不能靜默繞過。")
    }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda1520425736: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // This uses a different red tone from lambdaNeg1888007549. Changing one color does not
            // change the other.
            Text("刪除帳戶", color = Color(0xFFFF8994))
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg218055084: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            // The 12.sp size is fixed here rather than inherited. Being in sp, it still scales
            // with the user's font size setting.
            Text("續費", fontSize = 12.sp)
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambdaNeg465912001: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("發送")
        }

    // Stable wrapper lambda for RowScope.() -> Unit.
    @JvmField
    val lambda980357460: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text("重試")
        }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambdaNeg1014557139: @Composable () -> Unit = @Composable {
        Text("更新下載失敗")
    }

    // Stable wrapper lambda for () -> Unit.
    @JvmField
    val lambdaNeg1233973273: @Composable () -> Unit = @Composable {
        Text("6 位驗證碼")
    }
}
