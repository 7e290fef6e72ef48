/*
 * Tests how the extended task decorator assigns tasks as processes move. Cases covered are the
 * applicant under the create flag, an assign or candidate class named through variables,
 * preselected assignees, route-only mode that only records reached nodes, and parallel and
 * sequential countersign. It also checks the JSON extension info written to task descriptions and
 * where their text comes from when a task has none of its own. Missing users produce
 * ProcessEngineWarning, and unknown classes produce ProcessEngineException.
 */
package com.cydanor.camundaex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cydanor.camundaex.EngineTestCase;
import com.cydanor.camundaex.cfg.TaskAssignees;
import com.cydanor.camundaex.entity.ActNode;
import com.cydanor.camundaex.entity.ActResult;
import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.exception.ProcessEngineWarning;
import com.google.common.collect.Lists;

import java.util.List;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.task.IdentityLink;
import org.camunda.bpm.engine.task.Task;
import org.junit.Test;

public class TaskDecoratorExTest extends EngineTestCase {

	private static ActUser user(String id, String name) {
		return new ActUser(id, name);
	}

	private static ActNode node(String id, ActUser... assignees) {
		// The name is set to the id, because these tests match nodes only by id.
		ActNode node = new ActNode(id, id);
		node.setAssignees(Lists.newArrayList(assignees));
		return node;
	}

	/** 创建标志：申请任务交给发起人，标记myapplied，说明为扩展信息JSON */
	@Test
	public void startTaskIsAssignedToApplicant() {
		String pi = start("leave");
		Task apply = task(pi, "apply");

		assertEquals("zhangsan", apply.getAssignee());
		assertEquals("zhangsan", apply.getOwner());
		// The start task is marked with the local variable task_flag, alongside its assignee and
		// owner.
		assertEquals("myapplied", taskService.getVariableLocal(apply.getId(), "task_flag"));
		TaskExtInfo info = TaskExtInfo.parse(apply.getDescription());
		assertEquals("张三的请假申请", info.getDesc());
		assertEquals("请假流程", info.getProc());
		assertEquals("apply", info.getAppActId());
		assertEquals("zhangsan", info.getApplicantId());
		assertEquals("张三", info.getApplicantName());
		assertEquals("zhangsan", info.getApproverId());

		// Text that is not extension JSON parses into an info whose desc is the whole text.
		assertEquals("纯文本", TaskExtInfo.parse("纯文本").getDesc());
	}

	/** 自动分配：随机取列表中一人；均衡取进行中任务最少的人；空列表为警告 */
	@Test
	public void completionAssignsByConfiguredClass() {
		String random = startAssign("RandomAssign", user("r1", "甲"), user("r2", "乙"));
		complete(random, "apply");
		Task check = task(random, "check");
		assertTrue(check.getAssignee().matches("r[12]"));
		// Random assignment may pick either user, and the approver name in the description must
		// follow the chosen id.
		assertEquals(check.getAssignee().equals("r1") ? "甲" : "乙", TaskExtInfo.parse(check.getDescription()).getApproverName());

		// AllAssign first gives b1 an open check task, so b1 has more open tasks than b2 when
		// BalanceAssign chooses, and b2 is expected to get the task.
		String busy = startAssign("AllAssign", user("b1", "甲"));
		complete(busy, "apply");
		String balance = startAssign("BalanceAssign", user("b1", "甲"), user("b2", "乙"));
		complete(balance, "apply");
		assertEquals("b2", task(balance, "check").getAssignee());

		String empty = startAssign("AllAssign");
		String applyId = task(empty, "apply").getId();
		// An empty user list makes completing apply throw ProcessEngineWarning.
		assertThrows(ProcessEngineWarning.class, () -> taskService.complete(applyId, null));
	}

	/** 分配类、候选来源类不存在时为引擎异常 */
	@Test
	public void unknownConfiguredClassIsEngineError() {
		String pi = startAssign("NoSuchAssign", user("x1", "甲"));
		String applyId = task(pi, "apply").getId();
		// The engine error's message must name the missing class.
		ProcessEngineException e = assertThrows(ProcessEngineException.class, () -> taskService.complete(applyId, null));
		assertTrue(e.getMessage().contains("NoSuchAssign"));
	}

	/** 预选办理人：节点任务交给所选用户；人工多实例按所选人数生成实例；节点无人为警告 */
	@Test
	public void preselectedAssigneesTakeTheirNodes() {
		String pi = start("route");
		// Preselection is set after start and before apply is completed, so it applies to the
		// nodes that completion reaches. multi is expected to get one task per chosen user, m1 and
		// m2.
		TaskAssignees.setAssigneeList(Lists.newArrayList(node("single", user("s2", "乙")),
				node("multi", user("m1", "丙"), user("m2", "丁"))));
		complete(pi, "apply");

		assertEquals("s2", task(pi, "single").getAssignee());
		List<Task> multi = tasks(pi, "multi");
		assertEquals(2, multi.size());
		assertEquals("m1", multi.get(0).getAssignee());
		assertEquals("m2", multi.get(1).getAssignee());

		String missing = start("route");
		// Only multi is preselected while single is also reached, so completion must raise a
		// warning.
		TaskAssignees.setAssigneeList(Lists.newArrayList(node("multi", user("m1", "丙"))));
		String applyId = task(missing, "apply").getId();
		assertThrows(ProcessEngineWarning.class, () -> taskService.complete(applyId, null));
	}

