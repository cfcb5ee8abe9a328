package unnamed;

/**
 * An object that carries an optional name.
 */
public class NamedObject {
    public String name;

    public NamedObject() {
    }

    public NamedObject(String name) {
        this.name = name;
    }
}
