/*
 * Only logs the disconnected source id; it keeps no state.
 */
package com.pridevia.app.platform

private object SourceDisconnectedHandler : (Int) -> Unit {
    override fun invoke(srcId: Int) {
        android.util.Log.i("RemoteSource", "onSourceDisconnected: srcId=$srcId")
    }
}
