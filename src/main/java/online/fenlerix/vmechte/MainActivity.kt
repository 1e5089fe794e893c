/*
 * Hosts the Flutter engine and links it to native push, lifecycle, file-export and
 * content-protection handlers through four method channels, plus one event channel that carries
 * push events to Dart. Incoming intents are turned into payload maps in this order: a vmechte deep
 * link, then a JSON string extra, then raw extras. Events raised before Dart listens wait in a
 * queue that is flushed when a sink attaches. Permission and file-export results reach Dart
 * through stored one-shot callbacks. On Android O and later, onCreate also registers notification
 * channels with Russian or English names.
 */
package online.fenlerix.vmechte

import activity.BaseActivity
import android.app.Activity
import android.app.NotificationManager
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.bridge.NativeBridgeHandler
import events.EventSink
import events.PushRuntimeListener
import foreground.ForegroundHandle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import notifications.ChannelFactory
import org.json.JSONObject
import results.PendingResult
import sound.SilentChannelMarker

/**
 * Receives sink attach and detach calls, both from its own event channel and through the
 * PushRuntimeListener interface.
 */
class MainActivity : BaseActivity(), PushRuntimeListener {
    private var eventSink: EventSink? = null
    /**
     * Envelopes wait here while no sink is attached and are sent later in arrival order; the list
     * has no size limit.
     */
    private val pendingEvents = mutableListOf<Map<String, Any?>>()
    /**
     * Filled from the launching intent before super.onCreate runs, so it is already set during the
     * base class setup.
     */
    var launchPayload: Map<String, Any?>? = null
    /**
     * Answered once in onRequestPermissionsResult and then cleared.
     */
    var permissionCallback: PendingResult? = null
    /**
     * Read together with exportSourcePath in onActivityResult; both are cleared there whatever the
     * outcome.
     */
    var fileExportCallback: PendingResult? = null
    var exportSourcePath: String? = null

    override fun attachEventSink(sink: EventSink) {
        eventSink = sink
        // Flushes the backlog into the new sink first, so queued events reach Dart before any
        // later ones.
        if (pendingEvents.isNotEmpty()) {
            pendingEvents.forEach { sink.send(it) }
            pendingEvents.clear()
        }
    }

    override fun detachEventSink() {
        eventSink = null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The list index becomes the handler mode: push runtime 0, lifecycle 1, file export 2,
        // content protection 3. Reordering the list changes the mode each channel gets.
        listOf(pushRuntimePath, lifecyclePath, fileExportPath, contentProtectionPath).forEachIndexed { mode, path ->
            MethodChannel(messenger, path).setMethodCallHandler(NativeBridgeHandler(this, mode))
        }
        EventChannel(messenger, pushEventsPath).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // Each envelope sent through the sink becomes one success event on the Flutter
                    // stream.
                    attachEventSink(EventSink { events.success(it) })
                }

