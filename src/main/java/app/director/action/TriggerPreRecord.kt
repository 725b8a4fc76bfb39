/*
 * Triggers a pre-record clip, then posts a runnable to the main looper so the callback receives
 * the clip path, or null when the trigger failed.
 */
package app.director.action

import android.os.Handler
import android.os.Looper

import app.compat.delegate.DispatchRunnable

import com.pridevia.app.ui.director.DirectorViewModel

import java.util.function.Consumer

internal suspend fun triggerPreRecord(viewModel: DirectorViewModel, callback: Consumer<String?>) {
    val clipPath = viewModel.recordingPlatform.triggerPreRecord().getOrNull()
    Handler(Looper.getMainLooper()).post(DispatchRunnable(callback, 24, clipPath))
}
