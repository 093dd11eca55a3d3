package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.SagerNet

/** The application context (Java: `UtilsKt.getApp()`). */
val app: SagerNet
    get() = SagerNet.application

/** A message fit for the user: the exception's own message, or its class name when it has none. */
fun Throwable.getReadableMessage(): String {
    val message = localizedMessage
    return if (message.isNullOrBlank()) javaClass.simpleName else message
}
