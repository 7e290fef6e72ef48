/*
 * Sets up user tasks from an extended reading of the task definition. The first candidate-group
 * expression names the assignment type, and the first candidate-user expression names the
 * candidate config type. The assignee expression supplies that config's parameter string. Settings
 * read from TaskAssignees (create flag, route flag, preset node assignee list) choose between
 * assigning the applicant, a preset user, or users computed through CandidateFactory and
 * AssignFactory. Variables start_activity_id, start_user_id, start_user_name, assingee_list and
 * loopCounter tie later tasks to the applying task and to sequential instances, and each
 * assignment rewrites the description as TaskExtInfo JSON.
 */
package com.cydanor.camundaex.task;

import com.cydanor.camundaex.assign.AssignFactory;
import com.cydanor.camundaex.assign.BaseAssign;
import com.cydanor.camundaex.assign.impl.AllCandidate;
import com.cydanor.camundaex.candidate.CandidateFactory;
import com.cydanor.camundaex.candidate.ICandidate;
import com.cydanor.camundaex.cfg.TaskAssignees;
import com.cydanor.camundaex.entity.ActNode;
import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.exception.ProcessEngineWarning;

import java.util.List;
import java.util.Set;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.delegate.Expression;
import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.NoneStartEventActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.SequentialMultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.impl.el.ExpressionManager;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.pvm.delegate.ActivityExecution;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.task.TaskDecorator;
import org.camunda.bpm.engine.impl.task.TaskDefinition;

/**
 * 扩展任务修饰符
 */
@SuppressWarnings("serial")
public class TaskDecoratorEx extends TaskDecorator {

    public TaskDecoratorEx(TaskDefinition taskDefinition, ExpressionManager expressionManager) {
        super(taskDefinition, expressionManager);
    }
    
	/**
	 * 计算实例数量。
	 */
	public int resolveNrOfInstances(ActivityExecution execution) {
		//取得办理人分配类型
		String assignetType = getAssignetType(execution);

		//取得配置的办理人分配参数及类型
		String confType = getConfType(execution);
		// Reads the same three definition expressions as the assignment methods, but evaluated
		// against the execution.
		String strUsers = getConfParam(execution);
		
		//取得候选人
		ICandidate candiate = CandidateFactory.createCandidate(confType);
		// The config type's ICandidate produces the user list, and the assign type then turns that
		// list into a count, so the count depends on both settings.
		List<ActUser> actUsers = candiate.execute(execution, strUsers);
		
		//计算实例数量
		return AssignFactory.createAssign(assignetType).nrOfInstance(execution, actUsers);
	}

	/**
	 * 初始化任务说明
	 */
	@Override
	protected void initializeTaskDescription(TaskEntity task, VariableScope variableScope) {
		
		// The task's own description expression wins. Otherwise the documentation of the process's
		// none start event is compiled with the engine's expression manager, and the first one
		// found ends the search.
		Expression descriptionExpression = taskDefinition.getDescriptionExpression();
		if (descriptionExpression == null) {
		    List<ActivityImpl> activities = task.getProcessDefinition().getActivities();
			
			for(ActivityImpl activity : activities){
				if(activity.getActivityBehavior() instanceof NoneStartEventActivityBehavior){
					String document = (String)activity.getProperty("documentation");
					if(document != null){
						ProcessEngineConfigurationImpl cnfg = (ProcessEngineConfigurationImpl)task.getProcessEngine().getProcessEngineConfiguration();
					    descriptionExpression =  cnfg.getExpressionManager().createExpression(document);
					    break;
					}
				}
			}
		}
		
		// Last fallback: a task other than the applying one reuses the description expression of
		// the task definition recorded in start_activity_id, which the create path of
		// initializeTaskAssignee sets.
		if (descriptionExpression == null) {
			String startActivityId = (String)variableScope.getVariable("start_activity_id");
			// The key comparison stops the applying task from looking itself up.
			if(startActivityId != null && !task.getTaskDefinitionKey().equals(startActivityId)){
				 TaskDefinition startTaskDefinition = task.getProcessDefinition().getTaskDefinitions().get(startActivityId);
				 descriptionExpression = startTaskDefinition.getDescriptionExpression();
			}
		}
		
	    // With no expression from any source the description is left as it was. When an assignment
	    // method later builds TaskExtInfo, the description present at that time becomes its desc
	    // field.
	    if (descriptionExpression != null) {
	      String description = (String) descriptionExpression.getValue(variableScope);
	      task.setDescription(description);
	    }
	}
	
