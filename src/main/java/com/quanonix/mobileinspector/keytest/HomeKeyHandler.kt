/*
 * Detects whether a bottom navigation bar is present. It asks the window to lay out behind the
 * navigation bar, then reads the bottom inset the view receives. Building the handler hides the
 * navigation bar and installs an insets listener. Each insets pass sets the state flow, restores
 * the saved system UI flags and passes the result to the SupportedCallback on the main dispatcher.
 * Below API 28 it reports Supported at once and leaves the window alone, and close() removes the
 * listener.
 */
package com.quanonix.mobileinspector.keytest

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.view.View
import android.view.WindowInsets
import com.quanonix.functiontest.utility.assistant.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * To determine whether the program can capture Home key press event(Include virtual navigation),
 * 判斷是否能攔截到 Home Key
 */
class HomeKeyHandler(
    var activity: Activity,
    var view: View,
    val callback: SupportedCallback
) : CoroutineScope {
    /**
     * Parent of the coroutines launched from the insets listener, combined with the main
     * dispatcher below.
     */
    private val job = Job()
    /**
     * Decor view flags saved by hideNavigation so showNavigation can put them back; stays 0 below
     * API 28.
     */
    var originalSystemUiVisibility = 0

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    //region State handler

    private val stateFlow = MutableStateFlow<SupportedState>(SupportedState.Checking)
    internal val supportedState: StateFlow<SupportedState> = stateFlow.asStateFlow()

    /**
     * The check starts as soon as the handler exists, and the state stays Checking until insets
     * arrive.
     */
    init {
        updateSupportState()
    }

    private fun updateSupportState() {
        Logger.d(TAG, "updateSupportState")
        hideNavigation()
        setWindowsInsetListener(view)
    }

    private fun hideNavigation() {
        if (isSupportNavigatorBar()) {
            originalSystemUiVisibility = activity.window.decorView.systemUiVisibility
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }

    @TargetApi(VERSION_CODES.P)
    private fun setWindowsInsetListener(view: View) {
        if (isSupportNavigatorBar()) {
            view.applyWindowInsetsCallback()
        } else {
            callback(SupportedState.Supported)
        }
    }

    @TargetApi(VERSION_CODES.P)
    private fun View.applyWindowInsetsCallback() {
        Logger.d(TAG, "applyWindowInsetsCallback")
        setOnApplyWindowInsetsListener { _, insets ->
            Logger.d(TAG, "systemWindowInsetBottom= ${insets.systemWindowInsetBottom}")
            launch {
                stateFlow.value = when {
                    // A bottom inset of 48 or exactly 60 gives NotSupport; 126 gives Supported.
                    insets.systemWindowInsetBottom <= MIN_NAVIGATION_BAR_HEIGHT -> SupportedState.NotSupport
                    else -> SupportedState.Supported
                }
                yield()
                Logger.d(TAG, "supportedState= ${supportedState.value}")
                callback(supportedState.value)
            }
            // Runs before the launched block, because Dispatchers.Main queues that block until
            // this listener returns.
            showNavigation()

            // The insets are returned consumed so child views do not receive them again.
            if (VERSION.SDK_INT >= VERSION_CODES.R) {
                WindowInsets.CONSUMED
            } else {
                insets.consumeSystemWindowInsets()
            }
        }
    }
    //endregion

    fun close() = view.run {
        if (VERSION.SDK_INT >= VERSION_CODES.P) {
            setOnApplyWindowInsetsListener(null)
        }
    }

    private fun showNavigation() {
        activity.window.decorView.systemUiVisibility = originalSystemUiVisibility
    }

    internal fun callback(it: SupportedState) {
        Logger.d(TAG, "callback: $it")
        // Checking is never forwarded, so the callback only hears a final answer.
        if (it != SupportedState.Checking) {
            callback.isSupported(it)
        }
    }

    private fun isSupportNavigatorBar(): Boolean {
        return VERSION.SDK_INT >= VERSION_CODES.P
    }

    companion object {
        val TAG: String = HomeKeyHandler::class.java.simpleName
        const val MIN_NAVIGATION_BAR_HEIGHT = 60
    }
}
