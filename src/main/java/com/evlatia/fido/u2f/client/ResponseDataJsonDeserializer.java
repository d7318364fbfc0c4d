/*
 * Gson adapter that chooses the concrete payload class by searching the element's JSON text for a
 * key name. It then parses the element as that class.
 */
package com.evlatia.fido.u2f.client;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ResponseDataJsonDeserializer implements JsonDeserializer<ResponseData>
{
	@Override
	public ResponseData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		final String gsonStr = json.toString();

		Class<? extends ResponseData> clazz;
		// Checks run in this order on substrings of the whole text. So a value that merely
		// contains "registrationData" also selects RegisterResponse, ahead of the other two.
		if (gsonStr.contains("registrationData"))
			clazz = RegisterResponse.class;
		else if (gsonStr.contains("signatureData"))
			clazz = SignResponse.class;
		else if (gsonStr.contains("errorCode"))
			clazz = Error.class;
		else
			return null; // none of the three kinds: no response data

		// A fresh Gson, without adapters registered elsewhere, fills the chosen class from its
		// fields.
		return new Gson().fromJson(json, clazz);
	}
}
