/*
 * Returns the key the given function assigns to the item at an index.
 */
package com.example.familytracker.ui

private class RoleAdminItemKey(private val key: (Any?) -> Any, private val items: List<Any>) :
    Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
