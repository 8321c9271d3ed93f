/*
 * Starts the app by handing the activity's content to the Compose function AppRoot once it is
 * created.
 */
package `in`.sollemex.openclawchat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
    }
}
