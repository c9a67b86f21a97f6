/*
 * Exposes the stored locked packages as LiveData and writes changes through LockRepository off the
 * main thread. Writes launch in viewModelScope on Dispatchers.IO, so they are cancelled when the
 * ViewModel is cleared. The returned Job lets callers wait for or cancel a write.
 */
package app.locker

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import app.data.LockRepository
import app.data.LockedPackage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/**
 * Fragment's view model.
 */
class LockerViewModel(app: Application) : AndroidViewModel(app) {
    private val repository: LockRepository =
            LockRepository.create(AppDatabase.getDatabase(app))

    /**
     * Returns locked items's live data.
     */
    fun getLockedPackages(): LiveData<List<LockedPackage>> {
        return repository.getPackages()
    }

    /**
     * Deletes item by package.
     */
    fun deletePackage(pkgName: String): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            repository.delete(pkgName)
        }
    }

    /**
     * Inserts package entry.
     */
    fun insertPackage(pkg: LockedPackage): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            repository.insert(pkg)
        }
    }
}
