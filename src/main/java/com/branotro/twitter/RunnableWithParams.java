/*
 * Runnable holding one string for subclasses; its own run does nothing.
 */
package com.branotro.twitter;

public class RunnableWithParams implements Runnable {
	protected String m_Param1;

	public RunnableWithParams(String parameter1) {
		m_Param1 = parameter1;
	}

	public void run() {
	}
}
