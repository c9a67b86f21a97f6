/*
 * Room access to the keys table by type. findByType observes a row as LiveData, getByType reads it
 * once on the calling thread, and insert replaces any row with the same type.
 */
package dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface KeyDao {
    @Query("SELECT * FROM keys WHERE Type = :type")
    fun findByType(type: String): LiveData<KeyEntity?>

    @Query("SELECT * FROM keys WHERE Type = :type")
    fun getByType(type: String): KeyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(key: KeyEntity)
}
