/*
 * Turns an item-to-content-type function into an index lookup over items; an index outside the
 * list throws.
 */
package com.example.familytracker.ui

private class RoleAdminScreenItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return item.let(contentType)
    }
}
