package dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored secret: the pattern's SHA-1 under "pattern", the PIN under "pin". */
@Entity(tableName = "keys")
data class KeyEntity(
    @PrimaryKey @ColumnInfo(name = "Type") val type: String,
    @ColumnInfo(name = "Value") val value: String
)
