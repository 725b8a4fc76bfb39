/*
 * Wraps one delegate object and plays many roles, with the int kind set by the constructor
 * deciding which object is stored and, in a few methods, which branch runs. The roles are menu and
 * hover callbacks, window-inset handling, typeface creation with a cache keyed by native typeface
 * handle, ContentInfo accessors, big-endian ByteBuffer reads, touch forwarding, RTMP chunk
 * decoding against a ChunkStreamTable, profile-installer result logging and StreamTarget
 * forwarding. Each method casts delegate to the type its role needs. Calling a method on an
 * instance built for another role throws ClassCastException.
 */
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

import androidx.appcompat.widget.MenuItemHoverListener;
import android.os.Handler;
import androidx.appcompat.view.menu.BaseMenuPresenter;
import android.view.ViewParent;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;

import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.core.util.Preconditions;
import androidx.emoji2.viewsintegration.EmojiTextViewHelper;
import androidx.core.util.ObjectsCompat;

import androidx.profileinstaller.ProfileInstaller;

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

import androidx.lifecycle.v0_2;

/**
 * Several callback interfaces are implemented at once. For any given instance, only the methods
 * matching the type of its delegate can run without a ClassCastException.
 */
@SuppressWarnings("JavaReflectionMemberAccess")
public class CompatDelegate implements MenuItemHoverListener, MenuPresenter.Callback, MenuBuilder.Callback, OnApplyWindowInsetsListener, ProfileInstaller.DiagnosticsCallback, StreamTarget {
    /**
     * Set by every constructor and read by the switches in onApplyWindowInsets, handleTouchEvent,
     * the StreamTarget methods and toString, which test for 7, 12, 26 and 11. It is public and not
     * final, so changing it after construction changes which cast a later call attempts.
     */
    public int kind;
    /**
     * Holds the single object this instance forwards to. Its runtime type depends on which
     * constructor ran and with what kind, and no method checks it before casting.
     */
    public final Object delegate;

