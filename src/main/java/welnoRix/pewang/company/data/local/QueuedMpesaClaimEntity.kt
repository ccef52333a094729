/*
 * Room row for one queued KES claim against an mpesa code for an order, tracking status, last
 * error and attempts until synced.
 */
package welnoRix.pewang.company.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Status defaults to pending; the DAO treats every value other than synced as outstanding.
 */
@Entity(tableName = "queued_mpesa_claims")
data class QueuedMpesaClaimEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "mpesa_code") val mpesaCode: String,
    @ColumnInfo(name = "order_number") val orderNumber: String,
    val reference: String,
    @ColumnInfo(name = "claim_amount_kes") val claimAmountKes: Int,
    @ColumnInfo(name = "checkout_intent_id") val checkoutIntentId: String,
    val status: String = "pending",
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    val attempts: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: String,
)
