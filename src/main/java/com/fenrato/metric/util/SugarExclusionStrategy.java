/*
 * Gson exclusion strategy that keeps every class but drops the fields named application, context,
 * database, id and tableName, so none of them is serialized or deserialized.
 */
package com.fenrato.metric.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class SugarExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }


    /**
     * Matching is by field name alone, so a model field with one of these names is skipped
     * whatever class declares it.
     */
    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        // Skip all fields that are default to the Sugar superclass
        return "application".equals(fieldAttributes.getName()) || "context".equals(fieldAttributes.getName()) ||
                "database".equals(fieldAttributes.getName()) || "id".equals(fieldAttributes.getName()) || "tableName".equals(fieldAttributes.getName());
    }

}