    /**
     * Stores both values as given. The caller must pair kind with a delegate of the type that the
     * intended methods cast to.
     */
    public CompatDelegate(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public CompatDelegate(RtmpListener listener, int kind) {
        this.kind = kind;
        // Any kind other than 27 wraps the listener in a StreamTargetImpl. Kind 27 ignores the
        // listener and builds an RtmpStream over a fresh RtmpServer.
        if (kind != 27) {
            this.delegate = new StreamTargetImpl(listener);
            return;
        }
        RtmpStream stream = new RtmpStream();
        stream.connection = null;
        RtmpServer server = new RtmpServer();
        server.port = 8086;
        server.connections = new ArrayList<>();
        // This later assignment overwrites the 8086 set above, so the server ends with port 1935.
        server.port = 1935;
        server.subscribers = new HashMap<>();
        stream.server = server;
        stream.streamName = "stream";
        // Runs after the stream's server and name are set and passes an empty StreamSession array,
        // so no sessions are supplied here.
        server.bindSubscribers(stream, new StreamSession[0]);
        this.delegate = stream;
    }

    /**
     * Chooses the delegate by kind: 9 gives a ConcurrentHashMap, which createFromFontFamily uses
     * as its typeface cache; 25 gives an HmacSHA256 Mac; 15 gives a WindowInsetsCompat.Builder; 16
     * gives an AccessibilityNodeProviderCompat; any other kind gives an empty ArrayDeque.
     */
    public CompatDelegate(int kind) throws NoSuchAlgorithmException {
        this.kind = kind;
        if (kind != 9) {
            if (kind != 25) {
                if (kind != 15) {
                    if (kind != 16) {
                        this.delegate = new ArrayDeque<>();
                        return;
                    }
                    // Both SDK branches build the same AccessibilityNodeProviderCompat.
                    if (Build.VERSION.SDK_INT >= 26) {
                        this.delegate = new AccessibilityNodeProviderCompat();
                    } else {
                        this.delegate = new AccessibilityNodeProviderCompat();
                    }
                    return;
                }
                int sdkInt = Build.VERSION.SDK_INT;
                // Each SDK branch here creates the same default WindowInsetsCompat.Builder.
                if (sdkInt >= 30) {
                    this.delegate = new WindowInsetsCompat.Builder();
                } else if (sdkInt >= 29) {
                    this.delegate = new WindowInsetsCompat.Builder();
                } else {
                    this.delegate = new WindowInsetsCompat.Builder();
                }
                return;
            }
            // If Mac.getInstance throws either caught exception, mac stays null and so does
            // delegate, so a kind 25 instance can hold null. The NoSuchAlgorithmException in the
            // signature is therefore not thrown from this path.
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

    /**
     * Always uses kind 8. onResultReceived later casts this delegate back to
     * ProfileInstallReceiver to report the result code.
     */
    public CompatDelegate(ProfileInstallReceiver utils) {
        this.kind = 8;
        this.delegate = utils;
    }

    // Picks the entry whose weight and italic flag are closest to the requested style.
    public static Object findBestMatch(Object[] entries, int style, int selector) {
        // Style bit 1 asks for bold, weight 700, and otherwise targets 400. Bit 2 asks for italic.
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean targetItalic = (style & 2) != 0;
        Object best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Object entry : entries) {
            // A selector of 0 reads every entry as a FontInfo, and any other value reads them as
            // FontFileResourceEntry. An array of the other type throws ClassCastException on its
            // first entry.
            int type = selector;
            int weight;
            switch (type) {
                case 0:
                    weight = ((FontInfo) entry).getWeight();
                    break;
                default:
                    weight = ((FontFileResourceEntry) entry).getWeight();
                    break;
            }
            // Weight distance is doubled, so any weight difference of at least 1 costs 2 or more
            // and outweighs an italic mismatch, which costs 1. For style 3 (700, italic), an entry
            // of 400 italic scores 600, while 700 upright scores 1 and wins.
            int weightScore = Math.abs(weight - targetWeight) * 2;
            boolean italic;
            switch (type) {
                case 0:
                    italic = ((FontInfo) entry).isItalic();
                    break;
                default:
                    italic = ((FontFileResourceEntry) entry).isItalic();
                    break;
            }
            int score = weightScore + (italic == targetItalic ? 0 : 1);
            // The strict comparison keeps the earliest entry on a tie. An empty array leaves best
            // null, and that null is returned.
            if (best == null || bestScore > score) {
                best = entry;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Reports no node for any virtual view id.
     */
    public AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
        return null;
    }

    /**
     * Reports no focused node, whatever focus type is asked for.
     */
    public AccessibilityNodeInfoCompat findFocus(int focus) {
        return null;
    }

    /**
     * Handles no action, so every request reports false.
     */
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // ActionMenuView and Toolbar keep their click listeners private: the item goes to the Toolbar's window.
        ViewParent clickListener = ((ActionMenuView) this.delegate).getParent();
        // Stays false unless the parent is a Toolbar whose Context is a Window.Callback that
        // accepts the item. The item is passed with feature id 0.
        boolean handled = false;
        if (clickListener instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) clickListener;
            Context menuListener = toolbar.getContext();
            if (!(menuListener instanceof Window.Callback)
                    || !((Window.Callback) menuListener).onMenuItemSelected(0, item)) {
                return handled;
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Kind 7 treats the delegate as a CoordinatorLayout; every other kind treats it as an
        // AppBarLayout.
        switch (kind) {
            case 7: {
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.delegate;
                if (ObjectsCompat.equals(coordinatorLayout.getLastWindowInsets(), insets)) {
                    // Nothing changed, so return the input
                    return insets;
                }

                // CoordinatorLayout keeps its last insets and status-bar flag private.

                final boolean hasTopInset = insets.getSystemWindowInsetTop() > 0;
                // With no top system inset and no background, the layout is marked as not drawing,
                // which lets the view system skip its onDraw.
                coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.getBackground() == null);

                // Offers the insets to each child that fits system windows and has a behavior, in
                // child order, stopping at the first behavior that consumes them. The result impl
                // is only used for that stop check; the method returns the insets it was given.
                WindowInsetsCompat impl = insets;
                if (!impl.isConsumed()) {
                    int childCount = coordinatorLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = coordinatorLayout.getChildAt(i);
                        if (ViewCompat.getFitsSystemWindows(child)
                                && ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).getBehavior() != null) {
                            impl = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).getBehavior()
                                    .onApplyWindowInsets(coordinatorLayout, child, impl);
                            if (impl.isConsumed()) {
                                break;
                            }
                        }
                    }
                }
                // Layout is requested after the inset pass whether or not any behavior ran.
                coordinatorLayout.requestLayout();

                return insets;
            }
            default: {
                AppBarLayout appBarLayout = (AppBarLayout) this.delegate;
                // When the bar does not fit system windows, newInsets is null and is treated as
                // having no top inset.
                final WindowInsetsCompat newInsets =
                        ViewCompat.getFitsSystemWindows(appBarLayout)
                                ? insets
                                : null;
                // AppBarLayout keeps its last insets private, so this runs each time.
                final boolean drawsTopInset = appBarLayout.getStatusBarForeground() != null
                        && newInsets != null && newInsets.getSystemWindowInsetTop() > 0;
                // Drawing stays on only with a status-bar foreground and a positive top inset. For
                // example, a foreground with top inset 24 keeps drawing, while inset 0 turns it
                // off.
                appBarLayout.setWillNotDraw(!drawsTopInset);
                appBarLayout.requestLayout();
                return insets;
            }
        }
    }

