/*
	Stand-in for the original imaging library's exception, written for this project.
*/
package com.sun.jimi.core;

public class JimiException extends Exception
{
	public JimiException(String message)
	{
		super(message);
	}
}
