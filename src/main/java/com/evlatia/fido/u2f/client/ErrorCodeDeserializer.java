/*
 * Gson adapter that reads a JSON element as an int and turns it into an ErrorCode by looking it up
 * with ErrorCode.getByCode.
 */
package com.evlatia.fido.u2f.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ErrorCodeDeserializer implements JsonDeserializer<ErrorCode> {

	@Override
	public ErrorCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// An element that cannot be read as a number makes getAsInt throw.
		return ErrorCode.getByCode(json.getAsInt());
	}

}
