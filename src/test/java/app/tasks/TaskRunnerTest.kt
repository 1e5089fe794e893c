/*
 * Exercises TaskRunner kinds one at a time on the JVM. Each test builds plain targets and
 * arguments, runs one kind and checks the effects on those objects, the listeners and Android
 * shadows. Work that a kind hands to a handler or another thread is drained through the main
 * looper or polled for. Static fields outlive a test, so tests that read them set them first.
 */
package app.tasks

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import audio.AudioHolder
import callbacks.FileCallback
import camera.CompletionCallback
import camera.DeferrableSurface
import camera.LifecycleHost
import camera.LifecycleObserver
import camera.OwnerHolder
import camera.SessionGroup
import camera.ValueHolder
import camera.ValueSnapshot
import capture.CaptureCore
import capture.CaptureHolder
import capture.CaptureOwner
import capture.CaptureRequest
import capture.SafeRunnable
import connections.Connection
import connections.ConnectionRegistry
import connections.ConnectionRule
import connections.ConnectionState
import frames.ImageFrame
import futures.Completer
import futures.PendingFuture
import imaging.ImageProxy
import imaging.Snapshot
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import listeners.ResultListener
import media.Dispatcher
import media.Monitor
import media.NetworkTask
import media.Owner
import media.Processor
import media.Updatable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import output.Options
import refs.Ref
import results.ResultBox
import support.LiveDataOwner
import transforms.Transform

/**
 * The Robolectric runner supplies working Android classes here: loopers, bitmaps, system services,
 * broadcasts and the log shadow.
 */