	/**
	 * 任务受理人设定事件
	 */
	@Override
	protected void initializeTaskAssignee(TaskEntity task, VariableScope variableScope) {

		//创建标志的任务，完成执行人是为申请人
		if(TaskAssignees.getCreateFlag()){
			// Recording the applying task's key lets later tasks use it as a description fallback
			// and as appActId in TaskExtInfo.
			variableScope.setVariable("start_activity_id", task.getTaskDefinitionKey());
			task.setVariableLocal("task_flag", "myapplied");
			
			// The applicant from start_user_id becomes assignee and owner, and the description
			// becomes JSON naming that applicant.
			task.setAssignee((String)variableScope.getVariable("start_user_id"));
			task.setOwner(task.getAssignee());
			
			//记录处理信息
			String assingeName = (String) variableScope.getVariable("start_user_name");
			task.setDescription(TaskExtInfo.createInstance(task, assingeName, variableScope).toString());
			return;
		}

    	ActivityImpl activityImpl = task.getExecution().getActivity();
		
    	//处理会签节点分配办理人
		int index = 0;
    	// loopCounter is read only for sequential multi-instance nodes because the &&
    	// short-circuits, so other nodes keep index 0. The first instance (loopCounter 0) falls
    	// through to the normal path, where getAssigne stores assingee_list.
    	if(isSequentialMultiInstance(activityImpl) && 
    		(index = (Integer)variableScope.getVariableLocal("loopCounter")) > 0){
    		
    		List<ActUser> actUsers = (List<ActUser>)variableScope.getVariableLocal("assingee_list");
    		// Example: with a stored list of 3 users, loopCounter 2 assigns the third; loopCounter
    		// 3 or a missing list aborts with ProcessEngineException.
    		if(actUsers == null || index >= actUsers.size()){
            	throw new ProcessEngineException("Expression did not configue assignee user");
    		}
    		
    		ActUser actUser = actUsers.get(index);
    		
    		task.setAssignee(actUser.getId());
    		task.setOwner(task.getAssignee());
    		
			//记录处理信息
    		task.setDescription(TaskExtInfo.createInstance(task, actUser.getName(), variableScope).toString());
			task.setVariableLocal("task_flag", "myapproved");
			return ;
    	}
		
        //取得办理人的分配类型
        BaseAssign assign = AssignFactory.createAssign(getAssignetType(variableScope));
        
        //非办理人分配类型，返回
        if(!BaseAssign.TASK_ASSGIGNEE.equals(assign.getTaskAssignment())){
        	// Candidate-type assignments are handled in initializeTaskCandidateUsers instead.
        	return ;
        }

		// A set route flag means the handler is picked manually, so the preset list is skipped and
		// manualAssign runs further down.
		boolean routeFlag = TaskAssignees.getRouteFlag();	
		//没有路由标志，且直接指定了办理人
        if(!routeFlag && TaskAssignees.getAssigneeList() != null){
			//设置直接指定办理人的标志
			task.setVariableLocal("task_flag", "myapproved");
    		// Picks this node's preset user by loop index. A node absent from the list, or an
    		// index past its end, gives null and a warning.
    		ActUser actUser = getAssigne(task, variableScope);
			
			if(actUser == null){
				throw new ProcessEngineWarning("节点【" + task.getName() + "】没有指定办理员。");
			}

			task.setAssignee(actUser.getId());
			task.setOwner(task.getAssignee());
			//记录处理信息
    		task.setDescription(TaskExtInfo.createInstance(task, actUser.getName(), variableScope).toString());
    		return ;
        }

		//设置待我办理的标志
		task.setVariableLocal("task_flag", "myapproved");        
    	//取得配置的办理人分配参数及类型
		String confType = getConfType(variableScope);
		String strUsers = getConfParam(variableScope);
	    //计算候选人
	    ICandidate candiate = CandidateFactory.createCandidate(confType);
	    // Candidates come from the config type's ICandidate applied to the parameter string from
	    // the assignee expression.
	    List<ActUser> actUsers = candiate.execute(variableScope, strUsers);

        ActUser actUser = null;
	    if(routeFlag){
	    	// 手动分配
	    	actUser = assign.manualAssign(task, variableScope, actUsers);
	    }else{
	    	//没有配置办理人信息的，自动分配
	    	actUser = assign.autoAssign(task, variableScope, actUsers);
	    }
	    
	    // If the assign strategy returns no user, the task stays unassigned and its description is
	    // not rewritten.
	    if(actUser != null){
	    	task.setAssignee(actUser.getId());
			task.setOwner(actUser.getId());
			//记录处理信息
    		task.setDescription(TaskExtInfo.createInstance(task, actUser.getName(), variableScope).toString());
	    }
	}

	
	/**
	 * 任务候选人设定事件
	 */
	@Override
	protected void initializeTaskCandidateUsers(TaskEntity task, VariableScope variableScope) {
		
		//发起流程的节点，没有配置候选人
		if(TaskAssignees.getCreateFlag()){
			// The applying task gets its applicant as assignee instead of candidates.
			return;
		}
		
    	ActivityImpl activityImpl = task.getExecution().getActivity();
		
    	//会签节点不设置候选人
    	if(isSequentialMultiInstance(activityImpl)){
    		// Sequential multi-instance nodes get one assignee per instance in
    		// initializeTaskAssignee.
    		return ;
    	}

        //取得办理人的分配类型
        BaseAssign assign = AssignFactory.createAssign(getAssignetType(variableScope));
        
        //非候选人分配类型，返回
        if(!BaseAssign.TASK_CANDIDATE.equals(assign.getTaskAssignment())){
        	return ;
        }

		//设置待我办理的标志
		task.setVariableLocal("task_flag", "myapproved");        

		//指定办理人
        if(TaskAssignees.getAssigneeList() != null){
    		// With a preset list, every user listed for this node becomes a candidate whatever the
    		// assign type. A node missing from the list adds none but still rewrites the
    		// description.
    		List<ActUser> assignees = getAssignees(task, variableScope);
			//设置候选办理人	
			candidateTask(task, variableScope, assignees);
        }else{
        	
	    	//取得配置的办理人分配参数及类型
			String confType = getConfType(variableScope);
			String strUsers = getConfParam(variableScope);
		    //计算候选人
		    ICandidate candiate = CandidateFactory.createCandidate(confType);
		    // Only AllCandidate makes every computed user a candidate. Other types pass the list
		    // to manualAssign, and its returned user is not used here.
		    List<ActUser> actUsers = candiate.execute(variableScope, strUsers);

		    //分配类型为所有候选人时，设置候选办理人
		    if(assign instanceof AllCandidate){
		    	//设置候选办理人
				candidateTask(task, variableScope, actUsers);
		    }else{
		    	//手动绑定处理人
		    	assign.manualAssign(task, variableScope, actUsers);
		    }
		}
	}

