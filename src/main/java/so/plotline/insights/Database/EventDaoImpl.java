/*
 * Implements EventDao for the `events` table on a Room database. It covers bulk inserts of
 * EventStats rows, an UPDATE that overwrites one event's count, last use and timestamps, and
 * lookups by one name or a list of names. The insert adapter and the UPDATE statement are built
 * once in the constructor and reused on every call. Each read acquires its own RoomSQLiteQuery,
 * maps columns by name into EventStats, and closes the cursor and releases the query in finally.
 * Each write runs in its own transaction, and every method first asserts that the caller is not
 * inside a suspending transaction.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class EventDaoImpl implements EventDao {
    /**
     * Database that the adapter, the shared statement and all queries run against.
     */
    public final RoomDatabase __db;

    /**
     * Binds the five EventStats fields, in column order, to the insert statement for each entity
     * passed to insertEvents.
     */
    public final EntityInsertionAdapter __insertionAdapterOfEventStats;

    /**
     * Reusable UPDATE statement, taken with acquire and handed back with release on every
     * insertEvent call.
     */
    public final SharedSQLiteStatement __preparedStmtOfInsertEvent;

    public EventDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEventStats = new EntityInsertionAdapter<EventStats>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict fail the statement with an exception
                // instead of replacing or skipping the existing row.
                return "INSERT OR ABORT INTO `events`(`eventName`,`count`,`first_used`,`last_used`,`timestamps`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EventStats value) {
                // Each boxed or String field binds SQL NULL when it is null, so placeholders 1 to
                // 5 always line up with the five listed columns.
                if (value.name == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.name);
                }
                if (value.count == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.count);
                }
                if (value.firstUsed == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.firstUsed);
                }
                if (value.lastUsed == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.lastUsed);
                }
                if (value.timestampsJson == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.timestampsJson);
                }
            }
        };
        this.__preparedStmtOfInsertEvent = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The placeholder order is count, last_used, timestamps, then eventName in the
                // WHERE clause, which is why insertEvent binds the name last, at index 4.
                final String _query = "UPDATE events SET count = ?, last_used = ?, timestamps = ? WHERE eventName = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertEvents(EventStats... events) {
        // All entities go in under one transaction, so if any insert throws, endTransaction runs
        // without setTransactionSuccessful and none are kept; for example, three events where the
        // second conflicts store nothing.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfEventStats.insert(events);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertEvent(String name, Integer newCount, Long lastUpdated, String newTimestamps) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfInsertEvent.acquire();
        int _argIndex = 1;
        if (newCount == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, newCount);
        }
        _argIndex = 2;
        if (lastUpdated == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, lastUpdated);
        }
        _argIndex = 3;
        if (newTimestamps == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, newTimestamps);
        }
        _argIndex = 4;
        // A null name binds NULL, and `eventName = NULL` is never true in SQL, so the update
        // touches no row.
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        __db.beginTransaction();
        try {
            // The affected-row count returned here is ignored, so callers cannot tell whether a
            // row matched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The statement is released only after the transaction ends, so it is free for the
            // next acquire even when the update throws.
            __preparedStmtOfInsertEvent.release(_stmt);
        }
    }

    @Override
    public EventStats findByName(String eventName) {
        // LIMIT 1 yields at most one row; when nothing matches, the method returns null rather
        // than an empty object.
        final String _sql = "SELECT * FROM events where eventName = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null eventName binds NULL, which matches no row, so the result is null.
        if (eventName == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, eventName);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indexes are looked up by name, and a missing column throws instead of reading
            // the wrong field.
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
            final int _cursorIndexOfTimestampsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
            final EventStats _result;
            if (_cursor.moveToFirst()) {
                _result = new EventStats();
                _result.name = _cursor.getString(_cursorIndexOfName);
                // The isNull checks keep SQL NULL as Java null in the boxed fields; calling getInt
                // or getLong alone would turn NULL into 0.
                if (_cursor.isNull(_cursorIndexOfCount)) {
                    _result.count = null;
                } else {
                    _result.count = _cursor.getInt(_cursorIndexOfCount);
                }
                if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
                    _result.firstUsed = null;
                } else {
                    _result.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
                }
                if (_cursor.isNull(_cursorIndexOfLastUsed)) {
                    _result.lastUsed = null;
                } else {
                    _result.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
                }
                // getString already returns null for a NULL column, so the string fields need no
                // isNull check.
                _result.timestampsJson = _cursor.getString(_cursorIndexOfTimestampsJson);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<EventStats> findByNames(List<String> eventNames) {
        // Builds one placeholder per name; for example, three names give "SELECT * FROM events
        // where eventName IN (?,?,?)" with three bound arguments.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM events where eventName IN (");
        // A null list throws here, before any query is built.
        final int _inputSize = eventNames.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Names bind in list order starting at index 1, and null entries bind NULL, which match no
        // row.
        for (String _item : eventNames) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
            final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfFirstUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "first_used");
            final int _cursorIndexOfLastUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "last_used");
            final int _cursorIndexOfTimestampsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamps");
            // Rows come back in cursor order, not input order, and a name repeated in the input
            // still yields only one row per stored event.
            final List<EventStats> _result = new ArrayList<EventStats>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final EventStats _item_1;
                _item_1 = new EventStats();
                _item_1.name = _cursor.getString(_cursorIndexOfName);
                // NULL handling is the same as in findByName, so nullable columns stay null in
                // each EventStats.
                if (_cursor.isNull(_cursorIndexOfCount)) {
                    _item_1.count = null;
                } else {
                    _item_1.count = _cursor.getInt(_cursorIndexOfCount);
                }
                if (_cursor.isNull(_cursorIndexOfFirstUsed)) {
                    _item_1.firstUsed = null;
                } else {
                    _item_1.firstUsed = _cursor.getLong(_cursorIndexOfFirstUsed);
                }
                if (_cursor.isNull(_cursorIndexOfLastUsed)) {
                    _item_1.lastUsed = null;
                } else {
                    _item_1.lastUsed = _cursor.getLong(_cursorIndexOfLastUsed);
                }
                _item_1.timestampsJson = _cursor.getString(_cursorIndexOfTimestampsJson);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
