package app.compat.delegate;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContentInfo;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.material.appbar.AppBarLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;

import app.widget.MenuHoverListener;
import app.widget.MenuItemClickListener;
import app.widget.MenuPresenter;
import app.widget.ToolbarHost;
import app.widget.ToolbarMenuListener;
import app.widget.VisibilityListener;

import app.menu.ItemSelectionListener;
import app.menu.MenuBuilder;
import app.menu.MenuItemImpl;
import app.menu.MenuPopup;
import app.menu.MenuPopupEntry;
import app.menu.MenuPresenterCallback;
import app.menu.PopupRunnable;
import app.menu.SubMenuBuilder;

import app.compat.view.ContentInfoCompatSource;
import app.compat.view.ImplApi29;
import app.compat.view.ImplApi30;
import app.compat.view.ImplBase;
import app.compat.view.InsetsControllerApi30;
import app.compat.view.InsetsControllerBase;
import app.compat.view.InsetsListener;
import app.compat.view.InsetsWrapper;
import app.compat.view.TouchHandler;
import app.compat.view.ViewFlags;
import app.compat.view.WindowInsetsImpl;

import app.compat.accessibility.NodeInfo;
import app.compat.accessibility.NodeProviderApi26;
import app.compat.accessibility.NodeProviderBase;

import app.compat.font.FontFamily;
import app.compat.font.FontFileEntry;
import app.compat.provider.FontUriEntry;
import app.compat.typeface.FontCache;
import app.compat.typeface.FontSelector;

import app.compat.content.ContentUriApi25;
import app.compat.layout.CoordinatorLayoutParams;
import app.compat.text.TextViewDelegate;
import app.compat.util.ObjectUtils;

import app.profile.ProfileInstallCallback;

import session.StreamSession;
import app.stream.StreamTarget;

import core.Packet;
import headers.MessageHeader;
import packets.StreamResetMessage;
import app.rtmp.message.AckPacket;
import packets.CommandMessage;
import packets.AudioMessage;
import app.rtmp.message.ChunkType;
import packets.DataMessage;
import packets.MessageType;
import app.rtmp.message.PeerBandwidthPacket;
import packets.UserControlEvent;
import packets.UserControlMessage;
import packets.VideoMessage;
import app.rtmp.message.WindowAckPacket;
import app.rtmp.RtmpListener;
import app.rtmp.RtmpServer;
import chunk.ChunkStream;
import chunk.ChunkStreamTable;
import app.rtmp.stream.RtmpStream;
import app.rtmp.stream.StreamTargetImpl;

import app.AppUtils;

import androidx.lifecycle.v0_2;
import androidx.recyclerview.widget.w_2;

@SuppressWarnings("JavaReflectionMemberAccess")
public class CompatDelegate implements MenuHoverListener, MenuPresenterCallback, ItemSelectionListener, VisibilityListener, InsetsListener, ContentInfoCompatSource, TouchHandler, ProfileInstallCallback, StreamTarget {
    public int kind;
    public final Object delegate;

    public CompatDelegate(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public CompatDelegate(RtmpListener listener, int kind) {
        this.kind = kind;
        if (kind != 27) {
            this.delegate = new StreamTargetImpl(listener);
            return;
        }
        RtmpStream stream = new RtmpStream();
        stream.connection = null;
        RtmpServer server = new RtmpServer();
        server.port = 8086;
        server.connections = new ArrayList<>();
        server.port = 1935;
        server.subscribers = new HashMap<>();
        stream.server = server;
        stream.streamName = "stream";
        server.bindSubscribers(stream, new StreamSession[0]);
        this.delegate = stream;
    }

    public CompatDelegate(int kind) throws NoSuchAlgorithmException {
        this.kind = kind;
        if (kind != 9) {
            if (kind != 25) {
                if (kind != 15) {
                    if (kind != 16) {
                        this.delegate = new ArrayDeque<>();
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        this.delegate = new NodeProviderApi26(this);
                    } else {
                        this.delegate = new NodeProviderBase(this);
                    }
                    return;
                }
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 30) {
                    this.delegate = new ImplApi30();
                } else if (sdkInt >= 29) {
                    this.delegate = new ImplApi29();
                } else {
                    this.delegate = new ImplBase();
                }
                return;
            }
            Mac mac = null;
            try {
                mac = Mac.getInstance("HmacSHA256");
            } catch (SecurityException e) {
                Log.e("Crypto", "Security exception when getting HMAC", e);
            } catch (NoSuchAlgorithmException e) {
                Log.e("Crypto", "HMAC SHA256 does not exist");
            }
            this.delegate = mac;
            return;
        }
        this.delegate = new ConcurrentHashMap<>();
    }

