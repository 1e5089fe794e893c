/*
 * Routes Flutter method-channel calls to Android features, with the constructor's integer mode
 * choosing one group of methods: push notifications and tokens (0), moving the task to the
 * background (1), file export through the system document picker (2), and screen-capture
 * protection (any other value). Most branches reply on the result at once. The permission request
 * and the file export instead store the result on MainActivity, leaving the reply to code outside
 * this handler. Several push methods share one SharedPreferences file, named by
 * MainActivity.runtimePrefsName, whose "delivered:" keys hold string sets. A method name unknown
 * to the chosen group gets notImplemented.
 */
package app.bridge

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import online.fenlerix.vmechte.MainActivity
import online.fenlerix.vmechte.R
import java.io.File

/** Atiende los canales nativos de `MainActivity`; `mode` elige el grupo de metodos que responde este gestor. */
class NativeBridgeHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : MethodChannel.MethodCallHandler {
    /** Responde a `onMethodCall` segun el canal nativo y el metodo solicitado. */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only 0, 1 and 2 are matched explicitly, so every other value, negatives included,
        // selects the setProtected group.
        when (mode) {
            0 ->
                when (call.method) {
                    "emitNativePushEvent" -> {
                        // The "open" default applies only when the argument is absent. An empty
                        // string stays empty, and " Open " becomes "open".
                        val context =
                            (call.argument<String>("context") ?: "open")
                                .trim()
                                .lowercase()
                        // Missing or blank input ends as null rather than an empty string: "  "
                        // trims to "", which ifEmpty turns into null.
                        val provider =
                            call.argument<String>("provider")
                                ?.trim()
                                ?.lowercase()
                                .orEmpty()
                                .ifEmpty { null }
                        // The payload map goes through MainActivity.normalizeMap before dispatch,
                        // and the reply is true as soon as dispatchEvent returns.
                        val payload = MainActivity.normalizeMap(call.argument<Map<String, Any?>>("payload"))
                        activity.dispatchEvent(context, payload, provider)
                        result.success(true)
                        return
                    }

                    "listDeliveredNotificationIds" -> {
                        // Merges the string sets stored under every "delivered:" key and keeps
                        // only the entries that start with "message:". A value that is not a Set
                        // adds nothing. flatMap does not deduplicate, so {"message:1","x"} under
                        // "delivered:a" and {"message:1"} under "delivered:b" yield
                        // ["message:1","message:1"].
                        val values =
                            activity.getSharedPreferences(MainActivity.runtimePrefsName, Activity.MODE_PRIVATE)
                                .all.entries
                                .filter { it.key.startsWith("delivered:") }
                                .flatMap { (it.value as? Set<*>)?.filterIsInstance<String>().orEmpty() }
                                .filter { it.startsWith("message:") }
                        result.success(values)
                        return
                    }

                    "playNotificationSound" -> {
                        // A missing or blank key falls back to "ays_message", and any unrecognised
                        // key also reaches R.raw.ays_message through the else branch.
                        val soundKey =
                            call.argument<String>("sound_key")
                                ?.trim()
                                ?.lowercase()
                                .orEmpty()
                                .ifEmpty { "ays_message" }
                        val resId =
                            when (soundKey) {
                                "ays_request" -> R.raw.ays_request
                                "ays_sent" -> R.raw.ays_sent
                                "ays_signal" -> R.raw.ays_signal
                                "ays_soft" -> R.raw.ays_soft
                                else -> R.raw.ays_message
                            }
                        // create returns null when the player cannot be built, and the reply is
                        // then false. The reply reports only whether playback started, not whether
                        // it finished. The completion listener releases the player once the sound
                        // ends.
                        val player = MediaPlayer.create(activity, resId)
                        player?.setOnCompletionListener { created -> created.release() }
                        player?.start()
                        result.success(player != null)
                        return
                    }

                    "removeDeliveredNotification" -> {
                        val notificationId =
                            call.argument<String>("notification_id").orEmpty().trim()
                        // An empty id skips both the cancel and the preference cleanup, but the
                        // reply is still true.
                        if (notificationId.isNotEmpty()) {
                            val manager =
                                activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                                    as NotificationManager
                            // The id string is passed as the notification tag with numeric id 0,
                            // so only a notification posted under that exact tag and id 0 is
                            // cancelled.
                            manager.cancel(notificationId, 0)
                            val prefs =
                                activity.getSharedPreferences(MainActivity.runtimePrefsName, Activity.MODE_PRIVATE)
                            val editor = prefs.edit()
                            // Every "delivered:" set that contains the id is rewritten as a new
                            // copy without it. A set left empty stays stored under its key rather
                            // than being removed.
                            prefs.all.entries
                                .filter { it.key.startsWith("delivered:") }
                                .forEach { (key, value) ->
                                    val ids =
                                        (value as? Set<*>)
                                            ?.filterIsInstance<String>()
                                            ?.toSet()
                                            .orEmpty()
                                    if (notificationId in ids) {
                                        val filtered =
                                            ids.toMutableSet().apply {
                                                remove(notificationId)
                                            }
                                        editor.putStringSet(key, filtered)
                                    }
                                }
                            // A single apply writes all changed keys together and returns without
                            // waiting for the disk write.
                            editor.apply()
                        }
                        result.success(true)
                        return
                    }

                    "consumeLaunchPushPayload" -> {
                        // The intent payload held on the activity takes precedence. The preference
                        // copy is read only when the intent payload is null, and in that case the
                        // preference copy is left in place for a later call.
                        val fromIntent = activity.launchPayload
                        val fromPrefs =
                            if (fromIntent == null) {
                                val prefs =
                                    activity.getSharedPreferences(
                                        MainActivity.runtimePrefsName,
                                        Activity.MODE_PRIVATE,
                                    )
                                val rawPayload =
                                    prefs.getString(MainActivity.pendingPayloadKey, null).orEmpty().trim()
                                if (rawPayload.isEmpty()) {
                                    null
                                } else {
                                    // The stored entry is removed before parsing, so a payload
                                    // that parses to an empty map is still discarded and the reply
                                    // is null.
                                    prefs.edit().remove(MainActivity.pendingPayloadKey).apply()
                                    MainActivity.parseJsonPayload(rawPayload).ifEmpty { null }
                                }
                            } else {
                                null
                            }
                        val payload = fromIntent ?: fromPrefs
                        // Clearing the field makes the launch payload one-shot: a second call can
                        // return only the preference copy, if one remains.
                        activity.launchPayload = null
                        result.success(payload)
                        return
                    }

                    "notificationPermissionStatus" -> {
                        // Before API 33 (TIRAMISU) notifications need no runtime permission, so
                        // the status is reported as "granted" without a check.
                        val status =
                            if (
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                                activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                "granted"
                            } else {
                                "denied"
                            }
                        result.success(status)
                        return
                    }

                    "requestNotificationPermission" -> {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            result.success(true)
                            return
                        }
                        if (
                            activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            result.success(true)
                            return
                        }
                        // Only one request can be pending. A second call while permissionCallback
                        // is set gets false at once, so the stored result is never overwritten.
                        if (activity.permissionCallback != null) {
                            result.success(false)
                            return
                        }
                        // The result is stored before the system dialog opens. The return below
                        // sends no reply, so the caller waits until permissionCallback is
                        // answered.
                        activity.permissionCallback = result
                        activity.requestPermissions(
                            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                            MainActivity.permissionRequestCode,
                        )
                        return
                    }

                    "cachePushToken" -> {
                        val provider =
                            call.argument<String>("provider")
                                ?.trim()
                                ?.lowercase()
                                .orEmpty()
                        val token = call.argument<String>("token").orEmpty().trim()
                        // An empty provider or token is ignored silently, and the reply is still
                        // true.
                        if (provider.isNotEmpty() && token.isNotEmpty()) {
                            activity.saveToken(provider, token)
                        }
                        result.success(true)
                        return
                    }

                    "acquirePushToken" -> {
                        val provider =
                            call.argument<String>("provider")
                                ?.trim()
                                ?.lowercase()
                                .orEmpty()
                        // "apns" and an empty provider both reply null and read nothing from
                        // storage.
                        if (provider.isEmpty() || provider == "apns") {
                            result.success(null)
                            return
                        }
                        if (provider == "fcm") {
                            // The token arrives asynchronously. The return below exits before the
                            // listener runs, and the listener then replies once with the token or
                            // with a "fcm_token_failed" error.
                            FirebaseMessaging.getInstance().token
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        val token = task.result
                                        // The fresh token is cached under "fcm" before the reply
                                        // goes out.
                                        activity.saveToken(provider, token)
                                        result.success(token)
                                    } else {
                                        result.error(
                                            "fcm_token_failed",
                                            task.exception?.message ?: "FCM token generation failed.",
                                            null,
                                        )
                                    }
                                }
                            return
                        }
                        // Any other provider name gets whatever readStoredToken returns for it.
                        result.success(activity.readStoredToken(provider))
                        return
                    }

                    "openNotificationSettings" -> {
                        val opened =
                            runCatching {
                                val intent =
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                        putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                                    }
                                activity.startActivity(intent)
                                true
                            }.getOrDefault(false)
                        result.success(opened)
                        return
                    }

                    else -> result.notImplemented()
                }

            1 ->
                when (call.method) {
                    "moveToBackground" -> result.success(activity.moveTaskToBack(true))
                    else -> result.notImplemented()
                }

            2 ->
                when (call.method) {
                    "saveFile" -> {
                        // Only one export can be in flight, because `fileExportCallback` holds a single
                        // pending result.
                        if (activity.fileExportCallback != null) {
                            result.error(
                                "FILE_EXPORT_BUSY",
                                "Another file export is active",
                                null,
                            )
                            return
                        }
                        // An empty path builds File(""), which fails the isFile check below and
                        // produces the missing-source error.
                        val sourcePath =
                            call.argument<String>("source_path").orEmpty().trim()
                        // Defaults to the suggested name "file" and the MIME type
                        // "application/octet-stream" when the arguments are missing or blank.
                        val fileName =
                            call.argument<String>("file_name").orEmpty().trim().ifEmpty { "file" }
                        val typedMimeType =
                            call.argument<String>("mime_type").orEmpty().trim()
                        val mimeType =
                            typedMimeType.ifEmpty { "application/octet-stream" }
                        val sourceFile = File(sourcePath)
                        // The check runs before the callback is stored, so a missing source never
                        // blocks a later export.
                        if (!sourceFile.isFile) {
                            result.error(
                                "FILE_EXPORT_SOURCE_MISSING",
                                "Source file is unavailable",
                                null,
                            )
                            return
                        }
                        // The result and source path are stored before the picker opens. The copy
                        // and the reply happen later, when the activity gets `fileExportRequestCode`
                        // back.
                        activity.fileExportCallback = result
                        activity.exportSourcePath = sourcePath
                        val intent =
                            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                                // CATEGORY_OPENABLE limits the picker to locations that can be
                                // opened as a stream. The MIME type and EXTRA_TITLE give the new
                                // document's type and suggested name.
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = mimeType
                                putExtra(Intent.EXTRA_TITLE, fileName)
                            }
                        activity.startActivityForResult(intent, MainActivity.fileExportRequestCode)
                        // No reply is sent here; the stored fileExportCallback stays pending until
                        // the picker's result comes back.
                        return
                    }
                    else -> result.notImplemented()
                }

            else ->
                when (call.method) {
                    "setProtected" -> {
                        // Only a Boolean true enables protection. The string "true", the number 1
                        // or a missing value all clear FLAG_SECURE.
                        val enabled = call.argument<Any>("enabled") == true
                        if (enabled) {
                            // FLAG_SECURE stops screenshots and screen recording of this window
                            // and blanks its preview in the recent-apps list.
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                        result.success(true)
                        return
                    }
                    else -> result.notImplemented()
                }
        }
    }
}
