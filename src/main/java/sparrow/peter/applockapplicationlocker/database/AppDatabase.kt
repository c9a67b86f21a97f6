package sparrow.peter.applockapplicationlocker.database

import android.app.Application
import androidx.room.Room
import androidx.room.RoomDatabase
import c1.b_2
import dao.KeyDao
import dao.PackageDao
import e1.g_2

abstract class AppDatabase : RoomDatabase() {

    abstract fun getKeyDao(): KeyDao

    abstract fun getPackageDao(): PackageDao

    companion object DatabaseHolder {
        @Volatile
        private var sInstance: AppDatabase? = null

        /**
         * Databases at version 3 or 4 both reach 5 through the same steps.
         */
        val migration3To5: b_2 = object : b_2(3, 5) {
            override fun a(database: g_2) {
                migrateSchema(database)
            }
        }

        val migration4To5: b_2 = object : b_2(4, 5) {
            override fun a(database: g_2) {
                migrateSchema(database)
            }
        }

        // Copies the entries of the old LockState, KeyPin and KeyPattern tables into packages and keys, then drops the old tables
        private fun migrateSchema(database: g_2) {
            database.p("CREATE TABLE packages ( Name TEXT PRIMARY KEY NOT NULL )")
            // Name is the primary key, so OR IGNORE keeps one row per package; null names are
            // skipped.
            database.p("INSERT OR IGNORE INTO packages ( Name ) SELECT PackageName FROM LockState WHERE PackageName is NOT NULL")
            database.p("CREATE TABLE keys ( Type TEXT PRIMARY KEY NOT NULL, Value TEXT NOT NULL )")
            // UNION merges pin and pattern rows; OR IGNORE keeps one value per Type.
            database.p("INSERT OR IGNORE INTO keys ( Type, Value ) SELECT 'pin' AS Type, Pin FROM KeyPin UNION SELECT 'pattern' AS Type, Pattern FROM KeyPattern")
            // Old tables go only after their rows are copied.
            database.p("DROP TABLE LockState")
            database.p("DROP TABLE KeyPin")
            database.p("DROP TABLE KeyPattern")
        }

        fun getDatabase(app: Application): AppDatabase {
            return sInstance ?: synchronized(this) {
                Room.databaseBuilder(
                    app,
                    AppDatabase::class.java, "Applock.db"
                ).addMigrations(migration3To5, migration4To5).e().build()
                    .also { sInstance = it }
            }
        }
    }
}
