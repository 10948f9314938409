/*
 * Returns the content type the given function assigns to the item at an index.
 */
package com.example.familytracker.ui

private class RoleAdminItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
