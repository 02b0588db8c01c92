// Stands in for the app store's billing service, which is not part of this build. It answers
// unpaid for every product; only a test's own call to setPaidForTest marks a product paid.
package com.example.billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingService {

	private static final Set<String> paidProducts = new HashSet<String>();

	private BillingService() {
	}

	/**
	 * Asks the store to buy the product. True only when the product has been paid for.
	 */
	public static synchronized boolean purchase(String product) {
		return paidProducts.contains(product);
	}

	/**
	 * For tests only: marks the product paid (or unpaid again) for the purchases that follow.
	 */
	public static synchronized void setPaidForTest(String product, boolean paid) {
		if (paid) {
			paidProducts.add(product);
		} else {
			paidProducts.remove(product);
		}
	}
}
