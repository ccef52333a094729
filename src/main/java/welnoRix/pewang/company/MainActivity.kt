/*
 * Shows the point-of-sale Compose UI. Before that, if a backend is configured, it schedules the
 * sale and claim sync workers.
 */
package welnoRix.pewang.company

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import welnoRix.pewang.company.data.BackendService
import welnoRix.pewang.company.data.sync.ClaimSyncWorker
import welnoRix.pewang.company.data.sync.SaleSyncWorker

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setTheme(R.style.Theme_HazmyPos)
        if (BackendService.isConfigured()) {
            // Each schedule call is wrapped on its own, so a failure in one still lets the other
            // and the UI proceed.
            runCatching { SaleSyncWorker.schedule(applicationContext) }
            runCatching { ClaimSyncWorker.schedule(applicationContext) }
        }
        setContent { PosApp() }
    }
}