    /**
     * Valid only when delegate is a ContentInfo, as set by the kind 11 constructor.
     */
    public final ClipData getClipData() {
        return ((ContentInfo) this.delegate).getClip();
    }

    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        InputStream inputStream = null;
        // An empty font list gives null before any stream is opened.
        if (fonts.length < 1) {
            return null;
        }
        FontInfo font = findBestInfo(style, fonts);
        try {
            inputStream = context.getContentResolver().openInputStream(font.getUri());
            // Any IOException from opening or reading the URI becomes a null result. The finally
            // block closes the stream on success and on failure.
            return createTypefaceFromStream(context, inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            TypefaceCompatUtil.closeQuietly(inputStream);
        }
    }

    public Typeface createTypefaceFromStream(Context context, InputStream inputStream) {
        // A null temp file means nowhere to stage the font, so no typeface can be built.
        File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            // The typeface is loaded from the copied temp file. A failed copy returns null without
            // loading.
            if (TypefaceCompatUtil.copyToFile(file, inputStream)) {
                return Typeface.createFromFile(file.getPath());
            }
            return null;
        } catch (RuntimeException e) {
            // There was a problem creating the file in the font cache.
        } finally {
            // The temp file is deleted on every path, including early returns and caught
            // RuntimeExceptions, so the typeface must be created before this runs.
            file.delete();
        }

