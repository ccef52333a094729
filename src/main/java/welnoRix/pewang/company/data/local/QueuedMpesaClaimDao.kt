/*
 * Room access to the queued claim table: it reads unsynced claims oldest first, totals pending KES
 * per code, inserts or replaces claims, records attempts and deletes them.
 */
package welnoRix.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QueuedMpesaClaimDao {
    @Query("select * from queued_mpesa_claims where status != 'synced' order by created_at asc")
    suspend fun pending(): List<QueuedMpesaClaimEntity>

    @Query(
        """
        select coalesce(sum(claim_amount_kes), 0)
        from queued_mpesa_claims
        where mpesa_code = :code and status != 'synced'
        """,
    )
    /**
     * coalesce gives 0 when no unsynced rows match; for example, pending claims of 300 and 200 for
     * one code return 500.
     */
    suspend fun pendingKesForCode(code: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: QueuedMpesaClaimEntity)

    /**
     * Attempts rises by one on every call, whatever status is set.
     */
    @Query("update queued_mpesa_claims set status = :status, last_error = :error, attempts = attempts + 1 where id = :id")
    suspend fun markAttempt(id: String, status: String, error: String?)

    @Query("delete from queued_mpesa_claims where id = :id")
    suspend fun delete(id: String)
}
