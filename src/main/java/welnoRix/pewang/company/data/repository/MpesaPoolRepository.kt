/*
 * Keeps this device's view of a pool of incoming M-Pesa payments and lets a checkout claim part of
 * a payment's balance. Reading and claiming both try the Hazmy relay with a bearer token first,
 * then a ready ConfirmApp configuration, and only then fall back to local state. Three local
 * stores are shared: a cached copy of the pool, a per-code ledger of what this device has
 * consumed, and a queue of claims made while offline. Every remote pool list is reduced by queued
 * claims before it is returned and cached. Queued claims must later be replayed through
 * flushQueuedClaims, which calls postClaim with queueing disabled so that nothing is recorded
 * twice.
 */
package welnoRix.pewang.company.data.repository

import welnoRix.pewang.company.data.integration.ConfirmAppDirectApi
import welnoRix.pewang.company.data.integration.ConfirmPaymentRow
import welnoRix.pewang.company.data.integration.HazmyIntegrationsApi
import welnoRix.pewang.company.data.integration.inboxEligibleRows
import welnoRix.pewang.company.data.local.CachedMpesaPoolDao
import welnoRix.pewang.company.data.local.CachedMpesaPoolEntity
import welnoRix.pewang.company.data.local.LocalMpesaConsumedDao
import welnoRix.pewang.company.data.local.LocalMpesaConsumedEntity
import welnoRix.pewang.company.data.local.QueuedMpesaClaimDao
import welnoRix.pewang.company.data.local.QueuedMpesaClaimEntity
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.model.resolvedHazmyApiBaseUrl
import welnoRix.pewang.company.data.util.Ids

/**
 * The live M-Pesa payment pool, reachable through the Hazmy API relay or
 * ConfirmApp directly, with a local cache, local consumption tracking and
 * an offline claim queue.
 */
