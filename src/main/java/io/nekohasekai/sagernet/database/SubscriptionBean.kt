package io.nekohasekai.sagernet.database

import androidx.room.TypeConverter
import org.json.JSONObject

/**
 * The subscription of a [ProxyGroup], stored as JSON in its `subscription` column. The fields are
 * public Java fields because the UI reads them by name.
 */
class SubscriptionBean {
    @JvmField
    var link: String? = null

    /** Sent as User-Agent instead of the default one when not blank. */
    @JvmField
    var customUserAgent: String? = null

    /** The last `subscription-userinfo` response header, as received ("" when absent). */
    @JvmField
    var subscriptionUserinfo: String? = null

    /** Usage taken from that header; -1 means unknown. [expiryDate] is in Unix seconds. */
    @JvmField
    var bytesUsed: Long = -1L

    @JvmField
    var bytesRemaining: Long = -1L

    @JvmField
    var expiryDate: Long = -1L

    object Converter {
        @TypeConverter
        @JvmStatic
        fun fromBean(bean: SubscriptionBean?): String? {
            if (bean == null) return null
            return JSONObject()
                .put("link", bean.link)
                .put("customUserAgent", bean.customUserAgent)
                .put("subscriptionUserinfo", bean.subscriptionUserinfo)
                .put("bytesUsed", bean.bytesUsed)
                .put("bytesRemaining", bean.bytesRemaining)
                .put("expiryDate", bean.expiryDate)
                .toString()
        }

        @TypeConverter
        @JvmStatic
        fun toBean(text: String?): SubscriptionBean? {
            if (text == null) return null
            val json = JSONObject(text)
            return SubscriptionBean().apply {
                link = if (json.isNull("link")) null else json.optString("link")
                customUserAgent = if (json.isNull("customUserAgent")) null else json.optString("customUserAgent")
                subscriptionUserinfo =
                    if (json.isNull("subscriptionUserinfo")) null else json.optString("subscriptionUserinfo")
                bytesUsed = json.optLong("bytesUsed", -1L)
                bytesRemaining = json.optLong("bytesRemaining", -1L)
                expiryDate = json.optLong("expiryDate", -1L)
            }
        }
    }
}
