/*
 * Declares an empty public final class with no fields, methods or behavior.
 */
package com.elteren.zebrarelay;

public final class BillingPanel$$ExternalSyntheticBackportWithForwarding0 {}
