package androidx.room.util;

/** Stand-in for AndroidX Room (served only as an Android archive): called members only, doing the real SQL through android.database.sqlite. */
public class StringUtil {
    public static StringBuilder newStringBuilder() {
        return new StringBuilder();
    }

    public static void appendPlaceholders(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
    }
}
