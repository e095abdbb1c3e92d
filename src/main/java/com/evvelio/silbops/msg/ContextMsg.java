/*
 * Wraps a Context together with a string id as the CONTEXT message and maps both to and from a
 * JSON payload with keys "context" and "id". The id is never null: the constructors turn a null id
 * into "", and the setter rejects null, which equals and hashCode rely on.
 */
package com.evvelio.silbops.msg;

import com.evvelio.silbops.model.Context;
import com.evvelio.silbops.model.MessageType;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 *
 * The context message.
 *
 */
public class ContextMsg extends Message {
    
    private Context context;
    private String id;
    
    public ContextMsg() {
        this("", new Context());
    }
    
    public ContextMsg(JSONObject payload) {
        // A payload without "id" yields null from the map lookup, which the main constructor turns
        // into ""; a non-string id fails the cast and Message.fromJSON reports it as
        // IllegalArgumentException.
        this((String) payload.get("id"), Context.fromJSON((JSONObject) payload.get("context")));
    }

    public ContextMsg(String id, Context context) {
        super(MessageType.CONTEXT);
        this.id = (id == null) ? "" : id;
        this.context = Objects.requireNonNull(context, "Context is null");
    }

    @Override
    public JSONObject getPayloadAsJSON() {
        JSONObject json = new JSONObject();
        json.put("context", context.toJSON());
        json.put("id", id);
        return json;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ContextMsg) {
            ContextMsg other = (ContextMsg) obj;
            return (id.equals(other.id) && context.equals(other.context));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With context hash c and id hash i this gives 23 * (23 * 7 + c) + i = 3703 + 23c + i,
        // wrapping on int overflow.
        hash = 23 * hash + context.hashCode();
        hash = 23 * hash + id.hashCode();
        return hash;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = Objects.requireNonNull(context);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = Objects.requireNonNull(id);
    }
    
}
