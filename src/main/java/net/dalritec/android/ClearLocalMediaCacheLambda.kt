/*
 * Clears the media cache and wraps its result, or any exception, in a Result.
 */
package net.dalritec.android

internal class ClearLocalMediaCacheLambda(
    private val appGraph: AndroidAppGraph,
) {
    suspend fun run(): Result<Int> =
        runCatching {
            appGraph.clearMediaCache()
        }
}
