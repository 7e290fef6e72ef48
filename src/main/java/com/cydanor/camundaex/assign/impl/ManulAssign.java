/*
 * Defers the choice of assignee to a person. Instead of picking a user, it records the node, its
 * users and whether one or several may be chosen into the ActResult held by TaskAssignees, and
 * returns null. Each call appends to that same result, so several nodes reached in one pass
 * accumulate there. nrOfInstance later reads the selections back from the TaskAssignees assignee
 * list to size a multi-instance node. Automatic entry into the node is rejected.
 */
package com.cydanor.camundaex.assign.impl;

import com.cydanor.camundaex.assign.BaseAssign;
import com.cydanor.camundaex.cfg.TaskAssignees;
import com.cydanor.camundaex.entity.ActNode;
import com.cydanor.camundaex.entity.ActResult;
import com.cydanor.camundaex.entity.ActUser;

import java.util.List;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;

public class ManulAssign extends BaseAssign {
    /**
     * 返回分配类型：指定办理人/候选人。主要用户任务候选人/办理人重复性检查
     * 
     * @return
     */
    @Override
    public String getTaskAssignment() {
        return BaseAssign.TASK_ASSGIGNEE;
    }

    /**
     * 手动指定办理人
     * 
     * @return
     */
    @Override
    protected ActUser doManualAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        ActivityImpl actImpl = task.getExecution().getActivity();
        ActNode actNode = new ActNode(task.getTaskDefinitionKey(), task.getName());

        // Multi-instance nodes allow several users to be picked, matching the per-node assignee
        // count that nrOfInstance reads; other nodes allow exactly one.
        if (isMultiInstance(actImpl)) {
            actNode.setType(ActNode.EnumTypes.MultiSelect);   // 多实例人工分配（多选），例如：会签
        } else {
            actNode.setType(ActNode.EnumTypes.SingleSelect);
        }
        actNode.setUsers(actUsers);

        ActResult actResult = TaskAssignees.getActNodeAssigneInfo();
        // The result is created on first use and stored back, so later nodes add to it instead of
        // replacing it.
        if (actResult == null) {
            actResult = new ActResult(ActResult.EnumCodes.SelectUser, "选择用户");
            TaskAssignees.setActNodeAssigneInfo(actResult);
        }
        if (actNode.getUsers() != null && actNode.getUsers().size() != 0) {
            actResult.getActNodes().add(actNode);
        } else {
            // A null or empty user list switches the whole result to Warning and overwrites its
            // message, even if earlier nodes were already added.
            actResult.setCode(ActResult.EnumCodes.Warning);
            actResult.setMsg("节点：" + actNode.getName() + " 没有找到审批人员。");
        }

        return null;
    }

    /**
     * 自动指定任务办理人
     * 
     * @param task
     * @param variableScope
     * @return
     */
    @Override
    protected ActUser doAutoAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        throw new ProcessEngineException("非人工触发进入节点【" + task.getName() + "】，因此不能设置为人工派发方式。");
    }

    /**
     * 多实例可能取值：-1：不作为多实例，>=0：多实例节点（不为0表示多实例时的节点）。
     *              1：作为多实例，但是其中一个用户，因此可能是串行多实例。
     * 
     * @param execution
     * @param actUsers
     * @return
     */
    @Override
    public int nrOfInstance(ActivityExecution execution, List<ActUser> actUsers) {
        // 创建阶段固定返回1
        if (TaskAssignees.getCreateFlag()) {
            return 1;
        }

        // 跳转阶段固定返回1
        if (TaskAssignees.getRouteFlag()) {
            return 1;
        }

        // 按内部节点id查找已选办理人个数
        int nrOfInstances = -1;
        for (ActNode node : TaskAssignees.getAssigneeList()) {
            // The cast requires the execution's activity to be a multi-instance body, whose inner
            // activity id is matched to the id of a selected node. For example, a node whose
            // assignees hold two users gives two instances, and no match gives -1.
            MultiInstanceActivityBehavior multiInstanceActivityBehavior = (MultiInstanceActivityBehavior)execution
                    .getActivity().getActivityBehavior();
            ActivityImpl innerActivity = multiInstanceActivityBehavior.getInnerActivity(execution.getActivity());

            if (innerActivity.getId().equals(node.getId())) {
                nrOfInstances = node.getAssignees().size();
                break;
            }
        }

        return nrOfInstances;
    }
}
