/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.draritia.pppbase;

public abstract class AbstractBase2 {
}
