package com.example.familytracker.ui

// Maps a lazy list index to the content type of the item at that index.
internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must be in 0 until items.size. The type may be null.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
