package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a condition "property op value", joined left to right with further filters by
 * and/or: {@code x.and(y).or(z)} means {@code ((x) and (y)) or (z)}. The store evaluates it
 * ({@code host.Query}).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined filters, each as {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }
}
