/*
 * Tracks USB devices for an Android app and opens them once the user grants access. A broadcast
 * receiver reports attach and detach events to the listener, and each pending permission request
 * gets its own one-shot receiver. Opened devices become control blocks, cached by device name in
 * mCtrlBlocks; openDevice and openGrantedDevice add to that map, while detach, removeDevice,
 * closeDevice and destroy remove blocks and close them. register() must be called to get attach
 * and detach callbacks, and destroy() releases receivers, blocks and the handler thread;
 * permission results and opens reach the listener through that handler.
 */
package com.jiangdg.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;
import com.jiangdg.utils.HandlerThreadHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * USB 设备监视器
 *
 * <p>
 * 负责枚举、权限授权与打开设备以获取 {@link UsbControlBlock}
 * 为上层提供稳定的 {@link UsbDeviceConnection} 与文件描述符。
 * </p>
 */
public final class USBMonitor {
    private static final String TAG = "USBMonitor";
    public static boolean DEBUG;
    /**
     * Prefix for permission actions; requestPermission appends the hash code of the device name so
     * each device gets its own action string and receiver.
     */
    private static final String ACTION_USB_PERMISSION_BASE = "com.jiangdg.usb.USB_PERMISSION.";

    // USB 设备连接状态回调
    public interface OnDeviceConnectListener {
        // called when device attached
        void onAttach(UsbDevice device);

        // called when device detach (after onDisconnect)
        void onDettach(UsbDevice device);

        // called after device opened
        void onConnect(UsbDevice device, UsbControlBlock controlBlock, boolean createNew);

        /**
         * called when USB device removed or its power off
         */
        void onDisconnect(UsbDevice device, UsbControlBlock controlBlock);

        // called when canceled or could not get permission from user
        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mHandler;
    /**
     * One open block per device, keyed by UsbDevice.getDeviceName(); a concurrent map because the
     * broadcast receiver, the handler thread and callers all read and change it.
     */
    private final ConcurrentHashMap<String, UsbControlBlock> mCtrlBlocks = new ConcurrentHashMap<String, UsbControlBlock>();
    /**
     * Keyed by the per-device permission action, so at most one receiver is registered per action
     * while a request is pending; entries leave when their receiver fires or on destroy().
     */
    private final ConcurrentHashMap<String, PermissionReceiver> mPermissionReceivers = new ConcurrentHashMap<String, PermissionReceiver>();
    /**
     * Read and written only inside the synchronized register, unregister and destroy paths, which
     * keeps the main receiver from being registered twice.
     */
    private boolean mIsRegistered = false;

    // USB 打开后的抽象，封装设备与连接句柄
    public static final class UsbControlBlock {
        private final USBMonitor mMonitor;
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        /**
         * Volatile so getFileDescriptor and getRawDescriptors, which are not synchronized, see a
         * close() made on another thread.
         */
        private volatile boolean mIsClosed;

        /**
         * this class needs permission to access USB device before constructing
         */
        public UsbControlBlock(final USBMonitor monitor, final UsbDevice device) {
            mMonitor = monitor;
            mDevice = device;
            // Opening happens in the constructor, so a block that exists holds a connection;
            // otherwise the constructor has already thrown IllegalStateException.
            openCurrentDevice();
        }

        @Override
        public UsbControlBlock clone() {
            return this;
        }

        /**
         * 关闭连接与接口
         */
        public synchronized void close() {
            // A second close() returns here, so blocks closed by both detach and destroy are
            // released only once.
            if (mIsClosed) return;
            mIsClosed = true;
            try {
                if (mInterface != null && mConnection != null) {
                    // The interface is released while the connection is still open; exceptions are
                    // swallowed so the connection is closed anyway.
                    mConnection.releaseInterface(mInterface);
                }
            } catch (Exception e) {
                // ignore
            }
            mInterface = null;
            try {
                if (mConnection != null) {
                    mConnection.close();
                }
            } catch (Exception e) {
                // ignore
            }
            mConnection = null;
        }

