package cloud.torviria.almohaisany;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

/**
 * A dialog showing an error message under a title, with an OK button that closes it.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";

    /**
     * Used by the system to recreate the dialog; the texts come back from the arguments.
     */
    public ErrorDialogFragment() {
    }

    /**
     * @param context    The screen that shows the dialog.
     * @param message    The error message.
     * @param title      The dialog title.
     * @param cancelable Whether back or a touch outside closes the dialog too.
     */
    public ErrorDialogFragment(Context context, String message, String title, boolean cancelable) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_TITLE, title);
        setArguments(args);
        // Kept in the fragment's saved state, so a recreated dialog behaves the same.
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
