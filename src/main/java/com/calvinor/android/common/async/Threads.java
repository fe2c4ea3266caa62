/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.calvinor.android.common.async;

public final class Threads {
}
