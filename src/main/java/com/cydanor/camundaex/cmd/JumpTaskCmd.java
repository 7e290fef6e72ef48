/*
 * Moves a process instance from a task's activity to one or more target activities by temporarily
 * rewiring the in-memory process definition. The source activity's outgoing transitions are
 * removed, new transitions to the targets are added, and the task is completed so the engine
 * follows only those. The original wiring is then put back. Where an activity sits inside a
 * multi-instance body, that body is used instead. Finally the graph reachable from each target is
 * walked, open user tasks in it are deleted and their executions ended, and the walked activities
 * are returned.
 */
package com.cydanor.camundaex.cmd;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.camunda.bpm.engine.impl.RepositoryServiceImpl;
import org.camunda.bpm.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.NoneEndEventActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskManager;
import org.camunda.bpm.engine.impl.pvm.PvmTransition;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.TransitionImpl;
import org.camunda.bpm.engine.impl.util.EnsureUtil;

public class JumpTaskCmd implements Command<Set<ActivityImpl>> {
    private String taskId;
    private String[] toActivityIds;

    /**
     * Written to the task's execution before completion, so they are visible to whatever runs
     * after the jump; null skips this.
     */
    protected Map<String, Object> variables;

    public JumpTaskCmd(String taskId, String[] toActivityIds, Map<String, Object> variables) {
    	this.taskId = taskId;
        this.toActivityIds = toActivityIds;
    	this.variables = variables;
    }

    public Set<ActivityImpl> execute(CommandContext commandContext) {
        EnsureUtil.ensureNotNull("taskId", this.taskId);
        TaskManager taskManager = commandContext.getTaskManager();
        TaskEntity task = taskManager.findTaskById(this.taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + this.taskId, "task", task);
        
        if (variables != null) {
            task.setExecutionVariables(variables);
        }
        
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)commandContext.getProcessEngineConfiguration().getRepositoryService();

