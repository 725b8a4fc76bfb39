/*
 * Runs one marquee frame: while the view is scrolling, it adds scrollSpeed to scrollOffset,
 * redraws and reposts itself after 16 ms.
 */
package com.pridevia.app.overlaylayer.widget

internal class ScrollAnimator(private val textView: BobOrientationTextView) : Runnable {
    override fun run() {
        if (textView.isScrolling) {
            // 更新滚动位置
            textView.scrollOffset += textView.scrollSpeed

            // 检查是否需要循环
            if (textView.scrollOffset > textView.textWidth + 50) {
                // 重置并重新开始
                textView.scrollOffset = 0f
                // Once the offset passes the text width plus the 50 px gap, it resets and a new
                // animator starts after scrollDelay; a 300 px wide text at speed 2 resets on the
                // 176th frame.
                textView.handler.postDelayed(
                    { textView.startScrollingAnimation() }, textView.scrollDelay
                )
            } else {
                // 继续滚动
                textView.postInvalidate()
                textView.handler.postDelayed(this, 16) // ~60fps
            }
        }
    }
}
