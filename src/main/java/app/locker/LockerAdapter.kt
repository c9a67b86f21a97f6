/*
 * Fills a RecyclerView with installed launchable apps sorted by label, with ad slots mixed in when
 * enabled. Each updateLockedPackages call rebuilds the whole list from the package manager and
 * swaps it into items. It then starts a chain of ad loads from the first slot and dispatches a
 * DiffUtil result, so rows whose lock state changed get a payload bind. Row clicks look up the
 * current item at click time and pass its present lock state to the listener. The adapter never
 * edits items itself, so a new state shows only after the next update. Ad views live in the item
 * list and move between CardView containers on bind and recycle.
 */
package app.locker

import android.content.Context
import android.content.pm.ApplicationInfo
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.icon.IconLoadTask
import app.lock.util.AppUtils
import logging.Logger
import app.nativead.AdTemplateLayout
import app.nativead.AdTemplateLayout.AdState
import com.zenvetor.janus.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_locker_row.view.*
import sparrow.peter.applockapplicationlocker.utils.ads.AdLoader
import splitties.toast.toast
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Concrete adapter for locker list.
 */
class LockerAdapter(
    private val appContext: Context,
    private val adUnitId: String,
    private val useSmallAd: Boolean,
    private val withAdSlots: Boolean,
    private val itemListener: AppViewHolder.ItemLockListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Mixed list of PackageItem rows and AdTemplateLayout slots. It is replaced as a whole, never
     * changed in place, and read by every bind, view type lookup and click.
     */
    private var items: ArrayList<Any> = arrayListOf()

    /**
     * Inner holder class.
     */
    class AppViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = view.ll_item_icon
        val titleView: TextView = view.ll_item_title
        val descriptionView: TextView = view.ll_item_description
        val lockView: ImageView = view.ll_item_lock
        /**
         * Locker item callbacks.
         */
        interface ItemLockListener {
            /**
             * Called when item's lock state toggled.
             */
            fun onLockToggled(holder: AppViewHolder, pkgName: String, isLocked: Boolean)
        }
    }

    /**
     * Inner holder class for ads.
     */
    class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Keeps launchable apps that are not this app.
     */
    private object ThirdPartyPredicate : (ApplicationInfo) -> Boolean {
        /**
         * Returns true if app should be listed.
         */
        override fun invoke(info: ApplicationInfo): Boolean {
            return AppUtils.isLaunchable(info.packageName) && !AppUtils.isOwnApp(info)
        }
    }

    /**
     * Comparator for sorting PackageItems list.
     */
    private val comparator = Comparator<PackageItem> { p1, p2 ->
        p1.getLabel().compareTo(p2.getLabel(), ignoreCase = true)
    }

    /**
     * Loads installed listable apps as items sorted by label.
     */
    private fun loadInstalledItems(lockedPackages: List<String>): List<PackageItem> {
        val packageManager = appContext.packageManager
        // Flag 0 asks for no extra metadata; the sequence keeps filtering and mapping lazy until
        // toList.
        val installedPackages = packageManager.getInstalledApplications(0).asSequence()
        return installedPackages.filter(ThirdPartyPredicate).map {
            val label = packageManager.getApplicationLabel(it).toString()
            val description = appContext.resources.getString(
                    if (AppUtils.isSystemApp(it)) R.string.description_system
                    else R.string.description_third_party
            )
            val pkgName = it.packageName
            // Each app is looked up linearly in the locked list, so an app counts as locked only
            // when its exact package name is stored.
            val isLocked = pkgName in lockedPackages
            PackageItem(label, description, pkgName, isLocked)
        }.toList().sortedWith(comparator)
    }

    /**
     * Loads ad at given position, or moves on to the next ad slot if this one
     * is already loading or loaded.
     */
    private fun loadAdAt(idx: Int) {
        Logger.log("idx=$idx")
        // Ends the chain once idx runs past the list or lands on a package row. Without ad slots,
        // index 0 is a package row or the list is empty, so nothing loads.
        if (idx >= items.size || items[idx] !is AdTemplateLayout) { return }
        val adLayout = items[idx] as AdTemplateLayout
        // Only slots that are unloaded or failed start a load; a slot that is loading or loaded is
        // skipped, and the chain moves on to the next one.
        if (adLayout.state == null || adLayout.state == AdState.FAILED) {
            adLayout.state = AdState.LOADING
            // The listener holds the adapter only weakly, so a pending ad request does not keep
            // the adapter reachable.
            val ref = WeakReference(this)
            adLayout.loadAd(
                    adUnitId,
                    AdLoader.adRequest,
                    useSmallAd,
                    object : AdListener() {
                        override fun onAdFailedToLoad(error: LoadAdError) {
                            adLayout.state = AdState.FAILED
                            // Each callback continues with the next slot, so loads run one at a
                            // time down the list: 0, then 8, then 16.
                            ref.get()?.loadAdAt(idx + NUM_ENTRIES_UNTIL_AD - 1)
                            Logger.log("idx=$idx")
                        }

                        override fun onAdLoaded() {
                            adLayout.state = AdState.LOADED
                            ref.get()?.loadAdAt(idx + NUM_ENTRIES_UNTIL_AD - 1)
                            Logger.log("idx=$idx")
                        }
                    }
            )
        } else {
            // A step of NUM_ENTRIES_UNTIL_AD - 1 = 8 matches the spacing buildItems uses.
            loadAdAt(idx + NUM_ENTRIES_UNTIL_AD - 1)
        }
    }

    /**
     * Binds ad to holder at given position.
     */
    private fun bindAdRow(holder: AdViewHolder, idx: Int) {
        // Detaches the ad view from whichever CardView last held it before adding it here, since a
        // View can have only one parent.
        val adLayout = items[idx] as? AdTemplateLayout ?: return
        (adLayout.parent as? CardView)?.removeAllViews()
        (holder.itemView as? CardView)?.addView(adLayout)
    }

    /**
     * Builds list of items with optional ad slots.
     */
    private fun buildItems(lockedPackages: List<String>): ArrayList<Any> {
        val result = arrayListOf<Any>()
        result.addAll(loadInstalledItems(lockedPackages))
        if (withAdSlots) {
            var i = 0
            // With 20 apps, ads are inserted at 0 (size 21), at 8 (size 22) and at 16 (size 23);
            // then i = 24 ends the loop, leaving seven app rows between slots. An empty app list
            // still gets one ad at 0, because the body runs before the check.
            do {
                result.add(i, AdTemplateLayout(appContext))
                i += NUM_ENTRIES_UNTIL_AD - 1
            } while (i < result.size)
        }
        return result
    }

    /**
     * Updates locked packages information.
     *
     * @param lockedPackages List of locked packages.
     */
    fun updateLockedPackages(lockedPackages: List<String>) {
        val oldList = items
        val newList = buildItems(lockedPackages)
        // The new list must be in place before dispatchUpdatesTo, because the binds it triggers
        // read items by position.
        items = newList
        loadAdAt(0)
        DiffUtil.calculateDiff(
            LockedDiffCallback(oldList, newList)).dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is AdTemplateLayout) { VT_AD } else { VT_ITEM }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AdViewHolder) {
            bindAdRow(holder, position)
        } else {
            (holder as AppViewHolder).apply {
                val model = items[position] as PackageItem
                // The task is kept in the tag so onViewRecycled can cancel it.
                iconView.tag = IconLoadTask(iconView).execute(model.pkg)
                titleView.text = model.title
                descriptionView.text = model.description
                lockView.setImageResource(model.iconRes)
            }
        }
    }

    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full bind. Here a non-empty one comes from
        // LockedDiffCallback for a package row whose fields changed, so the cast to AppViewHolder
        // holds.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            (holder as AppViewHolder).apply {
                val item = items[position] as PackageItem
                lockView.setImageResource(item.iconRes)
                val toastResId =
                        if (item.isLocked) R.string.toast_lock else R.string.toast_unlock
                // A toast fires on every payload bind, that is, each time a toggled lock state
                // reaches the list.
                toast(toastResId)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater =
                parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        as LayoutInflater
        return if (viewType == VT_AD) {
            AdViewHolder(
                    layoutInflater.inflate(R.layout.ad_container, parent, false))
        } else {
            AppViewHolder(layoutInflater.inflate(R.layout.fragment_locker_row, parent, false))
                .apply {
                    val clickEvents = view.clicks()
                    // throttleFirst passes the first tap and drops further taps within 400 ms, so
                    // a double tap does not toggle twice before the list refreshes.
                    clickEvents.throttleFirst(400, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe {
                            // adapterPosition is read at click time. It is -1 while the row has no
                            // position, and getOrNull then yields null; an ad row is dropped by
                            // the safe cast.
                            val item = items.getOrNull(adapterPosition) as? PackageItem ?: return@subscribe
                            val pkg = item.pkg
                            // Passes the state from before the tap; the listener decides the new
                            // state.
                            itemListener?.onLockToggled(this, pkg, item.isLocked)
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        }
                }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Empties the container so the ad view is free to be added to another holder.
        if (holder is AdViewHolder) {
            (holder.itemView as CardView).removeAllViews()
        }
        if (holder is AppViewHolder) {
            (holder.iconView.tag as? IconLoadTask)?.cancel(true)
            holder.iconView.setImageDrawable(null)
            holder.lockView.setImageDrawable(null)
        }
    }

    companion object {
        /**
         * Ad slots sit NUM_ENTRIES_UNTIL_AD - 1 = 8 positions apart, so seven app rows fall
         * between two ads.
         */
        private const val NUM_ENTRIES_UNTIL_AD = 9
        private const val VT_ITEM = 0
        private const val VT_AD = 1
    }
}
