/*
 * Holds resource ids of the toolbar, drawer layout, navigation view and two ad containers.
 */
package config

import com.zenvetor.janus.R

object ViewIds {
    val toolbar = R.id.toolbar
    val drawerLayout = R.id.drawer_layout
    val navView = R.id.nav_view
    val adViewContainer = R.id.adViewContainer
    val adsContainer = R.id.adsContainer
}
