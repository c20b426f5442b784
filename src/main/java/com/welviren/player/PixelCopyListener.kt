/*
 * Completes a suspended capture with the PixelCopy result. On success the copied bitmap resumes
 * the waiter; on any other result, the activity's software capture of the WebView is used instead.
 */
package com.welviren.player

import android.graphics.Bitmap
import android.view.PixelCopy
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class PixelCopyListener(
        private val cont: CancellableContinuation<Bitmap>,
        private val bitmap: Bitmap,
        private val activity: MainActivity
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(result: Int) {
        // A cancelled waiter will never take the bitmap, so it is recycled here to free its
        // memory.
        if (cont.isCancelled) {
            bitmap.recycle()
            return
        }

        if (result == PixelCopy.SUCCESS) {
            cont.resume(bitmap)
        } else {
            // 回退到软件截图
            val fallback = activity.captureWebViewSoftware(bitmap)
            cont.resume(fallback)
        }
    }
}
