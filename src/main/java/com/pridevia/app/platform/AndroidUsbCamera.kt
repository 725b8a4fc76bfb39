/*
 * Manages USB UVC cameras on Android. It publishes the attached USB devices and a shared
 * connection state as StateFlows, opens one camera per preview handle, and restores a camera after
 * it is unplugged and plugged back in. openForHandle picks a device and builds a UsbCameraEntry
 * that holds a camera object from UvcDexLoader, driven only through reflection, and a Surface over
 * the caller's SurfaceTexture. If permission is already held it calls openAndPreview at once;
 * otherwise it requests permission, and a per-device receiver calls openAndPreview later. A detach
 * tears the entry down and saves a PendingReconnect keyed by vendor and product id, which the
 * attach receiver uses through tryReconnect. The USBMonitor and receivers are created lazily by
 * openForHandle or getConnectedDevices, and close undoes all of it.
 */
package com.pridevia.app.platform

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.widget.Toast
import com.jiangdg.usb.USBMonitor
import com.jiangdg.uvc.UvcDexLoader
import com.pridevia.core.domain.entity.Resolution
import com.pridevia.core.platform.PlatformUsbCamera
import com.pridevia.core.platform.UsbFrameSink
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import timber.log.Timber

/**
 * One shared instance, so every map below is read and written by callers, by broadcast receivers
 * on the main thread, and by the worker threads that reconnect and re-link cameras.
 */
