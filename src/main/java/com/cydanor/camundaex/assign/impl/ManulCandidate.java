/*
 * Defers candidate selection to a person. It appends a multi-select entry with the node's users to
 * the shared ActResult in TaskAssignees, creating that result on first use, and returns null so no
 * assignee is set here. Automatic entry is rejected with a ProcessEngineException, and no
 * multi-instance copies are requested.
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
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;

public class ManulCandidate extends BaseAssign {
    /**
     * 返回分配类型：指定办理人/候选人。主要用户任务候选人/办理人重复性检查
     * 
     * @return
     */
    @Override
    public String getTaskAssignment() {
        return BaseAssign.TASK_CANDIDATE;
    }

    /**
     * 手动指定办理人
     * 
     * @return
     */
    @Override
    protected ActUser doManualAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        ActNode actNode = new ActNode(task.getTaskDefinitionKey(), task.getName());
        // Multi-select is used whether or not the activity is multi-instance, so several
        // candidates can always be picked.
        actNode.setType(ActNode.EnumTypes.MultiSelect);   // 多选
        actNode.setUsers(actUsers);

        // This is the same result object other nodes append to, so it is created and stored only
        // when none exists yet.
        ActResult actResult = TaskAssignees.getActNodeAssigneInfo();
        if (actResult == null) {
            actResult = new ActResult(ActResult.EnumCodes.SelectUser, "选择用户");
            TaskAssignees.setActNodeAssigneInfo(actResult);
        }
        // A null or empty list adds no node; instead it sets the shared result to Warning and
        // overwrites any earlier message.
        if (actNode.getUsers() != null && actNode.getUsers().size() != 0) {
            actResult.getActNodes().add(actNode);
        } else {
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
        throw new ProcessEngineException("非人工触发进入节点【" + task.getName() + "】，因此不能设置为人工指定抢单人方式。");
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
        // 多个候选人不考虑多实例。
        return 0;
    }
}
