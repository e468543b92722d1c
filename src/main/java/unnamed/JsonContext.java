/*
 * Tracks the parser's place in nested JSON arrays and objects as a chain of contexts. Each context
 * holds its type, current field name, index and starting row and column. A context keeps one
 * cached child that createChildArray and createChildObject reuse through reset, so going back to
 * the same depth allocates nothing. An optional DupDetector, derived per level, rejects repeated
 * field names in setFieldName.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.json.DupDetector;

public final class JsonContext
        extends JsonStreamContext {
    public JsonContext child;
    public final JsonContext parent;
    public String fieldName;
    public DupDetector dupChecker;
    public int row;
    public int column;

    public JsonContext(JsonContext parent, DupDetector dupChecker, int contextType, int row, int column) {
        this.parent = parent;
        this.dupChecker = dupChecker;
        this._type = (contextType);
        this.row = (row);
        this.column = (column);
        // An index of -1 means no entry has been read yet in this context.
        this._index = (-1);
    }

    @Override
    public JsonContext getParent() {
        return this.parent;
    }

    @Override
    public String getCurrentName() {
        return this.fieldName;
    }

    public JsonContext createChildArray(int lineNr, int colNr) {
        JsonContext ctxt = this.child;
        if (ctxt == null) {
            // Each nesting level gets its own detector derived from the parent's, so names are
            // checked per object.
            DupDetector dupCheck = (this.dupChecker == null)
                    ? null : this.dupChecker.child();

            ctxt = new JsonContext(this, dupCheck, 1, lineNr, colNr);
            this.child = ctxt;
        } else {
            // Reusing the cached child means only one child context per level is live at a time.
            ctxt.reset(1, lineNr, colNr);
        }
        return ctxt;
    }

    public JsonContext createChildObject(int lineNr, int colNr) {
        JsonContext ctxt = this.child;
        if (ctxt == null) {
            DupDetector dupCheck = (this.dupChecker == null)
                    ? null : this.dupChecker.child();

            ctxt = new JsonContext(this, dupCheck, 2, lineNr, colNr);
            this.child = ctxt;
            return ctxt;
        }
        ctxt.reset(2, lineNr, colNr);
        return ctxt;
    }

    public void reset(int contextType, int lineNr, int colNr) {
        this._type = contextType;
        this._index = -1;
        this.row = lineNr;
        this.column = colNr;
        this.fieldName = null;
        if (this.dupChecker != null) {
            // Clears the names seen before, so a reused context does not flag names from its
            // previous use.
            this.dupChecker.reset();
        }
    }

    public void setFieldName(String name) throws JsonParseException {
        this.fieldName = name;
        if (this.dupChecker != null &&
                this.dupChecker.isDup(name)) {
            Object src = this.dupChecker.getSource();

            // The source is passed as the parser only when it is one, otherwise null.
            throw sneakyThrow(new JsonParseException(src instanceof JsonParser ? (JsonParser) src : null, ("Duplicate field '" + name + "'")));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the checked exception pass the compiler undeclared. The
        // method never returns, and its RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
