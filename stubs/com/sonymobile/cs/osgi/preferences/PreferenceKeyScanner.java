// Stand-in for the maker's preferences library: finds the preference keys a class declares.
package com.sonymobile.cs.osgi.preferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the static {@link PreferenceKey} fields of a class.
 */
public class PreferenceKeyScanner {

    private final Class<?> aClass;

    /**
     * Creates a scanner of the given class.
     *
     * @param pClass the class that declares the keys
     */
    public PreferenceKeyScanner(Class<?> pClass) {
        aClass = pClass;
    }

    /**
     * @return the keys in the static fields of the class
     * @throws IllegalAccessException if a field cannot be read
     */
    public List<PreferenceKey<?>> getList() throws IllegalAccessException {
        List<PreferenceKey<?>> vList = new ArrayList<>();
        for (Field vField : aClass.getDeclaredFields()) {
            if (Modifier.isStatic(vField.getModifiers()) && PreferenceKey.class.isAssignableFrom(vField.getType())) {
                vList.add((PreferenceKey<?>) vField.get(null));
            }
        }
        return vList;
    }
}
