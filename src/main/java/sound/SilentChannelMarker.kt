/*
 * Passing null for both the sound and its attributes leaves the channel with no sound.
 */
package sound

import android.app.NotificationChannel

/** Makes a notification channel silent. */
object SilentChannelMarker {
    fun mark(channel: NotificationChannel) {
        channel.setSound(null, null)
    }
}
