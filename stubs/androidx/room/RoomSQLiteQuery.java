package androidx.room;

import android.database.sqlite.SQLiteProgram;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. A query and its bound arguments. */
public class RoomSQLiteQuery {
    final String sql;
    private final Object[] mArgs;

    private RoomSQLiteQuery(String sql, int argCount) {
        this.sql = sql;
        mArgs = new Object[argCount];
    }

    public static RoomSQLiteQuery acquire(String sql, int argCount) {
        return new RoomSQLiteQuery(sql, argCount);
    }

    public void bindNull(int index) {
        mArgs[index - 1] = null;
    }

    public void bindString(int index, String value) {
        mArgs[index - 1] = value;
    }

    public void bindLong(int index, long value) {
        mArgs[index - 1] = value;
    }

    void bindTo(SQLiteProgram program) {
        for (int i = 0; i < mArgs.length; i++) {
            if (mArgs[i] == null) {
                program.bindNull(i + 1);
            } else if (mArgs[i] instanceof Long) {
                program.bindLong(i + 1, (Long) mArgs[i]);
            } else {
                program.bindString(i + 1, (String) mArgs[i]);
            }
        }
    }

    /**
     * Nothing is pooled; Room returns the query to a shared pool here.
     */
    public void release() {
    }
}
