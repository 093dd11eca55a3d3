package io.nekohasekai.sagernet.aidl

/** One traffic sample of the running service: proxy rates in bytes per second and session totals in bytes. */
data class SpeedDisplayData(
    val txRateProxy: Long = 0L,
    val rxRateProxy: Long = 0L,
    val txTotal: Long = 0L,
    val rxTotal: Long = 0L,
)
