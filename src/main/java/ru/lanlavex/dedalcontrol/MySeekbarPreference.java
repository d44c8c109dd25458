/*
 * A SeekBarPreference that, each time its row is bound, gives the view with id seekbar_value new
 * wrap-content LinearLayout parameters, so the value label is sized to its text rather than to the
 * width its layout set. The four constructors pass their arguments straight through, covering each
 * way a preference can be built from code or XML.
 */
package ru.lanlavex.dedalcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

class MySeekbarPreference extends SeekBarPreference {
    public MySeekbarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MySeekbarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekbarPreference(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        View v = viewHolder.findViewById(R.id.seekbar_value);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
    }

}
