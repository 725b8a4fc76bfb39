/*
 * Runs a TCP server that accepts remote video sources and decodes their H.264 frames onto a
 * Surface supplied by the host. start() binds the socket and launches acceptLoop on its own
 * thread, which hands each connection to handleClient on a new thread. A client must send one
 * REGISTER line; the server answers CONFIRM or REJECT and then reads length-prefixed frames or
 * commands until the stream ends. The sessions map and the slotTaken flag limit the server to one
 * active source, and stop() or removeSource() can tear sessions down from other threads.
 */
package com.pridevia.app.platform

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * TCP 服务器，监听远程设备连接。
 * 连接后发送 REGISTER 消息，请求本地分配 Surface 给 MediaCodec。
 * 无法接收时回复 REJECT。
 */
class RemoteSourceServer(private val context: Context? = null) {

    companion object {
        private const val TAG = "RemoteSourceServer"
        private const val PORT = 8080

        /** Body named by the shared R8 dispatcher androidx.activity.SharedDispatchTask (case 28). */
        @JvmStatic fun runAcceptLoop(server: RemoteSourceServer) = server.acceptLoop()
    }

    /**
     * Called on the client's thread during registration; returning null makes the server reply
     * REJECT|NO_SLOT and close the connection.
     */
    var onSourceConnected: ((sourceId: Int, name: String, kind: String) -> Surface?)? = null
    var onSourceDisconnected: ((sourceId: Int) -> Unit)? = null
    var onRotationRequested: ((sourceId: Int, rotation: Int) -> Unit)? = null

    private var serverSocket: ServerSocket? = null
    @Volatile
    private var running = false
    /**
     * Keyed by sourceId; whoever removes an entry first is the one that calls disconnect, so a
     * session is torn down only once.
     */
    private val sessions = ConcurrentHashMap<Int, ClientSession>()
    private var acceptThread: Thread? = null
    private val sourceIdCounter = AtomicInteger(0)
    /**
     * Sockets whose handler is still running, so stop() can close them and unblock their reads;
     * each is removed in the handler's finally block.
     */
    private val pendingSockets = ConcurrentHashMap<Socket, Boolean>()
    /**
     * Set by compareAndSet once a client has sent a valid REGISTER line, and cleared only by the
     * handler that set it.
     */
    private val slotTaken = AtomicBoolean(false)

    inner class ClientSession(
        val sourceId: Int,
        val socket: Socket,
        val output: OutputStream,
        val decoder: H264Decoder
    ) {
        // Stops the decoder before closing the socket, then tells the host so it can release the
        // Surface it handed out.
        fun disconnect() {
            decoder.stop()
            try { socket.close() } catch (_: Exception) {}
            onSourceDisconnected?.invoke(sourceId)
        }
    }

    /** 获取手机局域网 IP，组成连接地址 */
    fun getServerUrl(context: Context): String {
        val ip = getLocalIpAddress(context)
        return "tcp://$ip:$PORT/connect"
    }

