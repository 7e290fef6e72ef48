/*
 * Hands a task back to its owner without completing it. Optional variables are first written to
 * the task's execution, then the assignee is set to the owner. Extended task info is rebuilt from
 * the task and its execution, records the owner's name as approver, and its string form replaces
 * the task description.
 */
package com.cydanor.camundaex.cmd;

import com.cydanor.camundaex.task.TaskExtInfo;

import java.util.Map;

import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskManager;
import org.camunda.bpm.engine.impl.util.EnsureUtil;

public class ProposeTaskCmd implements Command<Void> {
    private String taskId;

    /**
     * Null means no variables are written.
     */
    protected Map<String, Object> variables;

    public ProposeTaskCmd(String taskId, Map<String, Object> variables) {
    	this.taskId = taskId;
    	this.variables = variables;
    }

    public Void execute(CommandContext commandContext) {
        EnsureUtil.ensureNotNull("taskId", this.taskId);
        TaskManager taskManager = commandContext.getTaskManager();
        TaskEntity task = taskManager.findTaskById(this.taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + this.taskId, "task", task);
        
        if (variables != null) {
            task.setExecutionVariables(variables);
        }

        // If the task has no owner this sets the assignee to null.
        task.setAssignee(task.getOwner());
        TaskExtInfo ti = TaskExtInfo.updateInstance(task, task.getExecution());
        ti.setApproverName(ti.getOwnerName());
        // The description field carries the serialized extended info, so it overwrites whatever
        // description the task had.
        task.setDescription(ti.toString());

        return null;
    }
}
