/*
 * Holds the number a custom dialler call test uses, stored and returned as given.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public class CustomDiallerCallTest extends BaseTest
{
	private String mNumber;
	
	public CustomDiallerCallTest()
	{
		
	}
	
	public String getNumber() {
		return mNumber;
	}
	
	public void setNumber(String number) {
		this.mNumber = number;
	}
}
