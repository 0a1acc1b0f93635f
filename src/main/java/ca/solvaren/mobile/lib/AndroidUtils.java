package ca.solvaren.mobile.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static helpers around Android UI services, such as the soft keyboard.
 */
public class AndroidUtils {

    /**
     * force_keyboard_closed
     *
     * Hides the soft keyboard. Does nothing when the activity is gone or no view has focus.
     *
     * @param activity The activity showing the keyboard
     */
    public static void force_keyboard_closed(Activity activity) {
        if (activity == null)
            return;
        // hideSoftInputFromWindow needs a window token, and the focused view is where it comes
        // from, so with nothing focused there is no window to hide the keyboard from.
        View focus = activity.getCurrentFocus();
        if (focus == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * force_keyboard_focus
     *
     * Gives the view focus and shows the soft keyboard for it.
     *
     * @param activity The activity holding the view
     * @param view The view to type into, usually an EditText
     */
    public static void force_keyboard_focus(Activity activity, View view) {
        if (activity == null || view == null)
            return;
        // showSoftInput acts on the view that has input focus, so focus is requested first.
        // Without it the keyboard may not open, or may attach to another field.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
