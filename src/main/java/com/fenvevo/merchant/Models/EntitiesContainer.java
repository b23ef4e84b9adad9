/*
 * Keeps entities in one HashMap keyed by their integer id, giving subclasses add, lookup, removal
 * and count over that map.
 */
package com.fenvevo.merchant.Models;

import java.util.HashMap;

public abstract class EntitiesContainer<CLASS_OBJECT extends kcEntity> {
    protected HashMap<Integer, CLASS_OBJECT> mEntities;

    public void addEntity(CLASS_OBJECT o) {
        // A duplicate id replaces the earlier entity, so count stays unchanged.
        mEntities.put(o.getId(), o);
    }

    public int count() {
        return mEntities.size();
    }

    protected EntitiesContainer() {
        mEntities = new HashMap<Integer, CLASS_OBJECT>();
    }

    public HashMap<Integer, CLASS_OBJECT> getEntities() {
        return mEntities;
    }

    public CLASS_OBJECT getEntity(int id) {
        if (mEntities.containsKey(id))
            return mEntities.get(id);
        return null;
    }

    /**
     * Removal goes by id, so any object with the same id drops the stored one; null is ignored.
     */
    public void removeEntity(CLASS_OBJECT o) {
        if (o != null) {
            Integer id = o.getId();
            if (mEntities.containsKey(id)) {
                mEntities.remove(id);
            }
        }
    }
}
