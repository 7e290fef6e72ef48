package com.cydanor.camundaex.cfg;

import com.cydanor.camundaex.cmd.ClaimTaskCmdEx;
import com.cydanor.camundaex.cmd.CommissionTaskCmd;
import com.cydanor.camundaex.cmd.CompleteTaskExCmd;
import com.cydanor.camundaex.cmd.ForwardTaskCmd;
import com.cydanor.camundaex.cmd.GateWayConditonCmd;
import com.cydanor.camundaex.cmd.GetBackActivityImplsCmd;
import com.cydanor.camundaex.cmd.GetTaskExCmd;
import com.cydanor.camundaex.cmd.JumpTaskCmd;
import com.cydanor.camundaex.cmd.ProposeTaskCmd;
import com.cydanor.camundaex.cmd.RollbackMultiTaskCmd;
import com.cydanor.camundaex.entity.ActAttachment;
import com.cydanor.camundaex.entity.ActComment;
import com.cydanor.camundaex.entity.ActNode;
import com.cydanor.camundaex.entity.ActUser;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.engine.impl.TaskServiceImpl;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.task.Attachment;
import org.camunda.bpm.engine.task.Comment;
import org.camunda.bpm.engine.variable.VariableMap;

/**
 * 任务服务扩展实现类
 */
public class TaskServiceExImpl extends TaskServiceImpl {

	/**
	 * 取得流程实例评论
	 * 
	 * @param processInstanceId
	 * @return
	 */
	@Override
	public List<Comment> getProcessInstanceComments(String processInstanceId) {
		// Each engine comment is wrapped in ActComment; the result is a new list in the same
		// order.
		List<Comment> comments = super.getProcessInstanceComments(processInstanceId);
		List<Comment> actComments = Lists.newArrayList();
		for (Comment comment : comments) {
			ActComment actComment = new ActComment(comment);
			actComments.add(actComment);
		}
		return actComments;
	}

	/**
	 * 取得流程实例附件
	 * 
	 * @param processInstanceId
	 * @return
	 */
	@Override
	public List<Attachment> getProcessInstanceAttachments(String processInstanceId) {
		// Each attachment is wrapped in ActAttachment; the result is a new list in the same order.
		List<Attachment> attachments = super.getProcessInstanceAttachments(processInstanceId);
		List<Attachment> actAttachments = Lists.newArrayList();
		for (Attachment attachment : attachments) {
			Attachment actAttachment = new ActAttachment(attachment);
			actAttachments.add(actAttachment);
		}
		return actAttachments;
	}

	/**
	 * 完成任务
	 * 
	 * @param taskId
	 *            任务Id
	 * @param variables
	 *            局部变量
	 */
	@Override
	public void complete(String taskId, Map<String, Object> variables) {
		// This override sends every standard complete call through CompleteTaskExCmd.
		commandExecutor.execute(new CompleteTaskExCmd(taskId, variables, false, false));
	}

	/**
	 * 完成任务并返回流程变量
	 * 
	 * @param taskId
	 *            任务Id
	 * @param variables
	 *            局部变量
	 * @param deserializeValues
	 *            是否反序列化返回的变量
	 */
	@Override
	public VariableMap completeWithVariablesInReturn(String taskId, Map<String, Object> variables, boolean deserializeValues) {
		return commandExecutor.execute(new CompleteTaskExCmd(taskId, variables, true, deserializeValues));
	}

	/**
	 * 流程实例跳转
	 * 
	 * @param taskId
	 *            from任务Id
	 * @param toActivityIds
	 *            to当前所需激活的Task Activities
	 * @param variables
	 *            局部变量
	 */
	public void jump(String taskId, String[] toActivityIds, Map<String, Object> variables) {
		// The task is loaded first only to obtain its definition as a lock object.
		TaskEntity task = commandExecutor.execute(new GetTaskExCmd(taskId));
		// Jumps on the same task definition object are serialized within this JVM only; other
		// nodes are not covered.
		synchronized (task.getTaskDefinition()) {
			// The jump command returns the activities downstream of its targets.
			Set<ActivityImpl> activitys = commandExecutor.execute(new JumpTaskCmd(taskId, toActivityIds, variables));
			// Gateway conditions run as a separate command on the activities returned by the jump,
			// so a failure here does not undo the jump.
			commandExecutor.execute(new GateWayConditonCmd(task.getProcessInstanceId(), activitys));
		}
	}

	/**
	 * 回退多任务节点
	 * 
	 * @param taskId
	 *            任务Id
	 */
	public String rollbackMultiTask(String taskId) {
		return commandExecutor.execute(new RollbackMultiTaskCmd(taskId));
	}

	/**
	 * 取得任务可退回的节点
	 * 
	 * @param taskId
	 *            任务Id
	 */
	public List<ActNode> getBackActivityImpls(String taskId) {
		return commandExecutor.execute(new GetBackActivityImplsCmd(taskId));
	}

	/**
	 * 转发任务
	 * 
	 * @param taskId
	 *            任务Id
	 * @param assignee
	 *            任务接受者
	 * @param variables
	 *            局部变量
	 */
	public void forward(String taskId, ActUser assignee, Map<String, Object> variables) {
		commandExecutor.execute(new ForwardTaskCmd(taskId, assignee, variables));
	}

	/**
	 * 委托任务
	 * 
	 * @param taskId
	 *            任务Id
	 * @param assignee
	 *            任务接受者
	 * @param variables
	 *            局部变量
	 */
	public void commission(String taskId, ActUser assignee, Map<String, Object> variables) {
		commandExecutor.execute(new CommissionTaskCmd(taskId, assignee, variables));
	}

	/**
	 * 提议任务
	 * 
	 * @param taskId
	 *            任务Id
	 * @param variables
	 *            局部变量
	 */
	public void propose(String taskId, Map<String, Object> variables) {
		commandExecutor.execute(new ProposeTaskCmd(taskId, variables));
	}
	
	/**
	 * 任务声明
	 * 
	 * @param taskId
	 *            待声明的任务Id
	 * @param userId
	 *            任务声明的用户id
	 * @param userName
	 *            任务声明的用户姓名
	 */
	public void claim(String taskId, String userId, String userName) {
		commandExecutor.execute(new ClaimTaskCmdEx(taskId, userId, userName));
	}	
}
