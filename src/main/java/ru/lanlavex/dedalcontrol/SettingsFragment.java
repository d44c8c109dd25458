/*
 * Shows the device's settings as an Android preference screen and keeps it in step with the device
 * over the Bluetooth controller that the host activity supplies. On creation it sends "GET ALL
 * PARAMS" at once and repeats it every second. After ten sends with no answer it shows an error
 * dialog that leaves the screen. When updateSettings is called with the parsed reply, it stops the
 * retries, fills every preference from the array and attaches the click actions. After that, each
 * user change goes through one shared change listener. The listener builds a command from the
 * key's prefix in mCommands plus the new value and sends it.
 */
package ru.lanlavex.dedalcontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Host activity cast in onAttach and cleared in onDetach; the retry runnable and the change
     * listener use it.
     */
    private DedalBtController mBtController;

    private SwitchPreferenceCompat mPrefAccel;
    private SwitchPreferenceCompat mPrefRuler;
    private ListPreference mPrefColorMode;
    private ListPreference mPrefReticleBrightness;
    private ListPreference mPrefReticleColor;
    private ListPreference mPrefReticleType;
    /**
     * Click-only row that asks the controller to send the ballistic table; it gets its listener
     * only in updateSettings.
     */
    private Preference mBalTable;
    private ListPreference mPrefContrast;
    private SeekBarPreference mPrefBrightness;
    private ListPreference mPrefZoomCoeff;
    private ListPreference mPrefBtnAssignment;
    private Preference mWeaponsPref;

    public static final String TAG = "SettingsFragment";
    /**
     * While false, the change listener sends nothing and only updates list summaries; it is
     * cleared while values are filled in programmatically.
     */
    private boolean mCommandEnabled = false;

    /**
     * Maps preference keys to device command prefixes; each prefix ends in a space, so the value
     * is appended directly, e.g. "SET ACCEL " + "1".
     */
    private static final Map<String, String> mCommands = initMap();

    /**
     * Drives the retry loop; setting it to null stops further reposting, because the runnable
     * posts again only while it is non-null.
     */
    private Handler mHandler;
    /**
     * Sends still allowed; set to 10 before the first run, so the device is asked ten times about
     * a second apart before the error dialog.
     */
    private int mGetAllParamsRetries;
    private final Runnable mGetAllParams = new Runnable() {
        @Override
        public void run() {
            // Each run sends first and then counts down, so the tenth send is followed directly by
            // the dialog rather than by another wait.
            if(mBtController != null) {
                mBtController.sendData("GET ALL PARAMS");
                if (mHandler != null) {
                    mGetAllParamsRetries--;
                    if(mGetAllParamsRetries <= 0) {
                        // Guard so getActivity() and getContext() are non-null when the dialog is
                        // built.
                        if(SettingsFragment.this.isAdded()) {
                            SettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(R.string.error_connect_message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Confirming the error pops this screen, because the
                                                    // settings cannot be shown without the device's
                                                    // values.
                                                    getActivity().onBackPressed();
                                                }
                                            });
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                        }
                    }else{
                        // Reposts itself; updateSettings removes this pending callback once the
                        // reply arrives.
                        mHandler.postDelayed(mGetAllParams, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Wraps the default adapter so every non-category row gets 20 dp side padding, and its
        // icon frame is hidden when the preference has no icon.
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(PreferenceViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                Preference preference = getItem(position);
                if (!(preference instanceof PreferenceCategory)) {
                    View iconFrame = holder.itemView.findViewById(R.id.icon_frame);
                    LinearLayout layout = (LinearLayout) iconFrame.getParent();
                    int paddingTop = layout.getPaddingTop();
                    int paddingBottom = layout.getPaddingBottom();
                    // Converts 20 dp to pixels with rounding, e.g. density 2.0 gives 40.5, which
                    // truncates to 40.
                    int paddingLeftRight = (int) (getContext().getResources().getDisplayMetrics().density * 20.0f + 0.5f);
                    layout.setPadding(paddingLeftRight, paddingTop, paddingLeftRight, paddingBottom);
                    if (iconFrame != null) {
                        iconFrame.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                    }
                }
            }
        };
    }

    private static Map<String, String> initMap() {
        Map<String, String> map = new HashMap<>();
        map.put("pref_contrast", "SET THERMO MODE ");
        map.put("pref_color_mode", "SET COLOR MODE ");
        map.put("pref_reticle_type", "SET RETICLE MODE ");
        map.put("pref_reticle_color", "SET RETICLE COLOR ");
        map.put("pref_reticle_brightness", "SET RETICLE BR ");
        map.put("pref_btn_assignment", "SET BTN_UP_DOWN ");
        map.put("pref_zoom_coeff", "SET ZOOM ");
        map.put("pref_ruler", "SET RULE ");
        map.put("pref_accel", "SET ACCEL ");
        map.put("pref_brightness", "SET DISP BR ");
        return Collections.unmodifiableMap(map);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The keys looked up below must exist in R.xml.preferences, or the fields are null and the
        // setup calls that follow throw.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        mCommandEnabled = false;
        mPrefContrast = findPreference("pref_contrast");
        mPrefColorMode = findPreference("pref_color_mode");
        mPrefReticleType = findPreference("pref_reticle_type");
        mPrefReticleColor = findPreference("pref_reticle_color");
        mPrefReticleBrightness = findPreference("pref_reticle_brightness");
        mPrefBtnAssignment = findPreference("pref_btn_assignment");
        mPrefZoomCoeff = findPreference("pref_zoom_coeff");
        mPrefRuler = findPreference("pref_ruler");
        mPrefAccel = findPreference("pref_accel");
        mPrefBrightness = findPreference("pref_brightness");
        mBalTable = findPreference("pref_bal_table");
        mWeaponsPref = findPreference("pref_weapons");

        // Display brightness is an integer step from 0 to 9, matching the integer parsed from
        // params[7] in updateSettings.
        mPrefBrightness.setMin(0);
        mPrefBrightness.setMax(9);
        mPrefBrightness.setSeekBarIncrement(1);

        setListener(mPrefContrast);
        setListener(mPrefColorMode);
        setListener(mPrefReticleType);
        setListener(mPrefReticleColor);
        setListener(mPrefReticleBrightness);
        setListener(mPrefBtnAssignment);
        setListener(mPrefZoomCoeff);
        setListener(mPrefRuler);
        setListener(mPrefAccel);
        setListener(mPrefBrightness);

        mHandler = new Handler();
        mGetAllParamsRetries = 10;
        // The first request is sent synchronously here; later ones come from the handler.
        mGetAllParams.run();

        mCommandEnabled = true;
    }

    /**
     * Expects at least ten entries in a fixed order: 0 contrast, 1 color mode, 2 reticle type, 3
     * reticle color, 4 reticle brightness, 5 ruler, 6 accelerometer, 7 display brightness, 8
     * button assignment, 9 zoom. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public void updateSettings(String params[]) {
        if(mHandler != null) {
            mHandler.removeCallbacks(mGetAllParams);
            mHandler = null;
        }

        mCommandEnabled = false;
        mPrefContrast.setValue(params[0]);
        updateSummary(mPrefContrast);
        mPrefColorMode.setValue(params[1]);
        updateSummary(mPrefColorMode);

        // Reticle type "8" locks reticle type, button assignment and zoom against editing, and its
        // value is not written into the list.
        boolean special = params[2].equals("8");
        if(special) {
            // Inform user if the device is in non-standard reticle mode
            // Don't allow user to change it
            mPrefReticleType.setSummary(R.string.reticle_special);
        }else {
            mPrefReticleType.setValue(params[2]);
            updateSummary(mPrefReticleType);
        }
        mPrefReticleType.setEnabled(!special);

        mPrefReticleColor.setValue(params[3]);
        updateSummary(mPrefReticleColor);
        mPrefReticleBrightness.setValue(params[4]);
        updateSummary(mPrefReticleBrightness);
        // Any value containing a "1" turns the switch on.
        mPrefRuler.setChecked(params[5].contains("1"));
        mPrefAccel.setChecked(params[6].contains("1"));
        // Throws NumberFormatException unless the field is a plain integer.
        mPrefBrightness.setValue(Integer.parseInt(params[7]));
        mPrefBtnAssignment.setValue(params[8]);
        updateSummary(mPrefBtnAssignment);
        mPrefBtnAssignment.setEnabled(!special);
        // Only the first character is used as the list value; an empty field throws.
        mPrefZoomCoeff.setValue(params[9].substring(0,1));
        updateSummary(mPrefZoomCoeff);
        mPrefZoomCoeff.setEnabled(!special);
        mBalTable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // Returning the send result marks the click as handled only when the table was
                // sent.
                return mBtController.sendBalTable();
            }
        });
        mWeaponsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // Replaces the whole content area and adds to the back stack, so Back returns to
                // these settings.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, WeaponsFragment.newInstance(), WeaponsFragment.TAG)
                        .addToBackStack(null)
                        .commit();

                return true;
            }
        });
        mCommandEnabled = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DedalBtController; any other host fails immediately.
        if (context instanceof DedalBtController) {
            mBtController = (DedalBtController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement DedalBtController");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mBtController = null;
    }

    @Override
    public void onDestroyView() {
        // Stops the retry loop from reposting once the view is gone.
        mHandler = null;
        super.onDestroyView();
    }

    private void updateSummary(ListPreference pref) {
        // An unknown value gives index -1, and the summary is cleared instead of indexing out of
        // range.
        int index = pref.findIndexOfValue(pref.getValue());
        pref.setSummary(index >= 0
                ? pref.getEntries()[index]
                : null);
    }

    private void setListener(Preference pref) {
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Switches deliver Boolean, the brightness seek bar delivers Integer, and list
                // preferences deliver their String value.
                String strVal = newValue.toString();
                if(mCommandEnabled) {
                    String command = mCommands.get(preference.getKey());
                    if (newValue instanceof Boolean) {
                        // Booleans become "1"/"0", e.g. switching the ruler on sends "SET RULE 1".
                        strVal = (Boolean) newValue ? "1" : "0";
                    } else if (preference.getKey().equals("pref_brightness")) {
                        strVal = ((Integer) newValue).toString();
                    }

                    command += strVal;
                    if (!mBtController.sendCmd(command)) {
                        // Rejecting the change keeps the old value in the UI when the device could
                        // not be reached.
                        return false;
                    }
                }
                // The summary comes from the new value here, because the stored value is updated
                // only after this listener returns true.
                if (preference instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) preference;
                    int index = listPref.findIndexOfValue(strVal);
                    preference.setSummary(index >= 0
                            ? listPref.getEntries()[index]
                            : null);
                }
                return true;
            }
        });
    }
}
