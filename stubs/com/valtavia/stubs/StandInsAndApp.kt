/*
 * Starts both stand-ins (the IPTV panel on 127.0.0.1:8090 and the partner site on 127.0.0.1:8091) and the program
 * pointed at them, in one process: what a person runs to use ValtaVia on this machine (README, "Run").
 */
package com.valtavia.stubs

import kotlin.system.exitProcess

fun main() {
    val panel = IptvPanelStub()
    val panelUrl = panel.start(8090)
    val site = PartnerSiteStub(panelUrl = panelUrl)
    val siteUrl = site.start(8091)
    System.setProperty("valtavia.accessApi", "${siteUrl}api/")
    System.setProperty("valtavia.siteUrl", siteUrl)
    println("IPTV panel stand-in at $panelUrl, partner site stand-in at $siteUrl")
    try {
        com.valtavia.app.main()
    } finally {
        site.stop()
        panel.stop()
    }
    exitProcess(0)
}
