/*
 * Room access to the queued sale table: pending returns unsynced sales oldest first, the observe
 * queries emit again on every table change, and markAttempt and delete record outcomes.
 */
package welnoRix.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueuedSaleDao {
    @Query("select * from queued_sales where status != 'synced' order by created_at asc")
    suspend fun pending(): List<QueuedSaleEntity>

    /**
     * Newest first, and unlike pending it includes synced rows.
     */
    @Query("select * from queued_sales order by created_at desc")
    fun observeAll(): Flow<List<QueuedSaleEntity>>

    @Query("select count(*) from queued_sales where status != 'synced'")
    fun observePendingCount(): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: QueuedSaleEntity)

    /**
     * Attempts rises by one on every call.
     */
    @Query("update queued_sales set status = :status, last_error = :error, attempts = attempts + 1 where id = :id")
    suspend fun markAttempt(id: String, status: String, error: String?)

    @Query("delete from queued_sales where id = :id")
    suspend fun delete(id: String)
}
