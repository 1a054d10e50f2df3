/*
 * Lets the user choose a volume level for an audio stream with a seek bar and, when the arguments
 * carry a "default" key, a checkbox for using the default volume. onCreateView reads the stream,
 * the starting volume and the default flag from the arguments, and sizes the bar to the stream's
 * maximum volume. It links the two controls so that dragging the bar clears the box and checking
 * the box resets the bar to 0. OK reports the bar's level, or -1 when the box is checked, to a
 * VolumeCallback; Cancel reports a cancel or, with no listener, dismisses the dialog.
 */
package app.dialog

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import app.main.BaseDialog
import com.pelvofen.mailapplib.R
import app.prefs.PrefsProvider

class VolumeDialog : BaseDialog() {
    private var listener: VolumeCallback? = null
    private var audioManager: AudioManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, 0)

        audioManager = requireActivity().applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup? , savedInstanceState: Bundle?): View? {
        val prefs = PrefsProvider.getPreferences(context)

        // A missing or -1 "stream" argument falls back to the stored audio_stream preference, and
        // to the notification stream if that preference is unset.
        val stream = requireArguments().getInt("stream", -1).let {
            if (it == -1) {
                prefs.getInt("audio_stream", AudioManager.STREAM_NOTIFICATION)
            } else {
                it
            }
        }
        val hasDefault = requireArguments().containsKey("default")
        dialog!!.setTitle(R.string.volume)

        val v = inflater.inflate(R.layout.dialog_volume, container, false)
        val volume = requireArguments().getInt("volume")
        val chk = v.findViewById<CheckBox>(R.id.chk)
        val seek = v.findViewById<SeekBar>(R.id.sek_volume)
        // The bar runs from 0 to the stream's maximum, so a stream whose maximum is 7 offers
        // levels 0 to 7.
        seek.max = audioManager!!.getStreamMaxVolume(stream)
        seek.progress = volume
        seek.setOnSeekBarChangeListener(VolumeSeekListener(chk))
        if (hasDefault) {
            chk.visibility = View.VISIBLE
            chk.setText(R.string.use_default_volume)
            // An incoming volume of -1 starts with the box checked and the bar at 0. The box is
            // checked before its change listener is attached, so resetSeekOnCheck does not run
            // here.
            if (volume == -1) {
                chk.isChecked = true
                seek.progress = 0
            } else {
                chk.isChecked = false
            }
            chk.setOnCheckedChangeListener { buttonView, isChecked -> resetSeekOnCheck(seek, buttonView, isChecked) }
        } else {
            chk.visibility = View.GONE
        }

        v.findViewById<Button>(R.id.btn_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (listener == null) {
                    Log.e(TAG, "no listener")
                } else {
                    val vol = seek.progress
                    // -1 means the default volume is used
                    listener!!.onVolumeChosen(this@VolumeDialog, if (hasDefault && chk.isChecked) -1 else vol)
                }
            }
        })

        v.findViewById<Button>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (listener == null) {
                    Log.w(TAG, "no listener")
                    try {
                        dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    listener!!.onCancelled(this@VolumeDialog)
                }
            }
        })

        return v
    }


    private class VolumeSeekListener(private val checkBox: CheckBox) : SeekBar.OnSeekBarChangeListener {
        /**
         * Only user drags clear the checkbox. The programmatic progress = 0, from checking the box
         * or from setup, arrives with fromUser false, so it leaves the box checked.
         */
        override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                checkBox.isChecked = false
            }
        }

        override fun onStartTrackingTouch(s: SeekBar) {}
        override fun onStopTrackingTouch(s: SeekBar) {}
    }

    fun setListener(listener: VolumeCallback) {
        this.listener = listener
    }

    interface VolumeCallback {
        fun onVolumeChosen(dialog: DialogFragment, volume: Int)
        fun onCancelled(dialog: DialogFragment)
    }

    companion object {
        private val TAG = VolumeDialog::class.java.name

        private fun resetSeekOnCheck(seek: SeekBar, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                seek.progress = 0
            }
        }

    fun newInstance(listener: VolumeCallback): VolumeDialog {
            val f = VolumeDialog()
            f.setListener(listener)
            return f
        }
    }
}
