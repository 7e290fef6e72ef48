/*
 * Given a finished task from a multi-instance user task, gives that task's assignee a fresh
 * pending instance and reports the outcome as one of four status strings. It first refuses when
 * the assignee has more than one later finished task on the same activity, when no task of that
 * activity is open, or when an open one is already assigned to that assignee. Otherwise a
 * sequential multi-instance gets the assignee inserted into its assignee list and the current task
 * reassigned, while a parallel one gets a new concurrent execution, task and history rows.
 */
package com.cydanor.camundaex.cmd;

import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.entity.HistoricActivityInstanceExManager;
import com.cydanor.camundaex.task.TaskExtInfo;

import java.util.List;

import org.camunda.bpm.engine.impl.bpmn.behavior.SequentialMultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.HistoricActivityInstanceEntity;
import org.camunda.bpm.engine.impl.persistence.entity.HistoricTaskInstanceEntity;
import org.camunda.bpm.engine.impl.persistence.entity.HistoricTaskInstanceManager;
import org.camunda.bpm.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.runtime.ActivityInstanceState;
import org.camunda.bpm.engine.impl.util.EnsureUtil;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.engine.variable.value.IntegerValue;

public class RollbackMultiTaskCmd implements Command<String> {
    private String taskId;

    /**
     * Status values returned by execute, in the order the checks can produce them: none, not_last,
     * exist, success.
     */
    public static final String HANDLE_RESULT_NONE = "none";
    public static final String HANDLE_RESULT_NOTLATE = "not_last";
    public static final String HANDLE_RESULT_EXIST = "exist";
    public static final String HANDLE_RESULT_SUCESS = "success";

    public RollbackMultiTaskCmd(String taskId) {
        this.taskId = taskId;
    }

    public String execute(CommandContext commandContext) {
        EnsureUtil.ensureNotNull("taskId", this.taskId);
        HistoricTaskInstanceManager historicTaskInstanceManager = commandContext.getHistoricTaskInstanceManager();
        HistoricTaskInstanceEntity historicTask = historicTaskInstanceManager.findHistoricTaskInstanceById(this.taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + this.taskId, "task", historicTask);

        // Counts finished tasks of the same process instance, activity and assignee that ended
        // after this task's end time; a count above one returns not_last.
        long count = commandContext.getProcessEngineConfiguration().getHistoryService().createHistoricTaskInstanceQuery()
                .processInstanceId(historicTask.getProcessInstanceId())
                .taskDefinitionKey(historicTask.getTaskDefinitionKey())
                .taskAssignee(historicTask.getAssignee())
                .finished()
                .finishedAfter(historicTask.getEndTime())
                .count();
        if (count > 1) {
            return HANDLE_RESULT_NOTLATE;
        }

        List<Task> allTasks = commandContext.getProcessEngineConfiguration().getTaskService()
                .createTaskQuery()
                .processInstanceId(historicTask.getProcessInstanceId())
                .taskDefinitionKey(historicTask.getTaskDefinitionKey())
                .list();
        // No open task for this activity means there is no running instance to add to.
        if (allTasks.size() <= 0) {
            return HANDLE_RESULT_NONE;
        }

        // Returns exist when the assignee already holds an open task on this activity, so a second
        // one is not created.
        if (this.hasAssigneTask(historicTask.getAssignee(), allTasks)) {
            return HANDLE_RESULT_EXIST;
        }

        if (this.isSequentialMultiInstance(commandContext, historicTask)) {
            // Only the first open task is passed on; in the sequential case it is the one
            // reassigned.
            this.rollBackSequentialMultiInstance(commandContext, historicTask, allTasks.get(0));
        } else {
            this.rollBackParallelMultiInstance(commandContext, historicTask);
        }

        return HANDLE_RESULT_SUCESS;
    }

