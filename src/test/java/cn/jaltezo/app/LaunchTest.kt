package cn.jaltezo.app

import cn.jaltezo.app.data.Prefs
import cn.jaltezo.app.ui.MainActivity
import cn.jaltezo.app.ui.OnboardingActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun firstLaunchShowsOnboardingThenMainScreen() {
        assertTrue(launchApp() is OnboardingActivity)
        Prefs(RuntimeEnvironment.getApplication()).onboardingDone = true
        assertTrue(launchApp() is MainActivity)
    }
}
