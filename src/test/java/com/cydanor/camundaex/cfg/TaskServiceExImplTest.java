/*
 * Exercises the extended task service against the shared engine and models. It covers completing
 * with variables, claiming, forwarding, commissioning and proposing, and jumping between nodes,
 * including out of multi-instance bodies and across a parallel join. It also covers rolling
 * countersign tasks back, listing back nodes, and wrapping comments and attachments. Each test
 * starts its own instances and queries by their ids, so instances left behind by other tests do
 * not affect the assertions.
 */
package com.cydanor.camundaex.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cydanor.camundaex.EngineTestCase;
import com.cydanor.camundaex.cmd.RollbackMultiTaskCmd;
import com.cydanor.camundaex.entity.ActAttachment;
import com.cydanor.camundaex.entity.ActComment;
import com.cydanor.camundaex.entity.ActNode;
import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.task.TaskExtInfo;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.camunda.bpm.engine.TaskAlreadyClaimedException;
import org.camunda.bpm.engine.history.HistoricTaskInstance;
import org.camunda.bpm.engine.task.Attachment;
import org.camunda.bpm.engine.task.Comment;
import org.camunda.bpm.engine.task.Task;
import org.junit.Test;

public class TaskServiceExImplTest extends EngineTestCase {

	/** 发起请假流程并完成申请，返回审批任务（李四） */
	private Task approveTask() {
		// Each call starts a fresh leave instance; completing apply routes approve to lisi.
		String pi = start("leave");
		complete(pi, "apply");
		return task(pi, "approve");
	}

	private HistoricTaskInstance childOf(Task task) {
		// Forward and commission are expected to leave exactly one history task whose parent is
		// the acted-on task.
		return engine.getHistoryService().createHistoricTaskInstanceQuery().taskParentTaskId(task.getId()).singleResult();
	}

	@Test
	public void completeSetsVariablesAndAssignsNextTask() {
		String pi = start("leave");
		// The map given to complete becomes a process variable, which is read back from the
		// instance below.
		taskService.complete(task(pi, "apply").getId(), ImmutableMap.<String, Object>of("days", 3));

		assertEquals(3, engine.getRuntimeService().getVariable(pi, "days"));
		assertEquals("lisi", task(pi, "approve").getAssignee());

		// A task with no process instance must also complete with null variables, and afterwards
		// it is gone from the runtime query.
		Task standalone = taskService.newTask();
		taskService.saveTask(standalone);
		taskService.complete(standalone.getId(), null);
		assertEquals(0, taskService.createTaskQuery().taskId(standalone.getId()).count());
	}

	@Test
	public void claimMakesUserAssigneeAndOwner() {
		String pi = startAssign("AllCandidate", new ActUser("k1", "甲"), new ActUser("k2", "乙"));
		complete(pi, "apply");
		String checkId = task(pi, "check").getId();

		taskService.claim(checkId, "k1", "甲");
		Task check = task(pi, "check");
		assertEquals("k1", check.getAssignee());
		assertEquals("k1", check.getOwner());
		TaskExtInfo info = TaskExtInfo.parse(check.getDescription());
		assertEquals("k1", info.getApproverId());
		assertEquals("甲", info.getApproverName());

		// A repeat claim by the current assignee is accepted, while a claim by another user raises
		// TaskAlreadyClaimedException.
		taskService.claim(checkId, "k1", "甲");
		assertThrows(TaskAlreadyClaimedException.class, () -> taskService.claim(checkId, "k2", "乙"));
	}

	@Test
	public void forwardRecordsPreviousHolderAndMovesOwnership() {
		Task approve = approveTask();
		taskService.forward(approve.getId(), new ActUser("wangwu", "王五"), ImmutableMap.<String, Object>of("opinion", "转发"));

		// The child history task keeps the previous holder lisi and has already ended. The
		// original task stays open with wangwu as both assignee and owner, and the variables are
		// written to the instance.
		HistoricTaskInstance child = childOf(approve);
		assertEquals("lisi", child.getAssignee());
		assertTrue(child.getEndTime() != null);
		assertEquals("转发", engine.getRuntimeService().getVariable(approve.getProcessInstanceId(), "opinion"));
		Task forwarded = task(approve.getProcessInstanceId(), "approve");
		assertEquals("wangwu", forwarded.getAssignee());
		assertEquals("wangwu", forwarded.getOwner());
		assertEquals("王五", TaskExtInfo.parse(forwarded.getDescription()).getApproverName());
	}

	@Test
	public void commissionKeepsOwner() {
		Task approve = approveTask();
		taskService.commission(approve.getId(), new ActUser("wangwu", "王五"), null);

		// Unlike forward, commission leaves lisi as the owner while wangwu takes over as assignee.
		assertEquals("lisi", childOf(approve).getAssignee());
		Task commissioned = task(approve.getProcessInstanceId(), "approve");
		assertEquals("wangwu", commissioned.getAssignee());
		assertEquals("lisi", commissioned.getOwner());
		assertEquals("王五", TaskExtInfo.parse(commissioned.getDescription()).getApproverName());
	}