        /**
         * Splits the device name on "/" and parses the second-to-last segment for prefixIndex 0,
         * or the last one otherwise; "/dev/bus/usb/001/004" gives bus 1 and device 4, while a
         * short or non-numeric path yields 0.
         */
        private int parsePathSegment(int prefixIndex) {
            String deviceName = mDevice.getDeviceName();
            try {
                String[] arr = deviceName.split("/");
                int index = (prefixIndex == 0) ? (arr.length - 2) : (arr.length - 1);
                return Integer.parseInt(arr[index]);
            } catch (Exception ignore) {
            }
            return 0;
        }

        public int getBusNum() {
            return parsePathSegment(0);
        }

        public int getDevNum() {
            return parsePathSegment(1);
        }

        /**
         * get device key name
         */
        public String getDeviceKeyName() {
            return mDevice.getDeviceName();
        }

        /**
         * get device name
         */
        public String getDeviceName() {
            return mDevice.getDeviceName();
        }

        /**
         * this may return null when the device is not opened
         */
        public UsbDeviceConnection getConnection() {
            return mConnection;
        }

        public int getFileDescriptor() {
            // Returns -1 after close or if the connection fails, so callers must check before
            // handing the descriptor on.
            if (mIsClosed || mConnection == null) return -1;
            try { return mConnection.getFileDescriptor(); } catch (Exception ignore) { return -1; }
        }

        public byte[] getRawDescriptors() {
            // Returns null under the same conditions as getFileDescriptor.
            if (mIsClosed || mConnection == null) return null;
            try { return mConnection.getRawDescriptors(); } catch (Exception ignore) { return null; }
        }

        public int getVenderId() {
            return mDevice.getVendorId();
        }

        public int getProductId() {
            return mDevice.getProductId();
        }

        /**
         * get UsbDevice
         */
        public UsbDevice getDevice() {
            return mDevice;
        }

        /**
         * 打开当前设备并尝试占用第一个 Interface
         */
        private void openCurrentDevice() {
            if (mMonitor.mUsbManager == null) {
                throw new IllegalStateException("UsbManager unavailable");
            }
            // openDevice returns null when the device cannot be opened, for example without
            // permission, and that case is turned into an exception.
            UsbDeviceConnection conn = mMonitor.mUsbManager.openDevice(mDevice);
            if (conn == null) {
                throw new IllegalStateException("openDevice returned null for " + mDevice.getDeviceName());
            }
            mConnection = conn;
            // Only interface 0 is claimed, with force set so a kernel driver is detached; if the
            // claim fails the block still keeps its connection and mInterface stays null, which
            // close() checks.
            if (mDevice.getInterfaceCount() > 0) {
                UsbInterface usbInterface = mDevice.getInterface(0);
                if (mConnection.claimInterface(usbInterface, true)) {
                    mInterface = usbInterface;
                }
            }
        }
    }

    // USB 连接管理器构造
    public USBMonitor(final Context context, final OnDeviceConnectListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // The application context is kept so the monitor and its receivers are not tied to an
        // activity's lifetime.
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        mListener = listener;
        // Permission results, opens and closeDevice's disconnect callbacks are posted to this
        // handler's thread.
        mHandler = HandlerThreadHandler.createHandler(TAG);
    }

    /**
     * 注册 USB 广播
     */
    public synchronized void register() {
        if (mIsRegistered) return;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION_BASE);
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 34) {
            flags = Context.RECEIVER_NOT_EXPORTED;
        } else if (Build.VERSION.SDK_INT >= 33) {
            flags = Context.RECEIVER_NOT_EXPORTED;
        }
        // On API 33 and newer the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it; older versions use the plain overload.
        if (flags != 0) {
            ContextCompat.registerReceiver(mContext, mUsbReceiver, filter, flags);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
        mIsRegistered = true;
        // Devices plugged in before registration send no attach broadcast, so they are reported
        // here, filtered the same way as live attaches.
        if (mUsbManager != null) {
            final HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
            for (final UsbDevice device : devices.values()) {
                if (processAttach(device)) {
                    mListener.onAttach(device);
                }
            }
        }
    }

