/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.example.familytracker.ui

private class RoleAdminItemNoContentType : Function1<Any?, Unit?> {
    override fun invoke(item: Any?) = null
}
