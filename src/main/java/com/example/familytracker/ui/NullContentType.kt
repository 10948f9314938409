package com.example.familytracker.ui

// Default content type for lazy list items: no item has a content type.
internal class NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so items are not told apart by type.
     */
    override operator fun invoke(item: Any?): Any? = null

    companion object {
        /**
         * Exposes one shared instance as a static field for Java callers.
         */
        @JvmField
        val INSTANCE = NullContentType()
    }
}
