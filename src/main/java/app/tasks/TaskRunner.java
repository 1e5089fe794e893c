/*
 * Runs one deferred action per instance: the constructor stores a kind code, a target and an
 * argument, and run() casts both objects according to the kind and performs that action. The
 * actions deliver results or errors to listeners, finish image-capture requests and queue their
 * output on the capture executor, and move connections between registry sets. Others resolve
 * completers from live values, attach mediator sources, classify the active network, or start and
 * release lock threads. Some kinds chain by building another TaskRunner: kind 4 queues kind 9,
 * kind 6 queues kind 8, and kind 27 starts a thread running kind 28. Each kind needs a target and
 * argument of the types its branch casts to, or run() throws ClassCastException.
 */
package app.tasks;

import capture.CaptureCore;
import capture.SafeRunnable;
import capture.CaptureHolder;
import capture.CaptureRequest;
import capture.CaptureOwner;
import capture.ImageCapturedTask;

import connections.Connection;
import connections.ConnectionRegistry;
import connections.ConnectionRule;
import connections.ConnectionState;

import camera.CompletionCallback;
import camera.DeferrableSurface;
import camera.LifecycleHost;
import camera.LifecycleObserver;
import camera.ObserverWrapper;
import camera.OwnerHolder;
import camera.SessionGroup;
import camera.ValueHolder;
import camera.ValueSnapshot;

import support.Check;
import support.SourceWrapper;
import support.LiveDataOwner;

import media.Dispatcher;
import media.LockRunnable;
import media.Monitor;
import media.NetworkTask;
import media.NetworkTypeCallback;
import media.Owner;
import media.Processor;
import media.Updatable;
import media.Update;

import listeners.ResultListener;

import storage.FileStore;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorSource;
import androidx.lifecycle.Observer;

import frames.ImageFrame;

import androidx.camera.core.Logger;

import futures.Completer;
import futures.PendingFuture;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import results.ResultBox;

import imaging.Snapshot;
import imaging.ImageProxy;

import maps.MapEntry;
import maps.OrderedMap;

import callbacks.FileCallback;

import threads.ThreadChecks;

import refs.Ref;

import audio.AudioHolder;

import transforms.Transform;

/**
 * Runnable that performs one of several deferred actions, chosen by {@code kind}.
 */
public final class TaskRunner implements Runnable {

    /**
     * Selects the branch in run(): values 0 to 28 pick a case, and any other value falls to the
     * default branch.
     */
    public final int kind;
    /**
     * The object acted on; its expected type depends on kind, as does that of argument below.
     */
    public final Object target;
    public final Object argument;

