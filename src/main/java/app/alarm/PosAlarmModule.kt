package app.alarm

import selmevo.RawResources
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Repeats a chime on `STREAM_ALARM` at a fixed interval until stopped.
 * Backgrounding the activity pauses the loop and foregrounding resumes it;
 * destroying the module releases the sound.
 *
 * JS contract:
 *   startAlarm(intervalMs, volume) -> Promise<boolean>   // begins looping
 *   stopAlarm()                    -> Promise<boolean>
 *   isPlaying()                    -> Promise<boolean>
 *   playTest()                     -> Promise<boolean>   // one chime, no repeat
 *   getAlarmVolume()               -> Promise<number>   // STREAM_ALARM level
 *   getMaxAlarmVolume()            -> Promise<number>
 *   setKeepScreenOn(enabled)       -> Promise<boolean>  // FLAG_KEEP_SCREEN_ON
 *
 * The keep-screen-on flag is tracked on the module (`keepScreenOn`) rather
 * than read back from the window, and is only cleared if this module set it.
 */
class PosAlarmModule : Module() {
  /**
   * Every entry point posts to the main looper, so all state below is touched from one thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  private var soundPool: SoundPool? = null
  /**
   * Zero is treated as "no sample" by playChime().
   */
  private var soundId = 0
  private var loaded = false

  /**
   * This is true only while the loop is actually running. delayMillis is what records that looping
   * was requested.
   */
  private var playing = false

  // Millisecond interval between repeats. Null means "not looping".
  private var delayMillis: Long? = null

  // The repeating chime; re-posts itself every delayMillis while enabled.
  private val ticker = object : Runnable {
    override fun run() {
      // A null interval ends the chain without reposting.
      val interval = delayMillis ?: return
      if (!enabled) return
      playChime()
      handler.postDelayed(this, interval)
    }
  }

  // Audio focus held on API 26+.
  private var audioFocusRequest: AudioFocusRequest? = null

  private var keepScreenOn = false

  // Backgrounding pauses the loop; foregrounding resumes it. On by default.
  private var enabled = true

  override fun definition() = ModuleDefinition {
    Name("PosAlarm")

    AsyncFunction("startAlarm") { intervalMs: Double, volume: Double, promise: Promise ->
      resolveOnMain(promise) {
        // toLong() truncates, then clamps. For example, 500.0 becomes 1500 and 90000.0 becomes
        // 60000.
        val millis = intervalMs.toLong().coerceIn(1500L, 60000L)
        // Looping is keyed on delayMillis, not playing. A repeat call while looping only updates
        // interval and volume. The ticker reads delayMillis on each run, so the new interval
        // applies from the next repost.
        val wasPlaying = delayMillis != null
        delayMillis = millis
        this@PosAlarmModule.volume = volume.toFloat().coerceIn(0f, 1f)
        if (!wasPlaying) {
          startLoop()
        }
        // This can be false while backgrounded. delayMillis is still kept, so the foreground
        // handler starts the loop.
        playing
      }
    }

    AsyncFunction("stopAlarm") { promise: Promise ->
      resolveOnMain(promise) {
        delayMillis = null
        stopLoop()
        // Always resolves false.
        false
      }
    }

    AsyncFunction("isPlaying") { promise: Promise ->
      resolveOnMain(promise) {
        playing
      }
    }

    AsyncFunction("playTest") { promise: Promise ->
      // Plays a single chime, or queues it until the sound has loaded.
      resolveOnMain(promise) {
        ensureSound()
        if (loaded) {
          requestAudioFocus()
          playChime()
          // A single chime shouldn't hold audio focus until the JS side
          // happens to call stopAlarm(); release it once it has had time
          // to finish playing. If a repeating loop has started since then,
          // `playing` is true and this becomes a no-op.
          handler.postDelayed({ if (!playing) abandonAudioFocus() }, 1300L)
        } else {
          pendingPlay = true
        }
        true
      }
    }

    AsyncFunction("getAlarmVolume") { promise: Promise ->
      resolveOnMain(promise) {
        // Returns -1 when no context is available.
        findAudioManager()?.getStreamVolume(AudioManager.STREAM_ALARM) ?: -1
      }
    }

    AsyncFunction("getMaxAlarmVolume") { promise: Promise ->
      resolveOnMain(promise) {
        findAudioManager()?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: -1
      }
    }

    AsyncFunction("setKeepScreenOn") { enabled: Boolean, promise: Promise ->
      resolveOnMain(promise) {
        val activity = appContext.currentActivity
        if (activity != null) {
          if (enabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            keepScreenOn = true
          } else if (keepScreenOn) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            keepScreenOn = false
          }
        }
        // This reports the tracked flag. With no activity, it is returned unchanged.
        keepScreenOn
      }
    }

