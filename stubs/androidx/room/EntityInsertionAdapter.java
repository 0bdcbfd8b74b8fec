package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. */
public abstract class EntityInsertionAdapter<T> extends SharedSQLiteStatement {
    public EntityInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    protected abstract void bind(SupportSQLiteStatement statement, T entity);

    @SafeVarargs
    public final void insert(T... entities) {
        SupportSQLiteStatement statement = acquire();
        try {
            for (T entity : entities) {
                statement.clearBindings();
                bind(statement, entity);
                statement.executeInsert();
            }
        } finally {
            release(statement);
        }
    }
}
