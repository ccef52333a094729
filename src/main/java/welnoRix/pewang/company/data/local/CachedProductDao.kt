/*
 * Room queries for the cached_products table: active products (status other than 'discontinued')
 * as an observable list, their departments and their count, plus lookup by id, replace-on-conflict
 * writes and a full clear.
 */
package welnoRix.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CachedProductDao {
    /**
     * Room re-emits this list whenever the table changes, so upserts and clear reach observers
     * without a new query.
     */
    @Query("SELECT * FROM cached_products WHERE status != 'discontinued' ORDER BY name ASC")
    fun observeActive(): Flow<List<CachedProductEntity>>

    @Query("SELECT * FROM cached_products WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): CachedProductEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CachedProductEntity>)

    @Query("DELETE FROM cached_products")
    suspend fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CachedProductEntity)

    /**
     * Returns the department column, not category, listing each value once in ascending order.
     */
    @Query("SELECT DISTINCT department FROM cached_products WHERE status != 'discontinued' ORDER BY department ASC")
    suspend fun distinctCategories(): List<String>

    @Query("SELECT COUNT(*) FROM cached_products WHERE status != 'discontinued'")
    suspend fun count(): Int
}
