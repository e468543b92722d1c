/*
 * Abstract base type whose nested text variant supplies its label string.
 */
package unnamed;

public abstract class AbstractLabel {


    public static abstract class TextLabel extends AbstractLabel {

        public abstract String getLabel();

    }
}
