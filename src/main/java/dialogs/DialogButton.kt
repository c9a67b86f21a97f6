/*
 * Pairs a DialogInterface button slot with a label and a result value. The companion builds one
 * button per slot, with a framework string as the default label. showAndAwait reads all three
 * fields.
 */
package dialogs

import android.content.DialogInterface
import androidx.annotation.StringRes

/** A dialog button: which slot it takes, its label and the value it answers with. */
class DialogButton<T>(val which: Int, val value: T, @StringRes val textRes: Int) {
    companion object {
        fun <T> positive(value: T, @StringRes textRes: Int = android.R.string.ok) =
            DialogButton(DialogInterface.BUTTON_POSITIVE, value, textRes)

        fun <T> negative(value: T, @StringRes textRes: Int = android.R.string.cancel) =
            DialogButton(DialogInterface.BUTTON_NEGATIVE, value, textRes)

        fun <T> neutral(value: T, @StringRes textRes: Int = android.R.string.no) =
            DialogButton(DialogInterface.BUTTON_NEUTRAL, value, textRes)
    }
}
