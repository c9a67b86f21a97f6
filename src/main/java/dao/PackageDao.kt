/*
 * Room access to the packages table. The list is available as observable LiveData or as a one-time
 * blocking read. Insert replaces a row with the same name, and delete removes a row by name.
 */
package dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.data.LockedPackage

@Dao
interface PackageDao {
    @Query("SELECT * FROM packages")
    fun getPackages(): LiveData<List<LockedPackage>>

    @Query("SELECT * FROM packages")
    fun getPackageList(): List<LockedPackage>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(p: LockedPackage)

    @Query("DELETE FROM packages WHERE Name = :name")
    fun delete(name: String)
}
