/*
 * Candidate source whose parameter is itself the candidate list: param is parsed with fastjson as
 * a JSON array of ActUser objects, and the variable scope is not used.
 */
package com.cydanor.camundaex.candidate.impl;

import com.alibaba.fastjson.JSONArray;
import com.cydanor.camundaex.candidate.ICandidate;
import com.cydanor.camundaex.entity.ActUser;

import java.util.List;

import org.camunda.bpm.engine.delegate.VariableScope;

/**
 * 配置候选人处理实例
 */
public class CfgCandidate implements ICandidate {

	/**
	 * 执行
	 * 
	 * @param variableScope
	 * @param param
	 * @return
	 */
	@Override
	public List<ActUser> execute(VariableScope variableScope, String param) {
		List<ActUser> actUsers = JSONArray.parseArray(param, ActUser.class);
		return actUsers;
	}
}
