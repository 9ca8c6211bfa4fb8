/*
 * Unchecked, so a rejected transition needs no declared catch.
 */
package com.dalsavio.da.state;

public class StateException extends RuntimeException{

	public StateException(String s) {
		super(s);
	}

}
