package com.belsania.android.data.remote

import com.belsania.android.StandIn
import com.belsania.android.account.AccountApi
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Options
import com.belsania.android.data.model.Panel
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
    private val input = CalculationInput(
        panels = listOf(Panel(width = "1000", height = "500", count = "3", label = "门板"), Panel(width = "3000", height = "100")),
        stockPanels = listOf(Panel(width = "2440", height = "1220", count = "2")),
        options = Options(cutThickness = "4", minTrimDimension = "10"),
    )

    @Test
    fun submitPollAndCancelWithTheResult(): Unit = runBlocking {
        val api = MemberCalculationApi(AccountApi("https://api.example"), { session }, { expired = true })
        val id = api.submit(input, "client")
        var status = api.status(id)
        while (status.status == "RUNNING") status = api.status(id)
        val solution = status.solution!!
        assertEquals("FINISHED", status.status)
        assertEquals(1, solution.mosaics.size)
        assertEquals(3, solution.mosaics[0].tiles.count { it.isFinal && it.label == "门板" })
        assertEquals("PART_TOO_LARGE", solution.noFitPanels.single().reasonCode)
        val accepted = api.cancel(api.submit(input, "client"), acceptResult = true)
        assertTrue(accepted.solution!!.usable)
    }

    @Test
    fun anExpiredTokenCallsTheCallback(): Unit = runBlocking {
        val api = MemberCalculationApi(AccountApi("https://api.example"), { session.copy(token = "gone") }, { expired = true })
        val failure = assertThrows(ApiFailure::class.java) { runBlocking { api.status("task") } }
        assertEquals(401, failure.status)
        assertTrue(expired)
    }
}
