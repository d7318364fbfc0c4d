/*
 * Empty type with no fields; it types TrustedFacets.version.
 */
package com.evlatia.fido.u2f.facet;

public class Version {
}
