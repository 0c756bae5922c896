/* Stand-in for Firebase Realtime Database (not served): turns app values into tree nodes and
 * back, by the bean rules the app's data classes are written for. */
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns app values into trees of String, Boolean, Long, Double and key-sorted maps, and back,
 * through getters, setters and fields; reflection failures throw IllegalStateException here, where
 * the real database library throws DatabaseException.
 */
final class BeanMapper {
    private static final String TAG = "BeanMapper";

    // Keys that are small non-negative integers come first, in number order; then the rest as
    // strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer indexA = asIndex(a);
        Integer indexB = asIndex(b);
        if (indexA != null && indexB != null) {
            return indexA.compareTo(indexB);
        }
        if (indexA != null || indexB != null) {
            return indexA != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private BeanMapper() {
    }

    private static Integer asIndex(String key) {
        return key.matches("0|[1-9][0-9]{0,8}") ? Integer.valueOf(key) : null;
    }

    // ---------------------------------------------------------------------------------------------
    // Writing

    /**
     * Whole numbers become Long, other numbers Double, enums their name(). Maps, lists and beans
     * become inner nodes (a list keyed "0".."n-1"); null values and empty nodes are left out.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == (long) number ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Map keys become strings through String.valueOf, whereas the real library rejects
                // a map whose keys are not strings.
                putChild(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(node, String.valueOf(i), list.get(i));
            }
        } else {
            writeBean(value, node);
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    // The properties are the public getters (getX, or isX for booleans) and public fields that
    // carry no @Exclude.
    private static void writeBean(Object bean, TreeMap<String, Object> node) {
        try {
            for (Method method : bean.getClass().getMethods()) {
                String property = propertyOfGetter(method);
                if (property != null) {
                    putChild(node, property, method.invoke(bean));
                }
            }
            for (Field field : bean.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                        && !field.isAnnotationPresent(Exclude.class)) {
                    putChild(node, field.getName(), field.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot serialise " + bean.getClass().getName(), e);
        }
    }

    private static String propertyOfGetter(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class
                || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String name = method.getName();
        String rest;
        if (name.startsWith("get") && name.length() > 3) {
            rest = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            rest = name.substring(2);
        } else {
            return null;
        }
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    // ---------------------------------------------------------------------------------------------
    // Reading

    /** An inner node with keys "0".."n" (at least half of them present) reads as ArrayList, else HashMap. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int maxIndex = -1;
        for (Object key : map.keySet()) {
            Integer index = asIndex((String) key);
            if (index == null) {
                maxIndex = Integer.MAX_VALUE;
                break;
            }
            maxIndex = Math.max(maxIndex, index);
        }
        if (maxIndex < 2 * map.size()) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i <= maxIndex; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    /** Absent data gives null; a bean is built through its no-arg constructor, then its setters or fields. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T fromTree(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        // Only the raw class is seen, so the elements of a list or map stay plain trees, whereas
        // the real library uses a field's generic type to build beans inside them.
        if (type == Object.class || Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            return (T) toPlain(node);
        }
        if (type == String.class) {
            return type.cast(node);
        }
        if (type == Boolean.class || type == boolean.class) {
            return (T) (Boolean) node;
        }
        if (type == Long.class || type == long.class) {
            return (T) Long.valueOf(((Number) node).longValue());
        }
        if (type == Integer.class || type == int.class) {
            return (T) Integer.valueOf(((Number) node).intValue());
        }
        if (type == Double.class || type == double.class) {
            return (T) Double.valueOf(((Number) node).doubleValue());
        }
        if (type == Float.class || type == float.class) {
            return (T) Float.valueOf(((Number) node).floatValue());
        }
        if (type.isEnum()) {
            return (T) Enum.valueOf((Class) type, (String) node);
        }
        return readBean((Map<String, Object>) node, type);
    }

    private static <T> T readBean(Map<String, Object> node, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                readProperty(bean, entry.getKey(), entry.getValue());
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName() + " from the database", e);
        }
    }

    // A public setter without @Exclude wins; otherwise a field of the same name without @Exclude.
    private static void readProperty(Object bean, String property, Object value) throws ReflectiveOperationException {
        String setterName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Exclude.class)) {
                Object converted = fromTree(value, method.getParameterTypes()[0]);
                if (converted != null || !method.getParameterTypes()[0].isPrimitive()) {
                    method.invoke(bean, converted);
                }
                return;
            }
        }
        for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(property);
                if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Exclude.class)) {
                    break;
                }
                // Private fields are set too, whereas the real library reads only public fields.
                field.setAccessible(true);
                field.set(bean, fromTree(value, field.getType()));
                return;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        Log.w(TAG, "No setter or field for '" + property + "' on " + bean.getClass().getName() + ", ignored");
    }
}