    /** 获取手机局域网 IP：优先 WiFi DHCP 信息，其次网络接口，否则 127.0.0.1 */
    private fun getLocalIpAddress(context: Context): String {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            val dhcp = wifiManager?.dhcpInfo
            if (dhcp != null && dhcp.ipAddress != 0) {
                // dhcpInfo holds the address with its first octet in the low byte, so 0x0501A8C0
                // is formatted as 192.168.1.5.
                val ip = dhcp.ipAddress.toLong()
                return String.format(Locale.US, "%d.%d.%d.%d",
                    (ip and 0xff),
                    (ip shr 8 and 0xff),
                    (ip shr 16 and 0xff),
                    (ip shr 24 and 0xff))
            }
        } catch (e: Exception) {
            Log.w(TAG, "getLocalIpAddress: WifiManager failed")
        }
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    // Takes the first non-loopback IPv4 address in enumeration order.
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: "127.0.0.1"
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getLocalIpAddress: NetworkInterface failed")
        }
        return "127.0.0.1"
    }

    fun start(port: Int = PORT) {
        // A second call while running does nothing.
        if (running) return
        try {
            serverSocket = ServerSocket().apply {
                // Must be set before bind to have any effect, which lets a restart rebind the port
                // quickly.
                reuseAddress = true
            }
            serverSocket!!.bind(InetSocketAddress(port))
            running = true
            acceptThread = Thread(::acceptLoop, "RemoteSourceServer-Accept").apply { start() }
            Log.i(TAG, "RemoteSourceServer started on port $port")
        } catch (e: Exception) {
            // On failure running stays false and serverSocket is reset, so start() can be tried
            // again.
            Log.e(TAG, "Failed to start: ${e.message}", e)
            try { serverSocket?.close() } catch (_: Exception) {}
            serverSocket = null
        }
    }

    fun stop() {
        running = false
        try {
            // Closing the listening socket makes a blocked accept() throw, which ends acceptLoop
            // once running is false.
            serverSocket?.close()
        } catch (e: Exception) {
            // ignore
        }
        serverSocket = null
        // Removing before disconnecting keeps a handler thread that finishes at the same time from
        // disconnecting the same session again.
        sessions.keys.forEach { id -> sessions.remove(id)?.disconnect() }
        sessions.clear()
        // Unblocks handler threads still waiting for a REGISTER line.
        pendingSockets.keys.forEach { try { it.close() } catch (_: Exception) {} }
        acceptThread?.interrupt()
        try {
            // Waits at most 100 ms; the accept thread is not guaranteed to have exited.
            acceptThread?.join(100)
        } catch (_: InterruptedException) {}
        acceptThread = null
        Log.i(TAG, "RemoteSourceServer stopped")
    }

    fun acceptLoop() {
        val sock = serverSocket
        Log.i(TAG, "acceptLoop: waiting on port ${sock?.localPort}")
        while (running && !Thread.interrupted()) {
            try {
                // A null socket after stop() ends the loop instead of spinning.
                val client = serverSocket?.accept() ?: break
                Log.i(TAG, "accept: connection from ${client.inetAddress}")
                // Each connection gets its own thread, so a slow client never blocks accept().
                Thread({ handleClient(client) }, "RemoteSource-Client").start()
            } catch (e: IOException) {
                // Errors caused by stop() closing the socket are not logged.
                if (running) {
                    Log.w(TAG, "accept error: ${e.message}")
                }
            }
        }
        Log.i(TAG, "acceptLoop: ended")
    }

    private fun handleClient(socket: Socket) {
        var session: ClientSession? = null
        var holdsSlot = false
        pendingSockets[socket] = true
        try {
            debugToast("远程源: 收到连接 ${socket.inetAddress}")
            socket.tcpNoDelay = true
            val input = socket.getInputStream()
            val output = socket.getOutputStream()

            // 单路限制：仅允许 1 路，已有会话时 REJECT
            if (sessions.isNotEmpty()) {
                output.write("REJECT|BUSY\n".toByteArray())
                output.flush()
                socket.close()
                return
            }

            // 读取 REGISTER|name|kind|rot
            val line = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0) {
                    debugToast("远程源: 未收到 REGISTER")
                    try { socket.close() } catch (_: Exception) {}
                    return
                }
                // LF ends the line and CR is dropped, so both \n and \r\n endings work.
                if (c == 10) break
                if (c != 13) line.append(c.toChar())
                // Stops reading after 1024 characters without a newline.
                if (line.length > 1024) {
                    debugToast("远程源: REGISTER 行超长，拒绝")
                    output.write("REJECT|BAD_REQUEST\n".toByteArray())
                    output.flush()
                    try { socket.close() } catch (_: Exception) {}
                    return
                }
            }

            val msg = line.toString()
            debugToast("远程源: 收到 $msg")
            if (!msg.startsWith("REGISTER|")) {
                output.write("REJECT|NOT_REGISTER\n".toByteArray())
                output.flush()
                socket.close()
                return
            }

            // The one slot is taken only by a registering client, so a silent connection blocks nobody.
            if (!slotTaken.compareAndSet(false, true)) {
                output.write("REJECT|BUSY\n".toByteArray())
                output.flush()
                socket.close()
                return
            }
            holdsSlot = true

            // For example REGISTER|Cam1|SCREEN|90 gives name Cam1, kind SCREEN and rotation 90;
            // missing fields use the defaults, and a non-numeric rotation becomes 0.
            val parts = msg.removePrefix("REGISTER|").split("|")
            val sourceName = parts.getOrNull(0) ?: "Unknown"
            val kind = parts.getOrNull(1) ?: "CAMERA"
            val rotation = parts.getOrNull(2)?.toIntOrNull() ?: 0
            // Ids start at 1 and are never reused while this instance lives.
            val sourceId = sourceIdCounter.incrementAndGet()

            debugToast("远程源: 请求 Surface (sourceId=$sourceId, rot=$rotation)")
            val surface = onSourceConnected?.invoke(sourceId, sourceName, kind)
            if (surface == null) {
                debugToast("远程源: Surface 为 null，拒绝")
                output.write("REJECT|NO_SLOT\n".toByteArray())
                output.flush()
                socket.close()
                return
            }

            // 通知该路的初始旋转角度
            onRotationRequested?.invoke(sourceId, rotation)

            // CONFIRM is sent before the decoder exists, so the first frames wait in the socket
            // buffer until the read loop starts.
            output.write("CONFIRM|$sourceId\n".toByteArray())
            output.flush()
            debugToast("远程源: 已发送 CONFIRM|$sourceId")

            val decoder = H264Decoder(surface)
            decoder.debugContext = context
            session = ClientSession(sourceId, socket, output, decoder)
            sessions[sourceId] = session
            var frameCount = 0

            // 帧格式: [4 bytes len (高位 1=命令)][frame or 命令文本]
            while (running && !socket.isClosed) {
                val lenBuf = ByteArray(4)
                var read = 0
                while (read < 4) {
                    val r = input.read(lenBuf, read, 4 - read)
                    if (r < 0) {
                        debugToast("远程源: 连接断开 (读长度时)")
                        break
                    }
                    read += r
                }
                if (read < 4) break

                // Big-endian length; for example bytes 80 00 00 0C mean a 12-byte command, and 00
                // 00 10 00 mean a 4096-byte frame.
                val len = (lenBuf[0].toInt() and 0xFF shl 24) or
                        (lenBuf[1].toInt() and 0xFF shl 16) or
                        (lenBuf[2].toInt() and 0xFF shl 8) or
                        (lenBuf[3].toInt() and 0xFF)
                val isCommand = (len and 0x80000000.toInt()) != 0
                val payloadLen = len and 0x7FFFFFFF.toInt()

                // Zero length or more than 10 MiB ends the session rather than allocating the
                // buffer.
                if (payloadLen <= 0 || payloadLen > 10 * 1024 * 1024) {
                    debugToast("远程源: 无效帧长度 $payloadLen")
                    break
                }

                val data = ByteArray(payloadLen)
                read = 0
                // read() may return fewer bytes than asked for, so this loops until the whole
                // payload has arrived.
                while (read < payloadLen) {
                    val r = input.read(data, read, payloadLen - read)
                    if (r < 0) {
                        debugToast("远程源: 连接断开 (读数据时)")
                        break
                    }
                    read += r
                }
                if (read < payloadLen) break

                if (isCommand) {
                    val cmd = String(data)
                    Log.i(TAG, "Received command: $cmd")
                    // Unknown commands are ignored, and a non-numeric angle becomes 0.
                    if (cmd.startsWith("SET_ROTATION|")) {
                        val rot = cmd.removePrefix("SET_ROTATION|").toIntOrNull() ?: 0
                        onRotationRequested?.invoke(sourceId, rot)
                        debugToast("远程源: 旋转 ${rot}°")
                    }
                    continue
                }

                decoder.feed(data)
                frameCount++
                if (frameCount == 1) {
                    debugToast("远程源: 收到首帧 (tag=${data[0]}, ${payloadLen}B)")
                }
            }
            // Normal end of stream; if stop() or removeSource() already removed the session, they
            // have disconnected it.
            if (sessions.remove(sourceId) != null) {
                try { session.disconnect() } catch (_: Throwable) {}
            }
        } catch (e: Exception) {
            if (running) {
                Log.w(TAG, "Client handler error: ${e.message}", e)
                debugToast("远程源: 错误 ${e.message}")
            }
            // 异常断开时同样做清理，防止 decoder 泄漏
            session?.let { s ->
                if (sessions.remove(s.sourceId) != null) {
                    try { s.disconnect() } catch (_: Throwable) {}
                }
            } ?: run {
                // With no session yet there is no decoder, so only the socket is closed.
                try { socket.close() } catch (_: Exception) {}
            }
        } catch (t: Throwable) {
            // 其他 Throwable：先关闭 socket/decoder，再重新抛出
            session?.let {
                if (sessions.remove(it.sourceId) != null) {
                    try { it.disconnect() } catch (_: Throwable) {}
                }
            } ?: run {
                try { socket.close() } catch (_: Exception) {}
            }
            // Errors (non-Exception Throwables) are rethrown after cleanup and end the client
            // thread.
            throw t
        } finally {
            pendingSockets.remove(socket)
            // Frees the slot only if this handler reserved it, so rejected clients never clear
            // another client's reservation.
            if (holdsSlot) slotTaken.set(false)
        }
    }

    /**
     * Only writes to the log; no toast is shown.
     */
    private fun debugToast(msg: String) {
        Log.i(TAG, msg)
    }

    /** 主动断开指定 sourceId 的连接 */
    fun removeSource(sourceId: Int) {
        sessions.remove(sourceId)?.let {
            try {
                // Tells the client it was removed before closing; write failures are ignored so
                // disconnect always runs.
                it.output.write("REMOVED|$sourceId\n".toByteArray())
                it.output.flush()
            } catch (_: Exception) {}
            it.disconnect()
        }
    }
}
