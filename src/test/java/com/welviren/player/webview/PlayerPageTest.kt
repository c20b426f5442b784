/*
 * Drives the player page in headless Chromium from a throwaway local HTTP server, then checks the
 * log of Native calls the page leaves behind. runPage starts the server and launches Chromium with
 * a fixed virtual-time budget. It scrapes the JSON result from the dumped DOM, and it stops the
 * server and deletes the profile whether or not that succeeds. The tests filter that log by call
 * name with `of` and compare times with near. Every number arrives as a Double, because Gson reads
 * untyped JSON numbers that way.
 */
package com.welviren.player.webview

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Runs the real player page (src/main/assets) in headless Chromium under virtual time, hosted by
 * src/test/resources/page/harness.html, whose window.Native records the page's calls as
 * [name, ms since startEpoch, argument]. The campaign: image "Red" 2 s, then video "Clip" 2 s.
 */
class PlayerPageTest {
    private val chromium = System.getenv("CHROMIUM") ?: "/usr/bin/chromium"

    private class Result(val epoch: Double, val log: List<List<Any?>>)

    private fun runPage(query: String): Result {
        assertTrue("$chromium missing: install the Debian package 'chromium'", File(chromium).canExecute())
        /**
         * Port 0 lets the OS pick a free port, which the Chromium URL reads back from
         * server.address.
         */
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            // Requests under /page/ come from the test resources, and every other path comes from
            // the shipped assets.
            val file = File(if (path.startsWith("/page/")) "src/test/resources$path" else "src/main/assets$path")
            if (file.extension == "html") ex.responseHeaders.add("Content-Type", "text/html")
            // A length of -1 sends a 404 with no body.
            ex.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
            ex.responseBody.use { if (file.isFile) file.inputStream().copyTo(it) }
        }
        server.start()
        val profile = Files.createTempDirectory("chromium").toFile()
        val (dom, err) = File(profile, "dom.html") to File(profile, "stderr.txt")
        try {
            val process = ProcessBuilder(
                chromium, "--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=$profile", "--autoplay-policy=no-user-gesture-required", "--virtual-time-budget=8000",
                "--dump-dom", "http://127.0.0.1:${server.address.port}/page/harness.html$query",
            ).redirectOutput(dom).redirectError(err).start()
            // After the 60 s timeout the process is killed, and whatever DOM was written so far is
            // still parsed.
            if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
            // Kotlin's `.` does not match newlines, so the JSON must sit on one line inside the
            // out element.
            val out = Regex("<pre id=\"out\">(.*?)</pre>").find(dom.readText())?.groupValues?.get(1)
            assertTrue("no result from the page; chromium said: ${err.readLines().takeLast(5)}", out?.startsWith("{") == true)
            return Gson().fromJson(out, Result::class.java)
        } finally {
            server.stop(0)
            profile.deleteRecursively()
        }
    }

    private fun List<List<Any?>>.of(name: String) = filter { it[0] == name }
    /**
     * The slack is in milliseconds. The cast assumes the logged value is a number, which Gson
     * gives as Double.
     */
    private fun near(expected: Double, actual: Any?, slack: Double = 60.0) =
        assertTrue("expected ~$expected, was $actual", Math.abs(expected - (actual as Double)) <= slack)

    @Test
    fun playsItemsInTurnOnTheLoopClockAndReportsBoundaries() {
        val (epoch, log) = runPage("").let { it.epoch to it.log }
        val events = log.of("event").map { Gson().fromJson(it[2] as String, Map::class.java) }
        assertEquals(listOf("item_start"), events.map { it["type"] }.distinct())
        // The indices compare as 0.0 and 1.0 because Gson maps JSON numbers to Double.
        assertEquals(listOf(0.0 to "Red", 1.0 to "Clip", 0.0 to "Red"), events.map { it["itemIndex"] to it["itemName"] })

        val positions = log.of("position")
        assertTrue(positions.size > 40)
        // For example, a report at 5030 ms must carry a position within 60 ms of 1030.
        positions.forEach { near((it[1] as Double) % 4000, it[2]) }   // loop position = (now - startEpoch) mod 4 s

        // Exactly one loop call is expected, and its argument is the absolute time of the first 4
        // s boundary.
        assertEquals(listOf(epoch + 4000), log.of("loop").map { it[2] })
        assertEquals(1, log.of("schedule").size)                      // windowEndsAt = startEpoch + 2.5 s
        near(2550.0, log.of("schedule")[0][1])
    }

    @Test
    fun lanTickSeeksPauseFreezesAndResumeRejoinsTheSchedule() {
        val log = runPage("?sync").log
        @Suppress("UNCHECKED_CAST")
        fun sample(name: String) = log.of(name).single()[2] as List<Double>
        // The seek call's argument is a two-element list, read as the position before and after
        // the tick.
        val (before, afterTick) = sample("seek")                     // leader 1.5 s ahead at 0.5 s
        near(before + 1500, afterTick, 20.0)
        val (paused, secondLater) = sample("paused")                  // paused at 0.8 s, read 1 s later
        near(afterTick + 300, paused, 20.0)
        // A delta of 0.0 demands exact equality, meaning the position did not move while paused.
        assertEquals(paused, secondLater, 0.0)
        near(1800.0, log.of("resumed").single()[2])
    }
}
