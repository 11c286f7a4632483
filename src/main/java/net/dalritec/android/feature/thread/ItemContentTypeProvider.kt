package net.dalritec.android.feature.thread

/**
 * A [kotlin.Function1] selecting the lazy-list item content type of the timeline row at a given
 * index.
 */
private class ItemContentTypeProvider(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Every row has a null content type; the lookup only checks the index.
        items[index]
        // One shared null type lets any row's composition be reused for any other row.
        return null
    }
}
