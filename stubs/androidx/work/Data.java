package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for AndroidX WorkManager (served only as an Android archive): a work's key-values. */
public class Data {
    private final Map<String, Object> mValues;

    Data(Map<String, Object> values) {
        mValues = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Map<String, Object> getKeyValueMap() {
        return mValues;
    }

    public static class Builder {
        private final Map<String, Object> mValues = new HashMap<>();

        public Builder putAll(Map<String, Object> values) {
            // Values of any type are accepted, where WorkManager's Data.Builder throws
            // IllegalArgumentException for unsupported types.
            mValues.putAll(values);
            return this;
        }

        public Data build() {
            return new Data(mValues);
        }
    }
}
