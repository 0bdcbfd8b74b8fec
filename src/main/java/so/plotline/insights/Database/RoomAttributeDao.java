/*
 * Implements the attribute DAO on Room's SQLite layer, over an attributes table with attributeName
 * and attribute_value columns. Insert and update each run in their own transaction and commit only
 * when the statement completes. The two finders bind their arguments into pooled queries, read
 * rows through a cursor into Attribute objects, and release the cursor and query in finally
 * blocks.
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

public final class RoomAttributeDao implements AttributeDao {
    public final RoomDatabase database;

    public final EntityInsertionAdapter<Attribute> insertionAdapter;

    public final SharedSQLiteStatement updateStatement;

    public RoomAttributeDao(RoomDatabase database) {
        this.database = database;
        // The adapter binds name to the first placeholder and value to the second, mapping Java
        // nulls to SQL NULL.
        this.insertionAdapter = new EntityInsertionAdapter<Attribute>(database) {
            @Override
            public String createQuery() {
                // OR ABORT means a constraint violation throws and undoes this statement instead
                // of replacing the existing row. Names that already exist are therefore changed
                // through updateValue and not inserted again.
                return "INSERT OR ABORT INTO `attributes`(`attributeName`,`attribute_value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Attribute value) {
                if (value.name == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.name);
                }
                if (value.value == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.value);
                }
            }
        };
        // A shared statement is compiled once and reused, so every acquire must be matched by a
        // release before it can be handed out again.
        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE attributes SET attribute_value = ? WHERE attributeName = ?";
            }
        };
    }

    @Override
    public void insert(final Attribute... attributes) {
        // Without setTransactionSuccessful, endTransaction rolls back, so an exception on any
        // attribute in the batch discards the whole insert.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(attributes);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateValue(String name, String value) {
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement stmt = updateStatement.acquire();
        // The value goes to placeholder 1 and the name to placeholder 2, matching the order of the
        // two ? in the UPDATE text. Swapping them would write the name into the value column of
        // whichever row the value names.
        int _argIndex = 1;
        if (value == null) {
            stmt.bindNull(_argIndex);
        } else {
            stmt.bindString(_argIndex, value);
        }
        _argIndex = 2;
        if (name == null) {
            stmt.bindNull(_argIndex);
        } else {
            stmt.bindString(_argIndex, name);
        }
        database.beginTransaction();
        try {
            // Updating a name that has no row changes nothing and raises no error, so updateValue
            // alone can't create an attribute.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The statement is released only after the transaction ends, including on failure, so
            // it is never left checked out.
            updateStatement.release(stmt);
        }
    }

    @Override
    public Attribute findByName(String name) {
        final String _sql = "SELECT * FROM attributes where attributeName = ? LIMIT 1";
        // The query comes from a pool sized for one argument, and the release in finally returns
        // it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        database.assertNotSuspendingTransaction();
        // With false the cursor is not copied into memory, so it stays open against the database
        // until the finally block closes it.
        final Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
            final Attribute _result;
            // With no match the method returns null instead of throwing; LIMIT 1 keeps only the
            // first row if several share a name.
            if (_cursor.moveToFirst()) {
                _result = new Attribute();
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.value = _cursor.getString(_cursorIndexOfValue);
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
    public List<Attribute> findByNames(List<String> names) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM attributes where attributeName IN (");
        final int _inputSize = names.size();
        // Adds one placeholder per name; for example, three names give "IN (?,?,?)" and three
        // bound arguments. Null names are bound as SQL NULL, which IN never matches.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : names) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "attributeName");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "attribute_value");
            // Rows come back in SQLite's order, and names with no row are simply absent, so
            // results are looked up by name and not by position.
            final List<Attribute> _result = new ArrayList<Attribute>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Attribute _item_1;
                _item_1 = new Attribute();
                _item_1.name = _cursor.getString(_cursorIndexOfName);
                _item_1.value = _cursor.getString(_cursorIndexOfValue);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