	@Test
	public void proposeReturnsTaskToOwner() {
		Task approve = approveTask();
		taskService.commission(approve.getId(), new ActUser("wangwu", "王五"), null);
		// Propose returns the task to its owner lisi, and the approver in the description is
		// rewritten to match.
		taskService.propose(approve.getId(), null);

		Task proposed = task(approve.getProcessInstanceId(), "approve");
		assertEquals("lisi", proposed.getAssignee());
		TaskExtInfo info = TaskExtInfo.parse(proposed.getDescription());
		assertEquals("lisi", info.getApproverId());
		assertEquals("李四", info.getApproverName());
	}

	/** 跳转：任务完成到指定节点，模型随后还原 */
	@Test
	public void jumpCompletesIntoTargetAndRestoresModel() {
		Task approve = approveTask();
		String pi = approve.getProcessInstanceId();
		// Jumping to apply removes approve. Completing apply afterwards must route to approve as
		// the model says, and a fresh instance must still assign lisi, which shows the model
		// change made for the jump was undone.
		taskService.jump(approve.getId(), new String[] {"apply"}, null);

		assertTrue(tasks(pi, "approve").isEmpty());
		assertEquals("zhangsan", task(pi, "apply").getAssignee());
		complete(pi, "apply");
		assertEquals("lisi", task(pi, "approve").getAssignee());
		assertEquals("lisi", approveTask().getAssignee());
	}

	/** 跳出并行、串行会签：整个多实例结束 */
	@Test
	public void jumpOutOfCountersignLeavesMultiInstance() {
		String pi = start("countersign");
		complete(pi, "apply");
		// Jumping from one parallel countersign task ends the whole body, so both psign tasks
		// disappear. The sequential target starts its first round with zhao.
		taskService.jump(tasks(pi, "psign").get(0).getId(), new String[] {"ssign"}, null);

		assertTrue(tasks(pi, "psign").isEmpty());
		assertEquals("zhao", task(pi, "ssign").getAssignee());
		// The next round goes to qian, which shows the sequential body advances normally after the
		// jump.
		taskService.completeWithVariablesInReturn(task(pi, "ssign").getId(), null, false);
		assertEquals("qian", task(pi, "ssign").getAssignee());

		// Jumping back recreates the parallel body with one task per user.
		taskService.jump(task(pi, "ssign").getId(), new String[] {"psign"}, null);
		assertTrue(tasks(pi, "ssign").isEmpty());
		assertEquals(2, tasks(pi, "psign").size());
	}

	/** 从并行分支退回网关前：汇聚网关上等待的执行被结束，重新进入后两支都须完成 */
	@Test
	public void jumpBeforeParallelGatewayEndsWaitingExecution() {
		String pi = start("parallel");
		complete(pi, "apply");
		complete(pi, "pa");
		// pa has already reached the join, so its waiting execution must be ended by the jump.
		// Afterwards only apply is open, and the join again needs both pa and pb before pc
		// appears.
		taskService.jump(task(pi, "pb").getId(), new String[] {"apply"}, null);

		assertEquals(1, taskService.createTaskQuery().processInstanceId(pi).count());
		complete(pi, "apply");
		complete(pi, "pa");
		assertNull(task(pi, "pc"));
		complete(pi, "pb");
		assertEquals("zhao", task(pi, "pc").getAssignee());

		// The loop model is run through the same jump from pb to apply, started with redo false;
		// the join variable is checked afterwards.
		String loop = start("loop", ImmutableMap.<String, Object>of("redo", false));
		complete(loop, "apply");
		complete(loop, "pa");
		taskService.jump(task(loop, "pb").getId(), new String[] {"apply"}, null);
		assertEquals("zhangsan", task(loop, "apply").getAssignee());
		assertEquals(2, engine.getRuntimeService().getVariable(loop, "join"));
	}

	@Test
	public void rollbackSequentialCountersign() {
		String pi = start("countersign");
		String applyId = task(pi, "apply").getId();
		complete(pi, "apply");
		for (Task task : tasks(pi, "psign")) {
			taskService.complete(task.getId(), null);
		}
		String zhaoId = task(pi, "ssign").getId();
		complete(pi, "ssign");

		// Expected codes, in order: apply lies outside any countersign and gives NONE, and zhao's
		// completed ssign task gives SUCESS and reopens ssign for zhao. Repeating that while the
		// task is open gives EXIST. After zhao completes again and qian holds ssign, the same old
		// id gives NOTLATE.
		assertEquals(RollbackMultiTaskCmd.HANDLE_RESULT_NONE, taskService.rollbackMultiTask(applyId));
		assertEquals(RollbackMultiTaskCmd.HANDLE_RESULT_SUCESS, taskService.rollbackMultiTask(zhaoId));
		assertEquals("zhao", task(pi, "ssign").getAssignee());
		assertEquals(RollbackMultiTaskCmd.HANDLE_RESULT_EXIST, taskService.rollbackMultiTask(zhaoId));

		complete(pi, "ssign");
		assertEquals("qian", task(pi, "ssign").getAssignee());
		assertEquals(RollbackMultiTaskCmd.HANDLE_RESULT_NOTLATE, taskService.rollbackMultiTask(zhaoId));
	}

