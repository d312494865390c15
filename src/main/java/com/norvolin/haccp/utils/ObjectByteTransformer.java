/*
 * Serializes one object graph to a byte array with Java object streams and reads it back.
 * convertFromBytes expects bytes written by an ObjectOutputStream and returns a plain Object that
 * the caller must cast.
 */
package com.norvolin.haccp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns Serializable objects into bytes and back, e.g. to put them into an Intent.
 */
public final class ObjectByteTransformer {

    private ObjectByteTransformer() {
    }

    public static byte[] convertToBytes(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        // This is read only after the try block has closed the stream, so the buffered object data
        // has been flushed into the array.
        return bytes.toByteArray();
    }

    public static Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
