/*
 * Shows a date picker in an AlertDialog themed by the context's datePickerDialogTheme attribute,
 * optionally preset from a Calendar and limited to a recent span of days. OK builds a new Calendar
 * at the start of the chosen day and hands it to onPickListener; Cancel only dismisses.
 */
package com.zenvetix.android.log.ui

import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.app.AlertDialog
import com.zenvetix.android.log.R
import java.util.Calendar

/**
 * 通用DatePickerDialog
 */
class LogDatePickerDialog(
    context: Context,
    calendar: Calendar? = null,
    days: Int = 10,
    onPickListener: (Calendar) -> Unit) :
    AlertDialog(context, resolveDialogTheme(context)), DatePicker.OnDateChangedListener {

    /**
     * Assigned at the end of init, before either button can be pressed.
     */
    private var mDatePicker: DatePicker? = null

    init {
        val ctx = this.context

        val view: View = LayoutInflater.from(ctx).inflate(R.layout.log_date_picker_dialog, null)
        setView(view)
        this.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(android.R.string.ok)) { dialog, _ ->
            val year = mDatePicker?.year ?: 0
            val month = mDatePicker?.month ?: 0
            val dayOfMonth = mDatePicker?.dayOfMonth ?: 0
            val calendar = Calendar.getInstance()
            // Hour, minute, second and millisecond are zeroed, giving the start of the chosen day
            // in the default time zone.
            calendar.set(year, month, dayOfMonth, 0, 0, 0)
            calendar[Calendar.MILLISECOND] = 0
            onPickListener.invoke(calendar)
            dialog.dismiss()
        }
        this.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel)) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        val datePicker: DatePicker = view.findViewById(R.id.datePicker)!!
        // With no calendar, the picker keeps its default date and gets no change listener.
        if (calendar != null) {
            datePicker.init(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH], this)
        }
        // For example, days = 10 allows today plus the nine days before it, with minDate = now − 9
        // × 86,400,000 ms; below 1 leaves the range open.
        if (days >= 1) {
            datePicker.maxDate = System.currentTimeMillis()
            datePicker.minDate = datePicker.maxDate.minus((days - 1) * 24L * 3600 * 1000)
        }
        mDatePicker = datePicker
    }


    companion object {
        private fun resolveDialogTheme(context: Context): Int {
            val outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.datePickerDialogTheme, outValue, true)
            return outValue.resourceId
        }
    }

    override fun onDateChanged(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        mDatePicker?.init(year, monthOfYear, dayOfMonth, this)
    }
}
