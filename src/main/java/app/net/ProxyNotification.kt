package app.net

import io.qualetec.android.service.ProxyService

fun updateNotification(service: ProxyService, text: String): Unit = throw NotImplementedError()