        // The transition edits below change this definition object itself, which is why the
        // finally block has to undo them.
        ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity)repositoryService.getDeployedProcessDefinition(task.getProcessDefinitionId());
        ActivityImpl fromActivityImpl = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());

        ActivityImpl fromTransitionActivity;
        // For an activity inside a multi-instance body the jump is wired from the body, so
        // completing leaves the whole multi-instance rather than one inner instance.
        if(this.isMultiInstance(fromActivityImpl)) {
            fromTransitionActivity = fromActivityImpl.getParentFlowScopeActivity();
        } else {
            fromTransitionActivity = fromActivityImpl;
        }

        // A set, so duplicate target ids, or several targets inside the same body, yield just one
        // new transition each.
        Set<ActivityImpl> toTransitionActivitys = Sets.newHashSet();
        for(String toActivityId : this.toActivityIds) {
            ActivityImpl toActivityImpl = processDefinitionEntity.findActivity(toActivityId);
            if(this.isMultiInstance(toActivityImpl)) {
                toTransitionActivitys.add(toActivityImpl.getParentFlowScopeActivity());
            } else {
                toTransitionActivitys.add(toActivityImpl);
            }
        }

        // Without emptying the source's outgoing list, completion would also take the modelled
        // flows; the returned copy is what gets restored.
        List<PvmTransition> oriPvmTransitionList = this.clearTransition(fromTransitionActivity);
        Set<TransitionImpl> newTransitions = Sets.newHashSet();

        for(ActivityImpl toTransitionActivity : toTransitionActivitys) {
            // setDestination also adds the transition to the target's incoming list, which is why
            // the finally block removes it from there.
            TransitionImpl newTransition = fromTransitionActivity.createOutgoingTransition();
            newTransition.setDestination(toTransitionActivity);
            newTransitions.add(newTransition);
        }

        try {
            // For a multi-instance source the process instance is marked with
            // jumpInstanceFlag=true before completing.
            if (this.isMultiInstance(fromActivityImpl)) {
                ExecutionEntity execution = task.getProcessInstance();
                execution.setVariableLocal("jumpInstanceFlag", true);
            }
            task.complete();
        } finally {
            for(TransitionImpl newTransition : newTransitions) {
                newTransition.getDestination().getIncomingTransitions().remove(newTransition);
            }

            // Clearing the list drops the temporary transitions, and the saved ones are re-added
            // in their original order.
            this.restoreTransition(fromTransitionActivity, oriPvmTransitionList);
        }
        
        Set<ActivityImpl> allActivity = Sets.newHashSet();
        for(ActivityImpl toTransitionActivity : toTransitionActivitys){
            // Example: with A -> B -> C -> end, jumping from C back to A walks {A, B, C}; removing
            // A and C leaves {B}, so only tasks open on B are deleted.
            Set<ActivityImpl> activitys = this.getNextActivitys(Sets.newHashSet(), toTransitionActivity);
            activitys.remove(toTransitionActivity);
            activitys.remove(fromTransitionActivity);
            this.deleteTaskBetween(taskManager, activitys, task.getProcessInstanceId());
            allActivity.addAll(activitys);
        }

        return allActivity;
    }

    /**
     * Works on the list returned by getOutgoingTransitions in place, copying it before clearing so
     * the caller can restore it.
     */
    private List<PvmTransition> clearTransition(ActivityImpl activityImpl) {
        List<PvmTransition> oriPvmTransitionList = new ArrayList<PvmTransition>();
        List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();

        for(PvmTransition pvmTransition : pvmTransitionList) {
            oriPvmTransitionList.add(pvmTransition);
        }

        pvmTransitionList.clear();
        return oriPvmTransitionList;
    }

    private void restoreTransition(ActivityImpl activityImpl, List<PvmTransition> oriPvmTransitionList) {
        List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();
        pvmTransitionList.clear();

        for(PvmTransition pvmTransition : oriPvmTransitionList) {
            pvmTransitionList.add(pvmTransition);
        }

    }

    /**
     * True only when the activity's parent flow scope carries multi-instance behaviour, i.e. it is
     * the inner activity of a multi-instance body; no parent gives false.
     */
    private boolean isMultiInstance(ActivityImpl activity) {
        ActivityImpl parent = activity.getParentFlowScopeActivity();
        return parent != null && parent.getActivityBehavior() instanceof MultiInstanceActivityBehavior;
    }

    /**
     * Depth-first walk that adds each reached activity to the shared set; it stops at null, at
     * none end events (which are not added) and at already visited activities, so loops in the
     * model terminate.
     */
    private Set<ActivityImpl> getNextActivitys(Set<ActivityImpl> activitys, ActivityImpl activityImpl) {
        if(activityImpl == null) {
            return activitys;
        } else if(activityImpl.getActivityBehavior() instanceof NoneEndEventActivityBehavior) {
            return activitys;
        } else if(activitys.contains(activityImpl)) {
            return activitys;
        } else {
            activitys.add(activityImpl);
            List<PvmTransition> outTransitions = activityImpl.getOutgoingTransitions();

            for(PvmTransition tr : outTransitions) {
                ActivityImpl nextActivityImp = (ActivityImpl)tr.getDestination();
                this.getNextActivitys(activitys, nextActivityImp);
            }

            return activitys;
        }
    }

    /**
     * Collects the ids of user task activities, and of the first inner activity of multi-instance
     * bodies, then deletes this process instance's tasks whose definition key matches.
     */
    private void deleteTaskBetween(TaskManager taskManager, Set<ActivityImpl> activitys, String processInstId) {
        Set<String> userActivityKeys = Sets.newHashSet();

        for(ActivityImpl act : activitys) {
            if(act.getActivityBehavior() instanceof UserTaskActivityBehavior) {
                userActivityKeys.add(act.getId());
            } else if(act.getActivityBehavior() instanceof MultiInstanceActivityBehavior) {
                if(act.getActivities().size() > 0) {
                    userActivityKeys.add(act.getActivities().get(0).getId());
                }
            }
        }

        List<TaskEntity> tasks = taskManager.findTasksByProcessInstanceId(processInstId);
        Set<ExecutionEntity> executionEntitys = Sets.newHashSet();

        for(TaskEntity t : tasks) {
            if(userActivityKeys.contains(t.getTaskDefinitionKey())) {
                executionEntitys.add(t.getExecution());
                // Deleted with a fixed reason text and false as the cascade argument.
                t.delete("任务被退回。", false);
            }
        }

        // Executions are gathered in a set and ended after all deletions, so an execution shared
        // by several tasks is ended once.
        for(ExecutionEntity execution : executionEntitys) {
            execution.end(true);
        }

    }
}
