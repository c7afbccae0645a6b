/*
 * Pairs a list of PreAuthData results with the inherited status fields. The list is null until it
 * is set, and the getter returns the stored list itself.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class PreauthTransactionDetailsResponsedata extends MSDataStore implements
		Serializable {

	private ArrayList<PreAuthData> PreauthTxtResultData;

	public ArrayList<PreAuthData> getPreauthTxtResultData() {
		return PreauthTxtResultData;
	}

	public void setPreauthTxtResultData(
			ArrayList<PreAuthData> preauthTxtResultData) {
		PreauthTxtResultData = preauthTxtResultData;
	}

}
