package androidx.room;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.sqlite.db.SupportSQLiteStatement;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. The subclass supplies the open helper that creates its tables. */
public abstract class RoomDatabase {
    private final SQLiteOpenHelper mOpenHelper;

    protected RoomDatabase(SQLiteOpenHelper openHelper) {
        mOpenHelper = openHelper;
    }

    public SQLiteDatabase getDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    public void assertNotSuspendingTransaction() {
    }

    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }

    /**
     * No main-thread check here; Room throws on main-thread access unless that is allowed.
     */
    public SupportSQLiteStatement compileStatement(String sql) {
        return new SupportSQLiteStatement(getDatabase().compileStatement(sql));
    }
}
