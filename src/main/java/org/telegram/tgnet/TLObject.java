/*
 * Turns API objects into bytes and back by reflection. serializeToStream writes the constructor id
 * and then each field from the cached per-class field list; fromConstructor looks the id up in a
 * table built at class load, creates that class and lets readParams read the same fields in the
 * same order. Values go through writeValue and readValue, which recurse into nested objects and
 * lists, so both sides must agree field for field. getObjectSize and deepCopy both run a full
 * serialization, and deepCopy follows it with a read through a caller-given deserializer.
 */
package org.telegram.tgnet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.telegram.tgnet.tl.TL_bots;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stats;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;

/**
 * Base of every object of the server API. An object is written as its constructor id followed by
 * its fields; readParams reads the fields back after the id was read.
 *
 * Constructor ids are this project's own: the CRC32 of the type's name inside its holder class
 * ("TLRPC.User", "TL_iv.textPlain"). Fields are written class by class from the top base down,
 * in name order within a class: int as int32, long as int64, boolean as bool, double, float,
 * String and byte[] as TL bytes behind a presence bool, TLObject as its constructor and fields
 * (NULL_CONSTRUCTOR for null), ArrayList as a vector of its element type.
 */
public class TLObject {

    /**
     * Reads an object's fields after the caller has already taken its constructor id from the
     * stream.
     */
    public interface TLDeserializer<T extends TLObject> {
        T deserialize(InputSerializedData stream, int constructor, boolean exception);
    }

    public static final int NULL_CONSTRUCTOR = nameId("null");
    public static final int VECTOR_CONSTRUCTOR = nameId("vector");

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final HashMap<Integer, Class<? extends TLObject>> constructors = new HashMap<>();
    /**
     * Per-class field lists built on first use by fields; two threads using a class for the first
     * time at once may both build the same list.
     */
    private static final ConcurrentHashMap<Class<?>, Field[]> fieldsCache = new ConcurrentHashMap<>();

    static {
        // Only concrete classes declared directly inside these holders are registered, so
        // fromConstructor rejects the id of any other class. If two names hash to the same id, the
        // class registered later replaces the earlier one.
        Class<?>[] holders = {TLRPC.class, TL_iv.class, TL_keyboard.class, TL_stars.class, TL_wallet.class,
                TL_bots.class, TL_stats.class, TL_stories.class, TL_toncenter.class, TL_update.class};
        for (Class<?> holder : holders) {
            for (Class<?> c : holder.getDeclaredClasses()) {
                if (TLObject.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                    constructors.put(constructorOf(c), c.asSubclass(TLObject.class));
                }
            }
        }
    }

