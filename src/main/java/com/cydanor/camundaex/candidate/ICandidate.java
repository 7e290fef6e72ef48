package com.cydanor.camundaex.candidate;

import com.cydanor.camundaex.entity.ActUser;

import java.util.List;

import org.camunda.bpm.engine.delegate.VariableScope;

/**
 * 候选人处理接口
 */
public interface ICandidate {

	/**
	 * 执行
	 * 
	 * @param variableScope
	 *            会话信息
	 * @param param
	 *            参数
	 * @return
	 */
	List<ActUser> execute(VariableScope variableScope, String param);
}
