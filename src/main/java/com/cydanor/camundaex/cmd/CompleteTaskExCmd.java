package com.cydanor.camundaex.cmd;

import java.util.Map;

import org.camunda.bpm.engine.impl.cmd.CompleteTaskCmd;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionVariableSnapshotObserver;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskManager;
import org.camunda.bpm.engine.impl.util.EnsureUtil;
import org.camunda.bpm.engine.variable.VariableMap;

/**
 * 完成任务命令
 */
public class CompleteTaskExCmd extends CompleteTaskCmd {

   /** 序列化唯一ID */
    private static final long serialVersionUID = -7795420956874228732L;

    /**
     * 构造函数（不需要返回变量Map）
     * @param taskId 任务ID
     * @param variables 变量
     */
    public CompleteTaskExCmd(String taskId, Map<String, Object> variables) {
        super(taskId, variables);
    }

    /**
     * 构造函数（需要返回变量Map）
     * @param taskId 任务ID
     * @param variables 变量
     * @param returnVariables 是否返回变量Map
     * @param deserializeReturnedVariables 是否反序列化返回的变量
     */
    public CompleteTaskExCmd(String taskId, Map<String, Object> variables, boolean returnVariables, boolean deserializeReturnedVariables) {
        super(taskId, variables, returnVariables, deserializeReturnedVariables);
    }

    /**
     * 重写父类CompleteTaskCmd的execute方法
     * @param commandContext 指令上下文
     * @return VariableMap 变量Map
     */
    public VariableMap execute(CommandContext commandContext) {

        // 任务ID检查
        EnsureUtil.ensureNotNull("taskId", taskId);

        TaskManager taskManager = commandContext.getTaskManager();

        // taskManager通过传入的任务ID获取执行任务
        TaskEntity task = taskManager.findTaskById(taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + taskId, "task", task);

        // 检查任务是否可以完成
        checkCompleteTask(task, commandContext);

        // 设置流程变量
        if (variables != null) {
          // Set before the flag and before completion, so listeners that run during completion
          // already see them.
          task.setExecutionVariables(variables);
        }

        // 设置jumpInstanceFlag标识
        ExecutionEntity execution = task.getProcessInstance();
        if (execution != null) {
          // Local to the process-instance execution, so every completion in the instance resets
          // the same variable to false. Skipped when the task has no process instance.
          execution.setVariableLocal("jumpInstanceFlag", false);
        }

        ExecutionVariableSnapshotObserver variablesListener = null;

        // 监听流程变量
        if (returnVariables && execution != null) {
          // Must be attached before completion, since completing may end the execution whose
          // variables are to be returned.
          variablesListener = new ExecutionVariableSnapshotObserver(execution, false, deserializeReturnedVariables);
        }

        // 任务多例/单例判断，完成任务
        synchronized (task.getTaskDefinition() != null ? task.getTaskDefinition() : task) {

          // Completions of tasks that share one task definition object run one at a time, but only
          // within this JVM. A standalone task has no task definition and locks only itself.
          completeTask(task);
        }

        // 返回流程变量
        if (returnVariables) {
          if (variablesListener != null) {
            return variablesListener.getVariables();
          } else {
            // case execution linked to this task was completed
            return task.getCaseDefinitionId() != null ? null : task.getVariablesTyped(false);
          }
        } else {
          return null;
        }
    }
}
