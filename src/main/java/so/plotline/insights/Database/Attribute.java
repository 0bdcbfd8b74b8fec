package so.plotline.insights.Database;

/**
 * Row of the attributes table: a user attribute and its value as text.
 */
public class Attribute {
    public String name;
    public String value;

    public Attribute() {}
}
