package com.welviren.player

import android.webkit.WebView
import com.welviren.player.storage.MediaCacheManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A paired MainActivity playing a one-image campaign, for the tests that need a playing player. */
object PairedPlayer {
    /** Serves campaign [id]: playlist "pl-[id]" whose manifest holds one image "m-[id]". */
    fun serveCampaign(server: TestServer, id: String) {
        server.json("GET /api/playlists/pl-$id/manifest", """{"playlistId":"pl-$id","totalDuration":10,"items":[{"id":"m-$id",
            "name":"$id.jpg","type":"image","duration":10,"cdnUrl":"${server.url("/api/storage/m-$id.jpg")}","fileSizeBytes":3,"fileSizeMb":0.0}]}""")
        server.json("GET /api/storage/m-$id.jpg", "img")
    }

    fun assignment(id: String, more: String = "") =
        """{"currentCampaignId":"$id","currentPlaylistVersion":1,"playlistId":"pl-$id","orientation":"landscape"$more}"""

    /** Starts MainActivity on the stored session and waits until it is restored. */
    fun open(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the restored session") { activity.pairedDevice != null }
        return activity
    }

    /** Marks the page loaded, as the WebView would, and waits until campaign [id] reaches it. */
    fun play(activity: MainActivity, id: String): MainActivity {
        val web = activity.findViewById<WebView>(R.id.webView)
        shadowOf(web).webViewClient.onPageFinished(web, MediaCacheManager.playerPageUrl())
        waitFor("campaign $id on the page") { readyCount(id) > 0 }
        return activity
    }

    fun start(id: String) = play(open(), id)

    /** How often the page was handed campaign [id]. */
    fun readyCount(id: String) =
        RecordingWebView.scripts.count { "onCampaignReady" in it && "\"campaignId\":\"$id\"" in it }
}
