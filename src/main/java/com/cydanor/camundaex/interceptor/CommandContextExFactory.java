/*
 * Factory that makes the engine build CommandContextEx, so the contexts it creates hand out the
 * extension managers.
 */
package com.cydanor.camundaex.interceptor;

import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandContextFactory;

/**
 * 扩展命令上下文工厂
 */
public class CommandContextExFactory extends CommandContextFactory {
	
	@Override
	public CommandContext createCommandContext() {
		return new CommandContextEx(processEngineConfiguration);
	}
}
