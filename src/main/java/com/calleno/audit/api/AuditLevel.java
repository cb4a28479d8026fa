/*
 * Names the audit level a caller can request; AUDIT_ALL is its sole constant.
 */
package com.calleno.audit.api;

public enum AuditLevel {
    AUDIT_ALL
}
