/*
 * Checked exception carrying an optional message and an optional cause.
 */
package com.evvirio.fix;

public class FixCommException extends Exception {

	public FixCommException(){
	}
	
	public FixCommException(String str){
		super(str);
	}

	/**
	 * Takes the cause's message as its own, so passing null throws NullPointerException.
	 */
	public FixCommException(Throwable e){
		super(e.getMessage(),e);
	}

	public FixCommException(String msg,Throwable e){
		super(msg,e);
	}
}
