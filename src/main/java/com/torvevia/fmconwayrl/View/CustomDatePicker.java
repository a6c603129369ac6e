/*
 * Turns an edit text into a field whose time can only be chosen from a dialog. A tap seeds a
 * TimePickerDialog from the held date, or from now when none is held, and on confirm replaces just
 * the hour and minute of that Calendar. setDate then stores and formats the result, and the
 * listener, if one is set, receives it.
 */
package com.torvevia.fmconwayrl.View;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A time field: a tap opens a 24 hour time picker, the chosen time is shown as HH:mm and handed
 * to the listener.
 */
public class CustomDatePicker extends AppCompatEditText {

    public interface OnDateChange {
        void OnDateChange(Date date);
    }

    private OnDateChange _listener;
    private Date _date;

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not focusable and with no input type, so no keyboard appears and the text changes only
        // through setDate.
        setFocusable(false);
        setInputType(InputType.TYPE_NULL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                // Starting from the held date keeps its day, seconds and milliseconds, since only
                // hour and minute are overwritten: a held 09:15:30 picked as 14:05 becomes
                // 14:05:30 on the same day.
                if (_date != null)
                    calendar.setTime(_date);
                new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        setDate(calendar.getTime());
                        // The listener is handed _date after setDate has stored it, so it sees the
                        // same value the field now shows.
                        if (_listener != null)
                            _listener.OnDateChange(_date);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        });
    }

    public void setOnDateChange(OnDateChange listener) {
        _listener = listener;
    }

    public void setActive(boolean active) {
        setEnabled(active);
    }

    public void setDate(Date date) {
        _date = date;
        // Null clears the text instead of showing a time; the HH:mm pattern gives a 24-hour time
        // with leading zeros, such as 07:05.
        setText(date == null ? "" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
    }
}
