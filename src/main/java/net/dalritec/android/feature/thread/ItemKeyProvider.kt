package net.dalritec.android.feature.thread

/**
 * A [kotlin.Function1] resolving the key of the timeline row at a given index.
 */
private class ItemKeyProvider(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException.
        return key(index, items[index])
    }
}
