/*
 * Extends the engine's parallel multi-instance behavior in two ways. The instance count is asked
 * of the decorator on the inner user task. When a child ends while the scope execution's
 * jumpInstanceFlag variable is true, every remaining child is cleared and the scope leaves at once
 * instead of following the base completion logic.
 */
package com.cydanor.camundaex.behavior;

import com.cydanor.camundaex.task.TaskDecoratorEx;

import java.util.ArrayList;

import org.camunda.bpm.engine.impl.bpmn.behavior.ParallelMultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.pvm.PvmActivity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.runtime.PvmExecutionImpl;

/**
 * 并行多实例处理节点扩展行为处理类
 */
public class ParallelMultiInstanceActivityExBehavior extends ParallelMultiInstanceActivityBehavior {

	/**
	 * 由任务装饰器解析多实例个数
	 * 
	 * @param execution
	 * @return
	 */
	protected int resolveNrOfInstances(ActivityExecution execution) {
		ActivityImpl activity = getInnerActivity(execution.getActivity());
		// The casts assume the inner activity is a user task whose decorator is a TaskDecoratorEx;
		// any other behavior or decorator throws ClassCastException.
		UserTaskActivityBehavior userTaskActivityBehavior = (UserTaskActivityBehavior) activity.getActivityBehavior();
		TaskDecoratorEx taskDecorator = (TaskDecoratorEx) userTaskActivityBehavior.getTaskDecorator();
		return taskDecorator.resolveNrOfInstances(execution);
	}

	/**
	 * 子节点结束时调用该方法
	 * 
	 * @param scopeExecution
	 * @param endedExecution
	 */
	@Override
	public void concurrentChildExecutionEnded(ActivityExecution scopeExecution, ActivityExecution endedExecution) {
		// 获取scope实例的执行标记，如果执行标记不为空，并且为True，跳出层外执行。
		Object jumpInstanceFlag = scopeExecution.getVariable("jumpInstanceFlag");
		// A missing or false flag takes the base path; a non-Boolean value fails the cast.
		if (jumpInstanceFlag != null && (boolean) jumpInstanceFlag) {
			// 清理所有子节点
			ArrayList<ActivityExecution> children = new ArrayList<ActivityExecution>(((PvmExecutionImpl) scopeExecution).getNonEventScopeExecutions());
			// Children are copied into a new list first because removing or deleting them changes
			// the scope's own child collection while it is walked.
			for (ActivityExecution childExecution : children) {
				if (!childExecution.isActive() && childExecution.getActivity() != null) {
					childExecution.remove();
				} else {
					((PvmExecutionImpl) childExecution).deleteCascade("Multi instance completion condition satisfied.");
				}
			}
			// The scope is pointed at the flow scope of the ended child's activity and
			// reactivated, so leave takes the outgoing transitions from there.
			scopeExecution.setActivity((PvmActivity) endedExecution.getActivity().getFlowScope());
			scopeExecution.setActive(true);
			super.leave(scopeExecution);
		} else {
			// 不从外部跳转
			super.concurrentChildExecutionEnded(scopeExecution, endedExecution);
		}
	}
}
