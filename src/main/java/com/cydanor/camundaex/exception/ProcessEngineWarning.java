/*
 * Unchecked exception carrying only a message; raised here when a task node has no assignee.
 */
package com.cydanor.camundaex.exception;

/**
 * 流程引擎警告。
 *
 */
public class ProcessEngineWarning extends RuntimeException {

	private static final long serialVersionUID = -5009666631620270543L;

	public ProcessEngineWarning(String message){
		super(message);
	}
}
