/*
 * Room row for one sale awaiting sending, with intent, cashier, total and full JSON payload, plus
 * status and retry count.
 */
package welnoRix.pewang.company.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * totalMinor is stored in a column named total.
 */
@Entity(tableName = "queued_sales")
data class QueuedSaleEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "intent_id") val checkoutIntentId: String,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "cashier_id") val cashierId: String,
    @ColumnInfo(name = "total") val totalMinor: Long,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    val status: String = "pending",
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    val attempts: Int = 0,
)
