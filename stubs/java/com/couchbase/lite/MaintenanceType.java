// Stand-in for Couchbase Lite, whose served builds do not load here: database maintenance tasks.
package com.couchbase.lite;

public enum MaintenanceType {
    /** drops the attachment files no document refers to any more */
    COMPACT
}
