/*
 * Holds the app's shared dependencies. The auth, user and store-config repositories and the
 * integrations API are built eagerly with the container. The database, stores, preferences,
 * printer and the repositories that need them are lazy. Touching one lazy member can build a
 * chain: productAdminRepository creates productRepository, which opens the database and
 * catalogPrefs. Kotlin's default lazy is synchronized, so each is created once even when first
 * accessed from several threads.
 */
package welnoRix.pewang.company.data

import android.content.Context
import welnoRix.pewang.company.data.integration.HazmyIntegrationsApi
import welnoRix.pewang.company.data.local.CatalogPrefs
import welnoRix.pewang.company.data.local.HeldOrdersStore
import welnoRix.pewang.company.data.local.PosDatabase
import welnoRix.pewang.company.data.local.SessionStore
import welnoRix.pewang.company.data.repository.AuthRepository
import welnoRix.pewang.company.data.repository.MpesaPoolRepository
import welnoRix.pewang.company.data.repository.ProductAdminRepository
import welnoRix.pewang.company.data.repository.ProductRepository
import welnoRix.pewang.company.data.repository.SaleRepository
import welnoRix.pewang.company.data.repository.StoreConfigRepository
import welnoRix.pewang.company.data.repository.UserRepository
import welnoRix.pewang.company.printing.BluetoothPrinterManager

class AppContainer(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so an Activity passed in is not
     * retained.
     */
    val appContext: Context = context.applicationContext

    /** Room is initialized on first access — not during [welnoRix.pewang.company.HazmyPosApp.onCreate]. */
    val database: PosDatabase by lazy { PosDatabase.get(appContext) }

    /** Created on first access. */
    val sessionStore: SessionStore by lazy { SessionStore(appContext) }

    val authRepository = AuthRepository()
    val userRepository = UserRepository()
    val storeConfigRepository = StoreConfigRepository()
    /**
     * Shares the same authRepository instance that the container exposes.
     */
    val integrationsApi = HazmyIntegrationsApi(authRepository)

    /** Catalog cache preferences, created on first access. */
    private val catalogPrefs: CatalogPrefs by lazy { CatalogPrefs(appContext) }

    /** Parked orders store, created on first access. */
    val heldOrdersStore: HeldOrdersStore by lazy { HeldOrdersStore(appContext) }

    val productRepository: ProductRepository by lazy {
        ProductRepository(database.cachedProducts(), catalogPrefs)
    }

    val productAdminRepository: ProductAdminRepository by lazy {
        ProductAdminRepository(productRepository, authRepository)
    }

    val saleRepository: SaleRepository by lazy {
        SaleRepository(database.queuedSales())
    }

    /**
     * Draws three DAOs from the same database instance and uses the eager integrationsApi.
     */
    val mpesaPoolRepository: MpesaPoolRepository by lazy {
        MpesaPoolRepository(
            database.cachedMpesaPool(),
            database.queuedMpesaClaims(),
            database.localMpesaConsumed(),
            integrationsApi,
        )
    }

    /** [BluetoothPrinterManager] for the app [Context], created on first access. */
    val printer: BluetoothPrinterManager by lazy {
        BluetoothPrinterManager.get(appContext)
    }
}
