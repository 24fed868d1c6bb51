/*
 * Checks the remote calculation clients and a project view model against HTTP endpoints, under
 * Robolectric. One test expects MemberCalculationApi to turn a 401 into an ApiFailure and to run
 * its expiry callback. Another reads the URL a CutApi cancel builds, using an OkHttp interceptor
 * that answers the request itself. The last saves a project holding an unknown active task into a
 * temp directory, reopens that cache through an unreachable project service, and polls the view
 * model until its message reports the failed status query. The tests share one signed-in session
 * and the expired flag.
 */
package com.belsania.android.data.remote

import android.os.Looper
import com.belsania.android.StandIn
import com.belsania.android.account.AccountApi
import com.belsania.android.data.cloud.CloudProjectApi
import com.belsania.android.data.cloud.CloudProjectRepository
import com.belsania.android.data.model.ActiveTask
import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.Project
import com.belsania.android.projects.ProjectViewModel
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalculationClientTest {
    private val session = StandIn.signIn()
    /**
     * Set only by the expiry callback passed in the first test. JUnit makes a new instance for
     * each test, so every test starts with false.
     */
    private var expired = false

    @Test
    fun anExpiredTokenCallsTheCallback(): Unit = runBlocking {
        // The session handed out carries the token "gone", and the assertions below expect the
        // status call to fail with 401 because of it.
        val api = MemberCalculationApi(AccountApi("https://api.example"), { session.copy(token = "gone") }, { expired = true })
        // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
        // block.
        val failure = assertThrows(ApiFailure::class.java) { runBlocking { api.status("task") } }
        assertEquals(401, failure.status)
        assertTrue(expired)
    }

    @Test
    fun theSignedClientSendsWhetherACancelKeepsTheResult(): Unit = runBlocking {
        var sent = ""
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            sent = chain.request().url.toString()
            // The interceptor never calls proceed, so no request leaves the client. It records the
            // URL and returns a canned 200 with a FINISHED body.
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"status":"FINISHED"}""".toResponseBody()).build()
        }.build()
        CutApi("https://cut.example", "secret", client).cancel("task", acceptResult = true)
        // acceptResult is appended as a query parameter on the task's path.
        assertEquals("https://cut.example/tasks/task?acceptResult=true", sent)
    }

    @Test
    fun aTaskTheServerNoLongerKnowsIsReportedWhenItsSaveFails() {
        // The project is stored with a task the server never issued; its cache is then used by a
        // device whose project service cannot be reached.
        val directory = Files.createTempDirectory("projects").toFile()
        val input = CalculationInput()
        runBlocking {
            CloudProjectRepository(CloudProjectApi(AccountApi("https://api.example")), directory, { session }, {})
                .save(Project(name = "书柜", input = input, activeTask = ActiveTask("unknown-task", 0, input)))
        }
        // Uses the same directory, so this repository starts from the cache written above while
        // its service cannot be reached.
        val offline = CloudProjectRepository(CloudProjectApi(AccountApi("https://unreachable.example")), directory, { session }, {})
        val vm = ProjectViewModel(offline, MemberCalculationApi(AccountApi("https://api.example"), { session }, {}), "device", MutableStateFlow(session))
        vm.setForeground(true)
        // Polls for up to 15 seconds. Each pass idles the main looper by 100 ms so posted and
        // delayed work runs, and the short real sleep lets background threads move on.
        val end = System.currentTimeMillis() + 15_000
        while (vm.state.value.message?.startsWith("查询失败") != true && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // The message itself is the assertion text, so a failure shows what the view model
        // reported instead.
        assertTrue(vm.state.value.message.orEmpty(), vm.state.value.message!!.startsWith("查询失败"))
        vm.setForeground(false)
    }
}
