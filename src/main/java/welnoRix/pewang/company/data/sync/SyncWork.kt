package welnoRix.pewang.company.data.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Sync work runs only with a network. */
internal val onlineOnly = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

/** Every 15 minutes (WorkManager's shortest period); an existing schedule is kept. */
internal inline fun <reified W : ListenableWorker> schedulePeriodicSync(context: Context, name: String) {
    val request = PeriodicWorkRequestBuilder<W>(15, TimeUnit.MINUTES).setConstraints(onlineOnly).build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
}

/** One run as soon as the network is back; a waiting one is replaced. */
internal inline fun <reified W : ListenableWorker> enqueueSyncNow(context: Context, name: String) {
    val request = OneTimeWorkRequestBuilder<W>().setConstraints(onlineOnly).build()
    WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
}
