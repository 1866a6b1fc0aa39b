/*
 * Three possible outcomes for an operation: OK, ERROR and NO_RESULT.
 */
package com.melnerio.android.data;

public enum Status {
	OK,
	ERROR,
	NO_RESULT,
}