@Singleton
class AndroidUsbCamera @Inject constructor(
    private val context: Context,
) : PlatformUsbCamera {

    /**
     * Rebuilt as a whole by refreshDeviceList from UsbManager.deviceList. It lists every USB
     * device reported, not only cameras.
     */
    private val _devices = MutableStateFlow<List<PlatformUsbCamera.UsbDeviceInfo>>(emptyList())
    override val devices: StateFlow<List<PlatformUsbCamera.UsbDeviceInfo>> = _devices.asStateFlow()

    /**
     * A single value shared by all handles, so the latest event from any device wins. For example,
     * a second camera that fails sets FAILED while the first may still be previewing.
     */
    private val _connectionState =
        MutableStateFlow(PlatformUsbCamera.ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<PlatformUsbCamera.ConnectionState> =
        _connectionState.asStateFlow()

    @Volatile
    private var activity: Activity? = null

    private var frameSink: UsbFrameSink? = null

    /**
     * Null until createUSBMonitor runs, and set back to null by close, so the next openForHandle
     * builds a fresh monitor and registers the receivers again.
     */
    private var usbMonitor: USBMonitor? = null
    /**
     * Non-null while the attach/detach receiver is registered; registerUsbReceiver uses it to
     * avoid registering twice.
     */
    private var usbReceiver: BroadcastReceiver? = null

    /**
     * One camera that is opening or open, stored under its device name. uvcCamera is typed Any and
     * every call on it goes through reflection. ctrlBlock stays null until openAndPreview stores
     * the opened block with copy. surfaceTexture is kept so a reconnect can wrap a new Surface
     * around the same texture.
     */
    data class UsbCameraEntry(
        val handle: String,
        val device: UsbDevice,
        val uvcCamera: Any,
        val ctrlBlock: USBMonitor.UsbControlBlock?,
        val surface: Surface,
        val surfaceTexture: SurfaceTexture,
        val resolution: Resolution,
    )

    /**
     * One row returned by getConnectedDevices. index is 1-based, and connected is always true
     * because rows are built only from the currently attached devices.
     */
    data class UsbDeviceStatus(
        val index: Int,
        val deviceName: String,
        val productName: String,
        val connected: Boolean,
        val opened: Boolean,
    )

    /**
     * Holds what is needed to rebuild a UsbCameraEntry for the same preview handle and texture
     * once a matching device is attached again.
     */
    data class PendingReconnect(
        val handle: String,
        val surfaceTexture: SurfaceTexture,
        val resolution: Resolution,
    )

    /**
     * Keyed by "vendorId:productId" rather than by device name, because a replugged device can
     * come back under another path. Two identical cameras share one key, so a later save
     * overwrites an earlier one.
     */
    private val pendingReconnects = ConcurrentHashMap<String, PendingReconnect>()

    /**
     * Calls the first method declared on the object's own class whose name and argument count
     * match. Parameter types are not compared, and inherited methods are not searched. An
     * exception thrown by the target is unwrapped from InvocationTargetException and rethrown, so
     * callers see the camera's own exception.
     */
    private fun callVoid(target: Any, name: String, vararg args: Any?) {
        /**
         * If several overloads have the same argument count, whichever one reflection lists first
         * is used, and that order is not specified.
         */
        val methods = target.javaClass.declaredMethods
            .filter { it.name == name && it.parameterTypes.size == args.size }
            .take(1)

        val method = methods.firstOrNull()
        /**
         * The error lists the same-name methods that exist, for example "open with 1 params on X
         * (available: open(UsbControlBlock, int))".
         */
        if (method == null) {
            val available = target.javaClass.declaredMethods
                .filter { it.name == name }
                .joinToString {
                    "${it.name}(${it.parameterTypes.joinToString { p -> p.simpleName }})"
                }
            throw NoSuchMethodException(
                "$name with ${args.size} params on ${target.javaClass.name}" +
                    if (available.isNotEmpty()) " (available: $available)" else ""
            )
        }
        try {
            // Needed so methods that are not public can be invoked as well.
            method.isAccessible = true
            method.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException ?: e
        }
    }

    /** Maps device name → UsbCameraEntry */
    private val entries = ConcurrentHashMap<String, UsbCameraEntry>()

    /** Maps preview handle → device name for reverse lookup */
    private val handleToDeviceName = ConcurrentHashMap<String, String>()

    /** Tracks device insertion order for stable deviceIndex assignment */
    private val deviceInsertionOrder = ConcurrentHashMap<String, Long>()
    /**
     * Source of insertion order numbers; the first key to register gets 1.
     */
    private val insertionCounter = AtomicLong(0L)

    /**
     * Null when the USB system service is unavailable. Every method that needs it returns early or
     * reports failure.
     */
    private val usbManager: UsbManager? by lazy {
        context.getSystemService(Context.USB_SERVICE) as? UsbManager
    }

    /** Tracks pending permission requests keyed by deviceName so the receiver can find the right entry */
    private val pendingPermission = ConcurrentHashMap<String, String>()

    /** Cache supported resolutions per device */
    private val resolutionCache = ConcurrentHashMap<String, List<Resolution>>()

    /** Handler on main looper for Toast and UI operations */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Registry of all registered permission BroadcastReceiver action strings */
    private val registeredPermissionActions = ConcurrentHashMap.newKeySet<String>()

    /** Registered permission receivers keyed by action, so close() can unregister them */
    private val permissionReceivers = ConcurrentHashMap<String, BroadcastReceiver>()

    /**
     * Creates the monitor and then registers the attach/detach receiver. Both the listener below
     * and that receiver can report the same detach, so handleDeviceDetach may run twice for one
     * unplug; the second run no longer finds the device's entry.
     */
    private fun createUSBMonitor(): USBMonitor {
        val monitor = USBMonitor(context.applicationContext, object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(device: UsbDevice) {
                Timber.d("USB device attached: ${device.deviceName}")
                refreshDeviceList()
            }

            override fun onDettach(device: UsbDevice) {
                Timber.d("USB device detached: ${device.deviceName}")
                handleDeviceDetach(device)
                refreshDeviceList()
            }

            override fun onConnect(
                device: UsbDevice,
                ctrlBlock: USBMonitor.UsbControlBlock,
                createNew: Boolean,
            ) {
                // Only logged. Opening is driven by openAndPreview calling openDevice itself.
                Timber.d("USB device connected: ${device.deviceName} (createNew=$createNew)")
            }

            override fun onDisconnect(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
                Timber.d("USB device disconnected: ${device.deviceName}")
                // Sets DISCONNECTED for the whole class, even if other cameras are still open.
                _connectionState.value = PlatformUsbCamera.ConnectionState.DISCONNECTED
                refreshDeviceList()
            }

            override fun onCancel(device: UsbDevice) {
                Timber.d("USB device permission cancelled: ${device.deviceName}")
                _connectionState.value = PlatformUsbCamera.ConnectionState.DISCONNECTED
            }
        })
        // Stored before the receiver is registered so attach events handled through tryReconnect
        // already see a non-null monitor.
        usbMonitor = monitor
        registerUsbReceiver()
        refreshDeviceList()
        return monitor
    }

    /**
     * Register a one-time BroadcastReceiver that listens for USB permission results for the
     * given [device]. When permission is granted, it opens the camera for the matching device entry.
     */
    private fun ensurePermissionReceiver(device: UsbDevice, monitor: USBMonitor) {
        // One receiver per device action. It handles a single result and then unregisters itself.
        val action = permissionActionFor(device)
        // A repeated request for the same device reuses the receiver already waiting for its
        // result.
        if (action in registeredPermissionActions) return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent == null || intent.action != action) return
                // Falls back to the device captured when the receiver was created if the intent
                // carries no device extra.
                val dev = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: device
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                val deviceName = dev.deviceName
                // The decision uses UsbManager.hasPermission. The broadcast's granted flag is only
                // logged.
                val actualGranted = usbManager?.hasPermission(dev) == true
                Timber.d("USB permission result: broadcast=$granted, actual=$actualGranted for $deviceName")

                // Unregisters and clears both registries first, so any later request for this
                // device registers a fresh receiver.
                try { context.unregisterReceiver(this) } catch (_: Exception) {}
                registeredPermissionActions.remove(action)
                permissionReceivers.remove(action)
                // The pending handle is removed whatever the result, so
                // requestPermissionsForAttachedCameras no longer retries this device.
                val handle = pendingPermission.remove(deviceName)

                if (actualGranted) {
                    val entry = entries[deviceName]
                    if (entry != null) {
                        // Runs openAndPreview on the receiver's thread. The entry must already be
                        // in entries under this device name; openForHandle and tryReconnect insert
                        // it before they request permission.
                        openAndPreview(monitor, entry)
                    } else {
                        Timber.w("USB permission granted but entry not found for $deviceName")
                    }
                } else {
                    Timber.w("USB permission denied for $deviceName")
                    toast("USB权限被拒绝")
                    _connectionState.value = PlatformUsbCamera.ConnectionState.FAILED
                    // On denial the entry and its handle mapping are dropped and the camera and
                    // Surface are destroyed. The caller's SurfaceTexture is left untouched.
                    val entry = entries.remove(deviceName)
                    if (handle != null) {
                        handleToDeviceName.remove(handle)
                    }
                    if (entry != null) {
                        try { callVoid(entry.uvcCamera, "destroy") } catch (_: Exception) {}
                        try { entry.surface.release() } catch (_: Exception) {}
                    }
                }
            }
        }

        val filter = IntentFilter(action)
        // From API 33 a context-registered receiver must declare whether it is exported; this one
        // is marked exported.
        val flags = if (Build.VERSION.SDK_INT >= 33) {
            Context.RECEIVER_EXPORTED
        } else 0

        if (flags != 0) {
            context.registerReceiver(receiver, filter, flags)
        } else {
            context.registerReceiver(receiver, filter)
        }
        registeredPermissionActions.add(action)
        permissionReceivers[action] = receiver
    }

    /**
     * Works in two phases. First it tears down the entry of the detached device and saves a
     * PendingReconnect for it. Then it scans for other entries whose device path is no longer
     * listed and either re-links them to a same-id device under a new path or saves them as
     * pending reconnects.
     */
    private fun handleDeviceDetach(device: UsbDevice) {
        val deviceName = device.deviceName
        val entry = entries[deviceName]
        if (entry != null) {
            // Teardown order is stopPreview, close, destroy, then drop the monitor's record, close
            // the control block and release the Surface. Each step has its own try, so a failure
            // in one step does not skip the rest.
            try { callVoid(entry.uvcCamera, "stopPreview") } catch (_: Exception) {}
            try { callVoid(entry.uvcCamera, "close") } catch (_: Exception) {}
            try { callVoid(entry.uvcCamera, "destroy") } catch (_: Exception) {}
            try { usbMonitor?.removeDevice(entry.device) } catch (_: Exception) {}
            try { entry.ctrlBlock?.close() } catch (_: Exception) {}
            try { entry.surface.release() } catch (_: Exception) {}

            // For example, vendor 1133 and product 2085 give the key "1133:2085".
            val deviceKey = "${device.vendorId}:${device.productId}"
            // The SurfaceTexture is not released here; it is kept for the view to reuse when the
            // camera returns.
            pendingReconnects[deviceKey] = PendingReconnect(
                handle = entry.handle,
                surfaceTexture = entry.surfaceTexture,
                resolution = entry.resolution,
            )
            entries.remove(deviceName)
            toast("USB相机已断开，重新插入将自动恢复")
        }

        // Re-link entries whose device is no longer listed, matching the replacement by vid:pid.
        val usbManager = usbManager
        if (usbManager != null) {
            val deviceList = usbManager.deviceList
            // Takes a snapshot as a list of pairs so entries can be removed while the loop runs.
            val orphanedEntries = entries.filter { (name, _) -> name !in deviceList }.toList()
            for ((oldName, orphanEntry) in orphanedEntries) {
                val vidPid = "${orphanEntry.device.vendorId}:${orphanEntry.device.productId}"
                // Picks the first attached device with the same vendor and product id, regardless
                // of whether another entry already uses it.
                val newDevice = deviceList.values.firstOrNull { "${it.vendorId}:${it.productId}" == vidPid }
                // Tear down the old entry unconditionally
                try { callVoid(orphanEntry.uvcCamera, "stopPreview") } catch (_: Exception) {}
                try { callVoid(orphanEntry.uvcCamera, "close") } catch (_: Exception) {}
                try { callVoid(orphanEntry.uvcCamera, "destroy") } catch (_: Exception) {}
                try { usbMonitor?.removeDevice(orphanEntry.device) } catch (_: Exception) {}
                try { orphanEntry.ctrlBlock?.close() } catch (_: Exception) {}
                try { orphanEntry.surface.release() } catch (_: Exception) {}
                entries.remove(oldName)

                // Re-links only when a same-id device is now listed under a different path.
                // Otherwise, including when no such device exists, a pending reconnect is saved.
                if (newDevice != null && newDevice.deviceName != oldName) {
                    // Directly re-link to the new deviceName
                    val newName = newDevice.deviceName
                    val monitor = usbMonitor
                    val handle = orphanEntry.handle
                    val surfaceTexture = orphanEntry.surfaceTexture
                    val resolution = orphanEntry.resolution
                    Timber.d("handleDeviceDetach: re-linking $oldName → $newName (vid:pid=$vidPid)")
                    if (monitor != null) {
                        // A separate thread keeps the camera creation and open out of the
                        // broadcast or listener callback. runBlocking gives that work a coroutine
                        // scope on the thread.
                        Thread {
                            runBlocking {
                                try {
                                    val newUvc = UvcDexLoader.createUVCCamera()
                                    val surface = Surface(surfaceTexture)
                                    val newEntry = UsbCameraEntry(
                                        handle = handle,
                                        device = newDevice,
                                        uvcCamera = newUvc,
                                        ctrlBlock = null,
                                        surface = surface,
                                        surfaceTexture = surfaceTexture,
                                        resolution = resolution,
                                    )
                                    // The entry is inserted before opening so that openAndPreview
                                    // can store the control block in it, or remove it if the open
                                    // fails.
                                    entries[newName] = newEntry
                                    handleToDeviceName[handle] = newName
                                    if (usbManager.hasPermission(newDevice)) {
                                        openAndPreview(monitor, newEntry)
                                    } else {
                                        pendingPermission[newName] = handle
                                        requestUsbPermission(usbManager, newDevice, monitor)
                                    }
                                } catch (e: Exception) {
                                    Timber.e(e, "handleDeviceDetach: failed to re-link $newName")
                                }
                            }
                        }.start()
                    }
                } else {
                    // Device not found or name unchanged — save a pending reconnect keyed by vid:pid.
                    Timber.d("handleDeviceDetach: saving pending reconnect for vid:pid=$vidPid (oldName=$oldName)")
                    // Uses the same vid:pid key as the first phase, so this can replace a pending
                    // reconnect saved a moment earlier for a device with the same ids.
                    pendingReconnects[vidPid] = PendingReconnect(
                        handle = orphanEntry.handle,
                        surfaceTexture = orphanEntry.surfaceTexture,
                        resolution = orphanEntry.resolution,
                    )
                }
            }
        }

        // Set only once no camera entry remains.
        if (entries.isEmpty()) {
            // Set only once no camera entry remains.
            _connectionState.value = PlatformUsbCamera.ConnectionState.DISCONNECTED
        }
    }

    /**
     * Calls run in this order: openDevice, open(ctrlBlock), setPreviewSize, setPreviewDisplay,
     * startPreview. Failures in listing sizes and in setPreviewSize are tolerated; any other
     * failure tears everything down and sets FAILED. Nothing is returned, so callers detect
     * failure by checking whether the entry is still in entries.
     */
    private fun openAndPreview(monitor: USBMonitor, entry: UsbCameraEntry) {
        // Declared outside the try so the catch block can close a control block that was obtained
        // before a later step failed.
        var ctrlBlock: USBMonitor.UsbControlBlock? = null
        try {
            Timber.d("openAndPreview: opening device ${entry.device.deviceName} (vid=${entry.device.vendorId}, pid=${entry.device.productId})")
            ctrlBlock = monitor.openDevice(entry.device)
            Timber.d("openAndPreview: ctrlBlock obtained, fd=${ctrlBlock.fileDescriptor}, bus=${ctrlBlock.busNum}, dev=${ctrlBlock.devNum}")
            Timber.d("openAndPreview: calling UVCCamera.open(ctrlBlock)")
            callVoid(entry.uvcCamera, "open", ctrlBlock)
            Timber.d("openAndPreview: UVCCamera.open() succeeded")

            // Log supported sizes for debugging
            try {
                // getMethod only finds public methods, unlike callVoid, which searches declared
                // methods.
                val sizesResult = entry.uvcCamera.javaClass
                    .getMethod("getSupportedSizeList")
                    .invoke(entry.uvcCamera)
                val sizes = sizesResult as? List<*>
                Timber.d("openAndPreview: ${sizes?.size ?: 0} supported sizes")
                sizes?.forEach { size ->
                    val width = size!!.javaClass.getField("width").getInt(size)
                    val height = size.javaClass.getField("height").getInt(size)
                    Timber.d("openAndPreview: supported ${width}x${height}")
                }
            } catch (e: Exception) {
                Timber.w(e, "openAndPreview: failed to query supported sizes")
            }

            // Chooses the supported size nearest to the requested resolution; see
            // querySupportedSize.
            val (previewW, previewH) = querySupportedSize(entry.uvcCamera, entry.resolution.width, entry.resolution.height)
            try {
                callVoid(entry.uvcCamera, "setPreviewSize", previewW, previewH)
            } catch (e: Exception) {
                // The camera keeps its default size when this call fails.
                Timber.w(e, "openAndPreview: setPreviewSize ${previewW}x${previewH} failed, using default size")
            }

            // Render directly to the Surface created from the entry's SurfaceTexture.
            callVoid(entry.uvcCamera, "setPreviewDisplay", entry.surface)
            callVoid(entry.uvcCamera, "startPreview")
            Timber.d("openAndPreview: startPreview() succeeded")

            // Update the entry with the control block in the entries map
            val currentEntry = entries[entry.device.deviceName]
            if (currentEntry != null) {
                entries[entry.device.deviceName] = currentEntry.copy(ctrlBlock = ctrlBlock)
            }

            // OPENED is reported only after startPreview returns without an exception.
            _connectionState.value = PlatformUsbCamera.ConnectionState.OPENED
            toast("USB相机已连接")
            Timber.d("openAndPreview: started for ${entry.device.deviceName}")
        } catch (e: Exception) {
            Timber.e(e, "openAndPreview: failed for ${entry.device.deviceName}")
            toast("USB相机连接失败: ${e.message ?: e.javaClass.simpleName}")
            // Destroy the UVCCamera to free native resources
            try { callVoid(entry.uvcCamera, "destroy") } catch (_: Exception) {}
            // Ensure ctrlBlock is closed if it was obtained but preview failed
            try { monitor.removeDevice(entry.device) } catch (_: Exception) {}
            // Closed after removeDevice so the monitor no longer tracks a block that is being
            // released.
            try { ctrlBlock?.close() } catch (_: Exception) {}
            // Clean up the entry so the device isn't stuck
            entries.remove(entry.device.deviceName)
            // The handle mapping is removed as well, so a later closeForHandle for this handle
            // does nothing.
            handleToDeviceName.remove(entry.handle)
            try { entry.surface.release() } catch (_: Exception) {}
            // FAILED is the last state written, after all the cleanup above.
            _connectionState.value = PlatformUsbCamera.ConnectionState.FAILED
        }
    }

    /**
     * The device name is made part of the action, with slashes replaced. For example,
     * "/dev/bus/usb/001/002" becomes "com.pridevia.app.USB_PERMISSION._dev_bus_usb_001_002".
     */
    private fun permissionActionFor(device: UsbDevice): String {
        val name = device.deviceName
        return "com.pridevia.app.USB_PERMISSION.${name.replace("/", "_")}"
    }

    /**
     * Chooses the device for openForHandle.
     */
    private fun pickDevice(requestedId: String): UsbDevice? {
        val usbManager = usbManager ?: run {
            Timber.w("pickDevice: UsbManager is null")
            return null
        }
        val devices = usbManager.deviceList.values.toList()
        if (devices.isEmpty()) {
            Timber.w("pickDevice: No USB devices found by UsbManager.getDeviceList()")
            return null
        }
        Timber.d("pickDevice: ${devices.size} USB device(s) found: ${devices.joinToString { "${it.deviceName}(vid=${it.vendorId},pid=${it.productId})" }}")

        // If a specific deviceName is requested
        if (requestedId.isNotEmpty() && !entries.containsKey(requestedId)) {
            // A requested path that is not already in entries is looked up exactly, and null is
            // returned if it is not attached. An empty id, or a path that is already open, falls
            // through to the first unused device, which is returned only while fewer than 4
            // entries exist.
            return devices.firstOrNull { it.deviceName == requestedId }
        }
        // Otherwise pick any unused device
        return devices.firstOrNull { !entries.containsKey(it.deviceName) }?.takeIf { entries.size < 4 }
    }

    /**
     * Query the device's supported preview sizes and return the one closest to the
     * requested [reqW] x [reqH], or the requested size if none can be queried.
     */
    private fun querySupportedSize(uvcCamera: Any, reqW: Int, reqH: Int): Pair<Int, Int> {
        // Any reflection failure or an empty list leads back to the requested size.
        return try {
            val result = uvcCamera.javaClass
                .getMethod("getSupportedSizeList")
                .invoke(uvcCamera)
            val sizes = result as? List<*>
            if (!sizes.isNullOrEmpty()) {
                Timber.d("querySupportedSize: ${sizes.size} sizes supported")
                var bestW = reqW
                var bestH = reqH
                // Starts at the maximum so the first listed size always replaces the requested
                // default.
                var bestDiff = Long.MAX_VALUE
                for (size in sizes) {
                    // Width and height are read as public fields on each size object.
                    val w = size!!.javaClass.getField("width").getInt(size)
                    val h = size.javaClass.getField("height").getInt(size)
                    Timber.d("querySupportedSize: ${w}x${h}")
                    // The distance is the sum of the width and height gaps, and the first minimum
                    // wins. For example, a request of 1280x720 against 640x480 gives 640+240=880
                    // and against 1920x1080 gives 640+360=1000, so 640x480 is chosen.
                    val diff = (abs(w - reqW) + abs(h - reqH)).toLong()
                    if (diff < bestDiff) {
                        bestDiff = diff
                        bestW = w
                        bestH = h
                    }
                }
                Pair(bestW, bestH)
            } else {
                Timber.w("querySupportedSize: size list is empty, using default ${reqW}x${reqH}")
                Pair(reqW, reqH)
            }
        } catch (e: Exception) {
            Timber.w(e, "querySupportedSize: failed to query, using default ${reqW}x${reqH}")
            Pair(reqW, reqH)
        }
    }

    /**
     * Does nothing without a UsbManager. Devices that report no product name are published as "USB
     * Camera".
     */
    private fun refreshDeviceList() {
        val usbManager = usbManager ?: return
        val deviceList = usbManager.deviceList
        _devices.value = deviceList.values.map { device ->
            PlatformUsbCamera.UsbDeviceInfo(
                deviceId = device.deviceName,
                productName = device.productName ?: "USB Camera",
                vendorId = device.vendorId,
                productId = device.productId,
            )
        }
    }

    // ── USB attach/detach BroadcastReceiver ──────────────────────────────────────────

    private fun registerUsbReceiver() {
        // Registers at most once until unregisterUsbReceiver clears the field.
        if (usbReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent == null) return
                // Intents that carry no device are ignored.
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
                when (intent.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                        Timber.d("USBReceiver: device attached ${device.deviceName} (vid=${device.vendorId}, pid=${device.productId})")
                        // Assign an insertion order for stable deviceIndex
                        val deviceKey = "${device.vendorId}:${device.productId}"
                        // putIfAbsent keeps an earlier value if another thread stored one first.
                        // The skipped counter value only leaves a gap, so the ordering is
                        // unchanged.
                        if (deviceInsertionOrder[deviceKey] == null) {
                            deviceInsertionOrder.putIfAbsent(deviceKey, insertionCounter.incrementAndGet())
                        }
                        // Refreshes the device list, then hands the device to tryReconnect, which
                        // does nothing unless a pending reconnect exists for its vid:pid.
                        refreshDeviceList()
                        // Try to reconnect if this device was previously detached
                        tryReconnect(device)
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                        Timber.d("USBReceiver: device detached ${device.deviceName}")
                        // Detach is handled before the device list is refreshed, so the published
                        // list drops the device only after its entry is torn down.
                        handleDeviceDetach(device)
                        refreshDeviceList()
                    }
                }
            }
        }
        usbReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From API 33 this receiver is registered as not exported.
        val flags = if (Build.VERSION.SDK_INT >= 33) {
            Context.RECEIVER_NOT_EXPORTED
        } else 0
        if (flags != 0) {
            context.registerReceiver(receiver, filter, flags)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * Registers the result receiver before asking the system, so the result always has a receiver
     * waiting for it.
     */
    private fun requestUsbPermission(manager: UsbManager, device: UsbDevice, monitor: USBMonitor) {
        val action = permissionActionFor(device)
        ensurePermissionReceiver(device, monitor)
        val intent = Intent(action)
        // Every request uses request code 0. Because each device has its own action, the
        // PendingIntents stay distinct and FLAG_UPDATE_CURRENT does not merge one device's request
        // into another's.
        val pi = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        manager.requestPermission(device, pi)
    }

    /**
     * Posts to the main looper, so it can be called from the worker threads used by tryReconnect
     * and the re-link path.
     */
    private fun toast(msg: String) {
        Timber.d("USB Toast: $msg")
        // Messages that contain any of three markers are treated as errors and shown with
        // LENGTH_LONG; all others use LENGTH_SHORT.
        val isError = msg.contains("失败") || msg.contains("拒绝") || msg.contains("未检测")
        val duration = if (isError) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        mainHandler.post { Toast.makeText(context, msg, duration).show() }
    }

    /**
     * The pending reconnect is removed before the thread starts, so a repeated attach event cannot
     * reconnect the same handle twice. Both branches build the same entry; they differ only in
     * whether permission must be requested first.
     */
    private fun tryReconnect(device: UsbDevice) {
        val deviceKey = "${device.vendorId}:${device.productId}"
        val reconnect = pendingReconnects.remove(deviceKey) ?: return
        Timber.d("tryReconnect: reconnecting $deviceKey → handle=${reconnect.handle}")
        Thread {
            try {
                runBlocking {
                    // If close has already run, the thread returns without acting, and the pending
                    // reconnect removed above is lost.
                    val monitor = usbMonitor ?: return@runBlocking
                    val manager = usbManager ?: return@runBlocking
                    val hasPerm = manager.hasPermission(device)
                    if (!hasPerm) {
                        // Sets REQUESTING_PERMISSION before anything is created, so observers see
                        // the request even if camera creation then fails and the catch sets
                        // FAILED.
                        _connectionState.value = PlatformUsbCamera.ConnectionState.REQUESTING_PERMISSION
                        pendingPermission[device.deviceName] = reconnect.handle
                        val uvc = UvcDexLoader.createUVCCamera()
                        val surface = android.view.Surface(reconnect.surfaceTexture)
                        val entry = UsbCameraEntry(
                            handle = reconnect.handle,
                            device = device,
                            uvcCamera = uvc,
                            ctrlBlock = null,
                            surface = surface,
                            surfaceTexture = reconnect.surfaceTexture,
                            resolution = reconnect.resolution,
                        )
                        // Inserted before requesting permission so the permission receiver can
                        // find the entry by device name.
                        entries[device.deviceName] = entry
                        handleToDeviceName[reconnect.handle] = device.deviceName
                        requestUsbPermission(manager, device, monitor)
                        toast("USB相机已重新连接，请授权")
                    } else {
                        val uvc = UvcDexLoader.createUVCCamera()
                        val surface = android.view.Surface(reconnect.surfaceTexture)
                        val entry = UsbCameraEntry(
                            handle = reconnect.handle,
                            device = device,
                            uvcCamera = uvc,
                            ctrlBlock = null,
                            surface = surface,
                            surfaceTexture = reconnect.surfaceTexture,
                            resolution = reconnect.resolution,
                        )
                        entries[device.deviceName] = entry
                        handleToDeviceName[reconnect.handle] = device.deviceName
                        openAndPreview(monitor, entry)
                    }
                }
            } catch (e: Exception) {
                // Also catches a failure to create the camera through UvcDexLoader. The entry and
                // handle mapping are dropped so the handle is not left pointing at a dead device.
                Timber.e(e, "tryReconnect: failed for $deviceKey (UVC dex unavailable?)")
                _connectionState.value = PlatformUsbCamera.ConnectionState.FAILED
                toast("USB相机重连失败: ${e.message ?: e.javaClass.simpleName}")
                entries.remove(device.deviceName)
                handleToDeviceName.remove(reconnect.handle)
            }
        }.start()
    }

    private fun unregisterUsbReceiver() {
        // Unregister failures are ignored, and the field is cleared either way so
        // registerUsbReceiver can register again.
        usbReceiver?.let {
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
            usbReceiver = null
        }
    }

    /**
     * Closes every handled camera, clears the maps, unregisters both kinds of receiver and
     * destroys the monitor. deviceInsertionOrder is kept, so device indices stay stable after a
     * close.
     */
    override suspend fun close() {
        // Takes a snapshot because closeForHandle removes keys from this map.
        val handles = handleToDeviceName.keys.toList()
        for (handle in handles) {
            closeForHandle(handle)
        }
        // Drops any entries still present after the loop, such as ones whose handle mapping was
        // already gone.
        entries.clear()
        handleToDeviceName.clear()
        pendingReconnects.clear()
        unregisterUsbReceiver()
        permissionReceivers.values.forEach { try { context.unregisterReceiver(it) } catch (_: Exception) {} }
        permissionReceivers.clear()
        registeredPermissionActions.clear()
        try {
            usbMonitor?.destroy()
        } catch (e: Exception) {
            Timber.w(e, "close: error destroying USBMonitor")
        }
        usbMonitor = null
        _connectionState.value = PlatformUsbCamera.ConnectionState.DISCONNECTED
        Timber.d("All USB cameras closed, monitor destroyed")
    }

    /**
     * Does nothing if the handle or its entry is unknown.
     */
    suspend fun closeForHandle(handle: String) {
        val deviceName = handleToDeviceName.remove(handle) ?: return
        val entry = entries.remove(deviceName) ?: return
        // Clean up any pending reconnects for this device
        pendingReconnects.remove("${entry.device.vendorId}:${entry.device.productId}")
        try {
            callVoid(entry.uvcCamera, "stopPreview")
            callVoid(entry.uvcCamera, "close")
            callVoid(entry.uvcCamera, "destroy")
        } catch (e: Exception) {
            Timber.w(e, "closeForHandle: error closing UVC camera for $handle")
        }
        try { usbMonitor?.removeDevice(entry.device) } catch (_: Exception) {}
        try { entry.ctrlBlock?.close() } catch (_: Exception) {}
        try { entry.surface.release() } catch (_: Exception) {}
        Timber.d("USB camera closed for handle $handle (device $deviceName)")

        // Update connection state if no entries left
        if (entries.isEmpty()) {
            _connectionState.value = PlatformUsbCamera.ConnectionState.DISCONNECTED
        }
    }

    /**
     * Indices follow insertion order, not the order of deviceList. For example, if camera A was
     * attached first and B second, B gets index 2; after A is unplugged, B gets index 1. Devices
     * seen before the receiver existed get a number from getOrPut. Identical cameras share one key
     * and one order value, and because the sort is stable they keep their deviceList order.
     */
    fun getConnectedDevices(): List<UsbDeviceStatus> {
        // Trigger monitor creation so the receiver and device list are set up even before open
        if (usbMonitor == null) {
            createUSBMonitor()
        }
        val usbManager = usbManager ?: return emptyList()
        val deviceList = usbManager.deviceList
        // Sort by insertion order to produce a stable deviceIndex
        return deviceList.values
            .sortedBy { deviceInsertionOrder.getOrPut("${it.vendorId}:${it.productId}") { insertionCounter.incrementAndGet() } }
            .mapIndexed { index, device ->
                UsbDeviceStatus(
                    index = index + 1, // 1-based
                    deviceName = device.deviceName,
                    productName = device.productName ?: "USB Camera",
                    connected = true,
                    opened = entries.containsKey(device.deviceName),
                )
            }
    }

    /**
     * Also true while an entry waits for permission or is still being opened, since entries are
     * inserted before the open.
     */
    fun isDeviceOpened(deviceName: String): Boolean = entries.containsKey(deviceName)

    // ── PlatformUsbCamera interface implementation ───────────────────────────────────

    override suspend fun open(deviceId: String, resolution: Resolution): Result<Unit> {
        // Opening goes through openForHandle(); this always reports failure.
        _connectionState.value = PlatformUsbCamera.ConnectionState.FAILED
        // Opening goes through openForHandle.
        return Result.failure(IllegalStateException("Use openForHandle for multi-device USB support"))
    }

    suspend fun openForHandle(
        handle: String,
        deviceId: String,
        surfaceTexture: SurfaceTexture,
        resolution: Resolution,
    ): Result<Unit> {
        // Creates the monitor and receivers on first use.
        val monitor = usbMonitor ?: createUSBMonitor()
        val device = pickDevice(deviceId)
        if (device == null) {
            _connectionState.value = PlatformUsbCamera.ConnectionState.FAILED
            toast("未检测到可用的USB相机")
            return Result.failure(IllegalStateException("No available USB device for handle $handle"))
        }
        val deviceName = device.deviceName
        toast("正在连接USB相机…")
        try {
            val uvcCamera = UvcDexLoader.createUVCCamera()
            val surface = Surface(surfaceTexture)
            val entry = UsbCameraEntry(
                handle = handle,
                device = device,
                uvcCamera = uvcCamera,
                ctrlBlock = null,
                surface = surface,
                surfaceTexture = surfaceTexture,
                resolution = resolution,
            )
            // Both maps are filled before the open or the permission request, because
            // openAndPreview and the permission receiver look the entry up by device name.
            entries[deviceName] = entry
            handleToDeviceName[handle] = deviceName

            val usbManager = usbManager
            if (usbManager == null) {
                _connectionState.value = PlatformUsbCamera.ConnectionState.FAILED
                toast("USB服务不可用")
                return Result.failure(IllegalStateException("UsbManager unavailable"))
            }
            val hasPerm = usbManager.hasPermission(device)
            if (hasPerm) {
                // Permission already granted – open immediately
                openAndPreview(monitor, entry)
                // openAndPreview does not report errors; it removes the entry on failure, so a
                // missing entry means the open failed.
                if (!entries.containsKey(deviceName)) {
                    return Result.failure(IllegalStateException("openAndPreview failed for $deviceName"))
                }
                Timber.d("USB camera opened for handle $handle, device $deviceName at ${resolution.width}x${resolution.height}")
            } else {
                // Request permission.  The BroadcastReceiver (ensurePermissionReceiver)
                // will open the camera once the user grants permission.
                _connectionState.value = PlatformUsbCamera.ConnectionState.REQUESTING_PERMISSION
                // Lets requestPermissionsForAttachedCameras find this device, and lets the
                // permission receiver clear the handle once it gets the result.
                pendingPermission[deviceName] = handle
                requestUsbPermission(usbManager, device, monitor)
                toast("请授权USB访问权限")
                Timber.d("USB camera permission requested for handle $handle, device $deviceName")
            }
            // Success here can mean only that permission was requested; the camera's outcome then
            // appears in connectionState.
            return Result.success(Unit)
        } catch (e: Exception) {
            // Reached when camera or Surface creation throws, before the permission check.
            _connectionState.value = PlatformUsbCamera.ConnectionState.FAILED
            toast("USB相机初始化失败: ${e.message ?: e.javaClass.simpleName}")
            Timber.e(e, "Failed to open USB camera for handle $handle")
            return Result.failure(e)
        }
    }

    /**
     * Re-requests permission for attached USB cameras that still await permission
     * and have no permission receiver registered.
     */
    fun requestPermissionsForAttachedCameras() {
        // Does nothing until the monitor exists, because the receiver needs it to open the camera.
        val usbManager = usbManager ?: return
        val monitor = usbMonitor ?: return
        val deviceList = usbManager.deviceList
        for (device in deviceList.values) {
            val deviceName = device.deviceName
            // Only devices still without permission that were recorded in pendingPermission are
            // considered.
            if (!usbManager.hasPermission(device) && pendingPermission.containsKey(deviceName)) {
                // Check if we already have a receiver registered for this action
                val action = permissionActionFor(device)
                if (action !in registeredPermissionActions) {
                    // No active receiver — re-request permission
                    Timber.i("Re-requesting USB permission for attached camera $deviceName")
                    // Registers a new receiver and asks the system again for this device.
                    requestUsbPermission(usbManager, device, monitor)
                }
            }
        }
    }

    /**
     * A fixed list that is not read from the device; the size actually used is chosen in
     * openAndPreview.
     */
    override suspend fun supportedResolutions(): List<Resolution> =
        listOf(Resolution.R480, Resolution.R720, Resolution.R1080)

    /** Set the Activity reference */
    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /** Set the frame sink */
    fun setFrameSink(sink: UsbFrameSink) {
        this.frameSink = sink
    }

    override suspend fun setResolution(resolution: Resolution): Result<Unit> {
        // No-op: resolution is fixed when the camera is opened.
        return Result.success(Unit)
    }

    override suspend fun switchTo(deviceId: String): Result<Unit> {
        // No-op.
        return Result.success(Unit)
    }

}
