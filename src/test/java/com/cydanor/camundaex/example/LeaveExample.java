/*
 * Runnable demonstration of the extended engine. It builds an in-memory H2 engine from the
 * extended configuration, deploys the leave model and starts it as zhangsan with the create flag
 * set around the start call. It then prints the open tasks, completes the single open task through
 * the extended task service and prints again. The engine is closed in finally whether or not a
 * step fails.
 */
package com.cydanor.camundaex.example;

import com.cydanor.camundaex.cfg.StandaloneProcessEngineConfigurationEx;
import com.cydanor.camundaex.cfg.TaskAssignees;
import com.cydanor.camundaex.cfg.TaskServiceExImpl;

import java.util.HashMap;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;

/**
 * 示例：以扩展配置建立引擎，发起请假流程，完成申请任务
 */
public class LeaveExample {

	public static void main(String[] args) {
		ProcessEngine engine = new StandaloneProcessEngineConfigurationEx()
				.setJdbcUrl("jdbc:h2:mem:leave-example")
				.setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_CREATE_DROP)
				.setHistory(ProcessEngineConfiguration.HISTORY_FULL)
				.buildProcessEngine();
		try {
			engine.getRepositoryService().createDeployment().addClasspathResource("leave.bpmn").deploy();

			// 发起流程：申请任务交给发起人
			Map<String, Object> variables = new HashMap<String, Object>();
			variables.put("start_user_id", "zhangsan");
			variables.put("start_user_name", "张三");
			ProcessInstance instance;
			// The flag is set only for the start and restored in finally, so the completion below
			// runs without it.
			TaskAssignees.setCreateFlag(true);
			try {
				instance = engine.getRuntimeService().startProcessInstanceByKey("leave", variables);
			} finally {
				TaskAssignees.restore();
			}
			printTasks(engine, instance);

			// 完成申请任务：下一任务按模型配置的分配方式分配
			TaskServiceExImpl taskService = (TaskServiceExImpl) engine.getTaskService();
			// singleResult expects exactly one open task in the new instance.
			Task apply = taskService.createTaskQuery().processInstanceId(instance.getId()).singleResult();
			// Null means no variables are added; the assignee of the next task comes from the
			// model's assign configuration.
			taskService.complete(apply.getId(), null);
			printTasks(engine, instance);
		} finally {
			engine.close();
		}
	}

	private static void printTasks(ProcessEngine engine, ProcessInstance instance) {
		for (Task task : engine.getTaskService().createTaskQuery().processInstanceId(instance.getId()).list()) {
			// Each task's description holds the extension info the decorator wrote, printed here
			// as raw text.
			System.out.println(task.getName() + " assignee=" + task.getAssignee() + " description=" + task.getDescription());
		}
	}
}
