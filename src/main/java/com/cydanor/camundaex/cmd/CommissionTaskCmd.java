/*
 * Delegates a task to another user and leaves a completed record under the current holder. It
 * builds a child task copying the original's definition, assignee, owner, process links,
 * description, key and name. It inserts the child, creates its history entry, marks it with
 * task_flag "myapproved", applies the variables and completes it at once. The original task is
 * then reassigned to the delegate, and its description is rebuilt with the delegate's name. The
 * owner stays unchanged, unlike in ForwardTaskCmd.
 */
package com.cydanor.camundaex.cmd;

import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.task.TaskExtInfo;

import java.util.Map;

import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskManager;
import org.camunda.bpm.engine.impl.util.EnsureUtil;

/**
 * 委办
 */
public class CommissionTaskCmd implements Command<Void> {

    /** 任务ID */
    private String taskId;

    /** 被委办人 */
    private ActUser assignee;

    /** 审批通过 */
    protected Map<String, Object> variables;

    /**
     * assignee must not be null: execute reads it only after the child task has already been
     * completed.
     */
    public CommissionTaskCmd(String taskId, ActUser assignee, Map<String, Object> variables) {
        this.taskId = taskId;
        this.assignee = assignee;
        this.variables = variables;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // 任务ID检查
        EnsureUtil.ensureNotNull("taskId", taskId);

        // 非流程执行任务获取
        TaskManager taskManager = commandContext.getTaskManager();
        TaskEntity task = taskManager.findTaskById(taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + taskId, "task", task);

        // 创建一个子任务，任务处理后自动完成
        TaskEntity subTask = TaskEntity.create();
        // The child shares the parent's task definition, so its completion runs through the same
        // definition as the original step.
        subTask.setTaskDefinition(task.getTaskDefinition());

        subTask.setParentTaskId(task.getId());
        subTask.setAssignee(task.getAssignee());
        subTask.setOwner(task.getOwner());

        subTask.setProcessDefinitionId(task.getProcessDefinitionId());
        subTask.setProcessInstance(task.getProcessInstance());
        subTask.setProcessInstanceId(task.getProcessInstanceId());
        subTask.setDescription(task.getDescription());
        subTask.setTaskDefinitionKey(task.getTaskDefinitionKey());
        subTask.setName(task.getName());
        // The child is inserted before its history entry and variables are created, so that both
        // refer to a stored task.
        subTask.insert(null);

        // 创建任务历史
        commandContext.getHistoricTaskInstanceManager().createHistoricTask(subTask);

        // 标识任务自动提交规则
        subTask.setVariableLocal("task_flag", "myapproved");
        // With null variables, only the task_flag marker is set before completion.
        if (variables != null) {
            subTask.setExecutionVariables(variables);
        }
        // 完成该任务
        subTask.complete();

        // 设置受让人
        task.setAssignee(assignee.getId());

        // Only the display name comes from the ActUser here; the id has already been placed as
        // assignee just above.
        TaskExtInfo extInfo = TaskExtInfo.updateInstance(task, assignee.getName(), task.getExecution());
        task.setDescription(extInfo.toString());

        return null;
    }
}
