/*
 * Opens a plain TCP socket to the host and port taken from url and sends a text REGISTER line. A
 * reader thread then waits for server lines, and a CONFIRM line marks the link connected and
 * starts the sender thread. Frames go through a bounded queue that the sender thread drains,
 * writing each with a 4-byte length prefix. Commands are written directly with the top bit of the
 * length set, and both paths lock on the same output stream. A REJECT, DISCONNECT or REMOVED line,
 * a read error or end of stream ends the reader, which clears connected and calls onDisconnected.
 */
package com.pridevia.app.platform

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class WebSocketTransmitter(
    private val url: String,
    private val deviceName: String,
    private val sourceType: String = "CAMERA",
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
    private val onError: (String) -> Unit = {}
) {
    companion object {
        private const val TAG = "WsTransmitter"
    }

    // Set by connect()'s background thread and cleared by disconnect().
    private var socket: Socket? = null
    private var output: OutputStream? = null
    // True only after CONFIRM and until a read or write failure or disconnect(). sendFrame,
    // sendCommand and the sender loop all check it.
    private val connected = AtomicBoolean(false)
    @Volatile private var droppedFrames = 0L

    // Async send queue holding up to 60 frames.
    private val sendQueue = ArrayBlockingQueue<ByteArray>(60)
    // Cleared by disconnect() so the sender loop exits on its next check.
    @Volatile private var sending = false
    private var sendThread: Thread? = null

    // Returns at once, because all network work runs on new threads. Failures reach the caller
    // only through onError.
    fun connect() {
        Thread {
            try {
                // Extract host:port from URL (ws://host:port/... or host:port)
                val stripped = url.substringAfter("://").substringBefore("/")
                val host: String
                val port: Int
                val colonIdx = stripped.indexOf(':')
                // A colon at index 0 is not treated as a port separator. A non-numeric port such
                // as "host:abc" falls back to 8080.
                if (colonIdx > 0) {
                    host = stripped.substring(0, colonIdx)
                    port = stripped.substring(colonIdx + 1).toIntOrNull() ?: 8080
                } else {
                    host = stripped
                    port = 8080
                }

                Log.i(TAG, "Connecting TCP to $host:$port (from URL: $url)")
                // The Socket constructor blocks while connecting. tcpNoDelay sends small writes
                // without waiting to batch them.
                val s = Socket(host, port).apply {
                    tcpNoDelay = true
                }
                socket = s
                output = s.getOutputStream()

                // Send REGISTER
                val displayMode = if (sourceType != "CAMERA") 270 else 0
                // For example, "REGISTER|name|CAMERA|0" followed by a newline.
                val msg = "REGISTER|$deviceName|$sourceType|$displayMode\n"
                output!!.write(msg.toByteArray())
                output!!.flush()
                Log.i(TAG, "Sent: ${msg.trim()}")

                Thread(Runnable {
                    try {
                        val reader = BufferedReader(InputStreamReader(s.getInputStream()))
                        // readLine returning null means the peer closed the stream, which ends the
                        // loop.
                        while (!s.isClosed) {
                            val line = reader.readLine() ?: break
                            Log.i(TAG, "Received: $line")
                            when {
                                // Lines are matched by substring in this order, so a line
                                // containing both CONFIRM and REJECT counts as CONFIRM.
                                line.contains("CONFIRM") -> {
                                    connected.set(true)
                                    startSendThread()
                                    Log.i(TAG, "Confirmed: $line")
                                    // Runs onConnected on its own thread so a slow callback cannot
                                    // stall reading.
                                    Thread(Runnable { onConnected() }, "OnConnected").start()
                                }
                                line.contains("REJECT") -> {
                                    // The REJECT| prefix is stripped, leaving only the reason
                                    // text.
                                    onError("被拒绝: ${line.removePrefix("REJECT|")}")
                                    break
                                }
                                line.contains("DISCONNECT") -> {
                                    onError("导播要求断开")
                                    break
                                }
                                line.contains("REMOVED") -> {
                                    onError("被导播移除")
                                    break
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Receiver error: ${e.message}")
                    } finally {
                        // Runs on every exit, including exceptions, so each reader thread calls
                        // onDisconnected exactly once.
                        connected.set(false)
                        onDisconnected()
                    }
                }, "TcpReceiver").start()
            } catch (e: Exception) {
                Log.e(TAG, "Connect failed", e)
                // When connecting fails, the reader never starts, so onError fires but
                // onDisconnected does not.
                onError("${e.javaClass.simpleName}: ${e.message ?: "未知错误"} (URL: $url)")
            }
        }.start()
    }

    /** Dedicated sender thread: dequeues frames and writes them length-prefixed over TCP */
    private fun startSendThread() {
        sending = true
        // Drops frames left over from an earlier session.
        sendQueue.clear()
        sendThread = Thread(Runnable {
            while (sending && connected.get()) {
                val data = try {
                    // The 200 ms timeout lets the loop recheck sending and connected even when no
                    // frames arrive.
                    sendQueue.poll(200, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) { break } ?: continue
                val os = output ?: break
                try {
                    val len = data.size
                    // Same lock as sendCommand so frames and commands never interleave
                    synchronized(os) {
                        // The length is big-endian with a clear top bit, because array sizes are
                        // never negative. For example, a 1000-byte frame is prefixed 00 00 03 E8.
                        os.write(byteArrayOf(
                            ((len shr 24) and 0xFF).toByte(),
                            ((len shr 16) and 0xFF).toByte(),
                            ((len shr 8) and 0xFF).toByte(),
                            (len and 0xFF).toByte()
                        ))
                        os.write(data)
                        os.flush()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "sendThread write error: ${e.message}")
                    // Clearing connected makes later sendFrame and sendCommand calls return false.
                    connected.set(false)
                    break
                }
            }
        }, "TcpSender").also { it.start() }
    }

    // The flags are cleared first and the interrupt wakes poll, so the sender stops within the 300
    // ms join. Closing the socket makes the reader's blocked readLine throw, and its finally then
    // calls onDisconnected.
    fun disconnect() {
        connected.set(false)
        sending = false
        sendThread?.interrupt()
        try { sendThread?.join(300) } catch (_: InterruptedException) { }
        sendThread = null
        sendQueue.clear()
        try { socket?.close() } catch (_: Exception) { }
        socket = null
        output = null
        Log.i(TAG, "Disconnected")
    }

    fun isConnected() = connected.get()

    // The header sets 0x80 in the first byte to mark a command: a 10-byte command is prefixed 80
    // 00 00 0A. This returns false when not connected or when the write fails.
    fun sendCommand(cmd: String): Boolean {
        if (!connected.get()) return false
        val os = output ?: return false
        try {
            // The length counts UTF-8 bytes, not characters, so each Chinese character adds 3.
            val len = cmd.toByteArray().size
            // Locks the same stream object as the sender thread, so a command never lands inside a
            // frame.
            synchronized(os) {
                os.write((0x80) or ((len shr 24) and 0x7F))
                os.write((len shr 16) and 0xFF)
                os.write((len shr 8) and 0xFF)
                os.write(len and 0xFF)
                os.write(cmd.toByteArray())
                os.flush()
            }
            return true
        } catch (_: Exception) {
            return false
        }
    }

    /** Enqueue frame for async send; returns immediately.
     *  If queue is full, drops the frame. */
    fun sendFrame(data: ByteArray): Boolean {
        if (!connected.get()) return false
        // offer stores the array reference without blocking and returns false when all 60 slots
        // are full.
        val ok = sendQueue.offer(data)
        if (!ok) {
            droppedFrames++
            if (droppedFrames % 30 == 1L) {
                Log.w(TAG, "sendQueue full, dropped $droppedFrames frames so far (receiver stalled?)")
            }
        }
        return ok
    }
}
