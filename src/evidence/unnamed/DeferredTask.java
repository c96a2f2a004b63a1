/*
 * Combines many small deferred actions in one Runnable: the constructor stores a target object and
 * a kind, and run casts the target to the type that kind expects and does one action on it. The
 * target's runtime type must match the kind, or the cast throws ClassCastException when run
 * executes. Kinds 0 to 10 each return after their own work, and every other kind falls through to
 * the TextInputServiceAndroid call at the end. The longest branch, kind 7, builds a typeface and
 * emoji metadata from fetched font data and reports success or failure to a callback read under
 * the loader's lock.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;
import android.view.ActionMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.compose.ui.contentcapture.AndroidContentCaptureManager;
import androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat;
import androidx.compose.ui.text.input.TextInputServiceAndroid;

import com.app.dxf.MainActivity;

import java.nio.MappedByteBuffer;
import java.util.function.IntConsumer;

public final class DeferredTask implements Runnable {
    /**
     * The object the action works on; which type it must have is set by kind.
     */
    public final Object target;
    public final int kind;

    public DeferredTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AndroidComposeViewAccessibilityDelegateCompat.a((AndroidComposeViewAccessibilityDelegateCompat) this.target);
                return;
            }
            case 1: {
                AndroidContentCaptureManager.a((AndroidContentCaptureManager) this.target);
                return;
            }
            case 2: {
                ActionMode actionMode = ((ActionModeHolder) this.target).actionMode;
                // A null actionMode means there is nothing to finish, so the task ends without
                // doing anything.
                if (actionMode == null) {
                    return;
                }
                actionMode.finish();
                return;
            }
            case 3: {
                ((IntConsumer) this.target).accept(2);
                return;
            }
            case 4: {
                ((MainActivity) this.target).invalidateMenu();
                return;
            }
            case 5: {
                PendingRunnableHolder holder = (PendingRunnableHolder) this.target;
                Runnable runnable = holder.pending;
                if (runnable != null) {
                    runnable.run();
                    // Cleared only after run returns normally: if the runnable throws, pending
                    // still holds it and a later run of this task calls it again.
                    holder.pending = null;
                }
                return;
            }
            case 6: {
                DeferredAction.run((DeferredAction) this.target);
                return;
            }
            case 7: {
                FontMetadataLoader loader = (FontMetadataLoader) this.target;
                synchronized (loader.lock) {
                    // The callback is checked under the lock first, so no font work is done when
                    // there is no callback to receive the result.
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    FontResult font = loader.retrieveFontInfo();
                    int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {
                        }
                    }
                    // Any non-zero resultCode, including 2, aborts the load through this
                    // RuntimeException, which the outer catch turns into an onFailed call.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    EmojiMetadata metadata;
                    try {
                        int traceLevel = TraceConfig.level;
                        // Each trace section opened in this block is closed in a finally, so the
                        // outer section still ends when building the typeface, mapping the file or
                        // reading metadata throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Context context = loader.context;
                        FontResult[] fonts = new FontResult[]{font};
                        Typeface typeface;
                        TraceSections.begin("TypefaceCompat.createFromFontInfo");
                        try {
                            typeface = TypefaceSupport.factory.createFromFontInfo(context, fonts);
                        }
                        finally {
                            Trace.endSection();
                        }
                        MappedByteBuffer byteBuffer = FileMapping.mapFile(loader.context, font.uri);
                        // Both the mapped file and the typeface are needed; if either is missing
                        // the load fails through the catch below.
                        if (byteBuffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadata = new EmojiMetadata(typeface, MetadataReader.read(byteBuffer));
                        }
                        finally {
                            Trace.endSection();
                        }
                    }
                    finally {
                        Trace.endSection();
                    }
                    synchronized (loader.lock) {
                        // The callback is read again under the lock rather than reused from the
                        // first check; if it is null now the metadata is dropped, and cleanUp runs
                        // either way.
                        Decoder callback = loader.callback;
                        if (callback != null) {
                            callback.onLoaded(metadata);
                        }
                    }
                    loader.cleanUp();
                }
                catch (Throwable throwable) {
                    // Every Throwable from the try lands here, including the RuntimeExceptions
                    // above and anything thrown by onLoaded, and is passed to whichever callback
                    // is set at this point.
                    synchronized (loader.lock) {
                        Decoder callback = loader.callback;
                        if (callback != null) {
                            callback.onFailed(throwable);
                        }
                    }
                    loader.cleanUp();
                }
                return;
            }
            case 8: {
                ProcessLifecycleTracker tracker = (ProcessLifecycleTracker) this.target;
                LifecycleEventSink registry = tracker.registry;
                // ON_PAUSE goes out only when resumedCount is zero, and ON_STOP only when
                // startedCount is also zero and pauseSent is set, so a stop never comes before a
                // pause. With resumedCount 0 and startedCount 1 only ON_PAUSE is sent; with both
                // at 0, ON_PAUSE and then ON_STOP.
                boolean noneResumed = tracker.resumedCount == 0;
                if (noneResumed) {
                    tracker.pauseSent = true;
                    registry.handleEvent(LifecycleEvent.ON_PAUSE);
                }
                if (tracker.startedCount == 0) {
                    boolean pauseSent = tracker.pauseSent;
                    if (pauseSent) {
                        registry.handleEvent(LifecycleEvent.ON_STOP);
                        tracker.stopSent = true;
                    }
                }
                return;
            }
            case 9: {
                QueuedWork.process((QueuedWork) this.target);
                return;
            }
            case 10: {
                // Gets the InputMethodManager from the view's context through the input_method
                // system service and asks it to show the soft keyboard for this view, with no
                // flags.
                View view = (View) this.target;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            }
        }
        // Kinds above 10 or below 0 reach this call, so for them the target must be a
        // TextInputServiceAndroid.
        TextInputServiceAndroid.a((TextInputServiceAndroid) this.target);
    }
}
