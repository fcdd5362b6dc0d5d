// Stand-in for the platform's PageCache: an in-memory map of text values for one page (it travels as JSON).
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();
    private String pageId;

    public PageCache() {
    }

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    public synchronized void put(Map<String, String> entries) {
        values.putAll(entries);
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    /** A copy of all values. */
    @Override
    public synchronized Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}
