// Stand-in for the support-library AlertDialog (obfuscated as "c"), written on android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

    private c() {
    }

    /** Alert dialog builder; the short names are the ones the app calls. */
    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the title from a string resource. */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Sets a custom content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive button, labelled with the platform "OK" string. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative button, labelled with the platform "Cancel" string. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog without showing it. */
        public AlertDialog a() {
            return builder.create();
        }
    }
}
