/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxIterator: a page of
 * entries ("entries" in its JSON), each built by the subclass's creator.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BoxIterator<E extends BoxJsonObject> extends BoxJsonObject implements Iterable<E> {

    private static final long serialVersionUID = 8036181424029520417L;

    public static final String FIELD_ENTRIES = "entries";
    public static final String FIELD_TOTAL_COUNT = "total_count";

    public BoxIterator() {
        super();
    }

    public BoxIterator(JsonObject jsonObject) {
        super(jsonObject);
    }

    public ArrayList<E> getEntries() {
        ArrayList<E> entries = new ArrayList<>();
        JsonArray array = getPropertyAsJsonArray(FIELD_ENTRIES);
        if (array != null) {
            BoxJsonObject.BoxJsonObjectCreator<E> creator = getObjectCreator();
            for (JsonValue value : array) {
                entries.add(creator.createFromJsonObject(value.asObject()));
            }
        }
        return entries;
    }

    public int size() {
        JsonArray array = getPropertyAsJsonArray(FIELD_ENTRIES);
        return array == null ? 0 : array.size();
    }

    @Override
    public Iterator<E> iterator() {
        return getEntries().iterator();
    }

    protected abstract BoxJsonObject.BoxJsonObjectCreator<E> getObjectCreator();
}
