package app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A package the user chose to lock. */
@Entity(tableName = "packages")
data class LockedPackage(
    @PrimaryKey @ColumnInfo(name = "Name") val pkgName: String
)
