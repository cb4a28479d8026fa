/*
 * Enumerates the cloud vendors a database description can name; AWS is the only one.
 */
package com.calleno.audit.api;

public enum CloudVendor {
    AWS
}