	/**
	 * 任务候选组设定事件
	 */
	@Override
	protected void initializeTaskCandidateGroups(TaskEntity task, VariableScope variableScope) {
		//功能暂不支持
	}
	
	/**
	 * 设定候选用户
	 * @param task
	 * @param variableScope
	 * @param actUsers
	 */
	private void candidateTask(TaskEntity task, VariableScope variableScope, List<ActUser> actUsers){
		// Names are joined by commas, e.g. users named A and B give "A,B". A null list adds no
		// candidates and records an empty name, yet the description is still replaced.
		StringBuilder userNames = new StringBuilder();
		if(actUsers != null){
			for(ActUser actUser : actUsers){
				task.addCandidateUser(actUser.getId());
				if(userNames.length() > 0){
					userNames.append(",");
				}
				userNames.append(actUser.getName());
			}
		}
		//记录处理信息
		task.setDescription(TaskExtInfo.createInstance(task, userNames.toString(), variableScope).toString());
	}

	/**
	 * 取得办理人的分配类型
	 * @param variableScope
	 * @return
	 */
	private String getAssignetType(VariableScope variableScope){
		// Only the first expression the set's iterator yields is evaluated, cast to String. With
		// no candidate-group expressions the result is null.
		String assignetType = null;
	    Set<Expression> assigneeTypeExpressions = taskDefinition.getCandidateGroupIdExpressions();
	    if (assigneeTypeExpressions != null && !assigneeTypeExpressions.isEmpty()) {
	    	assignetType = (String)assigneeTypeExpressions.iterator().next().getValue(variableScope);
	    }
	    return assignetType;
	}

