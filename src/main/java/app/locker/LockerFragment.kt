/*
 * Shows the locker list and turns row taps into database writes. The view model's LiveData of
 * locked packages drives the adapter, and each emission rebuilds the list. A tap goes out through
 * onLockToggled as an insert or delete and comes back as a new emission that refreshes the row.
 * Scroll position is saved in onPause and restored into the layout manager created in
 * onViewCreated.
 */
package app.locker

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.data.LockedPackage
import app.lock.util.Settings2
import app.locker.LockerAdapter.AppViewHolder
import app.locker.LockerAdapter.AppViewHolder.ItemLockListener
import com.zenvetor.janus.R
import kotlinx.android.synthetic.main.fragment_locker.*
import splitties.init.appCtx

/**
 * Fragment for locker tab.
 */
class LockerFragment : Fragment(R.layout.fragment_locker), ItemLockListener {
    private lateinit var viewModel: LockerViewModel
    private lateinit var adapter: LockerAdapter
    private var savedLayoutState: Parcelable? = null

    /**
     * Sets up adapter, viewModel, layout manager and listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = LockerAdapter(
            appCtx,
            context!!.resources.getString(R.string.ad_unit_id_native_locker),
            true,
            !Settings2.getRemoveAds(),
            this
        )
        locker_list.setHasFixedSize(true)
        // savedLayoutState outlives the view, so returning to the tab keeps the scroll position;
        // it is null on first creation.
        locker_list.layoutManager = LinearLayoutManager(appCtx)
            .also { it.onRestoreInstanceState(savedLayoutState) }
        locker_list.adapter = adapter
        viewModel = ViewModelProvider(this).get(LockerViewModel::class.java)
        // Observing with viewLifecycleOwner ties the observer to the view that onDestroyView tears
        // down.
        viewModel.getLockedPackages().observe(viewLifecycleOwner) { packages ->
            adapter.updateLockedPackages(packages.map { it.pkgName })
        }
    }

    /**
     * Saves layout manager's state.
     */
    override fun onPause() {
        super.onPause()
        savedLayoutState = locker_list.layoutManager?.onSaveInstanceState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        locker_list?.adapter = null
    }

    override fun onLockToggled(holder: AppViewHolder, pkgName: String, isLocked: Boolean) {
        // isLocked is the state before the tap: a locked app is unlocked by deleting its row, and
        // an unlocked app is locked by inserting one.
        if (isLocked) {
            viewModel.deletePackage(pkgName)
        } else {
            viewModel.insertPackage(LockedPackage(pkgName))
        }
    }
}
