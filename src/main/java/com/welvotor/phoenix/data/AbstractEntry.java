/*
 * Models an addressed item whose path is also its unique id, hash and equality, so setPath changes
 * its identity. Alongside the path it keeps string parameters, from which value, response and
 * volatility are read, and a context of indexes parsed from bracketed path components, rebuilt on
 * every setPath.
 */
package com.welvotor.phoenix.data;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEntry implements Cloneable {

    public static final String VALUE_PARAM = "value";
    public static final String RESPONSE_PARAM = "response";
    public static final String VOLATILE_PARAM = "isVolatile";

    private String path;
    private Map<String, String> parameters = new HashMap<String, String>();
    private Map<String, Integer> context = new HashMap<String, Integer>();

    public AbstractEntry(String path) {
        setPath(path);
    }

    public String getUniqueId() {
        return getPath();
    }

    /**
     * For "/a[2]/b/c[5]" this maps "/a" to 2 and "/a/b/c" to 5: every component extends the key
     * without its bracket part, only bracketed ones add an entry, and empty components from
     * leading or doubled slashes are skipped. A non-numeric index throws NumberFormatException.
     */
    private void updateContext() {
        context.clear();
        if (path == null) {
            return;
        }
        String[] components = path.split("/");
        String currentContextPath = "";
        for (String component : components) {
            if ("".equals(component)) {
                continue;
            }
            int openBracketIndex = component.indexOf("[");
            int closebracketIndex = component.indexOf("]");
            String contextHead = component;
            int contextIndex;
            if (openBracketIndex != -1) {
                contextHead = component.substring(0, openBracketIndex);
            }

            currentContextPath += "/" + contextHead;
            if (openBracketIndex != -1) {
                contextIndex = Integer.parseInt(
                        component.substring(openBracketIndex + 1, closebracketIndex));
                context.put(currentContextPath, contextIndex);
            }
        }
    }

    /**
     * Keys are bracket-stripped prefixes such as "/a/b/c"; null means that level had no index or
     * is not in the path.
     */
    public Integer getPathContext(String contextId) {
        return context.get(contextId);
    }

    public String getPath() {
        return path;
    }

    protected void setPath(String path) {
        this.path = path;
        updateContext();
    }

    public abstract int getRequestType();

    /**
     * Returns the map itself, so changes made by callers alter value, response and volatility
     * directly.
     */
    public Map<String, String> getParamters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getValue() {
        return parameters.get(VALUE_PARAM);
    }

    public void setValue(String value) {
        parameters.put(VALUE_PARAM, value);
    }

    public boolean hasValue() {
        String value = getValue();
        if (value != null && ! "".equals(value)) {
            return true;
        }
        return false;
    }

    public String getResponse() {
        return parameters.get(RESPONSE_PARAM);
    }

    public boolean hasResponse() {
        String response = getResponse();
        if (response != null && ! "".equals(response)) {
            return true;
        }
        return false;
    }

    /**
     * Request type 3 is always volatile; otherwise any isVolatile parameter other than "0", even
     * an empty one, makes the entry volatile.
     */
    public boolean isVolatile() {
        if (getRequestType() == 3) {
            return true;
        }
        String isVolatile = parameters.get(VOLATILE_PARAM);
        if (isVolatile != null && ! "0".equals(isVolatile)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    /**
     * Any two AbstractEntry instances with the same id are equal, even of different subclasses; a
     * null path makes this and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if ( ! (obj instanceof AbstractEntry)) {
            return false;
        }
        
        return getUniqueId().equals(((AbstractEntry)obj).getUniqueId());
    }

    @Override
    public Object clone() {
        try {
            // A copy with parameters and context maps of its own, so that setPath on the copy
            // leaves the source as it was.
            AbstractEntry copy = (AbstractEntry) super.clone();
            copy.parameters = new HashMap<String, String>(parameters);
            copy.context = new HashMap<String, Integer>(context);
            return copy;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
}
