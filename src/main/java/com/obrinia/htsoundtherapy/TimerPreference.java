/*
 * Lets the user choose a timer duration as hours, minutes and seconds in a preference dialog with
 * three number pickers. When the dialog view is bound, the stored "h:m:s" string is split at its
 * two colons and loaded into the pickers. When the dialog closes with a positive result, the
 * picker values are written back in the same form. The picker fields are assigned only in
 * onBindDialogView, so onDialogClosed depends on that having run first.
 */
package com.obrinia.htsoundtherapy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class TimerPreference extends DialogPreference {
    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;

    public TimerPreference(Context context, AttributeSet attributes) {
        super(context, attributes);

        setDialogLayoutResource(R.layout.timer_preference);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        hoursPicker = (NumberPicker) view.findViewById(R.id.hours_picker);
        hoursPicker.setMaxValue(99);
        hoursPicker.setMinValue(0);

        minutesPicker = (NumberPicker) view.findViewById(R.id.minutes_picker);
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);
        minutesPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads only the displayed text, so 5 shows as "05"; the picker value itself stays
                // 5.
                return String.format("%02d", value);
            }
        });

        secondsPicker = (NumberPicker) view.findViewById(R.id.seconds_picker);
        secondsPicker.setMaxValue(59);
        secondsPicker.setMinValue(0);
        secondsPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });


        // Stored time is in "hours:minutes:seconds" form
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String timeValue = preferences.getString(Constants.PREFERENCE_KEY.TIMER_TIME,
                Constants.PREFERENCE_KEY.DEFAULT_TIMER_TIME);
        // For "1:05:30" the first colon is at index 1, giving hours 1; the next colon is at index
        // 4, giving minutes 5 from "05"; seconds come from "30". A string with fewer than two
        // colons makes indexOf return -1, and substring then throws.
        int colonIndex = timeValue.indexOf(":");
        int hoursValue = Integer.parseInt(timeValue.substring(0, colonIndex));
        int previousColonIndex = colonIndex;
        colonIndex = timeValue.indexOf(":", previousColonIndex + 1);
        int minuteValue = Integer.parseInt(timeValue.substring(previousColonIndex + 1, colonIndex));
        int secondsValue = Integer.parseInt(timeValue.substring(colonIndex + 1));

        hoursPicker.setValue(hoursValue);
        minutesPicker.setValue(minuteValue);
        secondsPicker.setValue(secondsValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A cancelled dialog leaves the stored time unchanged.
        if (!positiveResult)
            return;

        // Clearing focus makes a value typed into a picker's text field take effect before
        // getValue reads it.
        hoursPicker.clearFocus();
        minutesPicker.clearFocus();
        secondsPicker.clearFocus();

        int hoursValue = hoursPicker.getValue();
        int minutesValue = minutesPicker.getValue();
        int secondsValue = secondsPicker.getValue();

        SharedPreferences timerPreference = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = timerPreference.edit();
        editor.putString(Constants.PREFERENCE_KEY.TIMER_TIME,
                String.format("%d:%d:%d", hoursValue, minutesValue, secondsValue));
        editor.commit();
    }
}
