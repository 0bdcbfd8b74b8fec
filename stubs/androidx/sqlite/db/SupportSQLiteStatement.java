package androidx.sqlite.db;

import android.database.sqlite.SQLiteStatement;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. */
public class SupportSQLiteStatement {
    private final SQLiteStatement mStatement;

    public SupportSQLiteStatement(SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public long executeInsert() {
        return mStatement.executeInsert();
    }

    public int executeUpdateDelete() {
        return mStatement.executeUpdateDelete();
    }
}
