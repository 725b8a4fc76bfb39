/*
 * Answers every source connection by logging the slot, device name and type, and returning the
 * same Android Surface given at construction.
 */
package com.pridevia.app.platform

private class SourceConnectedHandler(
    private val surface: android.view.Surface
) : (Int, String, String) -> android.view.Surface {
    override fun invoke(slot: Int, devName: String, srcType: String): android.view.Surface {
        android.util.Log.i("RemoteSource", "onSourceConnected: srcId=$slot dev=$devName type=$srcType")
        return surface
    }
}
