package so.plotline.insights.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.room.RoomDatabase;

/**
 * The SDK's database: events, user attributes, the stored init data and cached widgets, in the
 * tables the DAOs' SQL uses.
 */
public class UserDatabase extends RoomDatabase {
    private static final String NAME = "plotline_user_db";
    private static final int VERSION = 1;

    private EventDao eventDao;
    private AttributeDao attributeDao;
    private InitDataDao initDataDao;
    private WidgetDataDao widgetDataDao;

    public UserDatabase(Context context) {
        super(new SQLiteOpenHelper(context, NAME, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `count` INTEGER, "
                        + "`first_used` INTEGER, `last_used` INTEGER, `timestamps` TEXT, PRIMARY KEY(`eventName`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `attributes` (`attributeName` TEXT NOT NULL, "
                        + "`attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, "
                        + "`lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        });
    }

    public synchronized EventDao eventDao() {
        if (eventDao == null) eventDao = new EventDaoImpl(this);
        return eventDao;
    }

    public synchronized AttributeDao attributeDao() {
        if (attributeDao == null) attributeDao = new RoomAttributeDao(this);
        return attributeDao;
    }

    public synchronized InitDataDao initDataDao() {
        if (initDataDao == null) initDataDao = new InitDataDaoImpl(this);
        return initDataDao;
    }

    public synchronized WidgetDataDao widgetDataDao() {
        if (widgetDataDao == null) widgetDataDao = new WidgetDataDaoImpl(this);
        return widgetDataDao;
    }
}