    /**
     * Stores the three values without checking them, so a kind paired with the wrong object types
     * fails only when run() executes.
     */
    public TaskRunner(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Every case ends in a return or a throw, so no case falls through into the next.
        switch (kind) {
            case 0: {
                // Kind 0 forwards the byte array to the lock manager's listener; with no listener
                // set the data is dropped.
                LockManager lockManager = (LockManager) target;
                ResultListener listener = lockManager.listener;
                if (listener != null) listener.onData((byte[]) argument);
                return;
            }
            case 1: {
                // Kind 1 unwraps the ResultBox and passes its value to the listener stored in the
                // Holder, skipping delivery when no listener is present.
                Holder holder = (Holder) target;
                ResultListener listener = (ResultListener) holder.value;
                if (listener != null) listener.onData(((ResultBox) argument).value);
                return;
            }
            case 2: {
                // Kind 2 reports the exception as an error with code "-1" and the exception's own
                // message, which may be null.
                Holder holder = (Holder) target;
                ResultListener listener = (ResultListener) holder.value;
                if (listener != null) {
                    Exception exception = (Exception) argument;
                    listener.onError("-1", exception.getMessage(), exception);
                }
                return;
            }
            case 3: {
                // Kind 3 handles a captured ImageProxy: if the request is already closed the proxy
                // is closed here instead of being delivered.
                CaptureHolder holder = (CaptureHolder) target;
                CaptureRequest request = holder.request;
                // The request's closed flag and completion are read and changed only on the main
                // thread, and this assertion enforces that.
                ThreadChecks.assertMainThread();
                if (request.closed) {
                    ((ImageProxy) argument).close();
                } else {
                    // The request's future must already be done; if the final result arrives
                    // first, checkState throws with this message instead of completing the
                    // request.
                    Check.checkState("onImageCaptured() must be called before onFinalResult()",
                            request.future.result.isDone());
                    // The request is completed on the main thread before the delivery task is
                    // queued, so the executor runs delivery only after completion.
                    request.complete();
                    CaptureCore core = request.core;
                    // Mode 0 marks the payload as an ImageProxy; kind 5 passes mode 1 for a
                    // Bitmap.
                    core.executor.execute(new ImageCapturedTask(
                            core, (ImageProxy) argument, 0));
                }
                return;
            }
            case 4: {
                // Kind 4 handles an ImageFrame; unlike kind 3, a closed request simply ignores the
                // frame, and delivery is done by kind 9 on the executor.
                CaptureHolder holder = (CaptureHolder) target;
                CaptureRequest request = holder.request;
                ThreadChecks.assertMainThread();
                if (!request.closed) {
                    Check.checkState("onImageCaptured() must be called before onFinalResult()",
                            request.future.result.isDone());
                    request.complete();
                    CaptureCore core = request.core;
                    core.executor.execute(new TaskRunner(9, core, (ImageFrame) argument));
                }
                return;
            }
            case 5: {
                // Kind 5 delivers a Bitmap without the checkState call and without completing the
                // request, so the request stays open after this branch.
                CaptureHolder holder = (CaptureHolder) target;
                CaptureRequest request = holder.request;
                ThreadChecks.assertMainThread();
                if (!request.closed) {
                    CaptureCore core = request.core;
                    core.executor.execute(new ImageCapturedTask(
                            core, (Bitmap) argument, 1));
                }
                return;
            }
            case 6: {
                // Kind 6 applies the same checks and completion as kind 4, then queues kind 8 to
                // pass the Snapshot to the file callback.
                CaptureHolder holder = (CaptureHolder) target;
                CaptureRequest request = holder.request;
                ThreadChecks.assertMainThread();
                if (!request.closed) {
                    Check.checkState("onImageCaptured() must be called before onFinalResult()",
                            request.future.result.isDone());
                    request.complete();
                    Snapshot snapshot = (Snapshot) argument;
                    ThreadChecks.assertMainThread();
                    CaptureCore core = request.core;
                    core.executor.execute(new TaskRunner(8, core, snapshot));
                }
                return;
            }
            case 7: {
                // Kind 7 removes the given request from the owner's set of captures.
                CaptureOwner owner = (CaptureOwner) target;
                owner.captures.remove((CaptureRequest) argument);
                return;
            }
            case 8: {
                // Kind 8 requires a callback on the core; when none is set it throws
                // IllegalStateException instead of dropping the snapshot.
                CaptureCore core = (CaptureCore) target;
                FileCallback callback = core.callback;
                if (callback == null) {
                    throw new IllegalStateException("One and only one callback is allowed.");
                }
                callback.onSnapshot((Snapshot) argument);
                return;
            }
            case 9: {
                // Kind 9 requires both the callback and the frame to be non-null, but only the
                // callback's file path and options reach FileStore.save.
                CaptureCore core = (CaptureCore) target;
                FileCallback callback = core.callback;
                Objects.requireNonNull(callback);
                Objects.requireNonNull((ImageFrame) argument);
                FileStore.save(callback.file.getAbsolutePath(), callback.options);
                return;
            }
            case 10: {
                // Kind 10 runs the new state's own callback first, then makes it current, then
                // runs onUpdate, so the update hook sees the new state.
                Connection connection = (Connection) target;
                ConnectionState newState = (ConnectionState) argument;
                newState.callback.run();
                connection.current = newState;
                connection.onUpdate.run();
                return;
            }
            case 11: {
                // Kind 11 works under the registry's lock; the copy of the active set is taken
                // before the new connection is added, so the loop below revisits only connections
                // that were already active.
                ConnectionRegistry registry = (ConnectionRegistry) target;
                Connection connection = (Connection) argument;
                synchronized (registry) {
                    HashSet<Connection> oldConnections = new HashSet<>(registry.active);
                    registry.pending.remove(connection);
                    registry.active.add(connection);
                    Ref ref;
                    // The id mapping is removed when the connection has no current state, its
                    // state has no rule ref, or the rule reports inactive; for example a state
                    // with id "a" and an inactive rule drops "a" from byId.
                    if (connection.current == null
                            || (ref = connection.current.ref) == null
                            || !((ConnectionRule) ref.value).isActive()) {
                        ConnectionState state = connection.current;
                        if (state != null && state.getId() != null) {
                            registry.byId.remove(state.getId());
                        }
                    }
                    // The newly activated connection is updated first, then each previously active
                    // one.
                    registry.update(connection);
                    for (Connection oldConnection : oldConnections) {
                        registry.update(oldConnection);
                    }
                }
                return;
            }
            case 12: {
                // Kind 12 applies the observer to the state data of the holder's info.
                OwnerHolder holder = (OwnerHolder) target;
                Observer observer = (Observer) argument;
                holder.getInfo().getStateData().applyObserver(observer);
                return;
            }
            case 13: {
                // Kind 13 attaches the lifecycle observer to the host's state data.
                LifecycleHost host = (LifecycleHost) target;
                LifecycleObserver observer = (LifecycleObserver) argument;
                host.getStateData().attachObserver(observer);
                return;
            }
            case 14: {
                SessionGroup group = (SessionGroup) target;
                OwnerHolder holder = (OwnerHolder) argument;
                // Removal and the clearing of completer and future happen under one lock, so no
                // other thread sees an empty group with a live completer.
                synchronized (group.lock) {
                    group.members.remove(holder);
                    // When the last member leaves, the completer is resolved with null and both
                    // completer and future are cleared. The next member then needs a new
                    // completer. requireNonNull throws NullPointerException if the completer is
                    // already null.
                    if (group.members.isEmpty()) {
                        Objects.requireNonNull(group.completer);
                        group.completer.set(null);
                        group.completer = null;
                        group.future = null;
                    }
                }
                return;
            }
            case 15: {
                // Kind 15 delivers the holder's result value to the callback; the catch passes
                // only execution and interruption failures to onError.
                ValueHolder holder = (ValueHolder) target;
                CompletionCallback callback = (CompletionCallback) argument;
                Objects.requireNonNull(holder);
                try {
                    callback.onResult(holder.result.value);
                } catch (Exception e) {
                    // only execution and interruption failures are reported to the callback
                    if (!(e instanceof ExecutionException) && !(e instanceof InterruptedException)) {
                        throw e;
                    }
                    callback.onError(e);
                }
                return;
            }
            case 16: {
                // Kind 16 blocks in get() until the surface's termination future finishes, so it
                // must run on a thread that may wait.
                DeferrableSurface surface = (DeferrableSurface) target;
                String stackTraceString = (String) argument;
                Objects.requireNonNull(surface);
                try {
                    surface.terminationFuture.get();
                    // On normal termination the shared live count is decremented and logged
                    // together with the unchanged total count.
                    surface.logCounts(
                            DeferrableSurface.liveCount.decrementAndGet(),
                            DeferrableSurface.totalCount.get(),
                            "Surface terminated");
                    return;
                } catch (Exception e) {
                    // On failure the stack trace string passed as argument is logged, and the
                    // surface's closed flag and use count are read under its lock for the thrown
                    // IllegalArgumentException, which wraps the original exception.
                    Logger.e(
                            "DeferrableSurface",
                            "Unexpected surface termination for "
                                    + surface
                                    + "\nStack Trace:\n"
                                    + stackTraceString);
                    synchronized (surface.lock) {
                        throw new IllegalArgumentException(
                                String.format(
                                        "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                        surface, surface.closed, surface.useCount), e);
                    }
                }
            }
            case 17: {
                // Kind 17 resolves the completer with the current value of the live source; before
                // the source has any value the completer fails with IllegalStateException.
                LiveData liveSource = (LiveData) ((Holder) target).value;
                ValueSnapshot snapshot = (ValueSnapshot) liveSource.getValue();
                if (snapshot == null) {
                    ((Completer) argument).setException(
                            new IllegalStateException(
                                    "Observable has not yet been initialized with a value."));
                } else {
                    ((Completer) argument).set(snapshot.value);
                }
                return;
            }
            case 18: {
                // Kind 18 takes the callback from the map entry's key and requires the snapshot to
                // be non-null before passing its value.
                CompletionCallback callback = (CompletionCallback) ((Map.Entry) target).getKey();
                ValueSnapshot snapshot = (ValueSnapshot) argument;
                Objects.requireNonNull(snapshot);
                callback.onResult(snapshot.value);
                return;
            }
            case 19: {
                // Kind 19 is like kind 17 but with a plain callback, and it silently does nothing
                // when the source has no value yet.
                LiveData liveSource = (LiveData) ((Holder) target).value;
                ValueSnapshot snapshot = (ValueSnapshot) liveSource.getValue();
                if (snapshot != null) {
                    ((CompletionCallback) argument).onResult(snapshot.value);
                }
                return;
            }
            case 20: {
                // Kind 20 registers the live source with the observable's ordered source list,
                // wrapped in a mediator that uses a newly built observer wrapper.
                LiveDataOwner observable = (LiveDataOwner) target;
                SourceWrapper source = new SourceWrapper(0, observable);
                // The observer wrapper is created anew on each run, so an existing entry's
                // observer never equals it, and adding a source already in the list therefore
                // throws IllegalArgumentException.
                ObserverWrapper observerWrapper = new ObserverWrapper(1, source);
                Objects.requireNonNull(observable);
                LiveData liveSource = (LiveData) argument;
                if (liveSource == null) {
                    throw new NullPointerException("source cannot be null");
                }
                MediatorSource wrapper = new MediatorSource(liveSource, observerWrapper);
                OrderedMap sources = observable.sources;
                // The lookup comes before any append, so a source is stored at most once.
                MapEntry entry = sources.get(liveSource);
                MediatorSource existing;
                if (entry != null) {
                    existing = (MediatorSource) entry.value;
                } else {
                    // append a new entry at the tail of the source list
                    MapEntry added = new MapEntry(liveSource, wrapper);
                    // Size is counted before linking; on an empty list the new entry becomes both
                    // head and tail, otherwise it is linked after the old tail.
                    sources.size++;
                    MapEntry tail = sources.tail;
                    if (tail == null) {
                        sources.head = added;
                        sources.tail = added;
                    } else {
                        tail.next = added;
                        added.previous = tail;
                        sources.tail = added;
                    }
                    existing = null;
                }
                if (existing != null
                        && existing.observer != observerWrapper) {
                    throw new IllegalArgumentException(
                            "This source was already added with the different observer");
                }
                // A new source is observed forever only while the observable has active observers;
                // otherwise it is only recorded in the list.
                if (existing == null && observable.activeCount > 0) {
                    liveSource.observeForever(wrapper);
                }
                return;
            }
            case 21: {
                // Kind 21 counts the latch down in finally, so a thread waiting on it is released
                // even if the task throws.
                SafeRunnable task = (SafeRunnable) target;
                CountDownLatch countDownLatch = (CountDownLatch) argument;
                try {
                    task.run();
                    return;
                } finally {
                    countDownLatch.countDown();
                }
            }
            case 22: {
                // Kind 22 stores the audio manager in the shared static field before calling
                // update, so the update can read it.
                Context context = (Context) target;
                AudioHolder.audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                ((Updatable) argument).update();
                return;
            }
            case 23: {
                ((Completer) target).set(null);
                ((PendingFuture) argument).cancel(true);
                return;
            }
            case 24: {
                // Kind 24 replaces the processor's state with the transform's result, then posts
                // an update carrying the new state.
                Processor processor = (Processor) target;
                Object state = processor.state;
                Object newState = ((Transform) argument).apply(state);
                processor.state = newState;
                Update update = new Update(processor, newState, 1);
                Dispatcher dispatcher = processor.dispatcher;
                // If the dispatcher's looper thread has ended, the state still changes but no
                // update is posted.
                if (dispatcher.handler.getLooper().getThread().isAlive()) {
                    dispatcher.post(update);
                }
                return;
            }
            case 25: {
                Monitor monitor = (Monitor) target;
                // Kind 25 registers a kind-0 NetworkTask for the monitor to receive
                // connectivity-change broadcasts.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                NetworkTask receiver = new NetworkTask(0, monitor);
                ((Context) argument).registerReceiver(receiver, intentFilter);
                return;
            }
            case 26: {
                // Kind 26 classifies the active network: networkType stays 0 when there is no
                // ConnectivityManager or the lookup throws SecurityException, and becomes 1 when
                // no network is connected.
                NetworkTask task = (NetworkTask) target;
                Monitor monitor = task.owner;
                Context context = (Context) argument;
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                int networkType = 0;
                // Every branch inside this labeled block can jump straight past the remaining
                // classification to the reporting step below.
                detect:
                {
                    if (cm != null) {
                        NetworkInfo activeNetwork;
                        try {
                            activeNetwork = cm.getActiveNetworkInfo();
                        } catch (SecurityException e) {
                            break detect;
                        }
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            int type = activeNetwork.getType();
                            // Mobile, DUN and HIPRI connections skip this block and are classified
                            // by subtype below. Wifi gives 2, WiMAX 5, Ethernet 7, and any other
                            // type 8.
                            if (type != ConnectivityManager.TYPE_MOBILE) {
                                if (type == ConnectivityManager.TYPE_WIFI) {
                                    networkType = 2;
                                    break detect;
                                }
                                if (type != ConnectivityManager.TYPE_MOBILE_DUN
                                        && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                                    if (type == ConnectivityManager.TYPE_WIMAX) {
                                        networkType = 5;
                                    } else if (type != ConnectivityManager.TYPE_ETHERNET) {
                                        networkType = 8;
                                    } else {
                                        networkType = 7;
                                    }
                                    break detect;
                                }
                            }
                            // mobile connections are classified by their subtype
                            switch (activeNetwork.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                    networkType = 4;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkType = 5;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_IWLAN:
                                    networkType = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    // Below API 29, NR leaves networkType at 0.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        networkType = 9;
                                    }
                                    break;
                                // Any subtype not listed, including unknown, GSM and 19 (LTE_CA),
                                // gives 6.
                                default:
                                    networkType = 6;
                                    break;
                            }
                        } else {
                            networkType = 1;
                        }
                    }
                }
                // From API 31, a result of 5 (LTE, WiMAX or the 5 fallback) is not set here: a
                // telephony callback is registered on the monitor's executor and then
                // unregistered, and 5 is set only if that throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)
                                        context.getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing telephony service makes requireNonNull throw
                        // NullPointerException, a RuntimeException, so the catch below sets 5.
                        Objects.requireNonNull(telephonyManager);
                        NetworkTypeCallback callback = new NetworkTypeCallback(monitor);
                        telephonyManager.registerTelephonyCallback(monitor.executor, callback);
                        telephonyManager.unregisterTelephonyCallback(callback);
                    } catch (RuntimeException e) {
                        monitor.setNetworkType(5);
                    }
                } else {
                    // Every other result, and any result below API 31, is reported to the monitor
                    // directly.
                    monitor.setNetworkType(networkType);
                }
                return;
            }
            case 27: {
                // Kind 27 starts a named thread running kind 28 only while the flag is true; when
                // it is false no thread starts.
                Owner owner = (Owner) target;
                LockManager lockManager = owner.lockManager;
                // requireNonNull throws NullPointerException here if the owner has no lock manager.
                Objects.requireNonNull(lockManager);
                AtomicBoolean stayAwake = (AtomicBoolean) argument;
                if (stayAwake.get()) {
                    new Thread(
                                    new TaskRunner(28, lockManager, stayAwake),
                                    "ExoPlayer:WakeLockManager")
                            .start();
                }
                return;
            }
            case 28: {
                // Kind 28 checks the flag again under the lock manager's lock and releases its
                // wake lock, if one exists, only when the flag is true.
                LockManager lockManager = (LockManager) target;
                AtomicBoolean stayAwake = (AtomicBoolean) argument;
                synchronized (lockManager) {
                    if (stayAwake.get()) {
                        PowerManager.WakeLock wakeLock = lockManager.wakeLock;
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
                return;
            }
            default: {
                // The default branch mirrors kind 27 but starts a LockRunnable of kind 0; any kind
                // outside 0 to 28 lands here and must therefore carry an Owner target.
                Owner owner = (Owner) target;
                LockManager lockManager = owner.lockManager;
                Objects.requireNonNull(lockManager);
                AtomicBoolean stayAwake = (AtomicBoolean) argument;
                if (stayAwake.get()) {
                    new Thread(
                                    new LockRunnable(0, lockManager, stayAwake),
                                    "ExoPlayer:WifiLockManager")
                            .start();
                }
                return;
            }
        }
    }
}
