/*
 * Result handed back from processing: a code, either select users or warning, a message, and the
 * nodes still waiting for a handler choice. The node list starts empty and has no setter, so nodes
 * are added to the returned list.
 */
package com.cydanor.camundaex.entity;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 流程处理结果（待选择办理人的节点）
 */
public class ActResult {

	/**
	 * 结果代码
	 */
	public enum EnumCodes {
		/** 需要选择用户 */
		SelectUser,
		/** 警告 */
		Warning
	}

	/** 结果代码 */
	private EnumCodes code;

	/** 结果信息 */
	private String msg;

	/** 待选择办理人的节点 */
	private List<ActNode> actNodes = Lists.newArrayList();

	public ActResult(EnumCodes code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public EnumCodes getCode() {
		return code;
	}

	public void setCode(EnumCodes code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<ActNode> getActNodes() {
		return actNodes;
	}
}