    private static int nameId(String name) {
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    static int constructorOf(Class<?> c) {
        String name = c.getName();
        // Example: org.telegram.tgnet.TLRPC$User keeps "TLRPC$User" after the last dot and becomes
        // "TLRPC.User", whose CRC32 is the id.
        return nameId(name.substring(name.lastIndexOf('.') + 1).replace('$', '.'));
    }

    public int getConstructor() {
        return constructorOf(getClass());
    }

    public void serializeToStream(OutputSerializedData stream) {
        stream.writeInt32(getConstructor());
        for (Field f : fields(getClass())) {
            try {
                writeValue(stream, f.get(this), f.getType(), f.getGenericType());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads fields only; the constructor id must already have been consumed.
     */
    public void readParams(InputSerializedData stream, boolean exception) {
        for (Field f : fields(getClass())) {
            try {
                f.set(this, readValue(stream, f.getType(), f.getGenericType(), exception));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Measures by serializing the whole object into a scratch buffer, so it costs as much as a
     * full write.
     */
    public int getObjectSize() {
        SerializedData data = new SerializedData(64);
        serializeToStream(data);
        int size = data.length();
        data.cleanup();
        return size;
    }

    /** Copies by writing the object and reading it back through the type's deserializer. */
    public static <T extends TLObject> T deepCopy(T object, TLDeserializer<T> deserializer) {
        if (object == null) {
            return null;
        }
        SerializedData data = new SerializedData(object.getObjectSize());
        object.serializeToStream(data);
        SerializedData in = new SerializedData(data.toByteArray());
        // The constructor id is read here and passed on, since deserializers expect the stream to
        // start at the fields.
        T copy = deserializer.deserialize(in, in.readInt32(true), true);
        data.cleanup();
        in.cleanup();
        return copy;
    }

    /**
     * Creates the object a constructor id names and reads its fields, if it is a {@code base}.
     * Unknown ids throw when {@code exception} is set and give null otherwise.
     */
    public static <T extends TLObject> T fromConstructor(Class<T> base, InputSerializedData stream, int constructor, boolean exception) {
        // The null id gives null for any base, even with exception set.
        if (constructor == NULL_CONSTRUCTOR) {
            return null;
        }
        Class<? extends TLObject> c = constructors.get(constructor);
        // An id whose class is not a base also counts as unknown, so a reader expecting one type
        // never receives another.
        if (c == null || !base.isAssignableFrom(c)) {
            if (exception) {
                throw new RuntimeException(String.format("can't parse magic %x in %s", constructor, base.getSimpleName()));
            }
            return null;
        }
        T result;
        try {
            // The class needs a no-argument constructor that reflection can call; failures surface
            // as RuntimeException.
            result = base.cast(c.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        result.readParams(stream, exception);
        return result;
    }

    private static Field[] fields(Class<?> c) {
        Field[] cached = fieldsCache.get(c);
        if (cached != null) {
            return cached;
        }
        ArrayList<Field> list = new ArrayList<>();
        // Base-class fields come first, recursively, so a subclass's bytes start with its parent's
        // layout.
        if (c.getSuperclass() != null && TLObject.class.isAssignableFrom(c.getSuperclass())) {
            list.addAll(Arrays.asList(fields(c.getSuperclass())));
        }
        Field[] own = c.getDeclaredFields();
        // Sorting by name fixes the order regardless of declaration order; renaming a field can
        // move it and change the byte layout.
        Arrays.sort(own, Comparator.comparing(Field::getName));
        for (Field f : own) {
            int m = f.getModifiers();
            // Static, transient and synthetic fields, and fields of types isSerializable rejects,
            // are left out of both writing and reading.
            if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !isSerializable(f.getType())) {
                continue;
            }
            f.setAccessible(true);
            list.add(f);
        }
        cached = list.toArray(new Field[0]);
        fieldsCache.put(c, cached);
        return cached;
    }

    private static boolean isSerializable(Class<?> t) {
        // Boxed Boolean and Double are not accepted here, so fields of those types are skipped,
        // while writeValue and readValue still handle them as list elements.
        return t.isPrimitive() || t == String.class || t == byte[].class || t == ArrayList.class
                || t == Integer.class || t == Long.class || TLObject.class.isAssignableFrom(t);
    }

    private static void writeValue(OutputSerializedData stream, Object value, Class<?> type, Type generic) {
        if (type == int.class || type == Integer.class) {
            // A null Integer or Long is written as 0 and reads back as 0, not null.
            stream.writeInt32(value == null ? 0 : (Integer) value);
        } else if (type == long.class || type == Long.class) {
            stream.writeInt64(value == null ? 0L : (Long) value);
        } else if (type == boolean.class || type == Boolean.class) {
            stream.writeBool((Boolean) value);
        } else if (type == double.class || type == Double.class) {
            stream.writeDouble((Double) value);
        } else if (type == float.class) {
            stream.writeFloat((Float) value);
        } else if (type == short.class || type == byte.class || type == char.class) {
            stream.writeInt32(type == char.class ? (Character) value : ((Number) value).intValue());
        } else if (TLObject.class.isAssignableFrom(type)) {
            if (value == null) {
                stream.writeInt32(NULL_CONSTRUCTOR);
            } else {
                ((TLObject) value).serializeToStream(stream);
            }
        } else {
            // Strings, byte arrays and lists carry a presence bool, so null survives the round
            // trip; nested objects use NULL_CONSTRUCTOR instead.
            stream.writeBool(value != null);
            if (value == null) {
                return;
            }
            if (type == String.class) {
                stream.writeString((String) value);
            } else if (type == byte[].class) {
                stream.writeByteArray((byte[]) value);
            } else {
                ArrayList<?> list = (ArrayList<?>) value;
                Class<?> element = elementType(generic);
                stream.writeInt32(VECTOR_CONSTRUCTOR);
                stream.writeInt32(list.size());
                for (Object o : list) {
                    // Elements are passed no generic type, so a list nested in a list treats its
                    // elements as TLObject.
                    writeValue(stream, o, element, null);
                }
            }
        }
    }

    private static Object readValue(InputSerializedData stream, Class<?> type, Type generic, boolean exception) {
        if (type == int.class || type == Integer.class) {
            return stream.readInt32(exception);
        } else if (type == long.class || type == Long.class) {
            return stream.readInt64(exception);
        } else if (type == boolean.class || type == Boolean.class) {
            return stream.readBool(exception);
        } else if (type == double.class || type == Double.class) {
            return stream.readDouble(exception);
        } else if (type == float.class) {
            return stream.readFloat(exception);
        } else if (type == short.class) {
            return (short) stream.readInt32(exception);
        } else if (type == byte.class) {
            return (byte) stream.readInt32(exception);
        } else if (type == char.class) {
            return (char) stream.readInt32(exception);
        } else if (TLObject.class.isAssignableFrom(type)) {
            return fromConstructor(type.asSubclass(TLObject.class), stream, stream.readInt32(exception), exception);
        }
        // Must follow the same branch order as writeValue, since only strings, byte arrays and
        // lists carry the presence bool.
        if (!stream.readBool(exception)) {
            return null;
        }
        if (type == String.class) {
            return stream.readString(exception);
        } else if (type == byte[].class) {
            return stream.readByteArray(exception);
        }
        int magic = stream.readInt32(exception);
        if (magic != VECTOR_CONSTRUCTOR) {
            if (exception) {
                throw new RuntimeException(String.format("wrong Vector magic, got %x", magic));
            }
            return new ArrayList<>();
        }
        Class<?> element = elementType(generic);
        int count = stream.readInt32(exception);
        // The preallocation is capped at 4096 so a corrupt count does not reserve a huge array; a
        // negative count gives an empty list.
        ArrayList<Object> list = new ArrayList<>(Math.max(0, Math.min(count, 4096)));
        for (int i = 0; i < count; i++) {
            list.add(readValue(stream, element, null, exception));
        }
        return list;
    }

    private static Class<?> elementType(Type generic) {
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        // Raw lists and wildcard or type-variable arguments fall back to TLObject, so their
        // elements are read by constructor id.
        return TLObject.class;
    }
}
