/*
 * Robolectric tests that drive MainActivity only through its method channels, using DartSide, and
 * check what lands in Android's shadowed services: window flags, the notification channel and
 * posted notifications, permission requests, started intents, MediaStore content and the media
 * scanner. The field initialisers set up a fresh activity for each test. When a cover image must
 * be fetched, a local HTTP server serves a generated PNG, and @After stops that server.
 * Asynchronous work such as image downloads is waited for with helpers built on idleUntil. A fixed
 * sleep is used only where a test must show that nothing more arrives.
 */
package com.cyratix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

class TvPlayerActivity : Activity() {

    private lateinit var videoView: VideoView
    private lateinit var titleView: TextView

    private var movieId: String = ""
    private var movieTitle: String = ""
    private var isSeries: Boolean = false
    /**
     * Each Bundle is read for "index", "title", "streamUrl" and "candidateUrls".
     */
    private var episodes: List<Bundle> = emptyList()
    /**
     * episodePosition is a place in episodes. episodeIndex is the "index" value stored in that
     * episode, and it is what the result reports.
     */
    private var episodePosition: Int = 0
    private var episodeIndex: Int = 0

    private var urls: List<String> = emptyList()
    /**
     * Cursor into urls for the current episode; only the error listener advances it.
     */
    private var urlPosition: Int = 0
    private var pendingSeekMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        movieId = intent.getStringExtra("movieId") ?: ""
        movieTitle = intent.getStringExtra("movieTitle") ?: ""
        isSeries = intent.getBooleanExtra("isSeries", false)
        @Suppress("DEPRECATION")
        episodes = intent.getParcelableArrayListExtra<Bundle>("episodes") ?: emptyList()
        episodeIndex = intent.getIntExtra("currentEpisodeIndex", 0)
        // The start position applies to the first stream that prepares, whichever URL it is.
        pendingSeekMs = intent.getLongExtra("startPositionMs", 0L)

        videoView = VideoView(this)
        titleView = TextView(this).apply {
            setTextColor(Color.WHITE)
            setShadowLayer(4f, 0f, 0f, Color.BLACK)
            textSize = 20f
            setPadding(48, 32, 48, 32)
        }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.addView(
            videoView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        )
        root.addView(
            titleView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
        )
        setContentView(root)

        // Play, pause and seek from a remote's D-pad and media keys.
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        videoView.setOnPreparedListener {
            if (pendingSeekMs > 0L) {
                videoView.seekTo(pendingSeekMs.toInt())
            }
            // Cleared even when no seek was made, so a later URL or the next episode starts from
            // the beginning.
            pendingSeekMs = 0L
        }
        videoView.setOnErrorListener { _, _, _ ->
            // The stream failed: try the next candidate URL, and give up when none is left.
            urlPosition++
            if (urlPosition < urls.size) {
                playUrl(urls[urlPosition])
            } else {
                finishWithResult(false)
            }
            // Returning true marks the error as handled. Otherwise VideoView would call the
            // completion listener, which here would count as a finished episode.
            true
        }
        videoView.setOnCompletionListener {
            // With three episodes, position 1 moves on to position 2. At position 2, 3 < 3 fails
            // and the player finishes as completed.
            if (isSeries && episodePosition + 1 < episodes.size) {
                playEpisode(episodePosition + 1)
            } else {
                finishWithResult(true)
            }
        }

        if (isSeries && episodes.isNotEmpty()) {
            // currentEpisodeIndex is taken as a position and clamped, so 7 with three episodes
            // plays position 2. episodeIndex then becomes that episode's own index. For a film, or
            // an empty list, the raw extra is reported unchanged.
            episodePosition = episodeIndex.coerceIn(0, episodes.size - 1)
            episodeIndex = episodes[episodePosition].getInt("index")
        }
        showTitle(intent.getStringExtra("episodeTitle") ?: "")
        playUrls(intent.getStringExtra("streamUrl") ?: "", intent.getStringArrayListExtra("candidateUrls") ?: emptyList())
    }

    private fun playEpisode(position: Int) {
        episodePosition = position
        val episode = episodes[position]
        episodeIndex = episode.getInt("index")
        showTitle(episode.getString("title") ?: "")
        playUrls(episode.getString("streamUrl") ?: "", episode.getStringArrayList("candidateUrls") ?: emptyList())
    }

    private fun showTitle(episodeTitle: String) {
        // Without an episode title only the movie title shows; otherwise the episode title goes on
        // a second line.
        titleView.text = if (episodeTitle.isEmpty()) movieTitle else "$movieTitle\n$episodeTitle"
    }

    private fun playUrls(streamUrl: String, candidateUrls: List<String>) {
        // The main URL comes first, blanks are dropped and repeats keep their first place: ("a",
        // ["", "a", "b"]) gives [a, b].
        urls = (listOf(streamUrl) + candidateUrls).filter { it.isNotBlank() }.distinct()
        // Reset so that each episode gets its full list of fallbacks.
        urlPosition = 0
        // With nothing playable the player closes at once, even from inside onCreate, and reports
        // not completed.
        if (urls.isEmpty()) {
            finishWithResult(false)
        } else {
            playUrl(urls[0])
        }
    }

    private fun playUrl(url: String) {
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }

    private fun finishWithResult(completed: Boolean) {
        // A second call, such as an error arriving after back, neither changes the result nor
        // finishes again.
        if (isFinishing) return
        val data = Intent()
        data.putExtra("movieId", movieId)
        data.putExtra("episodeIndex", episodeIndex)
        // Read before stopPlayback below. A duration that is still unknown can be negative, and it
        // is reported as 0.
        data.putExtra("positionMs", videoView.currentPosition.toLong())
        data.putExtra("durationMs", videoView.duration.coerceAtLeast(0).toLong())
        data.putExtra("completed", completed)
        // RESULT_OK is sent on every exit; the completed extra carries the outcome.
        setResult(RESULT_OK, data)
        videoView.stopPlayback()
        finish()
    }

    /**
     * Back reports the position through finishWithResult instead of the default finish, which
     * would return no result data.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finishWithResult(false)
    }
}
