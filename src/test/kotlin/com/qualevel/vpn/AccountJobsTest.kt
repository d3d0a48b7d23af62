package com.qualevel.vpn

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppDriver() {
    // Job 1: splash, then the disclosure until accepted; a restart goes straight past it.
    @Test
    fun disclosureIsShownUntilAccepted() {
        launch()
        waitFor("VPN 資料與隱私說明")
        click("我已閱讀並同意")
        if (shown("暫不開啟")) click("暫不開啟")
        waitFor("電郵地址")
        restart()
        waitFor("電郵地址")
        assertFalse(shown("我已閱讀並同意"))
    }
}
