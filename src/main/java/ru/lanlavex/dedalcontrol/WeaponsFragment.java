/*
 * Lists the device's weapons, each as a collapsible section of ammo names, and lets the user
 * rename either kind. Opening the view shows a cancellable progress dialog and requests the
 * codepage and the weapon list. updateWeapons builds the model and asks for ammo of weapon 0. Each
 * updateAmmoForWeapon call adds one section and requests the next index, so one "GET AMMO" is
 * outstanding at a time. After the last weapon's ammo arrives, the list is refreshed and the
 * dialog is dismissed. Renames go through EditNameDialogFragment with this fragment as target, and
 * onActivityResult applies them to the model only after the device command is sent.
 */
package ru.lanlavex.dedalcontrol;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.Arrays;

public class WeaponsFragment extends Fragment {
    private DedalBtController mBtController;
    private RecyclerView mRecyclerView;
    private SectionedRecyclerViewAdapter sectionAdapter;
    public static final String TAG = "WeaponsFragment";
    private ProgressDialog mProgressDialog;
    /**
     * Model in weapon index order; a weapon's list position is the index sent in SET WEAPON/SET
     * AMMO commands.
     */
    private ArrayList<Weapon> mWeapons;
    private int mWeaponsCount;
    /**
     * Index of the weapon whose ammo is requested next; reset to 0 by updateWeapons.
     */
    private int mWeaponIndex = 0;
    /**
     * Request code that onActivityResult matches to recognise the edit dialog's result.
     */
    static private final int DIALOG_REQUEST = 1;
    private EditNameDialogFragment mEditNameDialog;

    public WeaponsFragment() {
        // Required empty public constructor
    }

    public static WeaponsFragment newInstance() {
        return new WeaponsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_weapons, container, false);
        sectionAdapter = new SectionedRecyclerViewAdapter();

        mProgressDialog = ProgressDialog.show(getContext(), getString(R.string.loading), "");
        // Back cancels the dialog and the listener then pops this screen; touches outside are
        // ignored so a stray tap does not leave.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(WeaponsFragment.this.isAdded()) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Reset before requesting; the real count is set when the weapon list arrives.
        mWeaponsCount = 0;
        mBtController.sendData("GET CODEPAGE");
        mBtController.sendData("GET WEAPONS");

        mRecyclerView = view.findViewById(R.id.weapon_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(sectionAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    public void updateWeapons(String weapons[]) {
        mWeaponsCount = weapons.length;
        mWeapons = new ArrayList<>(mWeaponsCount);
        // Cleared so a repeated weapon list does not duplicate sections.
        sectionAdapter.removeAllSections();
        for(String name : weapons) {
            Weapon w = new Weapon();
            w.name = name.trim();
            w.ammo = new ArrayList<>();
            mWeapons.add(w);
        }
        mWeaponIndex = 0;
        mBtController.sendData("GET AMMO " + mWeaponIndex);
    }

    public void updateAmmoForWeapon(int weaponIndex, String[] ammo) {
        // Requires updateWeapons to have run; an index outside the list throws.
        Weapon weapon = mWeapons.get(weaponIndex);
        // Copied into its own ArrayList so later set calls in onActivityResult change the model
        // and not the caller's array.
        weapon.ammo = new ArrayList<>(Arrays.asList(ammo));
        sectionAdapter.addSection(new WeaponSection(weapon));
        // Example with 3 weapons: the third reply raises the index to 3, which is not below 3, so
        // the list is refreshed and loading ends.
        if(++mWeaponIndex < mWeaponsCount) {
            // Request ammo for next weapon
            mBtController.sendData("GET AMMO " + mWeaponIndex);
        }else{
            // All ammo received
            sectionAdapter.notifyDataSetChanged();
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
            }
        }
    }

    private class WeaponSection extends StatelessSection {
        final Weapon mWeapon;
        /**
         * A collapsed section reports zero items but keeps its header; all sections start
         * expanded.
         */
        boolean mExpanded = true;

        WeaponSection(Weapon weapon) {
            // call constructor with layout resources for this Section header and items
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.ammo_item)
                    .headerResourceId(R.layout.weapon_section)
                    .build());

            mWeapon =  weapon;
        }

