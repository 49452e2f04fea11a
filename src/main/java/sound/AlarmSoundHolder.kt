/*
 * Holds the looping alarm player across receiver and channel calls.
 */
package sound

import android.media.MediaPlayer

object AlarmSoundHolder {
    var player: MediaPlayer? = null
}