	@Test
	public void rollbackParallelCountersignOpensNewTask() {
		String pi = start("countersign");
		complete(pi, "apply");
		String lisiId = tasks(pi, "psign").get(0).getId();
		taskService.complete(lisiId, null);

		// Rolling back lisi's completed parallel task leaves psign with open tasks for lisi and
		// wangwu again. All of them must complete before ssign starts with zhao.
		assertEquals(RollbackMultiTaskCmd.HANDLE_RESULT_SUCESS, taskService.rollbackMultiTask(lisiId));
		List<Task> psign = tasks(pi, "psign");
		assertEquals("lisi", psign.get(0).getAssignee());
		assertEquals("wangwu", psign.get(1).getAssignee());
		for (Task task : psign) {
			taskService.complete(task.getId(), null);
		}
		assertEquals("zhao", task(pi, "ssign").getAssignee());
	}

	@Test
	public void backNodesAreFinishedUpstreamUserTasks() throws Exception {
		String pi = start("parallel");
		complete(pi, "apply");
		complete(pi, "pa");
		complete(pi, "pb");

		// pc's back nodes are the finished user tasks before it, in the order apply, pa, pb, each
		// listing the users who did the work.
		List<ActNode> nodes = taskService.getBackActivityImpls(task(pi, "pc").getId());
		assertEquals(3, nodes.size());
		assertEquals("apply", nodes.get(0).getId());
		assertEquals("zhangsan", nodes.get(0).getUsers().get(0).getId());
		assertEquals("pa", nodes.get(1).getId());
		assertEquals("李四", nodes.get(1).getUsers().get(0).getName());
		assertEquals(ActNode.EnumTypes.SingleSelect, nodes.get(1).getType());
		assertEquals(Sets.newHashSet("pc", "apply"), nodes.get(1).getExcNodes());
		assertEquals("pb", nodes.get(2).getId());

		String loop = start("loop", ImmutableMap.<String, Object>of("redo", false));
		complete(loop, "apply");
		complete(loop, "pa");
		complete(loop, "pb");
		complete(loop, "pc");
		nodes = taskService.getBackActivityImpls(task(loop, "pd").getId());
		assertEquals(4, nodes.size());
		assertEquals(Sets.newHashSet("pa", "pb", "pc", "pd"), nodes.get(0).getExcNodes());
		assertEquals(Sets.newHashSet("apply", "pa", "pb", "pd"), nodes.get(3).getExcNodes());

		String sign = start("countersign");
		ActNode psign = new ActNode("psign", "并行会签");
		// Preselected ids "01" and "u01" sort by assignee as 01 then u01, so u01's task is
		// completed first. The sleep keeps the two completion times apart, and both users must
		// then appear in ssign's back node for psign.
		psign.setAssignees(Lists.newArrayList(new ActUser("u01", "甲"), new ActUser("01", "乙")));
		TaskAssignees.setAssigneeList(Lists.newArrayList(psign));
		complete(sign, "apply");
		TaskAssignees.restore();
		List<Task> signTasks = tasks(sign, "psign");
		taskService.complete(signTasks.get(1).getId(), null);
		Thread.sleep(5);
		taskService.complete(signTasks.get(0).getId(), null);
		nodes = taskService.getBackActivityImpls(task(sign, "ssign").getId());
		assertEquals(2, nodes.get(1).getUsers().size());
	}

	@Test
	public void commentsAndAttachmentsAreWrapped() throws Exception {
		Task approve = approveTask();
		String pi = approve.getProcessInstanceId();
		taskService.createComment(approve.getId(), pi, "第一条");
		// The sleep gives the two comments distinct times, and the service is expected to return
		// them newest first, each wrapped as ActComment.
		Thread.sleep(5);
		taskService.createComment(approve.getId(), pi, "第二条");
		// The attachment is stored from a one-byte stream and must come back wrapped as
		// ActAttachment, keeping its name and description.
		taskService.createAttachment("txt", approve.getId(), pi, "附件", "说明", new ByteArrayInputStream(new byte[] {1}));

		List<Comment> comments = taskService.getProcessInstanceComments(pi);
		List<String> messages = Lists.newArrayList();
		for (Comment comment : comments) {
			assertTrue(comment instanceof ActComment);
			assertEquals(approve.getId(), comment.getTaskId());
			messages.add(comment.getFullMessage());
		}
		assertEquals(Lists.newArrayList("第二条", "第一条"), messages);

		List<Attachment> attachments = taskService.getProcessInstanceAttachments(pi);
		assertEquals(1, attachments.size());
		assertTrue(attachments.get(0) instanceof ActAttachment);
		assertEquals("附件", attachments.get(0).getName());
		assertEquals("说明", attachments.get(0).getDescription());
	}
}
