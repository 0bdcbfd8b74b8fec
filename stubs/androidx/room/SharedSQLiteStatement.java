package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. One compiled statement, reused while no one else holds it. */
public abstract class SharedSQLiteStatement {
    private final RoomDatabase mDatabase;
    private SupportSQLiteStatement mStatement;
    private boolean mInUse;

    public SharedSQLiteStatement(RoomDatabase database) {
        mDatabase = database;
    }

    protected abstract String createQuery();

    public synchronized SupportSQLiteStatement acquire() {
        if (mInUse) {
            return mDatabase.compileStatement(createQuery());
        }
        mInUse = true;
        if (mStatement == null) {
            mStatement = mDatabase.compileStatement(createQuery());
        }
        mStatement.clearBindings();
        return mStatement;
    }

    public synchronized void release(SupportSQLiteStatement statement) {
        if (statement == mStatement) {
            mInUse = false;
        }
    }
}
