/*
 * Forwards a task to another user, who becomes both its assignee and owner. The current holder's
 * step is recorded first as a child task that copies the original task's definition, holder,
 * process links, description, key and name. The child is inserted with history, marked with
 * task_flag "myapproved", given the variables, and completed immediately. After that the original
 * task moves to the new user, and its description is rebuilt from TaskExtInfo with that user's
 * name.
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
 * 任务转发
 */
public class ForwardTaskCmd implements Command<Void> {

    /** 任务ID */
    private String taskId;

    /** 被委办人 */
    private ActUser assignee;

    /** 变量 */
    protected Map<String, Object> variables;

    /**
     * assignee must be non-null, because execute reads its id and name after completing the child
     * task.
     */
    public ForwardTaskCmd(String taskId, ActUser assignee, Map<String, Object> variables) {
        this.taskId = taskId;
        this.assignee = assignee;
        this.variables = variables;
    }

    /**
     * 实现Command的execute方法，任务转发处理
     */
    @Override
    public Void execute(CommandContext commandContext) {

        // 任务ID检查
        EnsureUtil.ensureNotNull("taskId", taskId);

        TaskManager taskManager = commandContext.getTaskManager();

        // 非流程执行任务获取
        TaskEntity task = taskManager.findTaskById(taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + taskId, "task", task);

        // 创建一个子任务，任务处理后自动完成
        TaskEntity subTask = TaskEntity.create();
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
        // The child is copied from the task before any reassignment, so it carries the previous
        // assignee and owner.
        subTask.insert(null);

        // 创建任务历史
        commandContext.getHistoricTaskInstanceManager().createHistoricTask(subTask);

        // 标识任务自动提交规则
        subTask.setVariableLocal("task_flag", "myapproved");
        // Null variables are skipped, leaving only the task_flag marker on the child.
        if (variables != null) {
            subTask.setExecutionVariables(variables);
        }

        // 完成该任务
        subTask.complete();

        // 设置受让人
        task.setAssignee(assignee.getId());
        // Setting the owner as well as the assignee hands the task over fully, whereas
        // CommissionTaskCmd keeps the original owner.
        task.setOwner(assignee.getId());

        // The description is rewritten with the new holder's name so that later history reads show
        // the forwarded approver.
        TaskExtInfo extInfo = TaskExtInfo.updateInstance(task, assignee.getName(), task.getExecution());
        task.setDescription(extInfo.toString());

        return null;
    }
}
