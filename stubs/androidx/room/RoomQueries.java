package androidx.room;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. Runs a query with its arguments bound by type. */
public class RoomQueries {
    public static Cursor run(RoomDatabase database, RoomSQLiteQuery query) {
        return database.getDatabase().rawQueryWithFactory((db, driver, editTable, program) -> {
            query.bindTo(program);
            return new SQLiteCursor(driver, editTable, program);
        }, query.sql, null, null);
    }
}
