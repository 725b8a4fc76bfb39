// Stand-in for the UVC library's IStatusCallback type, which UvcDexLoader preloads by name.
package com.jiangdg.uvc;

public interface IStatusCallback {
}
