/*
 * Robolectric tests that play the Dart side of MainActivity's Flutter channels and check the
 * Android state the activity leaves behind. Each test launches the activity through setup(), after
 * which its handlers must already be registered on the messenger, because calls find them only by
 * channel name. A call runs straight into the handler, and the reply lands in an Answer. A reply
 * the activity keeps for later therefore shows as answered == false until a permission or activity
 * result arrives. Assertions read notification channels, started activities, window flags and the
 * shared preferences file the activity also writes.
 */
package online.fenlerix.vmechte

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** What a channel answered, as Dart would get it. */
    private class Answer : MethodChannel.Result {
        /**
         * Stays false while the activity holds the Result for a later reply, so a pending call can
         * be told apart from one answered with null; value is null in both cases.
         */
        var answered = false
        var value: Any? = null
        var code: String? = null

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // Only the error code is kept, because no test here checks the message or details.
            answered = true
            code = errorCode
        }

        override fun notImplemented() {
            answered = true
            // Recorded as a code so that tests check an unhandled method the same way as an error,
            // as the lifecycle test does with finish.
            code = "notImplemented"
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The Intent becomes its
     * starting intent, which is how a launch deep link reaches it.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Named arguments are packed into a Map so MethodCall.argument can read them by key. The
     * messenger dispatches at once, so any immediate reply is already in the returned Answer.
     */
    private fun MainActivity.call(channel: String, method: String, vararg args: Pair<String, Any?>) =
        Answer().also {
            flutterEngine.dartExecutor.binaryMessenger.invokeMethod(channel, MethodCall(method, mapOf(*args)), it)
        }

    private fun MainActivity.push(method: String, vararg args: Pair<String, Any?>) =
        call(MainActivity.pushRuntimePath, method, *args)

    /**
     * This is the same preferences file the activity uses, so tests can seed pending payloads,
     * delivered ids and tokens, and read back what the activity stored.
     */
    private fun MainActivity.prefs() = getSharedPreferences(MainActivity.runtimePrefsName, Context.MODE_PRIVATE)

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun startMakesTheChannelFamilies() {
        val activity = launch().get()
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        // The exact count covers every channel family and every sound or silent variant, so adding
        // or removing one must change this number.
        assertEquals(16, manager.notificationChannels.size)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("ays_messages").importance)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("ays_channel_posts").importance)
        val soft = manager.getNotificationChannel("ays_direct_messages_ays_soft")
        assertEquals("Direct messages · Ays_soft", soft.name)
        // The sound URI carries the package name and the numeric raw resource id; silent variants
        // get no sound at all.
        assertEquals("android.resource://online.fenlerix.vmechte/${R.raw.ays_soft}", soft.sound.toString())
        assertNull(manager.getNotificationChannel("ays_group_messages_silent").sound)
    }

    @Test
    @Config(qualifiers = "ru")
    fun startNamesTheChannelsInRussian() {
        val manager = launch().get().getSystemService(NotificationManager::class.java)!!
        // With the ru qualifier, the activity picks localized channel names when it starts.
        assertEquals("Каналы · без звука", manager.getNotificationChannel("ays_channel_posts_silent").name)
    }

    @Test
    fun launchPayloadIsHandedOutOnceThenTheStoredOne() {
        val activity = launch(link("vmechte://open?peer_id=5&message_id=9")).get()
        val message = mapOf("push_type" to "message", "peer_id" to "5", "message_id" to "9", "push_provider" to "deep_link")
        // The deep link's query values stay strings, and push_provider is set to deep_link.
        assertEquals(message, activity.push("consumeLaunchPushPayload").value)
        // A payload stored as JSON under pendingPayloadKey is served once the launch payload has
        // been consumed.
        activity.prefs().edit().putString(MainActivity.pendingPayloadKey, """{"chat_id":"c1"}""").commit()
        assertEquals(mapOf("chat_id" to "c1"), activity.push("consumeLaunchPushPayload").value)
        // Both sources are spent by now, yet the call is still answered, with success(null).
        val again = activity.push("consumeLaunchPushPayload")
        assertTrue(again.answered)
        assertNull(again.value)
    }

    @Test
    fun deepLinksAndExtrasFollowTheirRules() {
        val activity = launch().get()
        fun payload(uri: String) = activity.extractPushPayload(link(uri))
        // handle=alice/post gains a leading slash. Two segments pass here, while three are refused
        // below.
        assertEquals("/alice/post", payload("vmechte://open?peer_id=5&handle=alice/post")!!["public_link_path"])
        // The scheme matches regardless of case, and the public-link host takes its path from the
        // path parameter.
        assertEquals("/bob", payload("VMECHTE://public-link?path=/bob")!!["public_link_path"])
        assertNull(payload("vmechte://public-link?path=a/b/c"))
        assertNull(payload("vmechte://public-link?path=/"))
        // %3F decodes to a question mark, which the path check refuses.
        assertNull(payload("vmechte://public-link?path=a%3Fb"))
        // The challenge is trimmed, and only the confirm path of this host yields a payload; a
        // challenge that is empty after trimming gives null.
        assertEquals("t1", payload("vmechte://cross-app-device-link/confirm?challenge=%20t1%20")!!["challenge_token"])
        assertNull(payload("vmechte://cross-app-device-link/other?challenge=t1"))
        assertNull(payload("vmechte://cross-app-device-link/confirm?challenge=%20"))
        // Only the app's own scheme counts, so an https link with the same query gives no payload.
        assertNull(payload("https://open?peer_id=5&message_id=9"))

        // A deep link wins over the JSON extra, the JSON extra over raw extras; bad JSON falls through.
        val withExtras = link("vmechte://other").putExtra("ays_push_payload", """{"push_type":"call","data":{"n":1}}""")
            .putExtra("peer_id", "p")
        assertEquals(mapOf("push_type" to "call", "data" to mapOf("n" to 1)), activity.extractPushPayload(withExtras))
        val raw = Intent().putExtra("ays_push_payload", "{bad").putExtra("peer_id", "p")
        // Unparseable JSON falls through to the raw extras.
        assertEquals("p", activity.extractPushPayload(raw)!!["peer_id"])
        // An intent with none of the known extras yields null.
        assertNull(activity.extractPushPayload(Intent().putExtra("unrelated", "x")))

        // push_provider wins over provider, and either is trimmed and lowercased. A blank value
        // gives the fcm default.
        assertEquals("hms", MainActivity.resolveProvider(mapOf("push_provider" to " HMS ", "provider" to "fcm")))
        assertEquals("rustore", MainActivity.resolveProvider(mapOf("provider" to "RuStore")))
        assertEquals("fcm", MainActivity.resolveProvider(mapOf("push_provider" to " ")))
    }

    @Test
    fun pushEventsAreQueuedUntilDartListens() {
        val controller = launch()
        val activity = controller.get()
        // Emitted before Dart listens, so the event is queued. The context is trimmed and
        // lowercased, and the blank provider leaves the provider key out.
        activity.push("emitNativePushEvent", "context" to " Tap ", "provider" to " ", "payload" to mapOf("peer_id" to "1"))
        // An empty payload emits nothing, which is why only two events are waiting at listen.
        activity.push("emitNativePushEvent", "payload" to emptyMap<String, Any?>())
        // A new intent with push extras queues an open event. The provider is lowercased in the
        // event but kept as given inside the payload.
        controller.newIntent(Intent().putExtra("push_type", "message").putExtra("provider", "HMS"))
        val events = mutableListOf<Any?>()
        // Listening flushes the queue into this sink at once, in emit order.
        activity.flutterEngine.dartExecutor.binaryMessenger.listen(MainActivity.pushEventsPath, null) { events += it }
        assertEquals(
            listOf(
                mapOf("context" to "tap", "payload" to mapOf("peer_id" to "1")),
                mapOf("context" to "open", "payload" to mapOf("push_type" to "message", "provider" to "HMS"), "provider" to "hms"),
            ),
            events,
        )
        activity.push("emitNativePushEvent", "provider" to "FCM", "payload" to mapOf("chat_id" to "2"))
        // Once Dart is listening, events go straight out; open is the default context.
        assertEquals(mapOf("context" to "open", "payload" to mapOf("chat_id" to "2"), "provider" to "fcm"), events[2])
        activity.flutterEngine.dartExecutor.binaryMessenger.cancel(MainActivity.pushEventsPath, null)
        // After cancel, this event reaches no sink, so the count stays at three.
        activity.push("emitNativePushEvent", "payload" to mapOf("chat_id" to "3"))
        assertEquals(3, events.size)
    }

    @Test
    fun deliveredNotificationsAreListedAndRemoved() {
        val activity = launch().get()
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        // Posted under the tag message:1, which the removal below is expected to cancel.
        manager.notify("message:1", 0, Notification.Builder(activity, "ays_messages").setSmallIcon(android.R.drawable.star_on).build())
        // Delivered ids live in string sets under delivered: keys; the plain string under other is
        // not read.
        activity.prefs().edit()
            .putStringSet("delivered:a", setOf("message:1", "call:2"))
            .putStringSet("delivered:b", setOf("message:1", "message:3"))
            .putString("other", "message:4")
            .commit()
        // message:1 is in both sets, so it is listed twice, while call:2 is stored but never
        // listed. The list is sorted because set order is not fixed.
        assertEquals(listOf("message:1", "message:1", "message:3"), (activity.push("listDeliveredNotificationIds").value as List<*>).sortedBy { "$it" })
        // The id is trimmed, then dropped from every set, and its notification is cancelled.
        assertEquals(true, activity.push("removeDeliveredNotification", "notification_id" to " message:1 ").value)
        assertEquals(listOf("message:3"), activity.push("listDeliveredNotificationIds").value)
        assertEquals(setOf("call:2"), activity.prefs().getStringSet("delivered:a", null))
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun notificationSoundsPlayByKey() {
        val activity = launch().get()
        // ShadowMediaPlayer fails a data source it has no media info for, so only sounds
        // registered here can play. The URI follows the package-and-raw-id form the activity uses.
        fun register(resId: Int) = ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${activity.packageName}/$resId"),
            ShadowMediaPlayer.MediaInfo(500, 0),
        )
        register(R.raw.ays_signal)
        register(R.raw.ays_message)
        // The key is trimmed and lowercased before lookup.
        assertEquals(true, activity.push("playNotificationSound", "sound_key" to " AYS_SIGNAL ").value)
        // An unknown key still answers true.
        assertEquals(true, activity.push("playNotificationSound", "sound_key" to "unknown").value)
        // ays_sent is a known key, but its resource was not registered, so playback fails and the
        // answer is false.
        assertEquals(false, activity.push("playNotificationSound", "sound_key" to "ays_sent").value)
    }

    @Test
    fun notificationPermissionIsAskedOnceAndAnsweredByTheResult() {
        val activity = launch().get()
        // Robolectric has not granted POST_NOTIFICATIONS, so the status is denied.
        assertEquals("denied", activity.push("notificationPermissionStatus").value)
        val first = activity.push("requestNotificationPermission")
        // The request stays open until onRequestPermissionsResult arrives.
        assertEquals(false, first.answered)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A second request while one is open answers false at once instead of asking again.
        assertEquals(false, activity.push("requestNotificationPermission").value)
        // A result for another request code leaves the open request untouched.
        activity.onRequestPermissionsResult(MainActivity.fileExportRequestCode, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(false, first.answered)
        // Empty grant results count as denied.
        activity.onRequestPermissionsResult(MainActivity.permissionRequestCode, arrayOf(), intArrayOf())
        assertEquals(false, first.value)
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", activity.push("notificationPermissionStatus").value)
        // Once the permission is granted, the request answers true without asking.
        assertEquals(true, activity.push("requestNotificationPermission").value)

        assertEquals(true, activity.push("openNotificationSettings").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun pushTokensComeFromTheStoreTheManifestOrFirebase() {
        val activity = launch().get()
        // The provider is trimmed and lowercased. The FCM token comes from FirebaseMessaging and
        // is cached under token_fcm.
        val fcm = activity.push("acquirePushToken", "provider" to " FCM ").value as String
        assertEquals(fcm, activity.push("acquirePushToken", "provider" to "fcm").value)
        assertEquals(fcm, activity.prefs().getString("token_fcm", null))
        // Unsupported or blank providers give null.
        assertNull(activity.push("acquirePushToken", "provider" to "apns").value)
        assertNull(activity.push("acquirePushToken", "provider" to " ").value)

        // When no token is cached, the manifest meta-data AYS_PUSH_TOKEN_HMS supplies one,
        // trimmed.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("AYS_PUSH_TOKEN_HMS", " from-manifest ") }
        assertEquals("from-manifest", activity.push("acquirePushToken", "provider" to "hms").value)
        // Provider and token are both trimmed, and the cached token then wins over the manifest
        // value.
        activity.push("cachePushToken", "provider" to " HMS ", "token" to " stored ")
        // An empty provider still answers true.
        assertEquals(true, activity.push("cachePushToken", "provider" to "", "token" to "lost").value)
        assertEquals("stored", activity.push("acquirePushToken", "provider" to "hms").value)
        // With no cached token and no manifest entry, rustore gives null.
        assertNull(activity.push("acquirePushToken", "provider" to "rustore").value)
    }

    @Test
    fun moveToBackgroundAndUnknownMethods() {
        val activity = launch().get()
        assertEquals(true, activity.call(MainActivity.lifecyclePath, "moveToBackground").value)
        // Methods the lifecycle channel does not know fall to notImplemented.
        assertEquals("notImplemented", activity.call(MainActivity.lifecyclePath, "finish").code)
    }

    @Test
    fun saveFileCopiesToThePickedDocument() {
        val activity = launch().get()
        val source = File.createTempFile("export", ".txt").apply { deleteOnExit(); writeText("hello") }
        val target = File.createTempFile("picked", ".txt").apply { deleteOnExit() }
        fun save(path: String) = activity.call(
            MainActivity.fileExportPath, "saveFile", "source_path" to path, "file_name" to "notes.txt", "mime_type" to "text/plain",
        )
        // A missing source file fails before any picker opens.
        assertEquals("FILE_EXPORT_SOURCE_MISSING", save(source.path + ".missing").code)
        val answer = save(source.path)
        // The answer waits for the document picker's result.
        assertEquals(false, answer.answered)
        // Only one export may be open at a time, so a second save while waiting fails with this
        // code.
        assertEquals("FILE_EXPORT_BUSY", save(source.path).code)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("text/plain", picker.intent.type)
        assertEquals("notes.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        // RESULT_OK with a document URI copies the source's bytes there and answers saved.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals(mapOf("status" to "saved"), answer.value)
        assertEquals("hello", target.readText())

        val cancelled = save(source.path)
        // A cancelled picker answers cancelled. The earlier save has finished, so this one was not
        // busy.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("status" to "cancelled"), cancelled.value)
    }

    @Test
    fun setProtectedTogglesFlagSecure() {
        val activity = launch().get()
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        // Only a Boolean true sets FLAG_SECURE; the string "true" is not a Boolean, so it clears
        // the flag.
        activity.call(MainActivity.contentProtectionPath, "setProtected", "enabled" to true)
        assertTrue(secure())
        activity.call(MainActivity.contentProtectionPath, "setProtected", "enabled" to "true")
        assertEquals(false, secure())
    }

    @Test
    fun foregroundHandleIsSetWhileStarted() {
        val controller = launch()
        // Holds the activity while it is started, and is null once the activity has paused and
        // stopped.
        assertEquals(controller.get(), MainActivity.foregroundHandle!!.activity)
        controller.pause().stop()
        assertNull(MainActivity.foregroundHandle)
    }
}
