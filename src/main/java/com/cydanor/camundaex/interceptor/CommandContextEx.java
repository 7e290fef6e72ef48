/*
 * Command context whose manager getters return extension session types in place of the engine's
 * own. The execution, historic activity instance and user operation log managers are each looked
 * up through getSession with an extension class. Commands that ask this context for those managers
 * therefore get the extension implementations, as long as a session for each class can be
 * resolved.
 */
package com.cydanor.camundaex.interceptor;

import com.cydanor.camundaex.entity.ExecutionExManager;
import com.cydanor.camundaex.entity.HistoricActivityInstanceExManager;
import com.cydanor.camundaex.entity.UserOperationLogExManager;

import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.cfg.TransactionContextFactory;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionManager;
import org.camunda.bpm.engine.impl.persistence.entity.HistoricActivityInstanceManager;
import org.camunda.bpm.engine.impl.persistence.entity.UserOperationLogManager;

/**
 * 扩展命令上下文
 */
public class CommandContextEx extends CommandContext {
	
	public CommandContextEx(ProcessEngineConfigurationImpl processEngineConfiguration) {
	    // Takes the transaction context factory from the configuration, so both constructors reach
	    // the same superclass setup.
	    this(processEngineConfiguration, processEngineConfiguration.getTransactionContextFactory());
	}

	public CommandContextEx(ProcessEngineConfigurationImpl processEngineConfiguration, TransactionContextFactory transactionContextFactory) {
		super(processEngineConfiguration, transactionContextFactory);
	}

	/***********************
	 * 添加拓展接口
	 ***********************/
	@Override
	public ExecutionManager getExecutionManager() {
		return getSession(ExecutionExManager.class);
	}
	
	/**
	 * 拓展操作审计日志
	 * @return
	 */
	public UserOperationLogManager getOperationLogManager(){
		return getSession(UserOperationLogExManager.class);
	}
	
	@Override
	public HistoricActivityInstanceManager getHistoricActivityInstanceManager() {
		return getSession(HistoricActivityInstanceExManager.class);
	}
}
