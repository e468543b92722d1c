package unnamed;

/**
 * A transform that replaces old strings with new ones.
 */
public final class StringReplacer implements TextTransforms.Transform {

    public final String[][] replacements;

    public StringReplacer(String[][] replacements) {
        this.replacements = replacements;
    }

    @Override public String apply(String s) {
        // Pairs apply in array order, each to the previous result; every row needs at least two
        // entries.
        for (String[] replacement : replacements) {
            s = s.replace(replacement[0], replacement[1]);
        }
        return s;
    }
}