@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Calls run directly, so the task executes on the calling thread and any exception it throws
     * reaches the test unchanged.
     */
    private fun run(kind: Int, target: Any?, argument: Any?) = TaskRunner(kind, target, argument).run()

    /**
     * Keeps data and errors in one list, each error as a list of code, message and throwable, so
     * the order of both can be checked together.
     */
    private class Recorder : ResultListener {
        val calls = mutableListOf<Any?>()

        override fun onData(data: Any?) {
            calls += data
        }

        override fun onError(code: String, message: String?, error: Throwable) {
            calls.add(listOf(code, message, error))
        }
    }

    private class Snapshots : FileCallback() {
        val taken = mutableListOf<Snapshot>()

        override fun onSnapshot(snapshot: Snapshot) {
            taken += snapshot
        }
    }

    /**
     * done decides whether the request's completer already holds "image". The inline executor
     * finishes delivery before run returns, so checks made right after run see it.
     */
    private fun request(done: Boolean) = CaptureRequest().apply {
        future = Completer().apply { if (done) set("image") }
        core = CaptureCore().apply {
            executor = java.util.concurrent.Executor { it.run() }
            callback = Snapshots()
        }
    }

    private fun holder(request: CaptureRequest) = CaptureHolder().apply { this.request = request }

    /**
     * Polls every 10 ms for up to 5 s, then asserts once more, so work that finishes on another
     * thread passes and a stall fails instead of hanging.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun resultsReachTheListener() {
        val recorder = Recorder()
        val bytes = byteArrayOf(1, 2)
        // Expects kind 0 to give the bytes to the LockManager's listener, kind 1 the box's value,
        // and kind 2 the error as code "-1" with its message.
        run(0, LockManager().apply { listener = recorder }, bytes)
        run(1, Holder().apply { value = recorder }, ResultBox().apply { value = "boxed" })
        val error = IllegalStateException("broken")
        run(2, Holder().apply { value = recorder }, error)
        assertEquals(listOf(bytes, "boxed", listOf("-1", "broken", error)), recorder.calls)
        // Without a listener these runs must return quietly; any exception would fail the test.
        run(0, LockManager(), bytes)
        run(2, Holder(), error)
    }

    @Test
    fun capturedImagesBitmapsAndSnapshotsReachTheCallback() {
        val image = object : ImageProxy { override fun close() {} }
        // Kind 3 on a finished request delivers the image itself as a kind-0 snapshot and closes
        // the request.
        val imageRequest = request(done = true)
        run(3, holder(imageRequest), image)
        assertTrue(imageRequest.closed)
        val imageTaken = (imageRequest.core.callback as Snapshots).taken.single()
        assertSame(image, imageTaken.value)
        assertEquals(0, imageTaken.kind)

        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // Kind 5 delivers a bitmap as a kind-1 snapshot but leaves an unfinished request open.
        val bitmapRequest = request(done = false)
        run(5, holder(bitmapRequest), bitmap)
        assertFalse(bitmapRequest.closed)
        assertEquals(1, (bitmapRequest.core.callback as Snapshots).taken.single().kind)

        val snapshot = Snapshot("frame", 0)
        val snapshotRequest = request(done = true)
        // Kind 6 hands over the very same Snapshot object and closes the request.
        run(6, holder(snapshotRequest), snapshot)
        assertTrue(snapshotRequest.closed)
        assertSame(snapshot, (snapshotRequest.core.callback as Snapshots).taken.single())
    }

    @Test
    fun aSavedFrameWritesTheOptionsBytesToTheCallbacksFile() {
        val request = request(done = true)
        val file = File.createTempFile("frame", ".jpg").apply { deleteOnExit() }
        request.core.callback.file = file
        request.core.callback.options = Options(byteArrayOf(7, 8, 9))
        // Kind 4 writes the callback's options bytes into its file and closes the request; 7, 8
        // and 9 must read back in that order.
        run(4, holder(request), object : ImageFrame {})
        assertTrue(request.closed)
        assertEquals(listOf<Byte>(7, 8, 9), file.readBytes().toList())
    }

    @Test
    fun closedUnfinishedAndUnownedCapturesAreRefused() {
        var imageClosed = false
        val closedRequest = request(done = true).apply { closed = true }
        // A closed request refuses the image and closes it, so its buffer is not left held. A
        // later snapshot is dropped as well.
        run(3, holder(closedRequest), object : ImageProxy { override fun close() { imageClosed = true } })
        assertTrue(imageClosed)
        run(6, holder(closedRequest), Snapshot("x", 0))
        assertTrue((closedRequest.core.callback as Snapshots).taken.isEmpty())

        // Kind 4 on a request whose completer was never set throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(4, holder(request(done = false)), object : ImageFrame {}) }
        var offMainError: Throwable? = null
        // An assertion made on the other thread would not reach JUnit, so the thread keeps its
        // exception and join makes it visible here. Kind 5 fails off the main thread.
        Thread { offMainError = runCatching { run(5, holder(request(true)), null) }.exceptionOrNull() }.apply { start() }.join()
        assertTrue(offMainError is IllegalStateException)

        val owner = CaptureOwner()
        owner.captures += closedRequest
        // Kind 7 removes the request from its owner's set.
        run(7, owner, closedRequest)
        assertTrue(owner.captures.isEmpty())
        // A CaptureCore with no fields set makes kind 8 throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(8, CaptureCore(), Snapshot("x", 0)) }
    }

    @Test
    fun connectionStatesAndActivation() {
        val order = mutableListOf<String>()
        val connection = Connection()
        val state = ConnectionState("s1")
        state.callback = Runnable { order += "callback:${connection.current === state}" }
        connection.onUpdate = Runnable { order += "update:${connection.current === state}" }
        run(10, connection, state)
        // Kind 10 runs the state's callback before making the state current, and runs onUpdate
        // after.
        assertEquals(listOf("callback:false", "update:true"), order)

        val registry = ConnectionRegistry()
        val old = Connection().apply { onUpdate = Runnable { order += "old" } }
        registry.active += old
        registry.pending += connection
        registry.byId["s1"] = connection
        state.ref = Ref().apply { value = ConnectionRule { false } }
        order.clear()
        // With an inactive rule, kind 11 updates the given connection and then the old active one.
        // It also moves the connection from pending to active and drops its id entry.
        run(11, registry, connection)
        assertEquals(listOf("update:true", "old"), order)
        assertEquals(setOf(old, connection), registry.active)
        assertTrue(registry.pending.isEmpty())
        assertFalse(registry.byId.containsKey("s1"))

        // The entry is put back so the next run can show that an active rule keeps it.
        registry.byId["s1"] = connection
        state.ref.value = ConnectionRule { true }
        run(11, registry, connection)
        assertSame(connection, registry.byId["s1"])
    }

    @Test
    fun observersAttachAndTheLastMemberResolvesTheGroup() {
        val host = LifecycleHost()
        val observer = Observer<Any?> {}
        val lifecycleObserver = object : LifecycleObserver {}
        run(12, OwnerHolder(host), observer)
        run(13, host, lifecycleObserver)
        // Kind 12 reaches the host through the holder and kind 13 reaches it directly; both land
        // in the same list in call order.
        assertEquals(listOf(observer, lifecycleObserver), host.stateData.observers)

        val first = OwnerHolder(host)
        val second = OwnerHolder(host)
        val completer = Completer()
        val group = SessionGroup().apply {
            members += listOf(first, second)
            this.completer = completer
            future = completer.result
        }
        // Kind 14 removes a member. The future resolves only when the set becomes empty, and then
        // the group's completer and future are cleared.
        run(14, group, first)
        assertFalse(completer.result.isDone)
        run(14, group, second)
        assertTrue(completer.result.isDone)
        assertNull(group.completer)
        assertNull(group.future)
    }

    @Test
    fun heldAndPublishedValuesReachCallbacksAndCompleters() {
        val results = mutableListOf<Any?>()
        val callback = object : CompletionCallback {
            override fun onResult(value: Any?) { results += value }
            override fun onError(error: Throwable) { results += error }
        }
        run(15, ValueHolder().apply { result = ResultBox().apply { value = "held" } }, callback)
        // Kind 18 takes the callback from the entry's key; only the snapshot's value is delivered,
        // never the entry's value.
        run(18, mapOf(callback to "unused").entries.single(), ValueSnapshot().apply { value = "entry" })
        val source = MutableLiveData<Any?>()
        val published = Holder().apply { value = source }
        // With nothing published yet, kind 19 delivers nothing, as the final list shows.
        run(19, published, callback)
        val unset = Completer()
        run(17, published, unset)
        // Kind 17 then fails the completer; get wraps that IllegalStateException in
        // ExecutionException.
        assertTrue(assertThrows(ExecutionException::class.java) { unset.result.get() }.cause is IllegalStateException)

        // Once a snapshot is published, kinds 19 and 17 both hand over its inner value.
        source.setValue(ValueSnapshot().apply { value = "published" })
        run(19, published, callback)
        val completer = Completer()
        run(17, published, completer)
        assertEquals("published", completer.result.get())
        assertEquals(listOf("held", "entry", "published"), results)
    }

    @Test
    fun surfaceTerminationIsCountedAndAnUnexpectedOneReported() {
        // The counter is static and shared across tests, so it starts from a known value: 2
        // before, 1 after one normal termination.
        DeferrableSurface.liveCount.set(2)
        val surface = DeferrableSurface()
        surface.terminationFuture.complete(null)
        run(16, surface, "trace")
        assertEquals(1, DeferrableSurface.liveCount.get())

        val failed = DeferrableSurface().apply { useCount = 3 }
        failed.terminationFuture.completeExceptionally(RuntimeException("lost"))
        // An exceptional termination throws IllegalArgumentException with closed and use_count in
        // its message. It also logs an error ending with the trace text and leaves the count at 1.
        val error = assertThrows(IllegalArgumentException::class.java) { run(16, failed, "trace-line") }
        assertTrue(error.message!!.contains("[closed: false, use_count: 3]"))
        assertEquals(1, DeferrableSurface.liveCount.get())
        assertTrue(ShadowLog.getLogsForTag("DeferrableSurface").any { it.type == android.util.Log.ERROR && it.msg.endsWith("trace-line") })
    }

    @Test
    fun aSourceIsAddedOnceAndFeedsAnActiveObservable() {
        val idle = LiveDataOwner()
        val quiet = MutableLiveData<Any?>()
        // activeCount is 0 here, so the added source's value never reaches the owner.
        run(20, idle, quiet)
        quiet.setValue("unheard")
        assertNull(idle.value)

        val observable = LiveDataOwner().apply { activeCount = 1 }
        val first = MutableLiveData<Any?>()
        val second = MutableLiveData<Any?>()
        run(20, observable, first)
        run(20, observable, second)
        // The two sources link in insertion order: head is the first, and the tail's previous
        // points back to it.
        assertEquals(2, observable.sources.size)
        assertSame(first, observable.sources.head.key)
        assertSame(observable.sources.head, observable.sources.tail.previous)
        second.setValue("v")
        assertEquals("v", observable.value)
        // Adding a source twice throws and leaves the map unchanged; a null source throws
        // NullPointerException.
        assertThrows(IllegalArgumentException::class.java) { run(20, observable, first) }
        assertEquals(2, observable.sources.size)
        assertThrows(NullPointerException::class.java) { run(20, observable, null) }
    }

    @Test
    fun tasksLatchesAudioAndFutures() {
        val latch = CountDownLatch(1)
        // Kind 21 counts the latch down even though the runnable throws, and the exception still
        // propagates.
        assertThrows(IllegalStateException::class.java) { run(21, SafeRunnable { throw IllegalStateException() }, latch) }
        assertEquals(0, latch.count)

        // Cleared first because the field is static; update then sees the manager that kind 22
        // fetched from the context.
        AudioHolder.audioManager = null
        var seen: Any? = null
        run(22, context, Updatable { seen = AudioHolder.audioManager })
        assertSame(context.getSystemService(Context.AUDIO_SERVICE), seen)

        val completer = Completer()
        val future = PendingFuture()
        // Kind 23 resolves the completer and cancels the future.
        run(23, completer, future)
        assertTrue(completer.result.isDone)
        assertTrue(future.isCancelled)
    }

    @Test
    fun stateIsTransformedAndDispatchedOnTheHandlersThread() {
        val seen = mutableListOf<Any?>()
        val processor = Processor().apply {
            state = 1
            dispatcher = Dispatcher(Handler(Looper.getMainLooper()))
            listener = java.util.function.Consumer { seen += it }
        }
        val increment = Transform { (it as Int) + 1 }
        // Kind 24 applies the transform at once, turning 1 into 2, but the listener runs only
        // after the main looper is drained.
        run(24, processor, increment)
        assertTrue(seen.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>(2), seen)

        val dead = HandlerThread("dead").apply { start() }
        processor.dispatcher = Dispatcher(Handler(dead.looper))
        // The looper quits and its thread ends before the post, so Handler.post drops the update.
        // The state still moves to 3, while the listener sees nothing new.
        dead.quit()
        dead.join()
        run(24, processor, increment)
        assertEquals(3, processor.state)
        assertEquals(listOf<Any?>(2), seen)
    }

    @Test
    fun connectivityBroadcastsClassifyTheNetwork() {
        val monitor = Monitor().apply { executor = java.util.concurrent.Executor { it.run() } }
        // Kind 25 registers a NetworkTask for the monitor; its single receiver is found among the
        // shadow's registered receivers.
        run(25, monitor, context)
        val receiver = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .single { it.broadcastReceiver is NetworkTask }.broadcastReceiver as NetworkTask
        assertSame(monitor, receiver.owner)
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Sets the active network, broadcasts the change and drains the main looper where
        // receivers run. It then reads the value the inline executor wrote.
        fun network(type: Int, subtype: Int, connected: Boolean = true): Int {
            val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
            val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, subtype, true, state))
            context.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
            shadowOf(Looper.getMainLooper()).idle()
            return monitor.networkType
        }
        assertEquals(2, network(ConnectivityManager.TYPE_WIFI, 0))
        assertEquals(3, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE))
        assertEquals(4, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS))
        assertEquals(9, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR))
        assertEquals(7, network(ConnectivityManager.TYPE_ETHERNET, 0))
        assertEquals(1, network(ConnectivityManager.TYPE_WIFI, 0, connected = false))

        // With an NR_NSA override on LTE the result is 10, and with no override it is 5, the same
        // values NetworkTypeCallback writes.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setTelephonyDisplayInfo(
            TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA),
        )
        assertEquals(10, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE))
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setTelephonyDisplayInfo(
            TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE),
        )
        assertEquals(5, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE))
    }

    @Test
    fun wakeAndWifiLocksAreReleasedOnTheirThreadsWhileStayingAwake() {
        val wakeLock = context.getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test").apply { acquire() }
        val wifiLock = context.getSystemService(WifiManager::class.java)!!
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "test").apply { acquire() }
        val owner = Owner().apply { lockManager = LockManager().apply { this.wakeLock = wakeLock; this.wifiLock = wifiLock } }

        // With false flags, kinds 27, 28 and -1 must leave both locks held; the sleep gives any
        // stray release time to show.
        run(27, owner, AtomicBoolean(false))
        run(28, owner.lockManager, AtomicBoolean(false))
        run(-1, owner, AtomicBoolean(false))
        Thread.sleep(100)
        assertTrue(wakeLock.isHeld && wifiLock.isHeld)

        // With the flag set, kind 27 releases only the wake lock, possibly after run returns,
        // hence the polling.
        run(27, owner, AtomicBoolean(true))
        until { !wakeLock.isHeld }
        assertTrue(wifiLock.isHeld)
        // Kind 99 with the flag set releases the wifi lock.
        run(99, owner, AtomicBoolean(true))
        until { !wifiLock.isHeld }
        // An Owner without a LockManager makes kind 27 throw NullPointerException.
        assertThrows(NullPointerException::class.java) { run(27, Owner(), AtomicBoolean(true)) }
    }
}
