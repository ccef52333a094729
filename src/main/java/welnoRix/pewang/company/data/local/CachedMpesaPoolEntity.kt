package welnoRix.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached M‑Pesa pool transaction.
 */
@Entity(tableName = "cached_mpesa_pool")
data class CachedMpesaPoolEntity(
    @PrimaryKey val mpesaCode: String,
    val amountKes: Int,
    val remainingKes: Int,
    val senderName: String?,
    val senderPhone: String?,
    val status: String?,
    val receivedAt: String?,
    val cachedAt: Long,
)