    OnActivityEntersBackground {
      // Pause the repeat loop while backgrounded. Keep-screen-on is not
      // cleared here.
      handler.post {
        enabled = false
        if (playing) {
          handler.removeCallbacks(ticker)
          soundPool?.autoPause()
          playing = false
          abandonAudioFocus()
        }
      }
    }

    OnActivityEntersForeground {
      handler.post {
        enabled = true
        if (delayMillis != null && !playing) {
          startLoop()
        }
        // Re-apply the keep-screen-on flag after resume.
        if (keepScreenOn) {
          appContext.currentActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      }
    }

    OnDestroy {
      handler.post {
        delayMillis = null
        stopLoop()
        // Released only after stopLoop(). Resetting loaded and soundId makes playChime() a no-op
        // until ensureSound() builds a new pool.
        soundPool?.release()
        soundPool = null
        loaded = false
        soundId = 0
      }
    }
  }

  // Play the chime as soon as it finishes loading, if playTest() was called early.
  private var pendingPlay = false

  private fun findAudioManager(): AudioManager? =
    getContext()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  private var volume = 1.0f

  private fun getContext(): Context? =
    appContext.reactContext ?: appContext.currentActivity

  // Runs the block on the main thread and settles the promise with its result.
  private fun resolveOnMain(promise: Promise, block: () -> Any?) {
    handler.post {
      try {
        promise.resolve(block())
      } catch (e: Throwable) {
        Log.w(TAG, "online-order alarm", e)
        promise.reject("E_POS_ALARM", e.message ?: e.javaClass.simpleName, e)
      }
    }
  }

  private fun ensureSound() {
    if (soundPool != null) return

    val context = getContext() ?: return

    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ALARM)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    val pool = SoundPool.Builder()
      .setMaxStreams(2)
      .setAudioAttributes(attributes)
      .build()
    // The listener is set before load() so no completion can be missed.
    pool.setOnLoadCompleteListener { _, sampleId, status ->
      handler.post {
        // Status 0 means success. The check runs inside handler.post, after ensureSound() has
        // returned and stored soundId, so a completion for this pool's sample compares against the
        // assigned id.
        if (status != 0 || sampleId != soundId) {
          Log.w(TAG, "online-order chime failed to load (status $status)")
          return@post
        }
        loaded = true
        // startLoop() skipped posting the ticker while unloaded. This starts the loop that was
        // already marked as playing.
        if (playing && delayMillis != null) {
          handler.removeCallbacks(ticker)
          handler.post(ticker)
        } else if (pendingPlay) {
          requestAudioFocus()
          playChime()
          // There's no repeating loop backing this one-shot chime, so
          // nothing else will ever call stopAlarm()/abandonAudioFocus().
          // Give up the focus once a chime has had time to finish so
          // other apps' audio isn't held indefinitely by accident.
          handler.postDelayed({ if (!playing) abandonAudioFocus() }, 1300L)
        }
        pendingPlay = false
      }
    }
    soundPool = pool
    soundId = pool.load(context, RawResources.chime, 1)
  }

  private fun playChime() {
    val pool = soundPool ?: return
    if (!loaded || soundId == 0) return
    // Both channels use the same volume, with priority 1, loop 0 (play once) and normal rate.
    pool.play(soundId, volume, volume, 1, 0, 1f)
  }

  // Requests transient focus that lets other audio duck while the chime plays.
  private fun requestAudioFocus() {
    val manager = findAudioManager() ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A non-null request marks focus as held. This stops repeated requests from stacking, and it
      // is what abandonAudioFocus() releases.
      if (audioFocusRequest != null) return
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        .setOnAudioFocusChangeListener { }
        .build()
      manager.requestAudioFocus(request)
      audioFocusRequest = request
    } else {
      if (audioFocusListener != null) return
      val listener = AudioManager.OnAudioFocusChangeListener { }
      manager.requestAudioFocus(listener, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
      audioFocusListener = listener
    }
  }

  // Audio focus held below API 26.
  private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

  private fun startLoop() {
    ensureSound()
    // ensureSound() runs before the enabled check, so the sample preloads even while backgrounded.
    if (!enabled) return
    requestAudioFocus()
    playing = true
    handler.removeCallbacks(ticker)
    // When the sound is not loaded yet, the load-complete listener posts the ticker later.
    if (loaded) {
      handler.post(ticker)
    }
  }

  private fun stopLoop() {
    handler.removeCallbacks(ticker)
    soundPool?.autoPause()
    playing = false
    abandonAudioFocus()
  }

  private fun abandonAudioFocus() {
    val manager = findAudioManager() ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = audioFocusRequest
      if (request != null) {
        manager.abandonAudioFocusRequest(request)
      }
      audioFocusRequest = null
    } else {
      val listener = audioFocusListener
      if (listener != null) {
        manager.abandonAudioFocus(listener)
      }
      audioFocusListener = null
    }
  }

  private companion object {
    const val TAG = "PosAlarm"
  }
}
