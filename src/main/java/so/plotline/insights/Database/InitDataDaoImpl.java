/*
 * Implements InitDataDao for the `init_data` table on a Room database. Inserts run in one
 * transaction, a read returns the first row, and clear deletes every row. The insert adapter and
 * the DELETE statement are built once in the constructor and reused, and each call asserts that
 * the caller is not inside a suspending transaction.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class InitDataDaoImpl implements InitDataDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter __insertionAdapterOfInitData;

    public final SharedSQLiteStatement __preparedStmtOfClear;

    public InitDataDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfInitData = new EntityInsertionAdapter<InitData>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a rowId of 0, the default for a new InitData, into NULL, so
                // the id is left for the database to generate instead of being inserted as 0.
                return "INSERT OR ABORT INTO `init_data`(`id`,`initData`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, InitData value) {
                // rowId is a primitive int and is bound directly with no null check; the value 0
                // is handled by the nullif in the query.
                stmt.bindLong(1, value.rowId);
                if (value.initData == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.initData);
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM init_data";
                return _query;
            }
        };
    }

    @Override
    public void insert(InitData... initData) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All given rows are inserted in one transaction, so a failure on any of them keeps
            // none.
            __insertionAdapterOfInitData.insert(initData);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public InitData getLatestInitData() {
        // With no ORDER BY this returns whichever row the query yields first; InitDataTask calls
        // clear before insert so that only one row exists.
        final String _sql = "SELECT * FROM init_data LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfInitData = CursorUtil.getColumnIndexOrThrow(_cursor, "initData");
            final InitData _result;
            if (_cursor.moveToFirst()) {
                _result = new InitData();
                _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
                _result.initData = _cursor.getString(_cursorIndexOfInitData);
            } else {
                // An empty table yields null rather than an empty InitData.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            // Removes every row in the table, inside its own transaction; the statement is
            // released in finally for reuse.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }
}
