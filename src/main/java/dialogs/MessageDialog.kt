/*
 * Shows a message dialog fragment and forwards OK and Cancel to the host activity. The message
 * travels in the fragment's arguments, so it survives recreation. show creates the fragment and
 * its arguments, and onCreateDialog rebuilds the AlertDialog from them each time.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A message with OK and Cancel; the host activity hears the buttons through [Listener].
 */
class MessageDialog : DialogFragment() {

    /**
     * A host activity that does not implement this interface gets no callbacks, because the cast
     * below then yields null.
     */
    interface Listener {
        fun onPositiveClicked(dialog: View)
        fun onNeutralClicked(dialog: View)
        fun onNegativeClicked(dialog: View)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The button views are passed on; the dialog dismisses itself after the click.
        return AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getString(KEY_MESSAGE))
            .setPositiveButton(android.R.string.ok) { d, which ->
                (activity as? Listener)?.onPositiveClicked((d as AlertDialog).getButton(which))
            }
            .setNegativeButton(android.R.string.cancel) { d, which ->
                (activity as? Listener)?.onNegativeClicked((d as AlertDialog).getButton(which))
            }
            .create()
    }

    companion object {
        private const val KEY_MESSAGE = "message"

        /** Does nothing while a dialog with [tag] is already there. */
        fun show(fm: FragmentManager, tag: String, message: String) {
            // The tag check keeps repeated calls from stacking copies of the same dialog.
            if (fm.findFragmentByTag(tag) != null) return
            MessageDialog().apply {
                arguments = Bundle().apply { putString(KEY_MESSAGE, message) }
            }.show(fm, tag)
        }
    }
}
