/*
 * Subclasses an inner class, binding each instance to the supplied outer instance.
 */
package unnamed;

public class ConfiguredInnerClass extends y3.c {

    public ConfiguredInnerClass(y3 outer, y3.b params, y3.e[] profileMetadata) {
        outer.super();
    }
}
