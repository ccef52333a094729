package welnoRix.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Cached product row for offline access.
 *
 * The `photoUrlsJson` field holds a JSON list of photo URLs.
 */
@Entity(tableName = "cached_products")
data class CachedProductEntity(
  @PrimaryKey val id: String,
  val sku: String,
  val barcode: String?,
  val name: String,
  val department: String,
  val category: String,
  val shelfCode: String?,
  val costPrice: Long,
  val sellingPrice: Long,
  val photoUrl: String?,
  val photoUrlsJson: String? = null,
  val status: String,
  val updatedAt: String,
)
