package com.example.familytracker.ui

/**
 * Callback that does nothing when invoked and just returns Unit.
 */
internal class NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
