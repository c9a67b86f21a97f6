/*
 * Forwards a message to the Builder's own setters but returns Unit, so these calls cannot be
 * chained.
 */
package app.dialog

import androidx.appcompat.app.AlertDialog

/**
 * Null is forwarded unchanged; no conversion or validation happens here.
 */
fun AlertDialog.Builder.setMessage(sequence: CharSequence?) {
  this.setMessage(sequence)
}

fun AlertDialog.Builder.setMessageRes(messageId: Int) {
  this.setMessage(messageId)
}
