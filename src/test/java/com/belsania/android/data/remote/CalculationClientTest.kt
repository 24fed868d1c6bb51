package com.belsania.android.data.remote

import com.belsania.android.StandIn
import com.belsania.android.account.AccountApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculationClientTest {
    private val session = StandIn.signIn()
    private var expired = false

    @Test
    fun anExpiredTokenCallsTheCallback(): Unit = runBlocking {
        val api = MemberCalculationApi(AccountApi("https://api.example"), { session.copy(token = "gone") }, { expired = true })
        val failure = assertThrows(ApiFailure::class.java) { runBlocking { api.status("task") } }
        assertEquals(401, failure.status)
        assertTrue(expired)
    }
}
