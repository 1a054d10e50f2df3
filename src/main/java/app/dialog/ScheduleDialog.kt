/*
 * A dialog fragment that edits a start time, an end time and a set of weekdays, seeded from its
 * arguments and returned through a ScheduleListener on save. Three tabs share one TimePicker and a
 * days panel: selectedTab decides whether picker changes go to the start or the end fields, and
 * switching tabs moves the picker to the stored time while its change listener is detached. The
 * weekdays live in one bit mask that the day rows toggle. The activity is held in portrait from
 * onCreate until onDestroy.
 */
package app.dialog

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import app.backup.ActivityIntents
import app.main.BaseDialog
import com.pelvofen.mailapplib.R
import java.util.Locale

/**
 * Prompt for a start time, an end time and the days of the week
 */
class ScheduleDialog : BaseDialog() {

    companion object {
        private val TAG = ScheduleDialog::class.java.name

        /**
         * The listener is only kept in a field, so an instance built without create or setListener
         * has none, and save and cancel then just dismiss.
         */
        fun create(listener: ScheduleListener?): ScheduleDialog = ScheduleDialog().also { it.listener = listener }
    }

    interface ScheduleListener {
        /**
         * schedule is the weekday bit mask; the dialog does not dismiss itself when a listener is
         * set, so the listener must do it.
         */
        fun onSave(dialog: DialogFragment?, startHour: Int, startMinute: Int, endHour: Int, endMinute: Int, schedule: Int)
        fun onCancel(dialog: DialogFragment?)
    }

