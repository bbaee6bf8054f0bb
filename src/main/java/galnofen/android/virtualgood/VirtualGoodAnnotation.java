/*
 * Holds a name and a text for a virtual good, with no setters after construction. Equality and the
 * hash both use the two fields and allow nulls, while toString gives only the text.
 */
package galnofen.android.virtualgood;

public class VirtualGoodAnnotation {
    private String name;
    private String text;


    VirtualGoodAnnotation(String name, String text) {
        this.name = name;
        this.text = text;
    }


    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }


    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VirtualGoodAnnotation that = (VirtualGoodAnnotation) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 hash, with a null field counting as 0, so an annotation
        // whose fields are both null hashes to 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }
}
