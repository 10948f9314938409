/*
 * Stateless no-argument callback whose invocation has no effect, usable wherever a handler is
 * required.
 */
package com.example.familytracker.ui

internal object DoNothingAction : Function0<Unit> {
    override fun invoke() {
    }
}
