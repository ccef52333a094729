package welnoRix.pewang.company.data.local

interface LocalMpesaConsumedDao {
    suspend fun upsert(item: LocalMpesaConsumedEntity)

    suspend fun find(code: String): LocalMpesaConsumedEntity?

    suspend fun all(): List<LocalMpesaConsumedEntity>

    /**
     * Takes the code string used by find, not an entity.
     */
    suspend fun markSynced(code: String)
}
