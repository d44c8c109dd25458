/*
 * Opens the weapons screen from settings and checks the list built from the scope's replies,
 * collapsing a weapon, and renaming through EditNameDialogFragment. The list interleaves each
 * weapon with its ammo rows. Position 0 is the first weapon, 1 and 2 are its ammo, 3 is the second
 * weapon and 4 is its ammo. Renames go through the dialog's OK, then a SET command, then the
 * scope's reply.
 */
package ru.lanlavex.dedalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

import ru.lanlavex.dedalcontrol.scope.Phone;

/** The weapons and ammo lists and renaming them. */
public class WeaponsTest extends WithScope {

    private RecyclerView weapons() throws Exception {
        SettingsFragment settings = settings();
        MainActivity activity = (MainActivity) settings.getActivity();
        click(settings, "pref_weapons");
        idle();
        RecyclerView list = activity.findViewById(R.id.weapon_list);
        // Waits until all five rows are both in the adapter and laid out, since
        // findViewHolderForAdapterPosition finds only laid-out rows.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() == 5, 5000));
        return list;
    }

    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Presses the row's edit button, types the name and presses OK. */
    private static void rename(RecyclerView list, int position, String name) {
        // The edit button shows the dialog under the tag EDIT_NAME_DIALOG; idle runs that commit
        // so the fragment can be found.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.btn_edit_name).performClick();
        idle();
        EditNameDialogFragment edit = (EditNameDialogFragment) ((MainActivity) list.getContext())
                .getSupportFragmentManager().findFragmentByTag("EDIT_NAME_DIALOG");
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the SET command and its reply go through before the caller checks.
        Phone.waitFor(() -> false, 100);
    }

    @Test
    public void weaponsShowWithTheirAmmoAndCollapse() throws Exception {
        RecyclerView list = weapons();
        // Order matters. The params come on connect, then the code page, the weapons and one GET
        // AMMO per weapon.
        assertEquals(Arrays.asList("GET ALL PARAMS", "GET CODEPAGE", "GET WEAPONS", "GET AMMO 0", "GET AMMO 1"),
                scope.received);
        assertEquals("Rifle A", row(list, 0, R.id.weapon_name));
        assertEquals("Bonded 165", row(list, 2, R.id.ammo_name));
        assertEquals("Solid 180", row(list, 4, R.id.ammo_name));
        // Tapping the first weapon hides its two ammo rows: 5 rows become 3, its sign shows +, and
        // Rifle B moves up to position 1.
        list.getChildAt(0).performClick();
        Phone.waitFor(() -> false, 100);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("+", row(list, 0, R.id.expand_sign));
        assertEquals("Rifle B", row(list, 1, R.id.weapon_name));
    }

    @Test
    public void renamingAWeaponOrAmmoChangesItOnTheScopeAndInTheList() throws Exception {
        RecyclerView list = weapons();
        // Row 3 is the second weapon, so the scope stores it at index 1.
        rename(list, 3, "Rifle Beta");
        assertEquals("Rifle Beta", scope.weapons.get(1));
        rename(list, 2, "Bonded 165 grain");
        // "Bonded 165 grain" is cut to nine characters, "Bonded 16", and the command, the scope
        // and the list all hold the cut name. The ten-character "Rifle Beta" kept its full length.
        assertTrue(scope.received.contains("SET AMMO 1 0 Bonded 16"));
        assertEquals("Bonded 16", scope.ammo.get(0).get(1));
        assertEquals("Bonded 16", row(list, 2, R.id.ammo_name));
        assertEquals("Rifle Beta", row(list, 3, R.id.weapon_name));
    }

    @Test
    public void refusedRenameLeavesTheList() throws Exception {
        RecyclerView list = weapons();
        scope.refuseChanges = true;
        // A refused rename leaves the old name in the row and nothing new on the scope.
        rename(list, 0, "Other");
        assertEquals("Rifle A", row(list, 0, R.id.weapon_name));
        assertFalse(scope.weapons.contains("Other"));
    }

    @Test
    public void codePage1250CarriesNamesBothWays() throws Exception {
        // With code page 1250, names with letters outside ASCII must survive both the reading of
        // the list and the SET command.
        scope.codePage = "1250";
        scope.weapons.set(0, "Łoś Ż");
        RecyclerView list = weapons();
        assertEquals("Łoś Ż", row(list, 0, R.id.weapon_name));
        rename(list, 0, "Żubr ść");
        assertEquals("Żubr ść", scope.weapons.get(0));
    }
}
