/*
 * Tests TvPlayerActivity through MainActivity. play sends playMovieOnTv, takes the intent
 * MainActivity asked to start for a result and launches the player from it. returnResult feeds the
 * player's result back, so the Dart reply that was still open completes. The shadow VideoView lets
 * each test fire the prepared, error and completion events by hand and read the URI last set on
 * the player. rootOf and videoOf are shared with RunApp.
 */
package com.cyratix.app

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player's views, as TvPlayerActivity builds them: the video, then the title. */
fun rootOf(player: Activity) = player.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

/**
 * Child 0 of the root is the VideoView.
 */
fun videoOf(player: Activity) = rootOf(player).getChildAt(0) as VideoView

@RunWith(RobolectricTestRunner::class)
class TvPlayerActivityTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(main)

    /**
     * Builds one episode as the Dart side sends it, for example episode(3, url) has index 3 and
     * episodeNumber 4.
     */
    private fun episode(index: Int, url: String) =
        mapOf("index" to index, "id" to "e$index", "title" to "Sehemu $index", "episodeNumber" to index + 1, "streamUrl" to url)

    /** Calls playMovieOnTv and launches the player from the intent MainActivity asked to start. */
    private fun play(arguments: Map<String, Any?>): Pair<DartSide.Reply, Activity> {
        val reply = dart.send("tv_player", "playMovieOnTv", arguments)
        // Throws if MainActivity started no activity for a result.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(TvPlayerActivity::class.java.name, request.intent.component!!.className)
        val player = Robolectric.buildActivity(TvPlayerActivity::class.java, request.intent).setup().get()
        return reply to player
    }

    private fun titleOf(player: Activity) = (rootOf(player).getChildAt(1) as TextView).text.toString()

    /** Hands the finished player's result to MainActivity, as Android does. */
    private fun returnResult(player: Activity, reply: DartSide.Reply): Any? {
        // The reply must still be pending, since the Dart call is answered only from the player's
        // result.
        assertFalse(reply.done)
        shadowOf(main).receiveResult(player.intent, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        return reply.value
    }

    @Test
    fun backReturnsThePositionToTheDartCall() {
        val (reply, player) = play(mapOf("movieId" to "m1", "movieTitle" to "Filamu", "streamUrl" to "https://cdn/a.m3u8",
            "startPositionMs" to 65_000))
        val video = shadowOf(videoOf(player))
        assertEquals("https://cdn/a.m3u8", video.videoURIString)
        assertEquals("Filamu", titleOf(player))
        video.setDuration(90_000)
        video.onPreparedListener.onPrepared(null)
        player.onBackPressed()
        // The Int arguments come back as Long extras. episodeIndex is 0 because no
        // currentEpisodeIndex was sent and this is not a series.
        val result = mapOf("movieId" to "m1", "episodeIndex" to 0, "positionMs" to 65_000L, "durationMs" to 90_000L, "completed" to false)
        assertEquals(result, returnResult(player, reply))
    }

    @Test
    fun failingUrlsFallBackToCandidates() {
        val (reply, player) = play(mapOf("movieId" to "m2", "streamUrl" to "https://a", "candidateUrls" to listOf("https://b")))
        val video = shadowOf(videoOf(player))
        // The first error moves on to the candidate URL. The second leaves no URL, so the player
        // finishes with completed false.
        video.onErrorListener.onError(null, 1, 0)
        assertEquals("https://b", video.videoURIString)
        video.onErrorListener.onError(null, 1, 0)
        assertEquals(false, (returnResult(player, reply) as Map<*, *>)["completed"])
    }

    @Test
    fun seriesGoesOnToTheNextEpisodeAndCompletesOnTheLast() {
        // currentEpisodeIndex 1 is a position in the list: it selects the episode whose index is
        // 4. One completion plays index 5, and the next finishes with episodeIndex 5 and completed
        // true.
        val (reply, player) = play(mapOf("movieId" to "s1", "movieTitle" to "Msimu", "episodeTitle" to "Sehemu 4",
            "streamUrl" to "https://e4", "isSeries" to true, "currentEpisodeIndex" to 1,
            "episodes" to listOf(episode(3, "https://e3"), episode(4, "https://e4"), episode(5, "https://e5"))))
        val video = shadowOf(videoOf(player))
        // The first title comes from the episodeTitle extra; after moving on, the title comes from
        // the episode's own title.
        assertEquals("Msimu\nSehemu 4", titleOf(player))
        video.onCompletionListener.onCompletion(null)
        assertEquals("https://e5", video.videoURIString)
        assertEquals("Msimu\nSehemu 5", titleOf(player))
        video.onCompletionListener.onCompletion(null)
        val result = returnResult(player, reply) as Map<*, *>
        assertEquals(5, result["episodeIndex"])
        assertEquals(true, result["completed"])
    }
}
