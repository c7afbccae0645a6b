package com.mivanor.wisepad.sdk.data;

import java.util.ArrayList;

/**
 * <h1>CashSaleTrxDetailsResponseData class</h1>
 * This class populates cash sale information response data
 * <br>
 */
public class CashSaleTrxDetailsResponseData extends MSDataStore {
	
	/**
	 * The fixed version id keeps serialized forms compatible across field changes that
	 * serialization tolerates.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The field shares its element type's name. Java reads CashSaleData as the type in type
	 * positions and as this field in expressions.
	 */
	private ArrayList<CashSaleData> CashSaleData = new ArrayList<CashSaleData>();

	public ArrayList<CashSaleData> getCashSaleData() {
		return CashSaleData;
	}

	public void setCashSaleData(ArrayList<CashSaleData> cashSaleData) {
		CashSaleData = cashSaleData;
	}
	

}
