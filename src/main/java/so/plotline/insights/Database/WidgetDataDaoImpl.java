/*
 * Implements WidgetDataDao for the `widget_data` table on a Room database. It inserts rows in one
 * transaction, deletes all rows, and finds a single row by clientElementId. The insert adapter and
 * the DELETE statement are built once in the constructor and reused across calls. Each read
 * acquires its own query, maps columns by name into a WidgetDataEntity, and closes the cursor and
 * releases the query in finally. Every method asserts first that the caller is not inside a
 * suspending transaction.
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

public final class WidgetDataDaoImpl implements WidgetDataDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter __insertionAdapterOfWidgetDataEntity;

    public final SharedSQLiteStatement __preparedStmtOfClear;

    public WidgetDataDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfWidgetDataEntity = new EntityInsertionAdapter<WidgetDataEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict throw rather than overwrite, which is why
                // WidgetDataSaveTask clears the table before inserting fresh rows.
                return "INSERT OR ABORT INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, WidgetDataEntity value) {
                // Nullable fields bind SQL NULL when they are null, and placeholders 1 to 3 follow
                // the listed column order.
                if (value.clientElementId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.clientElementId);
                }
                if (value.widgetData == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.widgetData);
                }
                if (value.lastUpdated == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.lastUpdated);
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM widget_data";
                return _query;
            }
        };
    }

    @Override
    public void insert(WidgetDataEntity... widgetDataEntities) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Every entity is inserted under one transaction, so one failure keeps none of the
            // batch.
            __insertionAdapterOfWidgetDataEntity.insert(widgetDataEntities);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            // Deletes every stored widget row in its own transaction; the statement is handed back
            // in finally so it can be reused.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public WidgetDataEntity findWidgetData(String clientElementId) {
        // LIMIT 1 returns at most one row for the element id, or null when none exists.
        final String _sql = "SELECT * FROM widget_data where clientElementId = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id binds NULL, which matches no row, so the lookup returns null.
        if (clientElementId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, clientElementId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfClientElementId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
            final int _cursorIndexOfWidgetData = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
            final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
            final WidgetDataEntity _result;
            if (_cursor.moveToFirst()) {
                _result = new WidgetDataEntity();
                _result.clientElementId = _cursor.getString(_cursorIndexOfClientElementId);
                _result.widgetData = _cursor.getString(_cursorIndexOfWidgetData);
                // lastUpdated stays null for a NULL column instead of becoming 0 through getLong.
                if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
                    _result.lastUpdated = null;
                } else {
                    _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
