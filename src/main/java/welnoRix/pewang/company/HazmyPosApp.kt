/*
 * Sets up the app process: it starts the Supabase client and, when the Firebase backend is
 * selected, Firebase with a persistent Firestore cache. If a backend is configured, it then
 * registers a default-network callback and finally builds the shared AppContainer. Each
 * network-available event passes through a throttle guarded by one lock, and events that pass it
 * enqueue resume work for the sale and claim sync workers.
 */
package welnoRix.pewang.company

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.BackendService
import welnoRix.pewang.company.data.DataBackend
import welnoRix.pewang.company.data.supabase.SupabaseService
import welnoRix.pewang.company.data.sync.ClaimSyncWorker
import welnoRix.pewang.company.data.sync.SaleSyncWorker

class HazmyPosApp : Application() {
    /** Created in [onCreate]; its members are built lazily on first use. */
    lateinit var container: AppContainer
        private set

    /**
     * Guards lastConnectivityResumeElapsed, because network callbacks can arrive on another
     * thread.
     */
    private val connectivityResumeThrottleLock = Any()

    /**
     * Elapsed-realtime value of the last accepted resume; starting at 0 lets the first event pass
     * once uptime exceeds 12 seconds.
     */
    private var lastConnectivityResumeElapsed: Long = 0L

    override fun onCreate() {
        super.onCreate()
        SupabaseService.init(this)
        if (DataBackend.useFirebase) {
            // Any failure in Firebase setup is swallowed, so startup continues. Firestore settings
            // must be applied before the instance is used elsewhere, which is why they come right
            // after initialization.
            runCatching {
                FirebaseApp.initializeApp(this)
                FirebaseFirestore.getInstance().setFirestoreSettings(
                    FirebaseFirestoreSettings.Builder()
                        .setLocalCacheSettings(
                            PersistentCacheSettings.newBuilder()
                                .setSizeBytes(100L * 1024L * 1024L)
                                .build(),
                        )
                        .build(),
                )
            }
        }
        if (BackendService.isConfigured()) {
            registerDefaultNetworkResumeCallback()
        }
        container = AppContainer(this)
    }

    private fun registerDefaultNetworkResumeCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    maybeEnqueueResumeAfterConnectivity()
                }
            }
        cm.registerDefaultNetworkCallback(cb)
    }

    /** Enqueues sync resume work at most once every 12 seconds. */
    private fun maybeEnqueueResumeAfterConnectivity() {
        synchronized(connectivityResumeThrottleLock) {
            val now = SystemClock.elapsedRealtime()
            // Example: if the last accepted event was at 5,000 ms, an event at 15,000 ms is
            // dropped (gap 10,000) and one at 17,000 ms proceeds.
            if (now - lastConnectivityResumeElapsed < 12_000L) return
            lastConnectivityResumeElapsed = now
        }
        // Enqueuing happens after the lock is released, so worker calls never run while it is
        // held.
        SaleSyncWorker.enqueueConnectivityResume(this)
        ClaimSyncWorker.enqueueConnectivityResume(this)
    }
}
