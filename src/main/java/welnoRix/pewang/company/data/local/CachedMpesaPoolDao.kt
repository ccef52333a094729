/*
 * Room queries for the cached_mpesa_pool table: list all rows newest first, write batches that
 * replace rows with the same mpesaCode, and delete by code or by cache age.
 */
package welnoRix.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedMpesaPoolDao {
    @Query("SELECT * FROM cached_mpesa_pool ORDER BY receivedAt DESC")
    suspend fun all(): List<CachedMpesaPoolEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CachedMpesaPoolEntity>)

    @Query("DELETE FROM cached_mpesa_pool WHERE mpesaCode = :code")
    suspend fun delete(code: String)

    /**
     * Compares cachedAt, not receivedAt, so age is counted from when the row was cached; a row
     * whose cachedAt equals beforeMs is kept.
     */
    @Query("DELETE FROM cached_mpesa_pool WHERE cachedAt < :beforeMs")
    suspend fun pruneOlderThan(beforeMs: Long)
}
