package xyz.ixlaren.mywatchparty.welcome

import android.content.Context
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.ixlaren.mywatchparty.R

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Test
    fun launchShowsMenuWithSavedUsername() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mywatchparty", Context.MODE_PRIVATE)
            .edit().putString("Username", "alice").commit()
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals("alice", activity.findViewById<EditText>(R.id.usernameText).text.toString())
    }
}
