package host;

/**
 * Host stand-in: a stored reference to a record of another entity, kept as (entity, id).
 */
public final class Ref {
    private final String entity;
    private final long id;

    public Ref(String entity, long id) {
        this.entity = entity;
        this.id = id;
    }

    public String getEntity() {
        return entity;
    }

    public long getId() {
        return id;
    }
}
