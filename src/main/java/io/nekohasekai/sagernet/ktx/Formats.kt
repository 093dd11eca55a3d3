package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.ShareLinks
import io.nekohasekai.sagernet.ui.NowhereImport

/**
 * The nodes in [text]: share links one per line, or base64 of such a list (a subscription body).
 * Each link goes to NowhereImport first, then to the socks/ss/trojan/vmess reader; lines that
 * neither knows are skipped.
 */
fun parseProxies(text: String): List<AbstractBean> {
    val links = if (text.contains("://")) text else ShareLinks.decodeBase64(text) ?: text
    val beans = ArrayList<Any>()
    for (line in links.lines()) {
        val link = line.trim()
        if (link.isEmpty()) continue
        if (NowhereImport.add(link, beans)) continue
        ShareLinks.parse(link)?.let { beans.add(it) }
    }
    return beans.filterIsInstance<AbstractBean>()
}