	/** 候选人：全部候选人成为任务候选用户；人工候选记录多选节点 */
	@Test
	public void candidatesFromConfiguredSource() {
		String all = startAssign("AllCandidate", user("c1", "甲"), user("c2", "乙"));
		complete(all, "apply");
		Task check = task(all, "check");
		assertNull(check.getAssignee());
		List<String> candidates = Lists.newArrayList();
		for (IdentityLink link : taskService.getIdentityLinksForTask(check.getId())) {
			candidates.add(link.getUserId());
		}
		// Candidates come back in list order, and the approver name joins their names with commas,
		// as in 甲,乙.
		assertEquals(Lists.newArrayList("c1", "c2"), candidates);
		assertEquals("甲,乙", TaskExtInfo.parse(check.getDescription()).getApproverName());

		String manual = startAssign("ManulCandidate", user("c3", "丙"));
		complete(manual, "apply");
		// Manual candidate selection creates no candidates. Instead, check is recorded in
		// TaskAssignees' result as a multi-select node offering c3.
		ActNode node = TaskAssignees.getActNodeAssigneInfo().getActNodes().get(0);
		assertEquals("check", node.getId());
		assertEquals(ActNode.EnumTypes.MultiSelect, node.getType());
		assertEquals("c3", node.getUsers().get(0).getId());
	}

	/** 路由阶段：人工节点不分配，记录到达的节点及其用户；用户为空为警告 */
	@Test
	public void routePhaseRecordsReachedNodes() {
		String pi = start("route");
		// With the route flag set, tasks are still created but stay unassigned. The result uses
		// SelectUser and lists both reached nodes, single as single-select and multi as
		// multi-select, each offering two users.
		TaskAssignees.setRouteFlag(true);
		complete(pi, "apply");

		assertNull(task(pi, "single").getAssignee());
		assertNull(task(pi, "multi").getAssignee());
		ActResult result = TaskAssignees.getActNodeAssigneInfo();
		assertEquals(ActResult.EnumCodes.SelectUser, result.getCode());
		assertEquals(2, result.getActNodes().size());
		for (ActNode node : result.getActNodes()) {
			assertEquals(node.getId().equals("single") ? ActNode.EnumTypes.SingleSelect : ActNode.EnumTypes.MultiSelect, node.getType());
			assertEquals(2, node.getUsers().size());
		}

		String empty = startAssign("ManulAssign");
		String applyId = task(empty, "apply").getId();
		// ManulAssign with no users must warn when apply is completed.
		assertThrows(ProcessEngineWarning.class, () -> taskService.complete(applyId, null));
	}

	/** 会签：并行按用户数生成任务；串行逐轮从assingee_list分配 */
	@Test
	public void countersignAssignsOneTaskPerUser() {
		String pi = start("countersign");
		complete(pi, "apply");

		// The parallel body makes one task per user, sorted lisi then wangwu. The sequential body
		// then goes to zhao and, in the next round, to qian, whose description names 钱.
		List<Task> parallel = tasks(pi, "psign");
		assertEquals(2, parallel.size());
		assertEquals("lisi", parallel.get(0).getAssignee());
		assertEquals("wangwu", parallel.get(1).getAssignee());
		for (Task task : parallel) {
			taskService.complete(task.getId(), null);
		}

		assertEquals("zhao", task(pi, "ssign").getAssignee());
		complete(pi, "ssign");
		Task second = task(pi, "ssign");
		assertEquals("qian", second.getAssignee());
		assertEquals("钱", TaskExtInfo.parse(second.getDescription()).getApproverName());
	}

	/** 任务说明：无自身说明时取开始事件的说明，再取申请任务的说明 */
	@Test
	public void descriptionFallsBackToStartEventThenStartTask() {
		String leave = start("leave");
		complete(leave, "apply");
		// approve must carry the same desc text as the leave apply task, while check in the assign
		// model must carry 张三申请.
		assertEquals("张三的请假申请", TaskExtInfo.parse(task(leave, "approve").getDescription()).getDesc());

		String assign = startAssign("AllAssign", user("d1", "甲"));
		complete(assign, "apply");
		assertEquals("张三申请", TaskExtInfo.parse(task(assign, "check").getDescription()).getDesc());
	}
}
