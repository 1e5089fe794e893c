/*
 * A stateless singleton. named fixes importance at IMPORTANCE_DEFAULT and delegates to create,
 * which reorders its arguments for the NotificationChannel constructor.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager

/** Makes the app's notification channels. */
object ChannelFactory {
    /** Called before each channel is made; there is nothing to set up. */
    fun prepare() {}

    fun create(importance: Int, id: String, name: String): NotificationChannel =
        NotificationChannel(id, name, importance)

    fun named(id: String, name: String): NotificationChannel =
        create(NotificationManager.IMPORTANCE_DEFAULT, id, name)
}