class MpesaPoolRepository(
    private val poolCache: CachedMpesaPoolDao,
    private val queuedClaims: QueuedMpesaClaimDao,
    private val localConsumed: LocalMpesaConsumedDao,
    private val integrationsApi: HazmyIntegrationsApi,
    private val confirmAppApi: ConfirmAppDirectApi = ConfirmAppDirectApi(integrationsApi),
) {
    /** Fetch the live pool: Hazmy API first, then ConfirmApp directly, then the local cache. */
    suspend fun fetchLive(
        storeConfig: StoreConfig,
        bearer: String?,
        limit: Int = 50,
    ): MpesaPoolFetchResult {
        // The same fallback base is used in postClaim, so fetching and claiming reach the same
        // relay.
        val base = storeConfig.resolvedHazmyApiBaseUrl("https://store.example")

        // The relay is tried only when both a token and a base URL are present; otherwise control
        // goes straight to ConfirmApp.
        if (!bearer.isNullOrBlank() && base.isNotBlank()) {
            val hazmy = integrationsApi.postConfirmLive(base, bearer, limit)
            if (hazmy.isSuccess) {
                // Only the first element of the relay's result pair is used as the row list.
                val rows = applyLocalConsumption(hazmy.getOrThrow().first)
                cacheRows(rows)
                return MpesaPoolFetchResult(rows, MpesaPoolSource.HazmyApi, null)
            }
        }

        // A relay failure is not returned to the caller; it simply moves on to the direct
        // ConfirmApp call.
        val confirmCfg = storeConfig.confirmApp
        if (confirmCfg.isReady()) {
            val direct = confirmAppApi.getLive(confirmCfg, limit)
            if (direct.isSuccess) {
                val rows = applyLocalConsumption(direct.getOrThrow())
                cacheRows(rows)
                // The warning appears only when the relay was actually attempted and failed, not
                // when it was skipped for lack of a token or URL.
                val warn = if (base.isNotBlank() && !bearer.isNullOrBlank()) {
                    "Using ConfirmApp directly — Hazmy API was unreachable."
                } else {
                    null
                }
                return MpesaPoolFetchResult(rows, MpesaPoolSource.ConfirmAppDirect, warn)
            }
        }

        // When both remote paths fail, the cache is read; both branches below report CachedOffline
        // and differ only in rows and warning.
        val cached = loadCachedRows()
        return if (cached.isNotEmpty()) {
            MpesaPoolFetchResult(
                rows = cached,
                source = MpesaPoolSource.CachedOffline,
                warning = "Showing cached M-Pesa pool (offline). Claims will sync when online.",
            )
        } else {
            MpesaPoolFetchResult(
                rows = emptyList(),
                source = MpesaPoolSource.CachedOffline,
                warning = "No cached payments — connect to load the M-Pesa pool.",
            )
        }
    }

    /**
     * Claim [claimAmountKes] of a pool payment against a checkout/order.
     *
     * Strategy: remote through the Hazmy relay, then ConfirmApp directly; on
     * success the claim is recorded locally. A payment that the relay or
     * ConfirmApp reports as already fully claimed is refused. If remote fails
     * otherwise and [allowOfflineQueue] is true, the claim is queued for
     * [flushQueuedClaims] and recorded locally as not yet synced; a queued claim
     * replayed with [allowOfflineQueue] false was recorded when it was queued.
     */
    suspend fun postClaim(
        storeConfig: StoreConfig,
        bearer: String?,
        mpesaCode: String,
        orderNumber: String,
        reference: String,
        claimAmountKes: Int,
        checkoutIntentId: String,
        allowOfflineQueue: Boolean = true,
    ): Result<Unit> {
        // Normalising the code, for example " abc123 " to "ABC123", keeps it matching the keys
        // written by cacheRows and the consumption ledger.
        val code = mpesaCode.trim().uppercase()
        val base = storeConfig.resolvedHazmyApiBaseUrl("https://store.example")

        // The relay attempt mirrors fetchLive; if it fails for any other reason, control falls
        // through to ConfirmApp.
        if (!bearer.isNullOrBlank() && base.isNotBlank()) {
            val remote = integrationsApi.postConfirmClaim(
                base, bearer, code, orderNumber, reference, claimAmountKes,
            )
            if (remote.isSuccess) {
                // Skipped on replay (allowOfflineQueue false), because the claim was already added
                // to the ledger and cache when it was queued.
                if (allowOfflineQueue) recordLocalConsumption(code, claimAmountKes, checkoutIntentId, synced = true)
                return remote
            }
            // A fully-claimed refusal is final: the code is marked used up and dropped from the
            // cache, and no queueing happens.
            if (remote.saysFullyClaimed()) {
                markFullyConsumed(code, checkoutIntentId)
                return remote
            }
        }

        val confirmCfg = storeConfig.confirmApp
        if (confirmCfg.isReady()) {
            val direct = confirmAppApi.postClaim(
                confirmCfg, code, orderNumber, reference, claimAmountKes,
            )
            if (direct.isSuccess) {
                if (allowOfflineQueue) recordLocalConsumption(code, claimAmountKes, checkoutIntentId, synced = true)
                return direct
            }
            if (direct.saysFullyClaimed()) {
                markFullyConsumed(code, checkoutIntentId)
                return direct
            }
        }

        // A replayed claim that fails again returns this failure, so flushQueuedClaims does not
        // queue a duplicate.
        if (!allowOfflineQueue) {
            return Result.failure(
                Exception("Could not claim payment — no network and offline queue is disabled."),
            )
        }
        // Queueing and recording together make the claim show up immediately in
        // applyLocalConsumption and the cached remaining amount.
        queueClaim(code, orderNumber, reference, claimAmountKes, checkoutIntentId)
        recordLocalConsumption(code, claimAmountKes, checkoutIntentId, synced = false)
        return Result.success(Unit)
    }

    /**
     * Replays every pending queued claim once and returns how many succeeded; a failed claim that
     * is not terminal stays queued for the next call.
     */
    suspend fun flushQueuedClaims(storeConfig: StoreConfig, bearer: String?): Int {
        var synced = 0
        for (row in queuedClaims.pending()) {
            val res = postClaim(
                storeConfig = storeConfig,
                bearer = bearer,
                mpesaCode = row.mpesaCode,
                orderNumber = row.orderNumber,
                reference = row.reference,
                claimAmountKes = row.claimAmountKes,
                checkoutIntentId = row.checkoutIntentId,
                allowOfflineQueue = false,
            )
            if (res.isSuccess) {
                queuedClaims.delete(row.id)
                // The ledger row for this code was written with synced false when the claim was
                // queued; this flips it once the server has accepted it.
                localConsumed.markSynced(row.mpesaCode)
                synced += 1
            } else {
                val msg = res.exceptionOrNull()?.message
                // A claim is treated as terminal when the payment is fully claimed or the error
                // message contains "not found"; retrying would give the same answer.
                val terminal = res.saysFullyClaimed() ||
                    msg?.contains("not found", ignoreCase = true) == true
                // The attempt is logged with its status and message; a terminal row is then
                // deleted, while a pending row remains for the next flush.
                queuedClaims.markAttempt(row.id, if (terminal) "conflict" else "pending", msg)
                if (terminal) queuedClaims.delete(row.id)
            }
        }
        return synced
    }

    /**
     * Writes remote rows into the cache keyed by normalised code; rows with no code are skipped.
     */
    private suspend fun cacheRows(rows: List<ConfirmPaymentRow>) {
        if (rows.isEmpty()) return
        val now = System.currentTimeMillis()
        val entities = rows.mapNotNull { row ->
            val code = row.mpesaCode?.trim()?.uppercase().orEmpty()
            if (code.isEmpty()) return@mapNotNull null
            CachedMpesaPoolEntity(
                mpesaCode = code,
                amountKes = row.amountKes ?: 0,
                remainingKes = row.remainingKes ?: row.amountKes ?: 0,
                senderName = row.senderName,
                senderPhone = row.senderPhone,
                status = row.status,
                receivedAt = row.receivedAt,
                cachedAt = now,
            )
        }
        // Upsert by code replaces an older copy of the same payment rather than adding a second
        // one.
        poolCache.upsertAll(entities)
        // Pruning uses the same timestamp as the rows just written, so they survive while rows not
        // refreshed for 36 hours (129,600,000 ms) are removed.
        poolCache.pruneOlderThan(now - CACHE_TTL_MS)
    }

    /**
     * Serves the offline pool; a stored amount of 0 is turned back into null.
     */
    private suspend fun loadCachedRows(): List<ConfirmPaymentRow> {
        val rows = poolCache.all().map { entity ->
            ConfirmPaymentRow(
                mpesaCode = entity.mpesaCode,
                amountKes = entity.amountKes.takeIf { it > 0 },
                remainingKes = entity.remainingKes,
                senderName = entity.senderName,
                senderPhone = entity.senderPhone,
                status = entity.status,
                receivedAt = entity.receivedAt,
            )
        }
        // The cache already holds what is left after this device's claims (cacheRows and
        // updateCachedRemaining), so nothing is subtracted again.
        return inboxEligibleRows(rows)
    }

    /**
     * Subtracts this device's queued claims from each remote row and drops rows with nothing left,
     * normalising codes on the way.
     */
    private suspend fun applyLocalConsumption(rows: List<ConfirmPaymentRow>): List<ConfirmPaymentRow> {
        // The ledger is only consulted for the fully-consumed marker, since synced claims are
        // already reflected in the server's remaining figure.
        val consumed = localConsumed.all().associateBy { it.mpesaCode }
        // Queued claims are summed per code, so two queued claims of 300 and 200 against one code
        // subtract 500.
        val pending = queuedClaims.pending()
            .groupBy { it.mpesaCode }
            .mapValues { (_, claims) -> claims.sumOf { it.claimAmountKes } }

        return rows.mapNotNull { row ->
            val code = row.mpesaCode?.trim()?.uppercase().orEmpty()
            if (code.isEmpty()) return@mapNotNull null
            // A missing remaining balance falls back to the full amount, and then to 0.
            val baseRemaining = row.remainingKes ?: row.amountKes ?: 0
            // The server's remaining already counts synced claims, so only queued claims come off
            // it; a code marked fully consumed (markFullyConsumed) shows nothing left.
            val fullyConsumed = (consumed[code]?.consumedKes ?: 0) >= FULLY_CONSUMED_KES
            // Example: the server reports 1000 remaining and 500 is queued, so 500 is shown; for a
            // fully consumed code, localClaimed equals 1000 and the row disappears.
            val localClaimed = if (fullyConsumed) baseRemaining else pending[code] ?: 0
            val effectiveRemaining = (baseRemaining - localClaimed).coerceAtLeast(0)
            // Rows with zero or less left are removed rather than shown with a zero balance.
            if (effectiveRemaining <= 0) return@mapNotNull null
            row.copy(remainingKes = effectiveRemaining)
        }
    }

    /**
     * Adds a claim to the running per-code ledger and reduces the cached balance by the same
     * amount.
     */
    private suspend fun recordLocalConsumption(
        mpesaCode: String,
        claimAmountKes: Int,
        checkoutIntentId: String,
        synced: Boolean,
    ) {
        val existing = localConsumed.find(mpesaCode)
        // Claims accumulate per code: 300 and then 200 leave a ledger total of 500.
        val newTotal = (existing?.consumedKes ?: 0) + claimAmountKes
        localConsumed.upsert(
            LocalMpesaConsumedEntity(
                mpesaCode = mpesaCode,
                consumedKes = newTotal,
                checkoutIntentId = checkoutIntentId,
                synced = synced,
                lastAttemptMs = System.currentTimeMillis(),
            ),
        )
        // Keeps the offline cache in step, so loadCachedRows never has to subtract claims itself.
        updateCachedRemaining(mpesaCode, claimAmountKes)
    }

    /**
     * Overwrites any running total with the fully-consumed marker, so applyLocalConsumption hides
     * the code even if a remote list still includes it.
     */
    private suspend fun markFullyConsumed(mpesaCode: String, checkoutIntentId: String) {
        localConsumed.upsert(
            LocalMpesaConsumedEntity(
                mpesaCode = mpesaCode,
                consumedKes = FULLY_CONSUMED_KES,
                checkoutIntentId = checkoutIntentId,
                synced = true,
                lastAttemptMs = System.currentTimeMillis(),
            ),
        )
        poolCache.delete(mpesaCode)
    }

    /**
     * Example: a cached balance of 500 and a claim of 700 clamp to 0, so the row is deleted rather
     * than kept at zero.
     */
    private suspend fun updateCachedRemaining(mpesaCode: String, claimAmountKes: Int) {
        // Scans the whole cache for the code; nothing is done if the payment was never cached.
        val cached = poolCache.all().firstOrNull { it.mpesaCode == mpesaCode } ?: return
        val nextRemaining = (cached.remainingKes - claimAmountKes).coerceAtLeast(0)
        if (nextRemaining <= 0) {
            poolCache.delete(mpesaCode)
        } else {
            poolCache.upsertAll(listOf(cached.copy(remainingKes = nextRemaining)))
        }
    }

    /**
     * Each queued claim gets a fresh id, so repeated claims on the same code are stored as
     * separate rows and summed later.
     */
    private suspend fun queueClaim(
        mpesaCode: String,
        orderNumber: String,
        reference: String,
        claimAmountKes: Int,
        checkoutIntentId: String,
    ) {
        queuedClaims.upsert(
            QueuedMpesaClaimEntity(
                id = Ids.makeId("claimq"),
                mpesaCode = mpesaCode,
                orderNumber = orderNumber,
                reference = reference,
                claimAmountKes = claimAmountKes,
                checkoutIntentId = checkoutIntentId,
                createdAt = Ids.nowIso(),
            ),
        )
    }

    /** The relay and ConfirmApp both refuse a used-up payment with this message. */
    private fun Result<Unit>.saysFullyClaimed(): Boolean =
        exceptionOrNull()?.message.orEmpty().contains("already fully claimed", ignoreCase = true)

    /**
     * FULLY_CONSUMED_KES is 1,073,741,823, well above any real payment balance.
     */
    companion object {
        /** Recorded for a code reported fully claimed; large enough that no remaining balance is ever shown. */
        private const val FULLY_CONSUMED_KES = Int.MAX_VALUE / 2

        /** Cached pool rows older than this are pruned. */
        private const val CACHE_TTL_MS = 36L * 60L * 60L * 1000L
    }
}
