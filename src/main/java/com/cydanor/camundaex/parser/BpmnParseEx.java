/*
 * Extends BPMN parsing so that the base parser first builds each user task and multi-instance
 * body, after which their behaviors are replaced. For user tasks, the task definition parsed by
 * super is wrapped in an extended decorator. For multi-instance bodies, the loop, completion and
 * collection settings are copied onto a new sequential or parallel extended behavior. Both
 * overrides read what super produced, so super must run first.
 */
package com.cydanor.camundaex.parser;

import com.cydanor.camundaex.behavior.ParallelMultiInstanceActivityExBehavior;
import com.cydanor.camundaex.behavior.SequentialMultiInstanceActivityExBehavior;
import com.cydanor.camundaex.task.TaskDecoratorEx;

import org.camunda.bpm.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.SequentialMultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParse;
import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParser;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.ScopeImpl;
import org.camunda.bpm.engine.impl.util.xml.Element;

/**
 * 扩展的BPMN Parse：用户任务使用扩展任务修饰符，多实例使用扩展行为
 */
public class BpmnParseEx extends BpmnParse {

	public BpmnParseEx(BpmnParser parser) {
		super(parser);
	}

	/**
	 * 解析用户任务，以扩展任务修饰符替换默认修饰符
	 */
	@Override
	public ActivityImpl parseUserTask(Element userTaskElement, ScopeImpl scope) {
		// The cast below assumes super gave the activity a UserTaskActivityBehavior; any other
		// behavior would raise ClassCastException.
		ActivityImpl activity = super.parseUserTask(userTaskElement, scope);
		UserTaskActivityBehavior behavior = (UserTaskActivityBehavior) activity.getActivityBehavior();
		// The decorator works on the same task definition that super parsed and uses this parse's
		// expression manager.
		activity.setActivityBehavior(new UserTaskActivityBehavior(new TaskDecoratorEx(behavior.getTaskDefinition(), expressionManager)));
		return activity;
	}

	/**
	 * 解析多实例，以扩展的串行/并行多实例行为替换默认行为
	 */
	@Override
	public ScopeImpl parseMultiInstanceLoopCharacteristics(Element activityElement, ScopeImpl scope) {
		ScopeImpl miBody = super.parseMultiInstanceLoopCharacteristics(activityElement, scope);
		// A null body is passed back untouched, so activities without multi-instance
		// characteristics are left unchanged.
		if (miBody != null) {
			MultiInstanceActivityBehavior behavior = (MultiInstanceActivityBehavior) miBody.getActivityBehavior();
			// Every base behavior that is not sequential gets the parallel extended behavior.
			MultiInstanceActivityBehavior behaviorEx = behavior instanceof SequentialMultiInstanceActivityBehavior
					? new SequentialMultiInstanceActivityExBehavior() : new ParallelMultiInstanceActivityExBehavior();
			// The new behavior starts empty, so each setting is copied across. Leaving one out
			// would silently drop, for example, the collection or the completion condition.
			behaviorEx.setLoopCardinalityExpression(behavior.getLoopCardinalityExpression());
			behaviorEx.setCompletionConditionExpression(behavior.getCompletionConditionExpression());
			behaviorEx.setCollectionExpression(behavior.getCollectionExpression());
			behaviorEx.setCollectionVariable(behavior.getCollectionVariable());
			behaviorEx.setCollectionElementVariable(behavior.getCollectionElementVariable());
			((ActivityImpl) miBody).setActivityBehavior(behaviorEx);
		}
		return miBody;
	}
}
