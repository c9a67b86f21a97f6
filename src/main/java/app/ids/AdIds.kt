/*
 * Holds the ad template view's resource id under a short name.
 */
package app.ids

import com.zenvetor.janus.R

object AdIds {
    val templateView = R.id.template_view
}
