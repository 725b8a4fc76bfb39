// Stand-in for the UVC library's IButtonCallback type, which UvcDexLoader preloads by name.
package com.jiangdg.uvc;

public interface IButtonCallback {
}
