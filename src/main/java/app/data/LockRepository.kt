/*
 * Exposes PackageDao's locked-package operations through a repository that can only be built by
 * create, which takes the DAO from AppDatabase. getPackages returns Room's LiveData, which updates
 * when the table changes.
 */
package app.data

import androidx.lifecycle.LiveData
import dao.PackageDao
import sparrow.peter.applockapplicationlocker.database.AppDatabase

/** The locked packages; insert and delete block, so callers run them off the main thread. */
class LockRepository private constructor(private val dao: PackageDao) {
    fun getPackages(): LiveData<List<LockedPackage>> = dao.getPackages()

    fun insert(p: LockedPackage) = dao.insert(p)

    fun delete(name: String) = dao.delete(name)

    companion object {
        fun create(db: AppDatabase): LockRepository = LockRepository(db.getPackageDao())
    }
}
