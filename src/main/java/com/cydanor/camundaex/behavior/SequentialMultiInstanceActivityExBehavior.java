/*
 * Extends the engine's sequential multi-instance behavior so the instance count comes from the
 * inner user task's decorator. When the scope execution's jumpInstanceFlag variable is true at
 * completion, the activity is left directly instead of going through the base completion.
 */
package com.cydanor.camundaex.behavior;

import com.cydanor.camundaex.task.TaskDecoratorEx;

import org.camunda.bpm.engine.impl.bpmn.behavior.SequentialMultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;

/**
 * 串行多实例处理节点扩展行为处理类
 */
public class SequentialMultiInstanceActivityExBehavior extends SequentialMultiInstanceActivityBehavior {

	/**
	 * 由任务装饰器解析多实例个数
	 * 
	 * @param execution
	 * @return
	 */
	protected int resolveNrOfInstances(ActivityExecution execution) {
		ActivityImpl activity = getInnerActivity(execution.getActivity());
		// Assumes a user task with a TaskDecoratorEx; anything else fails the casts.
		UserTaskActivityBehavior userTaskActivityBehavior = (UserTaskActivityBehavior) activity.getActivityBehavior();
		TaskDecoratorEx taskDecorator = (TaskDecoratorEx) userTaskActivityBehavior.getTaskDecorator();
		return taskDecorator.resolveNrOfInstances(execution);
	}

	/**
	 * 当前MI任务完成执行
	 * 
	 * @param scopeExecution
	 */
	@Override
	public void complete(ActivityExecution scopeExecution) {
		// 获取scope实例的执行标记，如果执行标记不为空，并且为True，跳出层外执行。
		Object jumpInstanceFlag = scopeExecution.getVariable("jumpInstanceFlag");
		// A missing or false flag falls through to the base completion; a non-Boolean value throws
		// on the cast.
		if (jumpInstanceFlag != null && (boolean) jumpInstanceFlag) {
			this.leave(scopeExecution);
		} else {
			// 不从外部跳转
			super.complete(scopeExecution);
		}
	}
}
