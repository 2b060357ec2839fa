/*
 * Shows an update prompt with the action bar hidden. Tapping the button hands the store page link
 * to the system, and the image and text both blink through Utils.blinkAnimation with the same 700
 * argument.
 */
package xyz.ixlaren.mywatchparty.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import xyz.ixlaren.mywatchparty.R
import xyz.ixlaren.mywatchparty.Utils

class UpdateActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        supportActionBar?.hide()

        val updateBtn: ImageButton = findViewById(R.id.updateBtn)
        updateBtn.setOnClickListener { // opens the app's store page
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=xyz.ixlaren.mywatchparty")
            // ACTION_VIEW lets the system choose an app that handles the link; startActivity
            // throws ActivityNotFoundException if none does.
            val viewIntent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(viewIntent)
        }

        val updateImage: ImageView = findViewById(R.id.updateImage)
        Utils.blinkAnimation(updateImage, 700)

        val updateText: TextView = findViewById(R.id.updateText)
        Utils.blinkAnimation(updateText, 700)

    }
}
