/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxJsonObject: a Box model
 * backed by its JSON (minimal-json), and the creators that build models from JSON.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.Serializable;

public abstract class BoxJsonObject implements Serializable {

    private static final long serialVersionUID = 7174936367401884790L;

    private JsonObject jsonObject;

    public BoxJsonObject() {
        this(new JsonObject());
    }

    public BoxJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public void createFromJson(String json) {
        createFromJson(Json.parse(json).asObject());
    }

    public void createFromJson(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JsonObject toJsonObject() {
        return jsonObject;
    }

    public String toJson() {
        return jsonObject.toString();
    }

    protected String getPropertyAsString(String field) {
        JsonValue value = jsonObject.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        return value.isString() ? value.asString() : value.toString();
    }

    protected Long getPropertyAsLong(String field) {
        JsonValue value = jsonObject.get(field);
        return value == null || !value.isNumber() ? null : value.asLong();
    }

    protected JsonArray getPropertyAsJsonArray(String field) {
        JsonValue value = jsonObject.get(field);
        return value == null || !value.isArray() ? null : value.asArray();
    }

    public static <T extends BoxJsonObject> BoxJsonObjectCreator<T> getBoxJsonObjectCreator(final Class<T> jsonObjectClass) {
        return jsonObject -> {
            try {
                T entity = jsonObjectClass.getDeclaredConstructor().newInstance();
                entity.createFromJson(jsonObject);
                return entity;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public interface BoxJsonObjectCreator<E extends BoxJsonObject> extends Serializable {
        E createFromJsonObject(JsonObject jsonObject);
    }
}
