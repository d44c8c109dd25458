/*
 * Shows a single-line text box holding the current name and, on OK, hands the typed name to the
 * target fragment by calling its onActivityResult with RESULT_OK. The caller must build it with
 * newInstance and set a target fragment and request code before showing it, because the OK handler
 * reads getArguments, getTargetFragment and getTargetRequestCode directly.
 */
package ru.lanlavex.dedalcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a new weapon or ammo name. OK hands the target fragment the extras "weapon", "ammo"
 * and "name"; Cancel hands it nothing.
 */
public class EditNameDialogFragment extends DialogFragment {

    /**
     * Stores the ids and the current name as fragment arguments, so they outlive recreation and
     * come back unchanged in the result.
     */
    public static EditNameDialogFragment newInstance(int weapon, int ammo, String name) {
        EditNameDialogFragment fragment = new EditNameDialogFragment();
        Bundle args = new Bundle();
        args.putInt("weapon", weapon);
        args.putInt("ammo", ammo);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText edit = new EditText(getContext());
        // An id lets the typed name survive recreation.
        edit.setId(android.R.id.edit);
        edit.setSingleLine();
        edit.setText(getArguments().getString("name"));
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.edit)
                .setView(edit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        // Copying every argument first and then putting "name" keeps "weapon" and
                        // "ammo" as given and replaces only the old name with the typed one.
                        data.putExtras(getArguments());
                        data.putExtra("name", edit.getText().toString());
                        // The request code is the one set together with the target fragment, so
                        // the target can tell this result apart from its other results.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
