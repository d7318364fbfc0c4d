/*
 * Gson model of a facets document whose "ids" array fills idList; @Keep preserves these fields
 * from shrinking.
 */
package com.evlatia.fido.u2f.facet;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class TrustedFacets {
    Version version;
    @SerializedName("ids")
    List<String> idList;

}
