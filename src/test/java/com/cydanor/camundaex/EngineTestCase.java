/*
 * Shared base for engine tests. The first class to run builds one in-memory H2 engine from the
 * extended configuration and deploys six models in one deployment. The engine and its extended
 * task service are kept in static fields that later test classes reuse. Helpers start processes as
 * applicant zhangsan under the create flag, start the assign model with a chosen assign class and
 * user list, and look tasks up by instance and task definition key. TaskAssignees.restore is
 * called after every test.
 */
package com.cydanor.camundaex;

import com.alibaba.fastjson.JSON;
import com.cydanor.camundaex.cfg.StandaloneProcessEngineConfigurationEx;
import com.cydanor.camundaex.cfg.TaskAssignees;
import com.cydanor.camundaex.cfg.TaskServiceExImpl;
import com.cydanor.camundaex.entity.ActUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.task.Task;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * 测试共用：以扩展配置建立的引擎（全部测试共用一个），部署测试模型
 */
public abstract class EngineTestCase {

	protected static ProcessEngine engine;

	protected static TaskServiceExImpl taskService;

	@BeforeClass
	public static void buildEngine() {
		// @BeforeClass runs once per subclass, and this null check makes the build and deployment
		// happen only once per JVM.
		if (engine == null) {
			engine = new StandaloneProcessEngineConfigurationEx()
					.setJdbcUrl("jdbc:h2:mem:camundaex-test")
					.setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
					.setHistory(ProcessEngineConfiguration.HISTORY_FULL)
					.buildProcessEngine();
			engine.getRepositoryService().createDeployment()
					.addClasspathResource("leave.bpmn").addClasspathResource("assign.bpmn")
					.addClasspathResource("countersign.bpmn").addClasspathResource("route.bpmn")
					.addClasspathResource("parallel.bpmn").addClasspathResource("loop.bpmn").deploy();
			// This cast holds only because the extended configuration puts a TaskServiceExImpl in
			// place in its constructor.
			taskService = (TaskServiceExImpl) engine.getTaskService();
		}
	}

	@After
	public void restoreAssignees() {
		TaskAssignees.restore();
	}

	/** 以创建标志发起流程，申请人张三 */
	protected String start(String key, Map<String, Object> variables) {
		// The caller's map is copied first: tests pass immutable maps, on which put would throw
		// UnsupportedOperationException.
		Map<String, Object> vars = new HashMap<String, Object>(variables);
		vars.put("start_user_id", "zhangsan");
		vars.put("start_user_name", "张三");
		// The flag is set only around the start call and restored in finally, even when start
		// throws, so later completions in the test run without it.
		TaskAssignees.setCreateFlag(true);
		try {
			return engine.getRuntimeService().startProcessInstanceByKey(key, vars).getId();
		} finally {
			TaskAssignees.restore();
		}
	}

	protected String start(String key) {
		return start(key, new HashMap<String, Object>());
	}

	/** 发起分配流程：审核节点的分配类与用户由变量给出 */
	protected String startAssign(String assignClass, ActUser... users) {
		Map<String, Object> vars = new HashMap<String, Object>();
		// The class name is built from a simple name: for example, "RandomAssign" becomes
		// com.cydanor.camundaex.assign.impl.RandomAssign. The users are passed as a JSON string.
		vars.put("assign", "com.cydanor.camundaex.assign.impl." + assignClass);
		vars.put("users", JSON.toJSONString(Arrays.asList(users)));
		return start("assign", vars);
	}

	protected List<Task> tasks(String processInstanceId, String key) {
		// Tasks are sorted by assignee ascending so tests can index them; for example, lisi comes
		// before wangwu.
		return taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey(key)
				.orderByTaskAssignee().asc().list();
	}

	protected Task task(String processInstanceId, String key) {
		// singleResult returns null when no task matches and throws when more than one does.
		return taskService.createTaskQuery().processInstanceId(processInstanceId).taskDefinitionKey(key).singleResult();
	}

	/** 完成节点上的唯一任务 */
	protected void complete(String processInstanceId, String key) {
		// If no task is at the node, this throws a NullPointerException.
		taskService.complete(task(processInstanceId, key).getId(), null);
	}
}
