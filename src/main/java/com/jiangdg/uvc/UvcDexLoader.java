/*
 * Copies four DEX files from the APK assets into app-private storage. It then builds a
 * DexClassLoader over them, with the app's native library directory and the app class loader as
 * parent, and exposes reflective access to the UVCCamera class they contain. init must succeed
 * before the other methods are used. It fills the static loader and class fields that
 * getDexClassLoader, getUVCCameraClass, loadNativeLibraries and createUVCCamera read.
 * loadNativeLibraries eagerly initializes the camera class and three callback types.
 * createUVCCamera instantiates the camera through its no-argument constructor.
 */
package com.jiangdg.uvc;

import android.content.Context;
import android.content.res.AssetManager;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 从 APK assets 中的 4 个 DEX 文件加载 UVC 类
 */
public class UvcDexLoader {

    /**
     * Stays null until init builds the loader. Once set, it makes later init calls return
     * immediately.
     */
    private static DexClassLoader sDexLoader;
    private static Class<?> sUVCCameraClass;

    public static void init(Context context) {
        if (sDexLoader != null) return;
        try {
            File dexDir = new File(context.getFilesDir(), "uvc_dex");
            dexDir.mkdirs();

            AssetManager am = context.getAssets();
            StringBuilder dexPaths = new StringBuilder();

            String[] dexFiles = {"uvc_classes2.dex", "uvc_classes3.dex",
                    "uvc_classes4.dex", "uvc_classes5.dex"};
            for (String dexName : dexFiles) {
                File outFile = new File(dexDir, dexName);
                // An earlier run left this copy read-only, so it is deleted first. Without that,
                // opening it for writing would fail, and the copy is refreshed from the current
                // assets on each init.
                if (outFile.exists()) outFile.delete();
                try (InputStream is = am.open("uvc_dex/" + dexName);
                     FileOutputStream fos = new FileOutputStream(outFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) > 0) fos.write(buf, 0, len);
                }
                // Recent Android versions refuse to load dynamically loaded DEX files that are
                // still writable.
                outFile.setReadOnly();
                // Joins the paths with the platform separator, for example
                // "…/uvc_classes2.dex:…/uvc_classes3.dex", the list form DexClassLoader expects.
                if (dexPaths.length() > 0) dexPaths.append(File.pathSeparator);
                dexPaths.append(outFile.getAbsolutePath());
            }

            File optDir = new File(context.getCodeCacheDir(), "uvc_opt");
            optDir.mkdirs();
            // Passing the app's native library directory lets classes from these DEX files load
            // bundled .so libraries.
            String libPath = context.getApplicationInfo().nativeLibraryDir;

            sDexLoader = new DexClassLoader(
                    dexPaths.toString(),
                    optDir.getAbsolutePath(),
                    libPath,
                    context.getClassLoader()
            );

            // loadClass does not run static initializers. loadNativeLibraries uses Class.forName
            // with initialize=true for that.
            sUVCCameraClass = sDexLoader.loadClass("com.jiangdg.uvc.UVCCamera");
        } catch (Exception e) {
            // Missing assets, I/O errors and class lookup failures all surface as an unchecked
            // exception that wraps the cause.
            throw new RuntimeException("Failed to init UVC DEX loader", e);
        }
    }

    public static DexClassLoader getDexClassLoader() {
        if (sDexLoader == null) throw new IllegalStateException("Call UvcDexLoader.init() first");
        return sDexLoader;
    }

    public static Class<?> getUVCCameraClass() {
        if (sUVCCameraClass == null) throw new IllegalStateException("Call UvcDexLoader.init() first");
        return sUVCCameraClass;
    }

    /** 创建 UVCCamera 实例 */
    public static Object createUVCCamera() {
        try {
            if (sUVCCameraClass == null) {
                // Falls back to resolving the class through the loader when init did not store it.
                // This also runs its static initializer.
                sUVCCameraClass = Class.forName("com.jiangdg.uvc.UVCCamera", true, sDexLoader);
            }
            // 将 DexClassLoader 设为当前线程上下文 ClassLoader
            Thread.currentThread().setContextClassLoader(sDexLoader);
            // Requires an accessible no-argument constructor. Reflection failures are wrapped.
            return sUVCCameraClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Failed to create UVCCamera instance", e);
        }
    }

    /**
     * 在 DEX 类加载后预加载所有依赖类，确保 DexClassLoader 能找到它们。
     */
    public static void loadNativeLibraries() {
        if (sDexLoader == null) throw new IllegalStateException("Call UvcDexLoader.init() first");
        Thread.currentThread().setContextClassLoader(sDexLoader);
        try {
            // initialize=true runs each class's static initializer now, on this thread, rather
            // than at first use.
            sUVCCameraClass = Class.forName("com.jiangdg.uvc.UVCCamera", true, sDexLoader);
            Class.forName("com.jiangdg.uvc.IFrameCallback", true, sDexLoader);
            Class.forName("com.jiangdg.uvc.IStatusCallback", true, sDexLoader);
            Class.forName("com.jiangdg.uvc.IButtonCallback", true, sDexLoader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to load UVC classes from DEX", e);
        }
    }
}
