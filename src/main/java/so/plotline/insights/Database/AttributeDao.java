package so.plotline.insights.Database;

import java.util.List;

/**
 * Access to stored user attributes; the bulk lookup returns only the names it finds.
 */
public interface AttributeDao {
    void insert(Attribute... attributes);

    void updateValue(String name, String value);

    Attribute findByName(String name);

    List<Attribute> findByNames(List<String> names);
}
