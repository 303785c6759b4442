/*
 * Hosts the Compose UI, giving it an UpdateController through LocalUpdateController and passing
 * VodApp a counter that rises on every resume. Lifecycle callbacks forward resume, pause and
 * destroy to the controller and clear the poster cache when memory is trimmed or the activity
 * stops.
 */
package cn.belnevex.suibo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import cn.belnevex.suibo.update.UpdateController
import cn.belnevex.suibo.vod.Posters
import cn.belnevex.suibo.vod.VodApp

class MainActivity : ComponentActivity() {
    /**
     * Compose state: each increment in onResume recomposes VodApp with the new value, e.g. 0
     * becomes 1 on the first resume after onCreate.
     */
    private val refresh = mutableIntStateOf(0)
    /**
     * Set in onCreate; the other callbacks check isInitialized before touching it.
     */
    private lateinit var updateController: UpdateController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        updateController = UpdateController(applicationContext)
        setContent {
            CompositionLocalProvider(LocalUpdateController provides updateController) {
                VodApp(refresh.intValue)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh.intValue++
        if (::updateController.isInitialized) {
            updateController.onResume()
            updateController.check(false)
        }
    }

    override fun onPause() {
        if (::updateController.isInitialized) updateController.onPause()
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Evicts every cached poster whatever the trim level is.
        Posters.cache.evictAll()
    }

    override fun onStop() {
        super.onStop()
        Posters.cache.evictAll()
    }

    override fun onDestroy() {
        if (::updateController.isInitialized) updateController.close()
        super.onDestroy()
    }
}
