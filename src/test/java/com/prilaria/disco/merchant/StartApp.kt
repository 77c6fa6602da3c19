/*
 * Steps the activity through its lifecycle by hand, printing the screen once after creation and
 * then, after every 100 ms of looper time, whenever it has changed.
 */
package com.prilaria.disco.merchant

import com.prilaria.disco.merchant.ui.MainActivity
import org.junit.Test
import org.robolectric.Robolectric

/** The README's start command: the stand-in server, then MainActivity, printing each screen it shows. */
class StartApp : TestBase() {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        activity = controller.get()
        var last = ""
        val show = {
            val now = screen()
            if (now != last) println("SCREEN $now")
            last = now
        }
        controller.create().start()
        show()
        controller.postCreate(null).resume().visible()
        // start.seconds defaults to 5, giving 50 rounds.
        repeat(Integer.getInteger("start.seconds", 5) * 10) {
            show()
            idle(100)
        }
    }
}
