/*
 * Acts as the user on the app that Host runs. It clicks MainActivity's menu button, finds a popup
 * item by title and fires its listener, then reads or presses buttons of the latest AlertDialog.
 * Each action that can start work ends with Host.settle, so callers can assert right after.
 */
package pl.VALDATRO.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.VALDATRO.lib.activity.MainActivity;

/** What the tests' user does: opens the bottom menu, picks an item, answers a dialog. */
class User {

    static PopupMenu openMenu(Host host) {
        host.get(MainActivity.class).findViewById(R.id.menuButton).performClick();
        // Relies on the click showing a new popup, which Robolectric then reports as the latest.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void menu(Host host, String title) {
        PopupMenu popup = openMenu(host);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                host.settle();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    static AlertDialog dialog() {
        // The latest dialog may already be dismissed; callers check isShowing where that matters.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void answer(Host host, int button) {
        dialog().getButton(button).performClick();
        host.settle();
    }
}
