package br.com.melvilio.telaelevador

import br.com.melvilio.telaelevador.setup.OrientationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun freshInstallOpensOrientationScreen() {
        Robolectric.buildActivity(MainActivity::class.java).create()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(OrientationActivity::class.java.name, next.component?.className)
    }
}
