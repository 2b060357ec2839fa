/*
 * With the server reporting protocol 4, the welcome screen starts UpdateActivity, and its update
 * button starts an ACTION_VIEW intent whose id parameter is the app's package name.
 */
package xyz.ixlaren.mywatchparty.welcome

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import xyz.ixlaren.mywatchparty.PartyTestBase
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.update.UpdateActivity

class UpdateTest : PartyTestBase() {
    override val serverProtocol = 4

    @Test
    fun newerProtocolOpensTheUpdateScreenWhoseButtonOpensTheStore() {
        val welcome = launch(WelcomeActivity::class.java)
        val intent = nextStarted(welcome, "UpdateActivity")
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)

        val update = launch(UpdateActivity::class.java, intent)
        click(update, R.id.updateBtn)
        val store = nextStarted(update, "the store page")
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("xyz.ixlaren.mywatchparty", store.data?.getQueryParameter("id"))
    }
}