    public CompatDelegate(AppUtils utils) {
        this.kind = 8;
        this.delegate = utils;
    }

    // Picks the entry whose weight and italic flag are closest to the requested style.
    public static Object findBestMatch(Object[] entries, int style, FontSelector selector) {
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean targetItalic = (style & 2) != 0;
        Object best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Object entry : entries) {
            int type = selector.type;
            int weight;
            switch (type) {
                case 0:
                    weight = ((FontUriEntry) entry).weight;
                    break;
                default:
                    weight = ((FontFileEntry) entry).weight;
                    break;
            }
            int weightScore = Math.abs(weight - targetWeight) * 2;
            boolean italic;
            switch (type) {
                case 0:
                    italic = ((FontUriEntry) entry).italic;
                    break;
                default:
                    italic = ((FontFileEntry) entry).italic;
                    break;
            }
            int score = weightScore + (italic == targetItalic ? 0 : 1);
            if (best == null || bestScore > score) {
                best = entry;
                bestScore = score;
            }
        }
        return best;
    }

    public NodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        return null;
    }

    public NodeInfo findFocus(int focus) {
        return null;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        MenuItemClickListener clickListener = ((ActionMenuView) this.delegate).D;
        boolean handled = false;
        if (clickListener != null) {
            Toolbar toolbar = ((ToolbarHost) clickListener).toolbar;
            if (!toolbar.J.a()) {
                ToolbarMenuListener menuListener = toolbar.L;
                if (menuListener == null
                        || !((ToolbarMenuCallback) menuListener).host.windowCallback.onMenuItemSelected(0, item)) {
                    return handled;
                }
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public final InsetsWrapper onApplyWindowInsets(View v, InsetsWrapper insets) {
        switch (kind) {
            case 7: {
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.delegate;
                if (ObjectUtils.areEqual(coordinatorLayout.q, insets)) {
                    // Nothing changed, so return the input
                    return insets;
                }

                coordinatorLayout.q = insets;

                final boolean hasTopInset = insets.getSystemWindowInsetTop() > 0;
                coordinatorLayout.r = hasTopInset;
                coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.getBackground() == null);

                WindowInsetsImpl impl = insets.impl;
                if (!impl.isConsumed()) {
                    int childCount = coordinatorLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = coordinatorLayout.getChildAt(i);
                        if (ViewFlags.getFitsSystemWindows(child)
                                && ((CoordinatorLayoutParams) child.getLayoutParams()).behavior != null
                                && impl.isConsumed()) {
                            break;
                        }
                    }
                }
                coordinatorLayout.requestLayout();

                return insets;
            }
            default: {
                AppBarLayout appBarLayout = (AppBarLayout) this.delegate;
                final InsetsWrapper newInsets =
                        ViewFlags.getFitsSystemWindows(appBarLayout)
                                ? insets
                                : null;
                if (!ObjectUtils.areEqual(appBarLayout.j, newInsets)) {
                    appBarLayout.j = newInsets;
                    final boolean drawsTopInset = appBarLayout.x != null && appBarLayout.getTopInset() > 0;
                    appBarLayout.setWillNotDraw(!drawsTopInset);
                    appBarLayout.requestLayout();
                }
                return insets;
            }
        }
    }

    @Override
    public final ClipData getClipData() {
        return ((ContentInfo) this.delegate).getClip();
    }

    public Typeface createFromFontInfo(Context context, FontUriEntry[] fonts, int style) {
        InputStream inputStream = null;
        if (fonts.length < 1) {
            return null;
        }
        FontUriEntry font = findBestInfo(style, fonts);
        try {
            inputStream = context.getContentResolver().openInputStream(font.uri);
            return createTypefaceFromStream(context, inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            AppUtils.closeQuietly(inputStream);
        }
    }

    public Typeface createTypefaceFromStream(Context context, InputStream inputStream) {
        File file = AppUtils.getCacheFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (AppUtils.copyStreamToFile(file, inputStream)) {
                Typeface result = Typeface.createFromFile(file.getPath());
                return result;
            }
            return null;
        } catch (RuntimeException e) {
            // There was a problem creating the file in the font cache.
        } finally {
            file.delete();
        }

        return null;
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        Typeface typeface;
        File cacheFile = AppUtils.getCacheFile(context);
        if (cacheFile == null) {
            return null;
        }
        try {
            if (!AppUtils.copyResourceToFile(cacheFile, resources, id)) {
                return null;
            }
            typeface = Typeface.createFromFile(cacheFile.getPath());
            return typeface;
        } catch (RuntimeException e) {
            return null;
        } finally {
            cacheFile.delete();
        }
    }

    public FontUriEntry findBestInfo(int style, FontUriEntry[] fonts) {
        return (FontUriEntry) findBestMatch(fonts, style, new FontSelector(0));
    }

    public Typeface createFromFontFamily(Context context, FontFamily fontFamily, Resources resources, int style) {
        FontSelector selector = new FontSelector(1);
        FontFileEntry fontFileEntry = (FontFileEntry) findBestMatch(fontFamily.entries, style, selector);
        if (fontFileEntry == null) {
            return null;
        }

        Typeface typeface =
                FontCache.impl.createFromResourcesFontFile(
                        context, resources, fontFileEntry.resourceId, fontFileEntry.fileName, style);
        if (typeface != null) {
            FontCache.typefaceCache
                    .put(FontCache.createKey(resources, fontFileEntry.resourceId, fontFileEntry.fileName, 0, style),
                            typeface);
        }
        if (typeface == null) {
            return null;
        }

        // Remember which family produced this native typeface.
        long nativeInstance = 0;
        try {
            Field declaredField = Typeface.class.getDeclaredField("native_instance");
            declaredField.setAccessible(true);
            nativeInstance = ((Number) declaredField.get(typeface)).longValue();
        } catch (NoSuchFieldException e) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e);
        } catch (IllegalAccessException e) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e);
        }
        if (nativeInstance != 0) {
            ((ConcurrentHashMap<Long, FontFamily>) this.delegate).put(nativeInstance, fontFamily);
        }
        return typeface;

    }

    @Override
    public final ContentInfo getWrapped() {
        ContentInfo payload = (ContentInfo) this.delegate;
        return payload;
    }

    @Override
    public final void onItemSelected(MenuBuilder menuBuilder) {
        ItemSelectionListener menuPresenterCallback = ((ActionMenuView) this.delegate).y;
        if (menuPresenterCallback != null) {
            menuPresenterCallback.onItemSelected(menuBuilder);
        }
    }

    @Override
    public final void schedule(MenuBuilder menuBuilder, MenuItemImpl item) {
        MenuPopup menuPopup = (MenuPopup) this.delegate;
        menuPopup.handler.removeCallbacksAndMessages(null);
        int size = menuPopup.showingMenus.size();
        int i2 = 0;
        while (true) {
            if (i2 >= size) {
                i2 = -1;
                break;
            } else if (menuBuilder == ((MenuPopupEntry) menuPopup.showingMenus.get(i2)).menu) {
                break;
            } else {
                i2++;
            }
        }

        if (i2 == -1) {
            return;
        }
        int i3 = i2 + 1;
        MenuPopupEntry nextEntry = i3 < menuPopup.showingMenus.size() ? (MenuPopupEntry) menuPopup.showingMenus.get(i3) : null;
        PopupRunnable runnable = new PopupRunnable(this, nextEntry, item, menuBuilder);
        menuPopup.handler.postAtTime(runnable, menuBuilder, SystemClock.uptimeMillis() + 200);
    }

    @Override
    public final void onVisibilityChanged(int visibility) {
    }

    @Override
    public final void removeCallback(MenuBuilder menuBuilder, MenuItem item) {
        MenuPopup menuPopup = (MenuPopup) this.delegate;
        menuPopup.handler.removeCallbacksAndMessages(menuBuilder);
    }

    @Override
    public final void onStateChanged(int state) {
    }

    @Override
    public final int getFlags() {
        return ((ContentInfo) this.delegate).getFlags();
    }

    @Override
    public final int getSource() {
        return ((ContentInfo) this.delegate).getSource();
    }

    @Override
    public final void onMenuChanged(MenuBuilder menuBuilder, boolean z) {
        if ((menuBuilder instanceof SubMenuBuilder)) {
            menuBuilder.getRootMenu().close(false);
        }
        MenuPresenterCallback callback = ((MenuPresenter) this.delegate).callback;
        if (callback != null) {
            callback.onMenuChanged(menuBuilder, z);
        }
    }

    @Override
    public final boolean onSubMenuSelected(MenuBuilder subMenuBuilder) {
        boolean z = false;
        if (subMenuBuilder != ((MenuPresenter) this.delegate).currentMenu) {
            Objects.requireNonNull(((SubMenuBuilder) subMenuBuilder).item);
            MenuPresenterCallback menuPresenterCallback = ((MenuPresenter) this.delegate).callback;
            if (menuPresenterCallback != null) {
                z = menuPresenterCallback.onSubMenuSelected(subMenuBuilder);
            }
            return z;
        }
        return false;
    }

    public CompatDelegate(ByteBuffer buffer) {
        this.kind = 20;
        this.delegate = buffer;
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public final long readUnsignedInt() {
        return ((ByteBuffer) this.delegate).getInt() & 0xffffffffL;
    }

    public final void skip(int count) {
        ByteBuffer buffer = (ByteBuffer) this.delegate;
        ((Buffer) buffer).position(buffer.position() + count);
    }

    public final boolean handleTouchEvent(MotionEvent motionEvent) {
        switch (kind) {
            case 12:
                return ((GestureDetector) this.delegate).onTouchEvent(motionEvent);
            default:
                return ((CompatDelegate) (TouchHandler) this.delegate).handleTouchEvent(motionEvent);
        }

    }

    public final Packet readPacket(InputStream stream) throws IOException {
        ChunkStreamTable session = (ChunkStreamTable) this.delegate;
        MessageHeader header = new MessageHeader();
        header.timestampDelta = -1;
        int read = stream.read();
        if (read == -1) {
            throw new EOFException("Unexpected EOF while reading RTMP packet basic header");
        }
        byte basicHeader = (byte) read;
        byte chunkTypeValue = (byte) ((basicHeader & 0xff) >>> 6);
        HashMap chunkTypes = ChunkType.byValue;
        if (!chunkTypes.containsKey(chunkTypeValue)) {
            throw new IllegalArgumentException("Unknown chunk header type byte: " + v0_2.w(chunkTypeValue));
        }
        ChunkType chunkType = (ChunkType) chunkTypes.get(chunkTypeValue);
        header.chunkType = chunkType;
        header.chunkStreamId = basicHeader & 0x3f;
        int ordinal = chunkType.ordinal();
        int extended = 0;
        int delta = 16777215;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        throw new IOException("Invalid chunk type; basic header byte was: "
                                + v0_2.w(basicHeader));
                    }
                    // No message header: everything comes from the previous chunk of this stream.
                    MessageHeader previous = session.getChunkStream(header.chunkStreamId).lastHeader;
                    if (previous.timestampDelta >= 16777215) {
                        extended = v0_2.t(stream);
                    }
                    header.extendedTimestamp = extended;
                    if (extended == 0) {
                        delta = previous.timestampDelta;
                    }
                    header.timestampDelta = delta;
                    header.packetLength = previous.packetLength;
                    header.messageType = (MessageType) previous.messageType;
                    header.messageStreamId = previous.messageStreamId;
                    // A continuation chunk carries no new time.
                    if (session.getChunkStream(header.chunkStreamId).buffer.size() > 0) delta = 0;
                    header.absoluteTimestamp = extended == 0 ? previous.absoluteTimestamp + delta : extended;
                } else {
                    // Only the timestamp delta is sent.
                    header.extendedTimestamp = (header.timestampDelta = v0_2.s(stream)) >= 16777215 ? v0_2.t(stream)
                            : extended;
                    MessageHeader previous = session.getChunkStream(header.chunkStreamId).lastHeader;
                    header.packetLength = previous.packetLength;
                    header.messageType = (MessageType) previous.messageType;
                    header.messageStreamId = previous.messageStreamId;
                    int timestamp = header.extendedTimestamp;
                    if (timestamp == 0) {
                        int previousTimestamp = previous.absoluteTimestamp;
                        timestamp = header.timestampDelta + previousTimestamp;
                    }
                    header.absoluteTimestamp = timestamp;
                }
            } else {
                // Same message stream id as the previous chunk.
                header.timestampDelta = v0_2.s(stream);
                header.packetLength = v0_2.s(stream);
                header.messageType = MessageType.fromValue((byte) stream.read());
                header.extendedTimestamp = header.timestampDelta >= 16777215 ? v0_2.t(stream) : 0;
                MessageHeader previous = session.getChunkStream(header.chunkStreamId).lastHeader;
                if (previous != null) {
                    header.messageStreamId = previous.messageStreamId;
                    int timestamp = header.extendedTimestamp;
                    if (timestamp == 0) {
                        int previousTimestamp = previous.absoluteTimestamp;
                        timestamp = header.timestampDelta + previousTimestamp;
                    }
                    header.absoluteTimestamp = timestamp;
                } else {
                    header.messageStreamId = 0;
                    int timestamp = header.extendedTimestamp;
                    header.absoluteTimestamp = timestamp == 0 ? header.timestampDelta : timestamp;
                }
            }
        } else {
            // Full message header.
            header.absoluteTimestamp = v0_2.s(stream);
            header.timestampDelta = 0;
            header.packetLength = v0_2.s(stream);
            header.messageType = MessageType.fromValue((byte) stream.read());
            byte[] bs = new byte[4];
            v0_2.n(stream, bs);
            int upperBytes = (bs[3] & 0xff) << 24 | (bs[2] & 0xff) << 16 | (bs[1] & 0xff) << 8;
            header.messageStreamId = bs[0] & 0xff | upperBytes;
            if (header.absoluteTimestamp >= 16777215) {
                extended = v0_2.t(stream);
            }
            header.extendedTimestamp = extended;
            if (extended != 0) {
                header.absoluteTimestamp = extended;
            }
        }
        ChunkStream chunkStream = ((ChunkStreamTable) this.delegate).getChunkStream(header.chunkStreamId);
        chunkStream.lastHeader = header;
        int packetLength = header.packetLength;
        int chunkSize = ((ChunkStreamTable) this.delegate).chunkSize;
        if (packetLength > chunkSize) {
            // The packet spans several chunks: collect them until the packet is complete.
            ByteArrayOutputStream buffer = chunkStream.buffer;
            int remaining = packetLength - buffer.size();
            if (remaining < 0) {
                buffer.reset();
                throw new IOException("Chunk data exceeds packet length: " + packetLength);
            }
            byte[] bs = new byte[Math.min(remaining, chunkSize)];
            v0_2.n(stream, bs);
            buffer.write(bs);
            if (buffer.size() != chunkStream.lastHeader.packetLength) {
                return null;
            }
            stream = new ByteArrayInputStream(buffer.toByteArray());
            buffer.reset();
        }
        int typeOrdinal = ((MessageType) header.messageType).ordinal();
        Packet packet;
        if (typeOrdinal != 11) {
            if (typeOrdinal != 12) {
                switch (typeOrdinal) {
                    case 0:
                        {
                            int newChunkSize = v0_2.t(stream);
                            if (newChunkSize < 1) {
                                throw new IOException("Invalid chunk size: " + newChunkSize);
                            }
                            Log.d("RtmpDecoder", "readPacket(): Setting chunk size to: " + newChunkSize);
                            ((ChunkStreamTable) this.delegate).chunkSize = newChunkSize;
                            return null;
                        }
                    case 1:
                        packet = new StreamResetMessage(header);
                        break;
                    case 2:
                        packet = new AckPacket(header);
                        break;
                    case 3:
                        {
                            UserControlMessage userControlPacket = new UserControlMessage(header);
                            packet = userControlPacket;
                            userControlPacket.eventType = UserControlEvent.STREAM_BEGIN;
                            break;
                        }
                    case 4:
                        packet = new WindowAckPacket(header);
                        break;
                    case 5:
                        packet = new PeerBandwidthPacket(header);
                        break;
                    case 6:
                        packet = new AudioMessage(header);
                        break;
                    case 7:
                        packet = new VideoMessage(header);
                        break;
                    default:
                        throw new IOException("No packet body implementation for message type: " + (MessageType) header.messageType);
                }
            } else {
                packet = new CommandMessage(header);
            }
        } else {
            packet = new DataMessage(header);
        }
        packet.readBody(stream);
        return packet;
    }

    @Override
    public final void updateProfile() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public final void onResultReceived(int code, Object data) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message);
        } else {
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(code);
    }

    @Override
    public final boolean isRendered() {
        switch (kind) {
            case 26:
                return ((StreamTargetImpl) this.delegate).isRendered();
            default:
                return ((StreamTarget) this.delegate).isRendered();
        }
    }

    @Override
    public final void setDimensions(int newWidth, int newHeight) {
        switch (kind) {
            case 26: {
                StreamTargetImpl target = (StreamTargetImpl) this.delegate;
                target.x = newWidth;
                target.y = newHeight;
                return;
            }
            default:
                ((StreamTarget) this.delegate).setDimensions(newWidth, newHeight);
                return;
        }
    }

    @Override
    public final void setAppInfo(String appId, String data) {
        switch (kind) {
            case 26: {
                StreamTargetImpl target = (StreamTargetImpl) this.delegate;
                target.appId = appId;
                target.appData = data;
                return;
            }
            default:
                ((StreamTarget) this.delegate).setAppInfo(appId, data);
                return;
        }
    }

    @Override
    public final void writeData(int x, int y, byte[] arr) {
        switch (kind) {
            case 26:
                ((StreamTargetImpl) this.delegate).writeData(x, y, arr);
                return;
            default:
                ((StreamTarget) this.delegate).writeData(x, y, arr);
                return;
        }
    }

    @Override
    public final void writeMetadata(int rank, int index, byte[] arr) {
        switch (kind) {
            case 26:
                ((StreamTargetImpl) this.delegate).writeMetadata(rank, index, arr);
                return;
            default:
                ((StreamTarget) this.delegate).writeMetadata(rank, index, arr);
                return;
        }
    }

    @Override
    public final void close() {
        switch (kind) {
            case 26:
                ((StreamTargetImpl) this.delegate).close();
                return;
            default:
                ((StreamTarget) this.delegate).close();
                return;
        }
    }

    @Override
    public final boolean hasFeature(String s) {
        switch (kind) {
            case 26:
                return ((StreamTargetImpl) this.delegate).hasFeature(s);
            default:
                return ((StreamTarget) this.delegate).hasFeature(s);
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 11:
                return "ContentInfoCompat{" + (ContentInfo) this.delegate + "}";
            default:
                return super.toString();
        }
    }

    public CompatDelegate(Context context, w_2 gestureListener, int x) {
        kind = x;
        if (x != 13) {
            this.delegate = new GestureDetector(context, gestureListener, null);
            return;
        }
        this.delegate = new CompatDelegate(context, gestureListener, 12);
    }

    public CompatDelegate(Context context, w_2 gestureListener) {
        this(context, gestureListener, 13);
    }

    public CompatDelegate(View view, int foo) {
        this.kind = foo;
        if (foo != 24) {
            if (Build.VERSION.SDK_INT >= 30) {
                InsetsControllerApi30 controller = new InsetsControllerApi30(view);
                controller.view = view;
                this.delegate = controller;
            } else {
                this.delegate = new InsetsControllerBase(view);
            }
            return;
        }
        this.delegate = view.getOverlay();
    }

    public CompatDelegate(WindowInsetsController insetsController) {
        this.kind = 14;
        InsetsControllerApi30 controller = new InsetsControllerApi30(null);
        controller.controller = insetsController;
        this.delegate = controller;
    }

    public CompatDelegate(TextView textView) {
        this.kind = 21;
        AppUtils.requireNonNull(textView, "textView cannot be null");
        this.delegate = new TextViewDelegate(textView);
    }

    public CompatDelegate(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 17;
        if (Build.VERSION.SDK_INT >= 25) {
            this.delegate = new ContentUriApi25(contentUri, description, linkUri);
        } else {
            this.delegate = new ContentUriBase(contentUri, description, linkUri);
        }
    }

    public CompatDelegate(ContentInfo info) {
        this.kind = 11;
        Objects.requireNonNull(info);
        this.delegate = info;
    }

}
