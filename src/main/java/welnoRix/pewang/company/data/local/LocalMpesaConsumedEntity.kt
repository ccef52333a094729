/*
 * Room row keyed by mpesaCode, holding the KES consumed locally, its checkout intent and sync
 * state.
 */
package welnoRix.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_mpesa_consumed")
data class LocalMpesaConsumedEntity(
    @PrimaryKey val mpesaCode: String,
    val consumedKes: Int,
    val checkoutIntentId: String,
    val synced: Boolean = false,
    val lastAttemptMs: Long,
)
