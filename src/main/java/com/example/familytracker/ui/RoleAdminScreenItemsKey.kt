/*
 * Turns an item-to-key function into an index-based key lookup; an out-of-range index throws.
 */
package com.example.familytracker.ui

private class RoleAdminScreenItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return item.let(key)
    }
}
