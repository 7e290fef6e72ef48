/*
 * Assigns every listed user, one per multi-instance copy. The number of copies equals the list
 * size, and each copy takes the user at its loop index and sets that user as the task assignee.
 * For sequential multi-instance the full list is also stored as a local variable on the scope.
 * Automatic and manual assignment behave the same.
 */
package com.cydanor.camundaex.assign.impl;

import com.cydanor.camundaex.assign.BaseAssign;
import com.cydanor.camundaex.entity.ActUser;

import java.util.List;

import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;

public class AllAssign extends BaseAssign {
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
     * 手动指定办理人
     * 
     * @return
     */
    @Override
    protected ActUser doManualAssign(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers) {
        ActUser actUser = null;
        ActivityImpl activityImpl = task.getExecution().getActivity();
        int index = 0;  // 第几个实例

        if (isSequentialMultiInstance(activityImpl)) {   // 串行实例
            // 存储所有办理人
            variableScope.setVariableLocal("assingee_list", actUsers);
        }

        if (isMultiInstance(activityImpl)) {  // 多实例
            // loopCounter is unboxed here, so it must be set on the scope of any multi-instance
            // activity. For example, with three users and loopCounter 1, the second user becomes
            // the assignee.
            index = (int) variableScope.getVariableLocal("loopCounter");
        }

        // An index past the end of the list leaves the assignee unchanged and returns null.
        if (actUsers != null && actUsers.size() > index) {
            actUser = actUsers.get(index);
            task.setAssignee(actUser.getId());
        }

        return actUser;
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

        // Three users give three instances, and a null or empty list gives -1.
        if (actUsers != null && actUsers.size() > 0) {
            return actUsers.size();
        }

        return nrOfInstances;
    }
}