        return null;
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        Typeface typeface;
        // Follows the same temp-file steps as createTypefaceFromStream, except the bytes come from
        // the resource id. The path and style arguments do not change the result.
        File cacheFile = TypefaceCompatUtil.getTempFile(context);
        if (cacheFile == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyToFile(cacheFile, resources, id)) {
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

    public FontInfo findBestInfo(int style, FontInfo[] fonts) {
        // Selector 0 makes findBestMatch read the array as FontInfo entries. An empty array gives
        // null.
        return (FontInfo) findBestMatch(fonts, style, 0);
    }

    public Typeface createFromFontFamily(Context context, FontFamilyFilesResourceEntry fontFamily, Resources resources, int style) {
        // Selector 1 makes findBestMatch read the family's entries as FontFileResourceEntry. An
        // empty family returns null here.
        int selector = 1;
        FontFileResourceEntry fontFileEntry = (FontFileResourceEntry) findBestMatch(fontFamily.getEntries(), style, selector);
        if (fontFileEntry == null) {
            return null;
        }

        // TypefaceCompat puts what it creates in its own cache.
        Typeface typeface =
                TypefaceCompat.createFromResourcesFontFile(
                        context, resources, fontFileEntry.getResourceId(), fontFileEntry.getFileName(), style);
        if (typeface == null) {
            return null;
        }

        // Remember which family produced this native typeface.
        long nativeInstance = 0;
        try {
            // Reads Typeface's private native_instance field by reflection. If the field is
            // missing or not accessible, the error is logged and nativeInstance stays 0.
            Field declaredField = Typeface.class.getDeclaredField("native_instance");
            declaredField.setAccessible(true);
            nativeInstance = ((Number) declaredField.get(typeface)).longValue();
        } catch (NoSuchFieldException e) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e);
        } catch (IllegalAccessException e) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e);
        }
        // Only a non-zero handle is cached. The delegate must be the kind 9 ConcurrentHashMap, and
        // a repeated handle replaces the family stored earlier.
        if (nativeInstance != 0) {
            ((ConcurrentHashMap<Long, FontFamilyFilesResourceEntry>) this.delegate).put(nativeInstance, fontFamily);
        }
        return typeface;

    }

    /**
     * Returns the stored ContentInfo itself, not a copy, so the cast fails unless this is a kind
     * 11 instance.
     */
    public final ContentInfo getWrapped() {
        return (ContentInfo) this.delegate;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menuBuilder) {
        // ActionMenuView keeps the callback it forwards to private; the Toolbar's menu is told instead.
        ViewParent menuPresenterCallback = ((ActionMenuView) this.delegate).getParent();
        // Parents other than a Toolbar are left untouched.
        if (menuPresenterCallback instanceof Toolbar) {
            ((Toolbar) menuPresenterCallback).invalidateMenu();
        }
    }

    @Override
    public final void onItemHoverEnter(final MenuBuilder menuBuilder, final MenuItem item) {
        // CascadingMenuPopup keeps its showing menus private: the delegate is its sub-menu hover handler.
        Handler handler = (Handler) this.delegate;
        // A null token clears every pending callback and message on this Handler, so only the most
        // recently hovered item can still open its sub-menu.
        handler.removeCallbacksAndMessages(null);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, not when it is posted, so an item disabled
                // during the delay is not opened.
                if (item.hasSubMenu() && item.isEnabled()) {
                    menuBuilder.performItemAction(item, 4);
                }
            }
        };
        // Posted 200 ms ahead on the uptime clock, with the menu as token, so onItemHoverExit can
        // cancel it by menu.
        handler.postAtTime(runnable, menuBuilder, SystemClock.uptimeMillis() + 200);
    }

    /**
     * Takes no action for any visibility value.
     */
    public final void onVisibilityChanged(int visibility) {
    }

    @Override
    public final void onItemHoverExit(MenuBuilder menuBuilder, MenuItem item) {
        Handler handler = (Handler) this.delegate;
        // Removes only work posted with this menu as token. Items pending for other menus stay
        // queued.
        handler.removeCallbacksAndMessages(menuBuilder);
    }

    /**
     * Ignores every state value.
     */
    public final void onStateChanged(int state) {
    }

    /**
     * Reads the flags straight from the wrapped platform ContentInfo.
     */
    public final int getFlags() {
        return ((ContentInfo) this.delegate).getFlags();
    }

    /**
     * Reads the source straight from the wrapped platform ContentInfo.
     */
    public final int getSource() {
        return ((ContentInfo) this.delegate).getSource();
    }

    @Override
    public final void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
        // Closing a sub-menu also closes its whole root menu, passing false, before the
        // presenter's callback hears of it.
        if ((menuBuilder instanceof SubMenuBuilder)) {
            menuBuilder.getRootMenu().close(false);
        }
        // The close is forwarded only when the presenter has a callback; otherwise it stops here.
        MenuPresenter.Callback callback = ((BaseMenuPresenter) this.delegate).getCallback();
        if (callback != null) {
            callback.onCloseMenu(menuBuilder, z);
        }
    }

    @Override
    public final boolean onOpenSubMenu(MenuBuilder subMenuBuilder) {
        boolean z = false;
        // The presenter's own menu is a root menu, never a SubMenuBuilder.
        if (subMenuBuilder instanceof SubMenuBuilder) {
            // A sub-menu without an anchor item throws NullPointerException before any callback
            // runs.
            Objects.requireNonNull(((SubMenuBuilder) subMenuBuilder).getItem());
            MenuPresenter.Callback menuPresenterCallback = ((BaseMenuPresenter) this.delegate).getCallback();
            if (menuPresenterCallback != null) {
                // Without a presenter callback, z stays false and the sub-menu is reported as not
                // opened.
                z = menuPresenterCallback.onOpenSubMenu(subMenuBuilder);
            }
            return z;
        }
        return false;
    }

    /**
     * Uses kind 20 and switches the caller's buffer to big-endian, so any other reader of that
     * same buffer also sees big-endian order from now on.
     */
    public CompatDelegate(ByteBuffer buffer) {
        this.kind = 20;
        this.delegate = buffer;
        buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public final long readUnsignedInt() {
        // Masking keeps the 32 bits unsigned. Bytes FF FF FF FE give getInt -2, which becomes
        // 4294967294. The position advances by 4, and a BufferUnderflowException is thrown if
        // fewer than 4 bytes remain.
        return ((ByteBuffer) this.delegate).getInt() & 0xffffffffL;
    }

    public final void skip(int count) {
        ByteBuffer buffer = (ByteBuffer) this.delegate;
        ((Buffer) buffer).position(buffer.position() + count);
    }

    public final boolean handleTouchEvent(MotionEvent motionEvent) {
        // Kind 12 holds the GestureDetector itself. Any other kind expects a nested
        // CompatDelegate, as the kind 13 constructor builds, and recurses into it once.
        switch (kind) {
            case 12:
                return ((GestureDetector) this.delegate).onTouchEvent(motionEvent);
            default:
                return ((CompatDelegate) this.delegate).handleTouchEvent(motionEvent);
        }

    }

    /**
     * Decodes one RTMP chunk from the stream using the per-chunk-stream state in the
     * ChunkStreamTable delegate. It returns a Packet once a whole message has arrived, or null
     * when only part of a multi-chunk message was read or when the message only changed the chunk
     * size.
     */
    public final Packet readPacket(InputStream stream) throws IOException {
        ChunkStreamTable session = (ChunkStreamTable) this.delegate;
        MessageHeader header = new MessageHeader();
        header.timestampDelta = -1;
        int read = stream.read();
        if (read == -1) {
            throw new EOFException("Unexpected EOF while reading RTMP packet basic header");
        }
        byte basicHeader = (byte) read;
        // The top two bits of the basic header choose the chunk type and the low six bits give the
        // chunk stream id. For example, byte 0x43 is type 1 on stream 3.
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
        // 16777215 is the largest 24-bit value. A header timestamp at or above it means the real
        // value comes from v0_2.t(stream).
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
                    // Types 2 and 3 inherit fields from the last header on this chunk stream, so a
                    // first chunk of either type is rejected.
                    if (previous == null) {
                        throw new IOException("No previous header for chunk stream: " + header.chunkStreamId);
                    }
                    if (previous.timestampDelta >= 16777215) {
                        extended = v0_2.t(stream);
                    }
                    header.extendedTimestamp = extended;
                    // Without an extended value, the previous delta is reused. With one, the
                    // extended value becomes the absolute time.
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
                    if (previous == null) {
                        throw new IOException("No previous header for chunk stream: " + header.chunkStreamId);
                    }
                    header.packetLength = previous.packetLength;
                    header.messageType = (MessageType) previous.messageType;
                    header.messageStreamId = previous.messageStreamId;
                    int timestamp = header.extendedTimestamp;
                    // An extended value of 0 means none was sent, so the absolute time is the
                    // previous absolute plus the delta. For example, 2000 plus 33 gives 2033.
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
                // With no earlier header on this chunk stream, the message stream id falls back to
                // 0 and the delta alone becomes the absolute time.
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
            // The four stream-id bytes are assembled least significant first. Bytes 01 00 00 00
            // give id 1.
            int upperBytes = (bs[3] & 0xff) << 24 | (bs[2] & 0xff) << 16 | (bs[1] & 0xff) << 8;
            header.messageStreamId = bs[0] & 0xff | upperBytes;
            if (header.absoluteTimestamp >= 16777215) {
                extended = v0_2.t(stream);
            }
            header.extendedTimestamp = extended;
            // A non-zero extended value replaces the 24-bit timestamp read above.
            if (extended != 0) {
                header.absoluteTimestamp = extended;
            }
        }
        ChunkStream chunkStream = ((ChunkStreamTable) this.delegate).getChunkStream(header.chunkStreamId);
        // Stored before any payload is read, so the next chunk of types 1 to 3 on this stream can
        // inherit from it even if the message is still incomplete.
        chunkStream.lastHeader = header;
        int packetLength = header.packetLength;
        int chunkSize = ((ChunkStreamTable) this.delegate).chunkSize;
        // Messages no longer than the chunk size are read directly from the stream by readBody.
        // Longer ones build up in the chunk stream's buffer, one chunk per call.
        if (packetLength > chunkSize) {
            // The packet spans several chunks: collect them until the packet is complete.
            ByteArrayOutputStream buffer = chunkStream.buffer;
            int remaining = packetLength - buffer.size();
            // A buffer already longer than the message length is cleared before the exception, so
            // the next message on this stream starts empty.
            if (remaining < 0) {
                buffer.reset();
                throw new IOException("Chunk data exceeds packet length: " + packetLength);
            }
            // Reads at most one chunk. With chunk size 128 and length 300, successive calls read
            // 128, 128 and 44 bytes, and only the third call goes on to parse.
            byte[] bs = new byte[Math.min(remaining, chunkSize)];
            v0_2.n(stream, bs);
            buffer.write(bs);
            // lastHeader was just set to header, so this compares the buffered size with the
            // current message length.
            if (buffer.size() != chunkStream.lastHeader.packetLength) {
                return null;
            }
            // The completed message is parsed from a copy of the buffer. Resetting the buffer then
            // makes it ready for the next message on this chunk stream.
            stream = new ByteArrayInputStream(buffer.toByteArray());
            buffer.reset();
        }
        // The MessageType ordinal picks the body class. Ordinal 11 is a DataMessage and 12 is a
        // CommandMessage, the listed ordinals build their own types, and any other ordinal is
        // rejected.
        int typeOrdinal = ((MessageType) header.messageType).ordinal();
        Packet packet;
        if (typeOrdinal != 11) {
            if (typeOrdinal != 12) {
                switch (typeOrdinal) {
                    case 0:
                        {
                            int newChunkSize = v0_2.t(stream);
                            // A size below 1 is rejected. A valid size is stored on the table and
                            // applies to every later readPacket call, and no Packet is produced.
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
                            // Every user-control message starts with STREAM_BEGIN set before
                            // readBody runs.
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
        // The body comes from the live stream for a single-chunk message, or from the reassembled
        // buffer otherwise.
        packet.readBody(stream);
        return packet;
    }

    @Override
    public final void onDiagnosticReceived(int code, Object data) {
        // Logs the same text whatever the code and data are.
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
        // Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so for those codes
        // data must be a Throwable or null. Codes without a name, such as 9, log an empty message.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message);
        } else {
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(code);
    }

    @Override
    public final boolean isRendered() {
        // Kind 26 calls StreamTargetImpl directly; any other kind needs a delegate that implements
        // StreamTarget.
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
            // For kind 26 the width and height are written straight into the target's x and y
            // fields, bypassing its own setDimensions.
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
            // For kind 26 the id and data are stored straight into the target's appId and appData
            // fields.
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
            // Both branches pass the same arguments on; only the cast target differs by kind.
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
            // Kind 26 forwards to StreamTargetImpl; any other kind goes through the StreamTarget
            // interface, with arguments unchanged.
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
            // Closing is delegated. No state on this wrapper changes.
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
                // The feature check comes entirely from the delegate's answer.
                return ((StreamTargetImpl) this.delegate).hasFeature(s);
            default:
                return ((StreamTarget) this.delegate).hasFeature(s);
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            // Only kind 11 describes its wrapped ContentInfo. Other kinds fall back to Object's
            // default text.
            case 11:
                return "ContentInfoCompat{" + (ContentInfo) this.delegate + "}";
            default:
                return super.toString();
        }
    }

    public CompatDelegate(Context context, GestureDetector.OnGestureListener gestureListener, int x) {
        kind = x;
        // Any kind other than 13 stores the GestureDetector directly. Kind 13 stores a nested kind
        // 12 wrapper, which handleTouchEvent reaches by one recursive call.
        if (x != 13) {
            this.delegate = new GestureDetector(context, gestureListener, null);
            return;
        }
        this.delegate = new CompatDelegate(context, gestureListener, 12);
    }

    public CompatDelegate(Context context, GestureDetector.OnGestureListener gestureListener) {
        // Two-argument callers get kind 13 and so the nested form.
        this(context, gestureListener, 13);
    }

    public CompatDelegate(View view, int foo) {
        this.kind = foo;
        // Kind 24 keeps the view's overlay. Any other kind stores the view's
        // WindowInsetsControllerCompat, which both SDK branches obtain the same way.
        if (foo != 24) {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(view);
                this.delegate = controller;
            } else {
                this.delegate = ViewCompat.getWindowInsetsController(view);
            }
            return;
        }
        this.delegate = view.getOverlay();
    }

    public CompatDelegate(WindowInsetsController insetsController) {
        this.kind = 14;
        // Uses kind 14 and converts the platform controller to its compat wrapper.
        WindowInsetsControllerCompat controller = WindowInsetsControllerCompat.toWindowInsetsControllerCompat(insetsController);
        this.delegate = controller;
    }

    public CompatDelegate(TextView textView) {
        this.kind = 21;
        // A null view throws NullPointerException with this message before any helper is created,
        // so delegate is never left unset.
        Preconditions.checkNotNull(textView, "textView cannot be null");
        this.delegate = new EmojiTextViewHelper(textView);
    }

    public CompatDelegate(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.kind = 17;
        // Uses kind 17, and both SDK branches build the same InputContentInfoCompat from the three
        // arguments.
        if (Build.VERSION.SDK_INT >= 25) {
            this.delegate = new InputContentInfoCompat(contentUri, description, linkUri);
        } else {
            this.delegate = new InputContentInfoCompat(contentUri, description, linkUri);
        }
    }

    public CompatDelegate(ContentInfo info) {
        this.kind = 11;
        // Uses kind 11 and rejects null here, so getClipData, getFlags, getSource and toString can
        // read the info without a null check.
        Objects.requireNonNull(info);
        this.delegate = info;
    }

}
