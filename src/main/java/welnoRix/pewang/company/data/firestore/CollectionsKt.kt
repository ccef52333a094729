@file:JvmName("CollectionsKt")

package welnoRix.pewang.company.data.firestore

/**
 * JvmName makes this top-level constant visible from Java on class CollectionsKt.
 */
const val STORE_CONFIG_DOC_ID = "store_config"