    /**
     * 注销 USB 广播
     */
    public synchronized void unregister() {
        // Only the main receiver is removed; pending permission receivers and open blocks stay
        // until destroy().
        if (!mIsRegistered) return;
        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (Exception ignore) {
        }
        mIsRegistered = false;
    }

    public synchronized void destroy() {
        unregister();
        for (PermissionReceiver receiver : mPermissionReceivers.values()) {
            try {
                mContext.unregisterReceiver(receiver);
            } catch (Exception ignore) {
            }
        }
        mPermissionReceivers.clear();
        // Blocks are closed without onDisconnect, so the listener is not told about these closes.
        for (Map.Entry<String, UsbControlBlock> entry : mCtrlBlocks.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception ignore) {
            }
        }
        mCtrlBlocks.clear();
        // The handler is asked to quit only when it is a HandlerThreadHandler.
        if (mHandler instanceof HandlerThreadHandler) {
            try {
                ((HandlerThreadHandler) mHandler).quit();
            } catch (Exception ignore) {
            }
        }
    }

    public Map<String, UsbDevice> deviceList() {
        return getDeviceList();
    }

    /**
     * 请求权限
     */
    public void requestPermission(final UsbDevice device) {
        // Null device or missing manager returns silently with no listener callback.
        if (mUsbManager == null || device == null) return;
        // When access is already granted no dialog is shown; the device is opened on the handler
        // thread and reported through onConnect.
        if (mUsbManager.hasPermission(device)) {
            handlePermissionGranted(device);
        } else {
            final String action = ACTION_USB_PERMISSION_BASE + device.getDeviceName().hashCode();
            final IntentFilter filter = new IntentFilter(action);
            final PermissionReceiver receiver = new PermissionReceiver(device, action);
            int flags = 0;
            if (Build.VERSION.SDK_INT >= 34) {
                flags = Context.RECEIVER_NOT_EXPORTED;
            } else if (Build.VERSION.SDK_INT >= 33) {
                flags = Context.RECEIVER_NOT_EXPORTED;
            }
            // A repeated request for the same device before the answer keeps the first receiver,
            // and the new one is never registered; the system request below is still made again.
            if (mPermissionReceivers.putIfAbsent(action, receiver) == null) {
                if (flags != 0) {
                    ContextCompat.registerReceiver(mContext, receiver, filter, flags);
                } else {
                    mContext.registerReceiver(receiver, filter);
                }
            }
            final Intent intent = new Intent(action);
            // The package makes the broadcast explicit, so it reaches this app's not-exported
            // receiver.
            intent.setPackage(mContext.getPackageName());
            // The system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this intent, so on API
            // 31 and newer it must be mutable to carry those extras.
            final int piFlags = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // The device hash code is the request code; with FLAG_UPDATE_CURRENT a repeated
            // request for the same device updates the existing pending intent.
            final PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, device.hashCode(), intent, piFlags);
            mUsbManager.requestPermission(device, permissionIntent);
        }
    }

    /**
     * 是否已持有权限
     */
    public boolean hasPermission(final UsbDevice device) {
        return mUsbManager != null && device != null && mUsbManager.hasPermission(device);
    }

    /**
     * Opens synchronously on the caller's thread and calls no listener; a cached block is returned
     * as is, and without permission it throws instead of asking.
     */
    public UsbControlBlock openDevice(final UsbDevice device) {
        if (mUsbManager == null) {
            throw new IllegalStateException("UsbManager unavailable");
        }
        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        if (!mUsbManager.hasPermission(device)) {
            throw new IllegalStateException("No permission for " + device.getDeviceName());
        }
        UsbControlBlock block = mCtrlBlocks.get(device.getDeviceName());
        if (block != null) {
            return block;
        }
        // The constructor opens the device, so an open failure throws before anything is cached.
        block = new UsbControlBlock(this, device);
        mCtrlBlocks.put(device.getDeviceName(), block);
        return block;
    }


    /**
     * A copy is returned so callers cannot change the manager's map; with no manager the map is
     * empty.
     */
    public Map<String, UsbDevice> getDeviceList() {
        if (mUsbManager == null) return new HashMap<String, UsbDevice>();
        return new HashMap<String, UsbDevice>(mUsbManager.getDeviceList());
    }

    /**
     * Devices with no interfaces are never reported to onAttach, either at register() or on attach
     * broadcasts.
     */
    public boolean processAttach(final UsbDevice device) {
        return device != null && device.getInterfaceCount() > 0;
    }

    /**
     * Closes at once on the caller's thread without onDisconnect, unlike closeDevice.
     */
    public void removeDevice(final UsbDevice device) {
        if (device == null) return;
        final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
        if (ctrlBlock != null) {
            try { ctrlBlock.close(); } catch (final Exception e) {}
        }
    }

    /**
     * The block leaves the cache immediately, so openDevice can create a new one, while
     * onDisconnect and close run later on the handler thread.
     */
    public void closeDevice(final UsbDevice device) {
        if (device == null) return;
        final UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
        if (ctrlBlock != null) {
            mHandler.post(() -> disconnectAndClose(device, ctrlBlock));
        }
    }

    /**
     * onDisconnect comes first so the listener can still use the connection before it is closed.
     */
    private void disconnectAndClose(final UsbDevice device, final UsbControlBlock ctrl) {
        mListener.onDisconnect(device, ctrl);
        try { ctrl.close(); } catch (Exception ignore) {}
    }

    private void handlePermissionGranted(final UsbDevice device) {
        mHandler.post(() -> openGrantedDevice(device));
    }

    /**
     * A cached block is reported with createNew false and a new one with true; any exception,
     * including a failed open, is logged and reported as onCancel instead.
     */
    public void openGrantedDevice(final UsbDevice device) {
        try {
            final UsbControlBlock existing = mCtrlBlocks.get(device.getDeviceName());
            if (existing != null) {
                mListener.onConnect(device, existing, false);
                return;
            }
            final UsbControlBlock block = new UsbControlBlock(this, device);
            // The new block is stored under this name.
            mCtrlBlocks.put(device.getDeviceName(), block);
            mListener.onConnect(device, block, true);
        } catch (Exception e) {
            Log.e(TAG, "handlePermissionGranted: open failed", e);
            mListener.onCancel(device);
        }
    }

    /**
     * One-shot receiver for a single permission request, bound to the device and action it was
     * created with.
     */
    public final class PermissionReceiver extends BroadcastReceiver {
        private final UsbDevice mDevice;
        private final String mAction;

        public PermissionReceiver(final UsbDevice device, final String action) {
            mDevice = device;
            mAction = action;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts for other actions are ignored, and the receiver stays registered.
            if (!mAction.equals(action)) return;
            try {
                // Removal succeeds only while the map still holds this receiver; unregistering
                // itself lets the next requestPermission register a new one.
                mPermissionReceivers.remove(mAction, this);
                mContext.unregisterReceiver(this);
            } catch (Exception ignore) {
            }
            // A missing extra counts as denied, and the listener gets onCancel on the handler
            // thread.
            final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (granted) {
                handlePermissionGranted(mDevice);
            } else {
                mHandler.post(()-> {
                    mListener.onCancel(mDevice);
                });
            }
        }
    }

    // USB 广播接收器
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Attach and detach callbacks run directly in this receiver, not on the handler
            // thread.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (processAttach(device)) {
                    mListener.onAttach(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (device != null) {
                    // On detach an opened device gets onDisconnect and then close; onDettach
                    // follows for every non-null device, opened or not.
                    final UsbControlBlock ctrl = mCtrlBlocks.remove(device.getDeviceName());
                    if (ctrl != null) {
                        mListener.onDisconnect(device, ctrl);
                        try {
                            ctrl.close();
                        } catch (Exception e) {
                        }
                    }
                    mListener.onDettach(device);
                }
            }
        }
    };
}
