/*
 * Returns the customer id held in the com.torvaza.customer.id system property.
 */
package com.torvaza.Customer;

public class Customer {

	public static String getCustomerID() {
		return System.getProperty("com.torvaza.customer.id");
	}
}
