/*
 * Turns an AlertDialog into a suspend call. Each button resumes with its own value, any other
 * dismissal resumes with the fallback value, and cancelling the caller dismisses the dialog.
 */
package dialogs

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Shows the dialog with [buttons] and returns the value of the one pressed, or [dismissValue]
 * when the dialog goes away otherwise. Cancelling the caller dismisses the dialog.
 */
suspend fun <T> AlertDialog.showAndAwait(vararg buttons: DialogButton<T>, dismissValue: T): T =
    suspendCancellableCoroutine { cont ->
        for (button in buttons) {
            // The isActive check makes the first outcome win, so the dismiss that follows a button
            // press does not resume a second time.
            setButton(button.which, context.getText(button.textRes)) { _, _ ->
                if (cont.isActive) cont.resume(button.value)
            }
        }
        // A button press also dismisses the dialog; by then the continuation is resumed.
        setOnDismissListener { if (cont.isActive) cont.resume(dismissValue) }
        cont.invokeOnCancellation { dismiss() }
        show()
    }
