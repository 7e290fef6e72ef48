/*
 * Serializable id and name pair for handlers and candidates. The no-argument constructor and
 * setters let bean-style tools, such as the JSON conversion used in the tests, build it.
 */
package com.cydanor.camundaex.entity;

import java.io.Serializable;

/**
 * 流程用户（办理人、候选人）
 */
public class ActUser implements Serializable {

	private static final long serialVersionUID = 4270693318271416473L;

	/** 用户ID */
	private String id;

	/** 用户姓名 */
	private String name;

	public ActUser() {
	}

	public ActUser(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
