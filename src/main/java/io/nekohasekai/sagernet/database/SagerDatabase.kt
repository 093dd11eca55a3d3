/*
 * Opens the Room database main.db holding the group, node and rule tables, with
 * SubscriptionBean.Converter storing the groups' subscription column. The database is opened
 * lazily under the companion's lock. The three DAO properties each go through instance, so every
 * call reaches the database of the current application.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.nekohasekai.sagernet.ktx.app

/**
 * With version 1 and fallbackToDestructiveMigration, raising the version without a migration drops
 * all groups, nodes and rules.
 */
@Database(
    entities = [ProxyGroup::class, ProxyEntity::class, RuleEntity::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(SubscriptionBean.Converter::class)
abstract class SagerDatabase : RoomDatabase() {

    abstract fun groupDao(): ProxyGroup.Dao

    abstract fun proxyDao(): ProxyEntity.Dao

    abstract fun rulesDao(): RuleEntity.Dao

    companion object {
        private var database: SagerDatabase? = null
        private var owner: Context? = null

        /**
         * The database file of the running application. Queries are allowed on the main thread,
         * where the UI calls the DAOs.
         */
        val instance: SagerDatabase
            get() = synchronized(this) {
                val context = app
                val current = database
                // Opened again when the application object changes (a new test application).
                if (current != null && owner === context) return current
                // The previous handle is closed before a new one is built for the new application.
                current?.close()
                Room.databaseBuilder(context, SagerDatabase::class.java, "main.db")
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                    .also {
                        database = it
                        owner = context
                    }
            }

        /**
         * Not cached: each access takes the lock in instance.
         */
        val groupDao: ProxyGroup.Dao
            get() = instance.groupDao()

        val proxyDao: ProxyEntity.Dao
            get() = instance.proxyDao()

        val rulesDao: RuleEntity.Dao
            get() = instance.rulesDao()
    }
}
