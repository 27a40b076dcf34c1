/*
 * Pairs a display label with an integer code in two public mutable fields.
 */
package gmin.app.quicksmsnote.free;

public class TaggedValue {
    public int code;
    public String label;

    public TaggedValue(String label, int code) {
        this.label=label;
        this.code=code;
    }
}
