/*
 * Base for entities identified by a string ref, with a linear lookup by ref shared by subclasses
 * such as Screen.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class RefEntity implements Serializable {
    protected String    mRef;

    protected static <T extends RefEntity> T getEntity(List<T> entities, String ref) {
        // A null list or null ref returns null; otherwise the first entity whose ref equals the
        // given one wins. An entity with a null ref reached before a match throws
        // NullPointerException.
        if (entities != null && ref != null) {
            for (T entity : entities) {
                if (entity.getRef().equals(ref)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public String getRef() {
        return mRef;
    }

    protected void setRef(final String ref) {
        mRef = ref;
    }

    @Override
    public String toString() {
        return String.format("BaseEntity{ref=%s}", mRef);
    }
}