    /**
     * modify(1) task/execution's field value:assignee,owner(2) variable:assignee_list
     *
     * @param commandContext
     * @param historicTask
     * @param task
     */
    private void rollBackSequentialMultiInstance(CommandContext commandContext, HistoricTaskInstanceEntity historicTask, Task task) {
        TaskExtInfo extInfo = TaskExtInfo.parse(historicTask.getDescription());
        ExecutionEntity activityExcution = commandContext.getExecutionManager().findExecutionById(historicTask.getExecutionId());
        // Example: list [A, B, C], A done so nrOfCompletedInstances is 1 and B's task is open;
        // inserting A at index 1 gives [A, A, B, C] and shifts B to the next iteration.
        IntegerValue value = activityExcution.getVariableLocalTyped("nrOfCompletedInstances");
        List<ActUser> actUsers = (List<ActUser>) activityExcution.getVariableLocal("assingee_list");
        actUsers.add(value.getValue(), new ActUser(extInfo.getApproverId(), extInfo.getApproverName()));
        activityExcution.setVariableLocal("assingee_list", actUsers);
        value = activityExcution.getVariableLocalTyped("nrOfInstances");
        // One more iteration is needed for the inserted entry, e.g. nrOfInstances 3 becomes 4.
        activityExcution.setVariableLocal("nrOfInstances", value.getValue() + 1);
        // The open task at the current index is handed to the historic task's assignee and owner.
        task.setAssignee(historicTask.getAssignee());
        task.setOwner(historicTask.getOwner());
    }

    /**
     * create a node/activity/task instance, modify the task-flag-variable's value to myapproved.
     *
     * @param commandContext
     * @param historicTask
     */
    private void rollBackParallelMultiInstance(CommandContext commandContext, HistoricTaskInstanceEntity historicTask) {
        ExecutionEntity activityExcution = commandContext.getExecutionManager().findExecutionById(historicTask.getExecutionId());
        // The new execution is a concurrent, non-scope child of the historic task execution's
        // parent and is positioned on the task's activity.
        ExecutionEntity parentExcution = commandContext.getExecutionManager().findExecutionById(activityExcution.getParentId());
        ExecutionEntity newExcution = parentExcution.createExecution();
        newExcution.setActivityId(historicTask.getTaskDefinitionKey());
        newExcution.setConcurrent(true);
        newExcution.setScope(false);

        // Name, description, assignee and owner are copied from the historic task, so the new task
        // looks like the one being rolled back.
        TaskEntity newTask = TaskEntity.create();
        newTask.setExecution(newExcution);
        newTask.setTaskDefinitionKey(historicTask.getTaskDefinitionKey());
        newTask.setName(historicTask.getName());
        newTask.setDescription(historicTask.getDescription());
        newTask.setAssignee(historicTask.getAssignee());
        newTask.setOwner(historicTask.getOwner());
        newTask.insert(newExcution);

        // The cast requires the configured historic activity instance manager to be
        // HistoricActivityInstanceExManager.
        HistoricActivityInstanceExManager historicActivityInstanceExManager = (HistoricActivityInstanceExManager)commandContext.getHistoricActivityInstanceManager();
        HistoricActivityInstanceEntity actInst = historicActivityInstanceExManager.findHistoricActivityInstance(historicTask.getActivityInstanceId());
        // The original history row is reused as a template: its id is cleared so the insert gets a
        // new one, and end time, duration and state are reset so it reads as a running activity.
        actInst.setId(null);
        actInst.setExecutionId(newExcution.getId());
        actInst.setTaskId(newTask.getId());
        actInst.setEndTime(null);
        actInst.setDurationInMillis(null);
        actInst.setActivityInstanceState(ActivityInstanceState.DEFAULT.getStateCode());
        commandContext.getHistoricActivityInstanceManager().insertHistoricActivityInstance(actInst);

        commandContext.getHistoricTaskInstanceManager().createHistoricTask(newTask);
        // Marks the new task with task_flag=myapproved as a task-local variable.
        newTask.setVariableLocal("task_flag", "myapproved");
    }

    /**
     * Compares assignees by exact string; open tasks with no assignee never match.
     */
    private boolean hasAssigneTask(String assignee, List<Task> tasks) {
        for (Task task : tasks) {
            if (assignee.equals(task.getAssignee())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the task's activity has a parent flow scope with sequential multi-instance
     * behaviour; a parallel body or no parent gives false.
     */
    protected boolean isSequentialMultiInstance(CommandContext commandContext, HistoricTaskInstanceEntity historicTask) {
        ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) commandContext
                .getProcessEngineConfiguration().getRepositoryService()
                .getProcessDefinition(historicTask.getProcessDefinitionId());
        ActivityImpl activity = processDefinitionEntity.findActivity(historicTask.getTaskDefinitionKey());

        ActivityImpl parent = activity.getParentFlowScopeActivity();
        return parent != null
                && parent.getActivityBehavior() instanceof SequentialMultiInstanceActivityBehavior;
    }
}
