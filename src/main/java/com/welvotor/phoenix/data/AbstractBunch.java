/*
 * Keeps entries in a map keyed by unique id, so an entry whose id is already present replaces the
 * earlier one. setEntries clears before loading, while add and addAll merge into what is already
 * there.
 */
package com.welvotor.phoenix.data;

import com.welvotor.phoenix.data.impl.DataBunch;
import com.welvotor.phoenix.data.impl.QueryUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractBunch<T extends AbstractEntry> {

    private Map<String, T> entries = new HashMap<String, T>();

    private Log logger = LogFactory.getLog(DataBunch.class);

    public Collection<T> getEntries() {
        // The values view is live: removing through it removes entries from this bunch.
        return entries.values();
    }

    public boolean hasEntries() {
        return ! entries.isEmpty();
    }

    public void setEntries(Collection<T> newEntries) {
        // clear out existing map
        entries.clear();

        // put entries in entry map
        for(AbstractEntry data : newEntries) {
            entries.put(data.getUniqueId(), (T)data);
        }
    }

    public void add(T newEntry) {
        add(newEntry, false);
    }

    /**
     * With resolvePath set, each path QueryUtil.resolvePath returns gets its own clone of
     * newEntry, so two resolved paths store two entries and newEntry itself is not stored; an
     * empty result stores newEntry unchanged.
     */
    public void add(T newEntry, boolean resolvePath) {
        if (!resolvePath) {
            entries.put(newEntry.getUniqueId(), newEntry);
        } else {
            List<String> paths = QueryUtil.resolvePath(newEntry.getPath());
            if (paths.size() == 0) {
                logger.info("Could not resolve path " + newEntry.getPath());
                entries.put(newEntry.getUniqueId(), newEntry); // just put the entry anyway
            } else {
                logger.info("Resolved path " + newEntry.getPath() + " to:");
                for(String path : paths) {
                    logger.info("  " + path);
                    // Cloning gives each copy its own maps, so setPath on it leaves newEntry and
                    // earlier copies untouched.
                    T entryClone = (T)newEntry.clone();
                    entryClone.setPath(path);
                    entries.put(entryClone.getUniqueId(), entryClone);
                }
            }
        }
    }

    public void addAll(Collection<T> newEntries) {
        // put entries in entry map
        for(AbstractEntry data : newEntries) {
            entries.put(data.getUniqueId(), (T)data);
        }
    }

    public T get(String id) {
        return entries.get(id);
    }

    public T get(T entry) {
        return get(entry.getUniqueId());
    }

    public abstract T createEntry(String path);
}
