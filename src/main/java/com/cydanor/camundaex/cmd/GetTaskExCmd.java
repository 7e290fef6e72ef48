/*
 * Loads a task by id inside an engine command and returns the entity with its task definition
 * already resolved, so callers can use it after the command context has closed; a null id or an
 * unknown id raises an engine exception.
 */
package com.cydanor.camundaex.cmd;

import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskManager;
import org.camunda.bpm.engine.impl.util.EnsureUtil;

public class GetTaskExCmd implements Command<TaskEntity> {
    private String taskId;

    public GetTaskExCmd(String taskId) {
        this.taskId = taskId;
    }

    public TaskEntity execute(CommandContext commandContext) {
        EnsureUtil.ensureNotNull("taskId", this.taskId);
        TaskManager taskManager = commandContext.getTaskManager();
        TaskEntity task = taskManager.findTaskById(this.taskId);
        // A null result here means no task row has this id, and the message carries the id.
        EnsureUtil.ensureNotNull("Cannot find task with id " + this.taskId, "task", task);
        // resolve the task definition while the command context is active
        task.getTaskDefinition();
        return task;
    }
}
