/*
 * Room DAO over local_mpesa_consumed, which tracks M-Pesa codes with a synced flag.
 */
package welnoRix.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalMpesaConsumedDao {
    /**
     * On a conflicting key, the existing row is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: LocalMpesaConsumedEntity)

    /**
     * Returns null if no row has this code.
     */
    @Query("select * from local_mpesa_consumed where mpesaCode = :code")
    suspend fun find(code: String): LocalMpesaConsumedEntity?

    @Query("select * from local_mpesa_consumed")
    suspend fun all(): List<LocalMpesaConsumedEntity>

    /**
     * Has no effect when the code is absent.
     */
    @Query("update local_mpesa_consumed set synced = 1 where mpesaCode = :code")
    suspend fun markSynced(code: String)
}
