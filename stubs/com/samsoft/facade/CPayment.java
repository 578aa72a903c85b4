/*
 * Stand-in for the money payment service, which is not rebuilt: every payment ends unpaid unless
 * a test's own call has set it to answer paid.
 */
package com.samsoft.facade;

public class CPayment {
	private static boolean sAnswerPaid = false;

	/** For tests only. */
	public static void setAnswerPaid(boolean paid) {
		sAnswerPaid = paid;
	}

	/** Asks the player to pay for the item; true when it was paid. */
	public static boolean pay(String itemId) {
		return sAnswerPaid;
	}
}
