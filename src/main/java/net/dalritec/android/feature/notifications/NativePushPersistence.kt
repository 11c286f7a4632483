package net.dalritec.android.feature.notifications

interface NativePushPersistence {
    /**
     * The return type is non-null, so a state must come back even when nothing was stored.
     */
    fun read(): NativePushLedgerState
    fun write(state: NativePushLedgerState): Boolean
}
