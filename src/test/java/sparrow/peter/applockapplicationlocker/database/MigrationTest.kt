/*
 * Robolectric tests of AppDatabase's start-up path. The first hand-writes a legacy SQLite file
 * with LockState, KeyPin and KeyPattern tables at user version 3, then 4. It opens that file
 * through getDatabase and expects version 5, the distinct package names, the PIN and pattern
 * readable by type, and the old tables dropped. The second holds AppDatabase.DatabaseHolder's lock
 * while two threads make their first getDatabase call, and expects both to get the same instance.
 */
package sparrow.peter.applockapplicationlocker.database

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.startHost

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun oldDatabaseOpensAtVersion5WithItsRows() {
        for (old in 3..4) {
            startHost()
            val app = RuntimeEnvironment.getApplication()
            // Removes the previous pass's file so the legacy schema is built from nothing.
            app.deleteDatabase("Applock.db")
            val file = app.getDatabasePath("Applock.db").apply { parentFile!!.mkdirs() }
            SQLiteDatabase.openOrCreateDatabase(file, null).apply {
                execSQL("CREATE TABLE LockState (PackageName TEXT)")
                execSQL("CREATE TABLE KeyPin (Pin TEXT)")
                execSQL("CREATE TABLE KeyPattern (Pattern TEXT)")
                // The repeated 'a.b' and the NULL row are expected to vanish, leaving exactly a.b
                // and c.d.
                execSQL("INSERT INTO LockState VALUES ('a.b'), ('c.d'), ('a.b'), (NULL)")
                execSQL("INSERT INTO KeyPin VALUES ('1234')")
                execSQL("INSERT INTO KeyPattern VALUES ('sha')")
                // Sets SQLite's user_version, which the open helper compares with 5 to choose the
                // upgrade path.
                version = old
                close()
            }
            val db = AppDatabase.getDatabase(app)
            assertEquals(listOf("a.b", "c.d"), db.getPackageDao().getPackageList().map { it.pkgName }.sorted())
            assertEquals("1234", db.getKeyDao().getByType("pin")!!.value)
            assertEquals("sha", db.getKeyDao().getByType("pattern")!!.value)
            val sql = db.openHelper.readableDatabase
            assertEquals(5, sql.version)
            val tables = sql.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
            }
            assertEquals(emptySet<String>(), tables.intersect(setOf("LockState", "KeyPin", "KeyPattern")))
            db.close()
        }
    }

    @Test
    fun firstCallsFromTwoThreadsShareOneDatabase() {
        startHost()
        val app = RuntimeEnvironment.getApplication()
        val got = arrayOfNulls<AppDatabase>(2)
        val threads = (0..1).map { i -> Thread { got[i] = AppDatabase.getDatabase(app) } }
        // Both threads find no instance, then wait for the lock that this thread holds.
        synchronized(AppDatabase.DatabaseHolder) {
            threads.forEach { it.start() }
            // Waiting for BLOCKED guarantees both threads passed the empty check before the lock
            // is released; otherwise one could finish first and the race would never happen.
            threads.forEach { while (it.state != Thread.State.BLOCKED) Thread.sleep(1) }
        }
        threads.forEach { it.join() }
        assertSame(got[0], got[1])
    }
}
