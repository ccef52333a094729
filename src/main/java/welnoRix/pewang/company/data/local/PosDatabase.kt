/*
 * Room database for the offline sale and claim queues, the product and pool caches and locally
 * consumed amounts; get builds one shared instance on first use.
 */
package welnoRix.pewang.company.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        QueuedSaleEntity::class,
        QueuedMpesaClaimEntity::class,
        CachedProductEntity::class,
        CachedMpesaPoolEntity::class,
        LocalMpesaConsumedEntity::class,
    ],
    version = 8,
    exportSchema = false,
)
abstract class PosDatabase : RoomDatabase() {
    abstract fun queuedSales(): QueuedSaleDao
    abstract fun queuedMpesaClaims(): QueuedMpesaClaimDao
    abstract fun cachedProducts(): CachedProductDao
    abstract fun cachedMpesaPool(): CachedMpesaPoolDao
    abstract fun localMpesaConsumed(): LocalMpesaConsumedDao

    companion object {
        @Volatile private var instance: PosDatabase? = null

        /**
         * The volatile read skips locking once the instance is built; the second check stops two
         * threads from each building one.
         */
        fun get(context: Context): PosDatabase =
            instance ?: synchronized(this) {
                // The application context avoids holding an activity; with no migrations, a schema
                // version change wipes all tables, including unsynced queues.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PosDatabase::class.java,
                    "hazmypos.db",
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
