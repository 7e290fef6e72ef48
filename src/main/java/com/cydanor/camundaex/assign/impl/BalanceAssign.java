/*
 * Picks a single assignee by workload: among the given users it chooses the one with the fewest
 * active tasks currently assigned, querying the engine's TaskService once per user. It only
 * returns the chosen user and does not call setAssignee on the task. It requests one instance
 * whenever users exist, and manual and automatic calls behave the same.
 */
package com.cydanor.camundaex.assign.impl;

import com.cydanor.camundaex.assign.BaseAssign;
import com.cydanor.camundaex.entity.ActUser;

import java.util.List;

import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;

public class BalanceAssign extends BaseAssign {
    /**
     * 返回分配类型：指定办理人/候选人。主要用户任务候选人/办理人重复性检查
     * 
     * @return
     */
    @Override
    public String getTaskAssignment() {
        return TASK_ASSGIGNEE;
    }

    /**
     * 手动分配办理人实现
     * 
     * @param task
     * @param variableScope
     * @param actUsers
     * @return
     */
    @Override
    protected ActUser doManualAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        if (actUsers != null && actUsers.size() > 0) {
            // A single user is returned without running any task query.
            if (actUsers.size() == 1) {
                return actUsers.get(0);
            }
        } else {
            return null;
        }
        
        ActUser actUser = null;
        TaskService taskService = task.getProcessEngine().getTaskService();
        // The first user whose count falls below this starting value becomes the provisional
        // choice.
        long minNumber = Integer.MAX_VALUE;
        
        for (ActUser user :  actUsers) {
            long curNumber = taskService.createTaskQuery().taskAssignee(user.getId()).active().count();
            // A user with no active tasks cannot be beaten, so the loop stops at once. Strict
            // less-than keeps the earlier user on ties, so counts of 3, 1 and 1 choose the second
            // user.
            if (curNumber == 0) {
                actUser = user;
                break;
            } else if (curNumber < minNumber) {
                minNumber = curNumber;
                actUser = user;
            }
        }
        
        return actUser;
    }

    /**
     * 自动分配办理人实现
     * 
     * @param task
     * @param variableScope
     * @param actUsers
     * @return
     */
    @Override
    protected ActUser doAutoAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        return doManualAssign(task, variableScope, actUsers);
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
        int nrOfInstances = -1;
        
        // 只取多用户中“唯一”一个。
        if (actUsers != null && actUsers.size() > 0) {
            return 1;
        }

        return nrOfInstances;
    }
}
