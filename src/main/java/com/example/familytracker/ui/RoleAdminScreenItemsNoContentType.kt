/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.familytracker.ui

private object RoleAdminScreenItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
