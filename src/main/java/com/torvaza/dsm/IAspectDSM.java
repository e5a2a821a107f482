/*
 * Declares an interface type with no members; implementing it adds no methods.
 */
package com.torvaza.dsm;

public interface IAspectDSM {

}
