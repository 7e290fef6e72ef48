/*
 * Picks one assignee uniformly at random from the given users and returns it without setting it on
 * the task. Manual and automatic assignment behave the same, and one instance is requested
 * whenever users exist.
 */
package com.cydanor.camundaex.assign.impl;

import com.cydanor.camundaex.assign.BaseAssign;
import com.cydanor.camundaex.entity.ActUser;

import java.util.List;
import java.util.Random;

import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;

public class RandomAssign extends BaseAssign {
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
        if (actUsers != null && actUsers.size() > 0) {
            // One user is returned directly, and a null or empty list returns null, though
            // manualAssign and autoAssign reject those cases before reaching here.
            if (actUsers.size() == 1) {
                return actUsers.get(0);
            }
        } else {
            return null;
        }
        
        // A new Random is made on each call. nextInt(size) yields 0 to size-1, so with four users
        // each index from 0 to 3 is equally likely.
        Random rand = new Random();
        int idx = rand.nextInt(actUsers.size());
        return actUsers.get(idx);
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
        
        // Any non-empty list gives one instance, since only one user is ever chosen, and null or
        // empty gives -1.
        if (actUsers != null && actUsers.size() > 0) {
            return 1;
        }

        return nrOfInstances;
    }
}
