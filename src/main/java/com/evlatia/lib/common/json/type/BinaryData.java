/*
 * Wraps a byte array that Gson writes and reads as a single base64 string through the nested
 * Adapter, which the @JsonAdapter annotation selects for every BinaryData field.
 */
package com.evlatia.lib.common.json.type;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Bytes carried in JSON as a base64 string (challenges, signatures, certificates).
 */
@JsonAdapter(BinaryData.Adapter.class)
public class BinaryData {

    private byte[] bytes;

    public BinaryData() {
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public JsonElement toJsonElement() {
        return new JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    static class Adapter extends TypeAdapter<BinaryData> {

        @Override
        public void write(JsonWriter out, BinaryData value) throws IOException {
            // A missing object and an object whose bytes were never set both become JSON null
            // rather than an encoding of no bytes.
            if (value == null || value.bytes == null) {
                out.nullValue();
            } else {
                out.value(Base64.encodeToString(value.bytes, Base64.NO_WRAP));
            }
        }

        @Override
        public BinaryData read(JsonReader in) throws IOException {
            // JSON null reads back as a null BinaryData, not as an instance with null bytes.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            BinaryData binaryData = new BinaryData();
            // DEFAULT decoding accepts input containing line breaks, while writing uses NO_WRAP,
            // so written values are one line with no trailing newline.
            binaryData.bytes = Base64.decode(in.nextString(), Base64.DEFAULT);
            return binaryData;
        }
    }
}
