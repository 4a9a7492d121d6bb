/*
 * Launches MainActivity under Robolectric with nobody signed in, and checks that the first screen
 * shows a Continue label.
 */
package co.raldevio.workspace

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun startsOnTheSignInScreen() {
        StandIn.base
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIn.see(a, "Continue")
    }
}
