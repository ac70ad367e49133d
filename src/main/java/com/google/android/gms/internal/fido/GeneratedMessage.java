/*
 * Base of the message types. Bytes come from Java serialization of the whole object and are read
 * back the same way, so every field of a subclass must be Serializable. A static map keeps one
 * default instance per class, and static helpers supply list fields and message info for the
 * subclasses.
 */
package com.google.android.gms.internal.fido;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base of the messages; their bytes are their Java serialised form. */
public abstract class GeneratedMessage implements ProtoMessage, Serializable {
    private static final Map<Class<?>, GeneratedMessage> defaultInstances = new ConcurrentHashMap<>();

    /** 3 = message info, 4 = new empty instance, 5 = new builder. */
    protected abstract Object dynamicMethod(int method, Object arg, Object extraArg);

    static void registerDefaultInstance(Class<?> type, GeneratedMessage defaultInstance) {
        // A second registration for the same class replaces the earlier default.
        defaultInstances.put(type, defaultInstance);
    }

    static ProtoList emptyProtoList() {
        return ProtoList.EMPTY;
    }

    static ProtoList mutableCopy(ProtoList list) {
        // The copy is a new mutable list, and the source list keeps its own flag and elements.
        return new ProtoList(list, true);
    }

    static Object newMessageInfo(GeneratedMessage defaultInstance, String info, Object[] objects) {
        return new Object[]{defaultInstance, info, objects};
    }

    @Override
    public final byte[] getBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            // A field that is not Serializable makes writeObject throw NotSerializableException,
            // which is rethrown here unchecked.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    static GeneratedMessage parseFrom(byte[] bytes) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // A stream that holds some other object fails this cast with ClassCastException;
            // FlagStorage.load catches that.
            return (GeneratedMessage) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
