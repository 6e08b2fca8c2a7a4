/*
 * Receives HomeKeyHandler's final answer on whether Home presses can be detected.
 */
package com.quanonix.mobileinspector.keytest

interface SupportedCallback {
    fun isSupported(state: SupportedState)
}
