/*
 * Checks end to end that an engine built from the extended configuration gives the start task to
 * the applicant, with extension info in its description. It also checks that the next task goes to
 * the user chosen by the leave model's assign class.
 */
package com.cydanor.camundaex.cfg;

import static org.junit.Assert.assertEquals;

import com.cydanor.camundaex.EngineTestCase;
import com.cydanor.camundaex.task.TaskExtInfo;

import org.camunda.bpm.engine.task.Task;
import org.junit.Test;

public class StandaloneProcessEngineConfigurationExTest extends EngineTestCase {

	/** 引擎由扩展配置建立：申请任务交给申请人，完成后下一任务按模型配置的分配类分配 */
	@Test
	public void startTaskGoesToApplicantAndNextTaskToConfiguredAssignee() {
		String pi = start("leave");

		Task apply = task(pi, "apply");
		assertEquals("zhangsan", apply.getAssignee());
		TaskExtInfo info = TaskExtInfo.parse(apply.getDescription());
		assertEquals("请假流程", info.getProc());
		assertEquals("张三", info.getApplicantName());

		taskService.complete(apply.getId(), null);

		Task approve = task(pi, "approve");
		assertEquals("lisi", approve.getAssignee());
		assertEquals("李四", TaskExtInfo.parse(approve.getDescription()).getApproverName());
	}
}