                override fun onCancel(arguments: Any?) {
                    // After cancel, dispatchEvent queues envelopes again until Dart listens once
                    // more.
                    detachEventSink()
                }
            },
        )
    }

    // Events are queued until a sink is attached.
    fun dispatchEvent(context: String, payload: Map<String, Any?>, provider: String?) {
        // An empty payload is dropped outright, not queued.
        if (payload.isEmpty()) return
        val envelope = mutableMapOf<String, Any?>(
            "context" to context,
            "payload" to payload,
        )
        // The provider key is set only when it has non-blank text, so null or "  " leaves the
        // envelope with just context and payload.
        if (!provider.isNullOrBlank()) envelope["provider"] = provider
        val sink = eventSink
        if (sink == null) {
            pendingEvents += envelope
            return
        }
        sink.send(envelope)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == fileExportRequestCode) {
            val callback = fileExportCallback
            val sourcePath = exportSourcePath
            // Both fields are cleared before any check, so a cancelled or failed export cannot
            // leave a stale callback for the next request.
            fileExportCallback = null
            exportSourcePath = null
            if (callback == null) return

            val target = data?.data
            // A dismissed picker or missing target URI counts as success with status "cancelled",
            // not as an error.
            if (resultCode != Activity.RESULT_OK || target == null) {
                callback.success(mapOf("status" to "cancelled"))
                return
            }

            try {
                // A null source path becomes File(""), which is not a file, so it falls into the
                // error branch.
                val source = File(sourcePath.orEmpty())
                if (!source.isFile) {
                    throw IllegalStateException("Source file is unavailable")
                }
                // Opens the chosen document in "w" mode; use closes both streams even when the
                // copy throws.
                contentResolver.openOutputStream(target, "w").use { output ->
                    if (output == null) throw IllegalStateException("Target file is unavailable")
                    source.inputStream().use { input -> input.copyTo(output) }
                }
                callback.success(mapOf("status" to "saved"))
            } catch (error: Throwable) {
                // Any throwable, including the two thrown above, reaches Dart as
                // FILE_EXPORT_FAILED with its message.
                callback.error("FILE_EXPORT_FAILED", error.message, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        launchPayload = extractPushPayload(intent)
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only the first locale's language is checked; any language other than "ru" gets
            // English names.
            val ru = resources.configuration.locales[0].language == "ru"
            val direct = if (ru) "Личные сообщения" else "Direct messages"
            val groups = if (ru) "Группы" else "Groups"
            val channels = if (ru) "Каналы" else "Channels"
            // Each channel is built right after ChannelFactory.prepare, here and in both loops
            // below.
            val createFamily = {
                    id: String,
                    name: String,
                    importance: Int,
                ->
                ChannelFactory.prepare()
                manager.createNotificationChannel(ChannelFactory.create(importance, id, name))
            }
            // Android ignores a later importance or sound change on a channel id that already
            // exists, so re-running this on every create only refreshes the names.
            createFamily(messagesChannelId, if (ru) "Сообщения" else "Messages", IMPORTANCE_HIGH)
            createFamily(
                directMessagesChannelId,
                if (ru) "Личные сообщения" else "Direct messages",
                IMPORTANCE_HIGH,
            )
            createFamily(groupMessagesChannelId, if (ru) "Группы" else "Groups", IMPORTANCE_HIGH)
            // Channel posts use default importance; the other three base channels use high
            // importance.
            createFamily(channelPostsChannelId, if (ru) "Каналы" else "Channels", IMPORTANCE_DEFAULT)

            // Each family also gets one channel per bundled sound and a silent variant.
            listOf(
                directMessagesChannelId to direct,
                groupMessagesChannelId to groups,
                channelPostsChannelId to channels,
            ).forEach { (base, title) ->
                val soundChannels = mapOf(
                    "ays_message" to R.raw.ays_message,
                    "ays_soft" to R.raw.ays_soft,
                    "ays_signal" to R.raw.ays_signal,
                )
                // Three bases times three sounds give nine sound channels, plus three silent ones
                // in total. For example, base ays_group_messages and sound ays_soft give id
                // "ays_group_messages_ays_soft" and the English name "Groups · Ays_soft", since
                // only the first character is uppercased.
                soundChannels.forEach { (soundId, rawId) ->
                    ChannelFactory.prepare()
                    manager.createNotificationChannel(
                        ChannelFactory
                            .named("${base}_$soundId", "$title · ${soundId.replaceFirstChar(Char::uppercaseChar)}")
                            .apply {
                                setSound(
                                    Uri.parse("android.resource://$packageName/$rawId"),
                                    AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .build(),
                                )
                            },
                    )
                }
                ChannelFactory.prepare()
                manager.createNotificationChannel(
                    ChannelFactory.named("${base}_silent", "$title · ${if (ru) "без звука" else "silent"}").apply {
                        SilentChannelMarker.mark(this)
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see this intent and not the launch
        // intent.
        setIntent(intent)
        val payload = extractPushPayload(intent) ?: return
        // Unlike the launch payload, which is kept in launchPayload, a payload from a new intent
        // is sent to Dart at once with the "open" context.
        dispatchEvent("open", payload, resolveProvider(payload))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != permissionRequestCode) return
        // Only the first result is read; an empty array, such as after an interrupted request,
        // counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        permissionCallback?.success(granted)
        permissionCallback = null
    }

    override fun onStart() {
        super.onStart()
        foregroundHandle = ForegroundHandle(1, this)
    }

    override fun onStop() {
        foregroundHandle = null
        super.onStop()
    }

    fun extractPushPayload(intent: Intent?): Map<String, Any?>? {
        if (intent == null) return null
        val deepLinkPayload = when {
            intent.action != Intent.ACTION_VIEW -> null
            // The scheme check ignores case. A null data value fails it, so the else branch below
            // always has a URI.
            !intent.data?.scheme.equals("vmechte", ignoreCase = true) -> null
            else -> {
                val uri = intent.data!!
                // The host is lowercased, so "OPEN" and "open" match the same case.
                when (uri.host?.lowercase()) {
                    "open" -> {
                        val peerId = uri.getQueryParameter("peer_id")?.trim().orEmpty()
                        val messageId = uri.getQueryParameter("message_id")?.trim().orEmpty()
                        // Needs both ids after trimming; if either is missing, the handle
                        // parameter is tried as a public link.
                        if (peerId.isNotEmpty() && messageId.isNotEmpty()) {
                            mapOf(
                                "push_type" to "message",
                                "peer_id" to peerId,
                                "message_id" to messageId,
                                "push_provider" to "deep_link",
                            )
                        } else {
                            publicLinkPayload(uri.getQueryParameter("handle"))
                        }
                    }
                    "public-link" -> publicLinkPayload(uri.getQueryParameter("path"))
                    "cross-app-device-link" -> {
                        // The path must be exactly "/confirm"; a trailing slash or any other path
                        // yields no payload.
                        if (uri.path != "/confirm") null else {
                            val challenge = uri.getQueryParameter("challenge")?.trim().orEmpty()
                            if (challenge.isEmpty()) null else mapOf(
                                "push_type" to "cross_app_pair",
                                "challenge_token" to challenge,
                                "push_provider" to "deep_link",
                            )
                        }
                    }
                    else -> null
                }
            }
        }
        if (deepLinkPayload != null) return deepLinkPayload
        val extras = intent.extras ?: return null
        // A JSON string extra is used only when it parses to a non-empty object.
        val serialized = parseJsonPayload(extras.getString(pushPayloadExtra))
        if (serialized.isNotEmpty()) return serialized
        // Otherwise every extra is copied, nested Bundles become maps, and the result is accepted
        // only if it holds one of the four push keys.
        val developerPayload = normalizeMap(
            extras.keySet().associateWith { key -> extras.get(key) },
        )
        if (developerPayload.isNotEmpty() && listOf("peer_id", "chat_id", "message_id", "push_type")
                .any(developerPayload::containsKey)
        ) {
            return developerPayload
        }
        return null
    }

    // Stored token first, then the manifest meta-data fallback.
    fun readStoredToken(providerId: String): String? {
        // Tokens are stored per provider under "token_" plus the id, for example "token_fcm".
        val prefs = getSharedPreferences(runtimePrefsName, Context.MODE_PRIVATE)
        val stored = prefs.getString(tokenKeyPrefix + providerId, null)?.trim().orEmpty()
        if (stored.isNotEmpty()) return stored
        return runCatching {
            val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // The fallback reads meta-data such as AYS_PUSH_TOKEN_FCM; blank text gives null, and
            // a lookup failure is caught by runCatching.
            app.metaData?.getString("AYS_PUSH_TOKEN_${providerId.uppercase()}")?.trim().orEmpty().ifEmpty { null }
        }.getOrNull()
    }

    /**
     * The token is stored untrimmed; readStoredToken trims it when reading. apply writes in the
     * background.
     */
    fun saveToken(providerId: String, token: String) {
        getSharedPreferences(runtimePrefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(tokenKeyPrefix + providerId, token)
            .apply()
    }

    companion object {
        // Set while the activity is started, cleared when it stops.
        @Volatile
        var foregroundHandle: ForegroundHandle? = null

        /**
         * Nested JSON objects become maps recursively, keeping key order; every other value goes
         * through normalizeValue.
         */
        fun jsonToMap(source: JSONObject): Map<String, Any?> {
            val out = linkedMapOf<String, Any?>()
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = source.opt(key)
                out[key] = if (value is JSONObject) jsonToMap(value) else normalizeValue(value)
            }
            return out
        }

        /**
         * Entries with non-String keys are dropped without notice, and a null map gives an empty
         * one.
         */
        fun normalizeMap(source: Map<*, *>?): Map<String, Any?> {
            if (source == null) return emptyMap()
            val out = linkedMapOf<String, Any?>()
            source.forEach { (key, value) ->
                if (key is String) out[key] = normalizeValue(value)
            }
            return out
        }

        /**
         * Bundles and lists are converted element by element, so nested structures come out as
         * plain maps and lists.
         */
        fun normalizeValue(value: Any?): Any? = when (value) {
            null -> null
            is Map<*, *> -> normalizeMap(value)
            is Bundle -> value.keySet().associateWith { normalizeValue(value.get(it)) }
            is List<*> -> value.map(::normalizeValue)
            else -> value
        }

        fun parseJsonPayload(raw: String?): Map<String, Any?> {
            val text = raw.orEmpty().trim()
            if (text.isEmpty()) return emptyMap()
            // Input that is not a JSON object, such as "[1]" or broken text, gives an empty map
            // instead of an exception.
            return runCatching { normalizeMap(jsonToMap(JSONObject(text))) }.getOrDefault(emptyMap())
        }

        // Accepts a path of one or two segments without query or fragment.
        fun publicLinkPayload(handle: String?): Map<String, Any?>? {
            // "alice" becomes "/alice", one segment, accepted; "/a/b/c" has three segments and is
            // refused; "a?x" is refused for its query mark.
            val clean = handle.orEmpty().trim()
            val path = if (clean.startsWith("/")) clean else "/$clean"
            if (clean.isEmpty() || path.contains('?') || path.contains('#')) return null
            val parts = path.split("/").filter { it.isNotEmpty() }
            if (parts.isEmpty() || parts.size > 2) return null
            return mapOf(
                "push_type" to "public_link",
                "public_link_path" to path,
                "push_provider" to "deep_link",
            )
        }

        /**
         * "push_provider" wins over "provider", and non-String values are ignored. " FCM " gives
         * "fcm", and no usable value also gives "fcm".
         */
        fun resolveProvider(payload: Map<String, Any?>): String =
            (payload["push_provider"] as? String ?: payload["provider"] as? String)
                .orEmpty()
                .trim()
                .lowercase()
                .ifEmpty { "fcm" }

        /**
         * These names must match the channel names the Dart side uses, or its calls reach no
         * handler.
         */
        const val pushRuntimePath = "ays/push_runtime"
        const val pushEventsPath = "ays/push_runtime/events"
        const val lifecyclePath = "ays/app_lifecycle"
        const val fileExportPath = "ays/file_export"
        const val contentProtectionPath = "ays/content_protection"
        const val runtimePrefsName = "ays_push_runtime"
        private const val tokenKeyPrefix = "token_"
        private const val pushPayloadExtra = "ays_push_payload"
        const val pendingPayloadKey = "pending_push_payload"
        private const val messagesChannelId = "ays_messages"
        private const val directMessagesChannelId = "ays_direct_messages"
        private const val groupMessagesChannelId = "ays_group_messages"
        private const val channelPostsChannelId = "ays_channel_posts"
        /**
         * Matched against requestCode in onRequestPermissionsResult and onActivityResult, so the
         * two must stay distinct.
         */
        const val permissionRequestCode = 5413
        const val fileExportRequestCode = 5414
    }
}