    private inner class DayClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val chk = v.findViewById<CompoundButton>(R.id.chk)
            // The whole row is the click target, so the checkbox is flipped by hand and its new
            // state decides whether the day's bit is set or cleared.
            val checked: Boolean = !chk.isChecked
            chk.isChecked = checked
            when(v.id) {
                R.id.mon -> setDay(checked, 1)
                R.id.tue -> setDay(checked, 2)
                R.id.wed -> setDay(checked, 4)
                R.id.thu -> setDay(checked, 8)
                R.id.fri -> setDay(checked, 16)
                R.id.sat -> setDay(checked, 32)
                R.id.sun -> setDay(checked, 64)
            }
        }

        // Sets or clears the day's bit in the schedule mask
        private fun setDay(checked: Boolean, flag: Int) {
            // Example: with schedule 5 (Mon and Wed), unchecking Wed clears 4 and leaves 5 and
            // inv(4) = 1; checking Fri then gives 1 or 16 = 17.
            schedule = if (checked) schedule or flag else schedule and flag.inv()
        }
    }

    private inner class TimeChangeListener : TimePicker.OnTimeChangedListener {
        override fun onTimeChanged(view: TimePicker, hour: Int, minute: Int) {
            // Picker changes are routed by selectedTab through setSelectedTime.
            setSelectedTime(hour, minute)
        }
    }

    // Variables
    private var picker: TimePicker? = null
    private var timeView: View? = null
    private var daysLayout: View? = null
    /**
     * One shared instance, because setPickerHour and setPickerMinute detach it and the refresh
     * methods put this same instance back.
     */
    private val timeChangeListener: TimePicker.OnTimeChangedListener = TimeChangeListener()
    private val dayClickListener = DayClickListener()

    // Listener
    private var listener: ScheduleListener? = null

    // Views
    private var startView: View? = null
    private var endView: View? = null
    private var daysView: View? = null

    // Data
    private var selectedTab = 0
    private var startHour = 0
    private var startMinute = 0
    private var endHour = 0
    private var endMinute = 0
    /**
     * Weekday mask: Monday is 1, doubling up to Sunday at 64, so 127 means every day.
     */
    private var schedule = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, this.theme)
        // Portrait is requested for the dialog's lifetime; onDestroy sets it back to unspecified.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Get Data
        arguments!!.let {
            startHour = it.getInt("start_hour")
            startMinute = it.getInt("start_min")
            endHour = it.getInt("end_hour")
            endMinute = it.getInt("end_min")
            schedule = it.getInt("days")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_time, container, false)
        // Every new view opens on the start tab, matching the highlight set below.
        selectedTab = 0

        // Time picker
        timeView = view.findViewById(R.id.lyt_time)
        picker = view.findViewById(R.id.tip)
        picker?.setIs24HourView(true)

        // Start layout
        startView = view.findViewById(R.id.txt_start)
        startView?.findViewById<TextView>(R.id.txt)?.setText(R.string.start_time)
        startView?.setOnClickListener { onStartTabClick(it) }
        // true moves the picker to the start time; the end preview below passes false so the
        // picker keeps showing the start time.
        refreshStartPreview(true)
        highlightView(startView)

        // End layout
        endView = view.findViewById(R.id.txt_end)
        endView?.findViewById<TextView>(R.id.txt)?.setText(R.string.end_time)
        clearHighlight(endView)
        endView?.setOnClickListener { onEndTabClick(it) }
        refreshEndPreview(false)
        picker?.setOnTimeChangedListener(timeChangeListener)

        // Days layout
        daysView = view.findViewById(R.id.txt_days)
        daysView?.findViewById<TextView>(R.id.txt)?.setText(R.string.days)
        clearHighlight(daysView)
        daysView?.setOnClickListener { onDaysTabClick(it) }

        // Days selection
        daysLayout = view.findViewById(R.id.lyt_days)
        // Each row's checkbox starts from its bit in schedule; for schedule 5 only Mon and Wed are
        // checked.
        view.findViewById<View>(R.id.mon).run {
            (findViewById<View>(R.id.txt) as TextView).setText(R.string.mon)
            setOnClickListener(dayClickListener)
            findViewById<CompoundButton>(R.id.chk).isChecked = (schedule and 1) == 1
        }
        view.findViewById<View>(R.id.tue).run {
            (findViewById<View>(R.id.txt) as TextView).setText(R.string.tue)
            setOnClickListener(dayClickListener)
            findViewById<CompoundButton>(R.id.chk).isChecked = (schedule and 2) == 2
        }
        view.findViewById<View>(R.id.wed).run {
            (findViewById<View>(R.id.txt) as TextView).setText(R.string.wed)
            setOnClickListener(dayClickListener)
            findViewById<CompoundButton>(R.id.chk).isChecked = (schedule and 4) == 4
        }
        view.findViewById<View>(R.id.thu).run {
            (findViewById<View>(R.id.txt) as TextView).setText(R.string.thu)
            setOnClickListener(dayClickListener)
            findViewById<CompoundButton>(R.id.chk).isChecked = (schedule and 8) == 8
        }
        view.findViewById<View>(R.id.fri).run {
            (findViewById<View>(R.id.txt) as TextView).setText(R.string.fri)
            setOnClickListener(dayClickListener)
            findViewById<CompoundButton>(R.id.chk).isChecked = (schedule and 16) == 16
        }
        view.findViewById<View>(R.id.sat).run {
            (findViewById<View>(R.id.txt) as TextView).setText(R.string.sat)
            setOnClickListener(dayClickListener)
            findViewById<CompoundButton>(R.id.chk).isChecked = (schedule and 32) == 32
        }
        view.findViewById<View>(R.id.sun).run {
            (findViewById<View>(R.id.txt) as TextView).setText(R.string.sun)
            setOnClickListener(dayClickListener)
            findViewById<CompoundButton>(R.id.chk).isChecked = (schedule and 64) == 64
        }

        // Buttons
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { onCancelClick(it) }
        view.findViewById<Button>(R.id.btn_save).setOnClickListener { onSaveClick(it) }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the portrait request made in onCreate.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun setListener(l: ScheduleListener?) {
        listener = l
    }

    private fun onCancelClick(v: View?) {
        val l = listener
        // With no listener there is no one to receive the result, so the dialog just closes;
        // exceptions from dismiss are printed, not rethrown.
        if (l == null) {
            Log.w(TAG, "no listener")
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            l.onCancel(this)
        }
    }

    private fun onSaveClick(v: View?) {
        val l = listener
        if (l == null) {
            Log.e(TAG, "no listener")
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Passes the last values written by the picker callbacks or read from the arguments;
            // nothing is validated, so the end may come before the start.
            l.onSave(this, startHour, startMinute, endHour, endMinute, schedule)
        }
    }

    private fun onStartTabClick(v: View?) {
        timeView?.visibility = View.VISIBLE
        // daysLayout is set in onCreateView, so tab clicks assume the view exists.
        daysLayout!!.visibility = View.GONE
        highlightView(startView)
        clearHighlight(endView)
        clearHighlight(daysView)
        // selectedTab changes before the picker is moved, so the listener must stay detached while
        // moving it: otherwise setting the minute would fire onTimeChanged with the end tab's hour
        // and write that hour into startHour.
        selectedTab = 0
        refreshStartPreview(true)
    }

    private fun onEndTabClick(v: View?) {
        timeView?.visibility = View.VISIBLE
        daysLayout!!.visibility = View.GONE
        highlightView(endView)
        clearHighlight(startView)
        clearHighlight(daysView)
        selectedTab = 1
        refreshEndPreview(true)
    }

    private fun onDaysTabClick(v: View?) {
        timeView?.visibility = View.GONE
        daysLayout!!.visibility = View.VISIBLE
        highlightView(daysView)
        clearHighlight(startView)
        clearHighlight(endView)
        // The days tab leaves the picker alone and hides it; setSelectedTime would treat this
        // value like the end tab.
        selectedTab = 2
    }

    private fun refreshStartPreview(start: Boolean) {
        // Zero-padded 24-hour text, e.g. 7 and 5 give "07:05"; the default locale decides which
        // digits are used.
        val preview = String.format(Locale.getDefault(), "%02d:%02d", startHour, startMinute)
        startView!!.findViewById<TextView>(R.id.txt_preview).text = preview
        // true also moves the shared picker to the start time; only fields that differ are set, so
        // unchanged values cause no picker updates.
        if (start) {
            val minute: Int
            val hour: Int
            // Before API 23 the picker only offers currentHour and currentMinute; from API 23 it
            // offers hour and minute.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                minute = picker!!.currentMinute
                hour = picker!!.currentHour
            } else {
                minute = picker!!.minute
                hour = picker!!.hour
            }
            if (minute != startMinute) {
                setPickerMinute(picker, startMinute)
            }
            if (hour != startHour) {
                setPickerHour(picker, startHour)
            }
        }
        // Reattaches the listener that setPickerHour or setPickerMinute may have removed; it is
        // also set when nothing was changed.
        picker!!.setOnTimeChangedListener(timeChangeListener)
    }

    private fun refreshEndPreview(start: Boolean) {
        val preview = String.format(Locale.getDefault(), "%02d:%02d", endHour, endMinute)
        endView!!.findViewById<TextView>(R.id.txt_preview).text = preview
        if (start) {
            val minute: Int
            val hour: Int
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                minute = picker!!.currentMinute
                hour = picker!!.currentHour
            } else {
                minute = picker!!.minute
                hour = picker!!.hour
            }
            if (minute != endMinute) {
                setPickerMinute(picker, endMinute)
            }
            if (hour != endHour) {
                setPickerHour(picker, endHour)
            }
        }
        // Same reattachment as for the start tab, after any programmatic change to the picker.
        picker!!.setOnTimeChangedListener(timeChangeListener)
    }

    private fun setSelectedTime(hour: Int, minute: Int) {
        // Tab 0 writes the start fields; any other tab value writes the end fields.
        if (selectedTab == 0) {
            startHour = hour
            startMinute = minute
            // false only updates the preview text and does not push the value back into the picker
            // that just reported it.
            refreshStartPreview(false)
        } else {
            endHour = hour
            endMinute = minute
            refreshEndPreview(false)
        }
    }

    private fun setPickerHour(picker: TimePicker?, hour: Int) {
        // The listener is dropped before the change so that it does not feed back into
        // setSelectedTime; the caller must reattach it.
        picker!!.setOnTimeChangedListener(null)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            picker.currentHour = hour
        } else {
            picker.hour = hour
        }
    }

    private fun setPickerMinute(picker: TimePicker?, minute: Int) {
        picker!!.setOnTimeChangedListener(null)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            picker.currentMinute = minute
        } else {
            picker.minute = minute
        }
    }

    private fun highlightView(v: View?) {
        // The highlight color comes from ActivityIntents.getHighlightColor for the hosting
        // activity; only one of the three tabs is highlighted at a time.
        v!!.setBackgroundColor(ActivityIntents.getHighlightColor(requireActivity()))
    }

    private fun clearHighlight(v: View?) {
        // Clearing uses a transparent background rather than restoring any previous one.
        v!!.setBackgroundColor(Color.TRANSPARENT)
    }
}
