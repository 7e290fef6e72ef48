/*
 * Describes one process node for picking handlers or rollback targets: its task definition key and
 * name, and whether one or several users may be chosen. It also holds the users offered, the users
 * picked and the ids of excluded nodes. users and excNodes start empty and non-null, while
 * assignees stays null until it is set.
 */
package com.cydanor.camundaex.entity;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * 流程节点（选择办理人、退回节点）
 */
public class ActNode {

	/**
	 * 节点的办理人选择方式
	 */
	public enum EnumTypes {
		/** 单选 */
		SingleSelect,
		/** 多选（多实例、候选人） */
		MultiSelect
	}

	/** 节点ID（任务定义KEY） */
	private String id;

	/** 节点名称 */
	private String name;

	/** 选择方式 */
	private EnumTypes type;

	/** 可选用户 */
	private List<ActUser> users = Lists.newArrayList();

	/** 已选办理人 */
	private List<ActUser> assignees;

	/** 互斥节点ID */
	private Set<String> excNodes = Sets.newHashSet();

	public ActNode(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public EnumTypes getType() {
		return type;
	}

	public void setType(EnumTypes type) {
		this.type = type;
	}

	public List<ActUser> getUsers() {
		return users;
	}

	public void setUsers(List<ActUser> users) {
		this.users = users;
	}

	public List<ActUser> getAssignees() {
		return assignees;
	}

	public void setAssignees(List<ActUser> assignees) {
		this.assignees = assignees;
	}

	/**
	 * There is no setter, so callers fill the returned live set in place.
	 */
	public Set<String> getExcNodes() {
		return excNodes;
	}
}
