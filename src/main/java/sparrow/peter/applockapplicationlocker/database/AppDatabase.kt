/*
 * Room database that holds key entities and locked packages. getDatabase creates a single instance
 * per process, and callers take the DAOs from that instance. Databases at version 3 or 4 are
 * upgraded to 5 by the same schema rewrite; no migration is registered from any other version.
 */
package sparrow.peter.applockapplicationlocker.database

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import app.data.LockedPackage
import dao.KeyDao
import dao.KeyEntity
import dao.PackageDao
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * exportSchema = false means Room writes no schema JSON, so the version number and the migrations
 * below are the only record of schema changes.
 */
@Database(entities = [KeyEntity::class, LockedPackage::class], version = 5, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun getKeyDao(): KeyDao

    abstract fun getPackageDao(): PackageDao

    companion object DatabaseHolder {
        @Volatile
        private var sInstance: AppDatabase? = null

        /**
         * Both this and migration4To5 jump straight to version 5 by running migrateSchema.
         */
        val migration3To5: Migration = object : Migration(3, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                migrateSchema(database)
            }
        }

        val migration4To5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                migrateSchema(database)
            }
        }

        // Copies the entries of the old LockState, KeyPin and KeyPattern tables into packages and keys, then drops the old tables
        private fun migrateSchema(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE packages ( Name TEXT PRIMARY KEY NOT NULL )")
            // Name is the primary key and INSERT OR IGNORE skips conflicts, so two LockState rows
            // with the same package name give one packages row.
            database.execSQL("INSERT OR IGNORE INTO packages ( Name ) SELECT PackageName FROM LockState WHERE PackageName is NOT NULL")
            database.execSQL("CREATE TABLE keys ( Type TEXT PRIMARY KEY NOT NULL, Value TEXT NOT NULL )")
            // Old pin rows get Type 'pin' and pattern rows get Type 'pattern'. Type is the primary
            // key and conflicts are ignored, so only one row per type survives; a second KeyPin
            // row, for example, is dropped.
            database.execSQL("INSERT OR IGNORE INTO keys ( Type, Value ) SELECT 'pin' AS Type, Pin FROM KeyPin UNION SELECT 'pattern' AS Type, Pattern FROM KeyPattern")
            // The old tables are dropped only after their rows have been copied above.
            database.execSQL("DROP TABLE LockState")
            database.execSQL("DROP TABLE KeyPin")
            database.execSQL("DROP TABLE KeyPattern")
        }

        fun getDatabase(app: Application): AppDatabase {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from each building an
            // instance.
            return sInstance ?: synchronized(this) {
                sInstance ?: Room.databaseBuilder(
                    app,
                    AppDatabase::class.java, "Applock.db"
                ).addMigrations(migration3To5, migration4To5).allowMainThreadQueries().build()
                    .also { sInstance = it }
            }
        }
    }
}
