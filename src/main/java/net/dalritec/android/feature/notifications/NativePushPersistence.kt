package net.dalritec.android.feature.notifications

interface NativePushPersistence {
    /**
     * Null when nothing was stored or the stored state cannot be read.
     */
    fun read(): NativePushLedgerState?
    fun write(state: NativePushLedgerState): Boolean
}
