package app.dialog

import androidx.appcompat.app.d_2

/**
 * Null is forwarded unchanged; no conversion or validation happens here.
 */
fun d_2.a_2.setMessage(sequence: CharSequence?) {
  this.h(sequence)
}

fun d_2.a_2.setMessageRes(i: Int) {
  this.g(i)
}
