/*
 * Marks a node as candidate-based. It reports TASK_CANDIDATE, refuses both manual and automatic
 * selection by throwing a ProcessEngineWarning with the node name, and asks for no multi-instance
 * copies.
 */
package com.cydanor.camundaex.assign.impl;

import com.cydanor.camundaex.assign.BaseAssign;
import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.exception.ProcessEngineWarning;

import java.util.List;

import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;

public class AllCandidate extends BaseAssign {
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
        // Because this throws rather than returning null, the caller never receives a chosen user
        // from this strategy.
        throw new ProcessEngineWarning("节点【" + task.getName() + "】不支持手动分配方式。");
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
        throw new ProcessEngineWarning("节点【" + task.getName() + "】不支持手动分配方式。");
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
        // Zero is returned whatever the users are, the same value ManulCandidate returns.
        return 0;
    }
}
