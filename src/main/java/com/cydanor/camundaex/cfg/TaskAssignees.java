/*
 * Holds per-thread assignment state: a create flag, a route flag, an ActResult and a list of
 * ActNode values. Each is kept in its own ThreadLocal, so callers on different threads never see
 * each other's values. Static setters and getters let code pass this data along without adding it
 * to method arguments. Pooled threads keep the values until restore runs.
 */
package com.cydanor.camundaex.cfg;

import com.cydanor.camundaex.entity.ActNode;
import com.cydanor.camundaex.entity.ActResult;

import java.util.List;

/**
 * 任务分配者信息类
 */
public abstract class TaskAssignees {

	private static ThreadLocal<Boolean> createFlagThreadLocal = new ThreadLocal<Boolean>();

	private static ThreadLocal<Boolean> routeFlagThreadLocal = new ThreadLocal<Boolean>();

	private static ThreadLocal<ActResult> assigneeInfoThreadLocal = new ThreadLocal<ActResult>();

	private static ThreadLocal<List<ActNode>> assigneeListThreadLocal = new ThreadLocal<List<ActNode>>();

	/**
	 * 设置拟任务信息
	 * 
	 * @param actResult
	 */
	public static void setActNodeAssigneInfo(ActResult actResult) {
		assigneeInfoThreadLocal.set(actResult);
	}

	/**
	 * 取得任务信息
	 * 
	 * @return
	 */
	public static ActResult getActNodeAssigneInfo() {
		return assigneeInfoThreadLocal.get();
	}

	/**
	 * 设置路由标志
	 * 
	 * @param routeFlag
	 */
	public static void setRouteFlag(boolean routeFlag) {
		routeFlagThreadLocal.set(routeFlag);
	}

	/**
	 * 取得路由标志
	 * 
	 * @return
	 */
	public static boolean getRouteFlag() {
		// An unset flag reads as false rather than null, so callers get a boolean before any
		// setter has run.
		return routeFlagThreadLocal.get() == null ? false : routeFlagThreadLocal.get().booleanValue();
	}

	/**
	 * 设置生成标志
	 */
	public static void setCreateFlag(boolean createFlag) {
		createFlagThreadLocal.set(createFlag);
	}

	/**
	 * 获取生成标志
	 * 
	 * @return
	 */
	public static boolean getCreateFlag() {
		return createFlagThreadLocal.get() == null ? false : createFlagThreadLocal.get().booleanValue();
	}

	/**
	 * 取得名单列表
	 * 
	 * @return
	 */
	public static List<ActNode> getAssigneeList() {
		return assigneeListThreadLocal.get();
	}

	/**
	 * 设置名单列表
	 * 
	 * @param assigneeList
	 */
	public static void setAssigneeList(List<ActNode> assigneeList) {
		assigneeListThreadLocal.set(assigneeList);
	}

	/**
	 * 还原对象
	 */
	public static void restore() {
		// Flags become false and objects null rather than being removed; the getters return the
		// same results either way.
		createFlagThreadLocal.set(false);
		routeFlagThreadLocal.set(false);
		assigneeInfoThreadLocal.set(null);
		assigneeListThreadLocal.set(null);
	}

}
