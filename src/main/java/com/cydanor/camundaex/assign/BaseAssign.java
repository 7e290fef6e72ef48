/*
 * Defines the assignment strategy contract. The public manualAssign and autoAssign entry points
 * reject a null or empty user list with a ProcessEngineWarning and otherwise delegate to the
 * subclass hooks, so every doManualAssign and doAutoAssign receives at least one user. Subclasses
 * report through getTaskAssignment whether they target an assignee or candidates, and size
 * multi-instance nodes through nrOfInstance. The protected helpers detect multi-instance
 * activities.
 */
package com.cydanor.camundaex.assign;

import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.exception.ProcessEngineWarning;

import java.util.List;

import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.SequentialMultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;

public abstract class BaseAssign {
    /**
     * AllAssign, BalanceAssign, ManulAssign and RandomAssign return TASK_ASSGIGNEE from
     * getTaskAssignment, and the two candidate strategies return TASK_CANDIDATE.
     */
    public static String TASK_ASSGIGNEE = "TaskAssignee";
    public static String TASK_CANDIDATE = "TaskCandidate";

    public abstract String getTaskAssignment();

    /**
     * 手动指定办理人
     * 
     * @param task
     * @param variableScope
     * @param actUsers
     * @return
     */
    public ActUser manualAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        if (actUsers == null || actUsers.size() <= 0) {
            throw new ProcessEngineWarning("节点【" + task.getName() + "】没有获取到办理人。");
        } else {
            return doManualAssign(task, variableScope, actUsers);
        }
    }

    /**
     * 手动分配办理人实现
     * 
     * @param task
     * @param variableScope
     * @param actUsers
     * @return
     */
    protected abstract ActUser doManualAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers);

    /**
     * 自动指定任务办理人
     * 
     * @param task
     * @param variableScope
     * @param actUsers
     * @return
     */
    public ActUser autoAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        if (actUsers == null || actUsers.size() <= 0) {
            throw new ProcessEngineWarning("节点【" + task.getName() + "】没有获取到办理人。");
        } else {
            return doAutoAssign(task, variableScope, actUsers);
        }
    }

    /**
     * 自动分配办理人实现
     * 
     * @param task
     * @param variableScope
     * @param actUsers
     * @return
     */
    protected abstract ActUser doAutoAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers);

    /**
     * 判断节点是否多实例节点
     * 
     * @param activity
     * @return
     */
    protected boolean isMultiInstance(ActivityImpl activity) {
        // In Camunda a multi-instance task sits inside a multi-instance body that is its parent
        // flow scope, so the check looks at the parent's behavior rather than the activity's own;
        // an activity with no parent gives false.
        ActivityImpl parent = activity.getParentFlowScopeActivity();

        if (parent != null) {
            if (parent.getActivityBehavior() instanceof MultiInstanceActivityBehavior) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断节点是否串行多实例节点
     * 
     * @param activity
     * @return
     */
    protected boolean isSequentialMultiInstance(ActivityImpl activity) {
        ActivityImpl parent = activity.getParentFlowScopeActivity();

        if (parent != null) {
            // SequentialMultiInstanceActivityBehavior extends MultiInstanceActivityBehavior, so
            // any activity that passes this check also passes isMultiInstance.
            if (parent.getActivityBehavior() instanceof SequentialMultiInstanceActivityBehavior) {
                return true;
            }
        }

        return false;
    }

    /**
     * The shown subclasses return -1 when there are no users, 0 for the candidate strategies, and
     * a positive count otherwise.
     */
    public abstract int nrOfInstance(ActivityExecution execution, List<ActUser> actUsers);
}
