// Stand-in for the UVC library's IFrameCallback type, which UvcDexLoader preloads by name.
package com.jiangdg.uvc;

public interface IFrameCallback {
}
