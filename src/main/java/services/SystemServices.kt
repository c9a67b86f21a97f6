/*
 * Looks up a system service by name through AppContextHolder's context.
 */
package services

import appcontext.AppContextHolder

object SystemServices {
    fun get(name: String): Any? = AppContextHolder.getContext().getSystemService(name)
}