	/**
	 * 取得配置的办理人分配参数类型
	 * @param variableScope
	 * @return
	 */
	private String getConfType(VariableScope variableScope){
		
		// Same first-element rule as getAssignetType, applied to the candidate-user expressions.
		String confType = null;
	    Set<Expression> candidateUserExpressions = taskDefinition.getCandidateUserIdExpressions();
	    if (candidateUserExpressions != null && !candidateUserExpressions.isEmpty()) {
	    	confType = (String)candidateUserExpressions.iterator().next().getValue(variableScope);
	    }
	    
	    return confType;
	}

	/**
	 * 取得配置的办理人分配参数
	 * @param variableScope
	 * @return
	 */
	private String getConfParam(VariableScope variableScope){
		
	    // Null when the definition has no assignee expression.
	    String strUsers = null;
	    Expression assigneeExpression = taskDefinition.getAssigneeExpression();
	    if(assigneeExpression != null){
	    	strUsers = (String)assigneeExpression.getValue(variableScope);
	    }
	    return strUsers;
	}

	/**
	 * 取得单个节点的办理人
	 * @param task
	 * @param variableScope
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private ActUser getAssigne(TaskEntity task, VariableScope variableScope){

	    ActivityImpl activityImpl = task.getExecution().getActivity();
		List<ActUser> assignees = getAssignees(task, variableScope);
		
		// Storing the whole list on sequential nodes lets later instances be assigned from
		// assingee_list in initializeTaskAssignee.
		if(isSequentialMultiInstance(activityImpl)){
			variableScope.setVariableLocal("assingee_list", assignees);
		}
		
		// Parallel and sequential nodes both index by loopCounter, since the sequential behavior
		// extends MultiInstanceActivityBehavior. Single-instance nodes take the first user.
		int index = 0;
		if(isMultiInstance(activityImpl)){
			index = (Integer)variableScope.getVariableLocal("loopCounter");
		}
		
		if(assignees != null && assignees.size() > index){
			return assignees.get(index);
		}

		return null;
	}
	
	/**
	 * 取得节点的办理人
	 * @param task
	 * @param variableScope
	 * @return
	 */
	private List<ActUser> getAssignees(TaskEntity task, VariableScope variableScope){
		// A missing preset list is an error, while a list without this task's key returns null.
		List<ActNode> nodes = TaskAssignees.getAssigneeList();

	    if(nodes == null){
        	throw new ProcessEngineException("Expression did not configue assignee user");
	    }
	    
	    // The first node whose id equals the task definition key wins.
	    for(ActNode node : TaskAssignees.getAssigneeList()){
	    	if(task.getTaskDefinitionKey().equals(node.getId())){
	    		return node.getAssignees();
	    	}
	    }
	    
	    return null;
	}
	
	/**
	 * 是否多实例节点
	 * @param activity
	 * @return
	 */
	private boolean isMultiInstance(ActivityImpl activity){
		// Reads the behavior of the parent flow scope, which for a multi-instance activity is its
		// multi-instance body.
		ActivityImpl parent = activity.getParentFlowScopeActivity();
		if(parent != null && parent.getActivityBehavior() instanceof MultiInstanceActivityBehavior){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 是否会签节点
	 * @param activity
	 * @return
	 */
	private boolean isSequentialMultiInstance(ActivityImpl activity){
		ActivityImpl parent = activity.getParentFlowScopeActivity();
		if(parent != null && parent.getActivityBehavior() instanceof SequentialMultiInstanceActivityBehavior){
			return true;
		}
		
		return false;
	}
}