        @Override
        public int getContentItemsTotal() {
            return mExpanded ? mWeapon.ammo.size() : 0; // number of items of this section
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            // return a custom instance of ViewHolder for the items of this section
            return new AmmoViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final AmmoViewHolder ammoHolder = (AmmoViewHolder)holder;

            String ammo = mWeapon.ammo.get(position);

            ammoHolder.tvItem.setText(ammo);
            ammoHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The weapon's index in mWeapons and the row's position inside the section
                    // identify the ammo to rename.
                    mEditNameDialog = EditNameDialogFragment.newInstance(mWeapons.indexOf(mWeapon), position,
                            ammoHolder.tvItem.getText().toString());
                    mEditNameDialog.setTargetFragment(WeaponsFragment.this, DIALOG_REQUEST);
                    mEditNameDialog.show(getActivity().getSupportFragmentManager(), "EDIT_NAME_DIALOG");
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new WeaponViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final WeaponViewHolder weaponHolder = (WeaponViewHolder)holder;

            weaponHolder.tvTitle.setText(mWeapon.name);
            // A recycled header shows this section's state, not the last one it showed.
            weaponHolder.expandSign.setText(mExpanded ? "-" : "+");
            weaponHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mExpanded = !mExpanded;
                    weaponHolder.expandSign.setText(mExpanded ? "-" : "+");
                    // A full refresh is needed because the section's item count changes between
                    // its ammo count and zero.
                    sectionAdapter.notifyDataSetChanged();
                }
            });
            weaponHolder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ammo index -1 marks a weapon-name edit for onActivityResult.
                    mEditNameDialog = EditNameDialogFragment.newInstance(mWeapons.indexOf(mWeapon), -1,
                            weaponHolder.tvTitle.getText().toString());
                    mEditNameDialog.setTargetFragment(WeaponsFragment.this, DIALOG_REQUEST);
                    mEditNameDialog.show(getActivity().getSupportFragmentManager(), "EDIT_NAME_DIALOG");
                }
            });
        }

        // The ViewHolder used in getItemViewHolder
        private class AmmoViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvItem;
            private final AppCompatImageButton editBtn;

            AmmoViewHolder(View view) {
                super(view);
                tvItem = view.findViewById(R.id.ammo_name);
                editBtn = view.findViewById(R.id.btn_edit_name);
            }
        }

        // The ViewHolder used in getHeaderViewHolder
        private class WeaponViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView expandSign;
            private final View rootView;
            private final AppCompatImageButton editBtn;

            WeaponViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.weapon_name);
                expandSign = view.findViewById(R.id.expand_sign);
                rootView = view;
                editBtn = view.findViewById(R.id.btn_edit_name);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == DIALOG_REQUEST && resultCode == Activity.RESULT_OK) {
            // Both indices default to -1 when the extra is absent; an ammo index of -1 means the
            // weapon name itself is being renamed.
            int weapon = data.getIntExtra("weapon", -1);
            int ammo = data.getIntExtra("ammo", -1);
            String name = data.getStringExtra("name");
            String command;

            // Truncate too long names
            if(name.length() > 10) {
                name = name.substring(0, 9);
            }

            if(ammo == -1 && weapon == -1) {
                Log.e(TAG, "SET WEAPON/AMMO ERROR");
                return;
            }

            if (getActivity() instanceof DedalBtController) {
                // For example, renaming ammo 2 of weapon 1 to "AP" sends "SET AMMO 2 1 AP", and
                // renaming weapon 0 to "Rifle" sends "SET WEAPON 0 Rifle".
                command = (ammo == -1 ? "SET WEAPON " : ("SET AMMO " + ammo + " ")) + weapon + " " + name;
                // The model changes only when the command was sent, so the list never shows a name
                // the device did not receive.
                if (((DedalBtController) getActivity()).sendCmd(command)) {
                    if (ammo == -1) {
                        mWeapons.get(weapon).name = name;
                    }else {
                        mWeapons.get(weapon).ammo.set(ammo, name);
                    }
                    sectionAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Held by identity: sections call indexOf on the same instance, and no equals override exists,
     * so the index is found by reference.
     */
    private class Weapon {
        String name;
        ArrayList<String> ammo = new ArrayList<String>();
    }
}
