// Part of the stand-in for the Firebase Realtime Database (firebase-database): the JSON tree
// (maps of String, Long, Double, Boolean; a node is never changed once stored) and its value conversions.
package com.google.firebase.database;

import java.lang.reflect.*;
import java.util.*;

final class Values {
    private Values() {}

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(checkKey(s));
        return out.toArray(new String[0]);
    }

    static String join(String base, String rel) {
        String r = String.join("/", split(rel));
        return base.isEmpty() ? r : r.isEmpty() ? base : base + "/" + r;
    }

    static String checkKey(String k) {
        for (char c : k.toCharArray())
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127)
                throw new DatabaseException("Invalid key or path segment \"" + k + "\": it may not contain . # $ [ ] / or control characters");
        return k;
    }

    static Object at(Object node, String path) {
        for (String s : split(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** A copy of node with value at path (null removes); maps left empty disappear. */
    static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> m = node instanceof Map ? new HashMap<>(cast(node)) : new HashMap<>();
        Object c = put(m.get(path[i]), path, i + 1, value);
        if (c == null) m.remove(path[i]); else m.put(path[i], c);
        return m.isEmpty() ? null : m;
    }

    /** What a write stores: whole numbers as Long, ServerValue.TIMESTAMP as the time now, no nulls or empty maps. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new DatabaseException("NaN and infinite numbers can't be stored");
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            // This uses the device clock, where Firebase fills in the server's time. Other maps
            // with a .sv or .priority key fail checkKey below, but Firebase reads them as server
            // values or priorities.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return System.currentTimeMillis();
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Map keys must be strings, not " + e.getKey());
                Object c = normalize(e.getValue());
                if (c != null) out.put(checkKey((String) e.getKey()), c);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof List) {
            Map<String, Object> out = new HashMap<>();
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) { Object c = normalize(l.get(i)); if (c != null) out.put(String.valueOf(i), c); }
            return out.isEmpty() ? null : out;
        }
        // Plain objects end up here. Firebase stores them through their getters and public fields,
        // but this stub rejects them.
        throw new DatabaseException("Can't store a value of type " + v.getClass().getName()
                + " (this stand-in takes maps, lists, strings, numbers and booleans)");
    }

    static Map<String, Object> copy(Map<?, ?> m) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet())
            out.put((String) e.getKey(), e.getValue() instanceof Map ? copy((Map<?, ?>) e.getValue()) : e.getValue());
        return out;
    }

    /** Child keys in the database's order: 32-bit integer keys first by number, then the rest as strings. */
    static List<String> keys(Object v) {
        List<String> k = v instanceof Map ? new ArrayList<>(cast(v).keySet()) : new ArrayList<>();
        k.sort(Values::compareKeys);
        return k;
    }

    static int compareKeys(String a, String b) {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(k);
        return n == (int) n ? (int) n : null;
    }

    /** Order of values for orderByChild: missing, false, true, numbers, strings, maps. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object m) { return (Map<String, Object>) m; }

    @SuppressWarnings("unchecked")
    static <T> T as(Object v, Class<T> c) { return (T) convert(v, c); }

    static Object convert(Object v, Type type) {
        if (v == null) return null;
        if (type instanceof WildcardType) return convert(v, ((WildcardType) type).getUpperBounds()[0]);
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // The declared key type is ignored and keys stay Strings; Firebase accepts only
            // String-keyed Map types and throws for others.
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : map(v, raw).entrySet()) out.put(e.getKey(), convert(e.getValue(), args[1]));
                return out;
            }
            if (Collection.class.isAssignableFrom(raw)) return list(v, args[0]);
            return convert(v, raw);
        }
        if (!(type instanceof Class)) throw new DatabaseException("Can't convert to the type " + type);
        Class<?> c = box((Class<?>) type);
        if (c == Object.class) return v instanceof Map ? copy((Map<?, ?>) v) : v;
        if (c == String.class || c == Boolean.class) {
            if (c.isInstance(v)) return v;
            throw failed(v, c);
        }
        if (Number.class.isAssignableFrom(c)) {
            if (!(v instanceof Number)) throw failed(v, c);
            Number n = (Number) v;
            double d = n.doubleValue();
            if (c == Double.class) return d;
            if (c == Float.class) return n.floatValue();
            if (c == Long.class && (v instanceof Long || d >= Long.MIN_VALUE && d <= Long.MAX_VALUE)) return n.longValue();
            if (c == Integer.class && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) return n.intValue();
            throw new DatabaseException("Numeric value " + v + " is out of range for " + c.getSimpleName());
        }
        if (Map.class.isAssignableFrom(c)) return copy(map(v, c));
        if (Collection.class.isAssignableFrom(c)) return list(v, Object.class);
        // Enums reach this call and fail because a stored string is not a Map; Firebase maps the
        // string to the enum constant of that name.
        return bean(v, c);
    }

    private static DatabaseException failed(Object v, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getSimpleName());
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        throw new DatabaseException("Can't convert to the type " + c);
    }

    private static Map<String, Object> map(Object v, Class<?> c) {
        if (v instanceof Map) return cast(v);
        throw new DatabaseException("Expected a Map while deserializing, but got a " + v.getClass() + " (wanted " + c.getName() + ")");
    }

    private static List<Object> list(Object v, Type item) {
        Map<String, Object> m = map(v, List.class);
        int max = -1;
        for (String k : m.keySet()) {
            if (!k.matches("0|[1-9][0-9]{0,8}")) throw new DatabaseException("Expected a List while deserializing, but got a map with key " + k);
            max = Math.max(max, Integer.parseInt(k));
        }
        List<Object> out = new ArrayList<>();
        for (int i = 0; i <= max; i++) out.add(convert(m.get(String.valueOf(i)), item));
        return out;
    }

    /** A class built through its no-argument constructor, its properties set through setters or fields. */
    private static Object bean(Object v, Class<?> c) {
        if (!(v instanceof Map)) throw new DatabaseException("Can't convert object of type " + v.getClass().getName() + " to type " + c.getName());
        Object o;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            o = k.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + c.getName() + ": " + e);
        }
        Set<String> props = new HashSet<>();
        Map<String, Method> setters = new HashMap<>();
        // Annotations such as @PropertyName and @Exclude are ignored here, unlike Firebase's
        // mapper, which renames or skips those properties.
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName(), p = null;
            if (m.getParameterCount() == 0 && n.startsWith("get") && n.length() > 3) p = n.substring(3);
            else if (m.getParameterCount() == 0 && n.startsWith("is") && n.length() > 2 && box(m.getReturnType()) == Boolean.class) p = n.substring(2);
            else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3) setters.put(decap(p = n.substring(3)), m);
            if (p != null) props.add(decap(p));
        }
        for (Field f : c.getFields()) if (!Modifier.isStatic(f.getModifiers())) props.add(f.getName());
        for (Map.Entry<String, Object> e : cast(v).entrySet()) {
            String p = e.getKey();
            if (!props.contains(p)) continue;
            try {
                Method s = setters.get(p);
                if (s != null) { s.invoke(o, convert(e.getValue(), s.getGenericParameterTypes()[0])); continue; }
                Field f = field(c, p);
                if (f == null) continue;
                f.setAccessible(true);
                f.set(o, convert(e.getValue(), f.getGenericType()));
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not set " + p + " on " + c.getName() + ": " + ex);
            }
        }
        return o;
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) return f;
        return null;
    }

    private static String decap(String s) { return Character.toLowerCase(s.charAt(0)) + s.substring(1); }
}
