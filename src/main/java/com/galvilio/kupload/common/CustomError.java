/*
 * Holds an error code and message: the no-argument form uses code "-1" with a default user-error
 * message, and the message-only form uses code "999".
 */
package com.galvilio.kupload.common;

public class CustomError {
	private String strCode = "";
	private String strMessage = "";
	
	public String getErrorCode(){
		return this.strCode;
	}
	
	public String getErrorMessage(){
		return this.strMessage;
	}
	
	public CustomError(){
		this.strCode = "-1";
		this.strMessage = "사용자 에러입니다.";
	}
	
	public CustomError(String message){
		this.strCode = "999";
		this.strMessage = message;
	}
	
	public CustomError(String code, String message){
		this.strCode = code;
		this.strMessage = message;
	}
}
