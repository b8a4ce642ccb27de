/*
 * Robolectric tests of the birthday coupon, each launching the root activity through AppHost. One
 * builds BirthdayCouponViewModel over a CouponRepository and checks the coupon it loads. The
 * others open BirthdayRegistrationFragment by the settings route and check either its texts or,
 * after recreate, which activity its view model holds, which is read by reflection.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.fragment.user.BirthdayRegistrationFragment
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import jp.gartador.rakuen.omiseapp.viewmodel.BirthdayCouponViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import jp.gartador.rakuen.stub.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The birthday coupon: the v2 one (GET api/v2coupon/birthday_coupon) through the app's view model, the legacy one on the birthday page. */
@RunWith(RobolectricTestRunner::class)
class CouponBirthdayTest {
    @Test
    fun theBirthdayCouponIsReadFromTheServer() {
        val activity: RootActivityImpl = AppHost.launch(AppHost.launcherIntent(), 3000)
        val viewModel = BirthdayCouponViewModel(activity, CouponRepository(CouponListManager(activity)))
        // container_app_id comes from this activity, while memberId is read statically from
        // RootActivityImpl rather than from this activity.
        viewModel.fetchBirthdayCoupon(activity.container_app_id, RootActivityImpl.memberInfo.memberId)
        // The fetch answers asynchronously; any state other than SuccessWithData that lasts past
        // 5000 ms fails here.
        assertTrue(AppHost.waitUntil({ viewModel.uiState.value is UiState.SuccessWithData }, 5000))
        assertEquals("お誕生日プレゼント", viewModel.couponData?.title)
        assertEquals("ご本人様に限ります。", viewModel.attention)
    }

    @Test
    fun withoutV2CouponsTheBirthdayPageShowsTheLegacyCouponsTexts() {
        val activity: RootActivityImpl = AppHost.launch(AppHost.launcherIntent(), 3000)
        // what the settings' birthday row sends
        activity.navigateTo("SettingsFragment", "move_user_birthday_registration", null)
        val shown = { activity.supportFragmentManager.findFragmentById(R.id.container) }
        // The type and view checks come first, so texts is only given a view that has been
        // created.
        assertTrue(AppHost.waitUntil({ shown() is BirthdayRegistrationFragment && shown()!!.view != null
                && AppHost.texts(shown()!!.view).containsAll(listOf("お誕生日月にデザートをプレゼント。", "ご本人様に限ります。")) }, 8000))
    }

    @Test
    fun theBirthdayPageMadeAnewLetsGoOfTheOldActivity() {
        val activity: RootActivityImpl = AppHost.launch(AppHost.launcherIntent(), 3000)
        activity.navigateTo("SettingsFragment", "move_user_birthday_registration", null)
        assertTrue(AppHost.waitUntil({ activity.supportFragmentManager.findFragmentById(R.id.container) is BirthdayRegistrationFragment }, 8000))
        // e.g. a language change: the activity and its screens are made anew, the screen's view model is kept
        activity.recreate()
        AppHost.settle(200)
        // recreate replaces the activity object, so the new one is found among the resumed
        // activities; first() throws if none has resumed within the settle.
        val again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first() as RootActivityImpl
        val page = again.supportFragmentManager.findFragmentById(R.id.container) as BirthdayRegistrationFragment
        // These are reflection reads of the private fields viewModel and rootActivity, so renaming
        // either one fails this test with NoSuchFieldException.
        val model = BirthdayRegistrationFragment::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(page)
        val held = BirthdayCouponViewModel::class.java.getDeclaredField("rootActivity").apply { isAccessible = true }
        // This passes only when the view model held by the restored page refers to the new
        // activity, not the destroyed one.
        assertSame(again, held.get(model))
    }
}
