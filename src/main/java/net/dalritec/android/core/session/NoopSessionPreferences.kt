/*
 * Satisfies SessionPreferences with a clear that has no effect.
 */
package net.dalritec.android.core.session

object NoopSessionPreferences : SessionPreferences {
    override fun clear() = Unit
}
