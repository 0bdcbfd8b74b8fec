package androidx.room.util;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomQueries;
import androidx.room.RoomSQLiteQuery;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. */
public class DBUtil {
    public static Cursor query(RoomDatabase database, RoomSQLiteQuery query, boolean maybeCopy) {
        // maybeCopy is ignored; Room may copy the rows into memory and close the cursor.
        return RoomQueries.run(database, query);
    }
}
