/*
 * Checks under Robolectric that the app's Room database and its packaged settings load without a
 * device. One test writes a message row through appContainer's DAO and reads it back through
 * OmiseAppApplication.database, so both paths must reach the same database. The other test loads
 * AppCommonData and checks the server URLs it yields.
 */
package jp.gartador.rakuen.omiseapp

import app.data.entity.MessageInfo
import app.settings.AppCommonData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Test
    fun messageRowIsReadBackThroughTheApplicationsDatabase() {
        val app = RuntimeEnvironment.getApplication()
        // Both DAO paths below go through OmiseAppApplication's companion, so the run must have
        // built that class as its Application.
        assertTrue(app is OmiseAppApplication)
        val dao = OmiseAppApplication.appContainer.messageListDao
        // Room refuses the main thread; the app also runs these calls on pool threads.
        CompletableFuture.runAsync {
            // These assertions run on a pool thread. The trailing get() rethrows any failure
            // wrapped in an ExecutionException, so a mismatch still fails the test.
            dao.insert(MessageInfo(7, 1, 1, null, "Title", "Body", "OK", "#FF0000", "#FFFFFF", "1", 1, 3, null, null, null,
                null, null, null, null, null, null, null, null, null, 2, "2026-01-01 00:00:00", 0, 0, 0))

            val byId = OmiseAppApplication.database.messageListDao.findById(7)
            assertEquals(1, byId.size)
            assertEquals("Body", byId[0].body)
            assertEquals(3, byId[0].button1DestinationCouponId)
            assertEquals(7, OmiseAppApplication.database.messageListDao.fetchOne(listOf("5", "2"))?.id)
        }.get()
    }

    @Test
    fun settingsFromTheShippedAssetsPointAtTheStandIn() {
        // RootActivityImpl.onCreate makes this call at start
        AppCommonData.initialize(RuntimeEnvironment.getApplication())
        val settings = AppCommonData.getInstance()
        assertNotNull(settings)
        for (url in listOf(settings.baseUrl, settings.newDbUrl, settings.trackingUrl, settings.ctcBase)) {
            // The failure message names the offending URL. All four URLs must share one loopback
            // prefix, so no request leaves the machine.
            assertTrue(url, url.startsWith("http://127.0.0.1:18480/"))
        }
        // SolvaRenAccessor puts solvaren_api after base_url
        assertEquals("solvaren_api/", settings.solvarenApi)
        assertTrue(settings.couponRequest.isNotEmpty())
        assertNotNull(settings.userId)
        assertEquals("1", settings.containerAppId)
    }
}
