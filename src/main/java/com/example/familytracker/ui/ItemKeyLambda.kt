package com.example.familytracker.ui

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index must be in 0 until items.size, and each key must be unique.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
