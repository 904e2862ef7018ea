// Stand-in for the framework's serializer: Java serialization.
package com.dranenex.serialize.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtil {

	public static byte[] serialize(Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		return bytes.toByteArray();
	}

	public static <T> T deserialize(byte[] data, Class<T> cls) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return cls.cast(in.readObject());
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
