package app.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import io.qualetec.android.R
import io.qualetec.android.service.ProxyService

private const val CHANNEL_ID = "proxy"

/** Shows [text] in the proxy service's ongoing notification. */
fun updateNotification(service: ProxyService, text: String) {
    service.getSystemService(NotificationManager::class.java).notify(ProxyService.NOTIFICATION_ID, proxyNotification(service, text))
}

/** The proxy service's ongoing notification showing [text], on its own channel. */
internal fun proxyNotification(service: ProxyService, text: String): Notification {
    val title = service.getString(R.string.proxy_channel)
    service.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW))
    return Notification.Builder(service, CHANNEL_ID).setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(title).setContentText(text).setOngoing(true).build()
}
