/*
 * Possible results of the check; Checking is the initial value, never reported.
 */
package com.quanonix.mobileinspector.keytest

sealed interface SupportedState {
    object Checking : SupportedState
    object Supported : SupportedState
    object NotSupport : SupportedState
}
