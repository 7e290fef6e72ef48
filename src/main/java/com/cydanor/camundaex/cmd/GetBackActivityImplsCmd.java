/*
 * Lists the user-task nodes that a task can be sent back to, together with the approvers who
 * handled them and the nodes that conflict with each. It walks the process model backwards from
 * the task's activity and collects the user tasks it reaches, stopping at the none start event and
 * at parallel gateways whose id ends in "_START". Next it scans the instance's finished historic
 * tasks from newest to oldest, keeps the ones in that set other than the current node, and merges
 * them into one ActNode per task definition key, with approvers parsed from each description. The
 * list is then put into oldest-first order. For each node, forward and backward model walks gather
 * the user tasks on its outgoing and incoming paths as exclusion ids. Activities inside a
 * multi-instance body are handled through the transitions of their parent body.
 */
package com.cydanor.camundaex.cmd;

import com.cydanor.camundaex.entity.ActNode;
import com.cydanor.camundaex.entity.ActUser;
import com.cydanor.camundaex.task.TaskExtInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.camunda.bpm.engine.HistoryService;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.history.HistoricTaskInstance;
import org.camunda.bpm.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.NoneEndEventActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.NoneStartEventActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskManager;
import org.camunda.bpm.engine.impl.pvm.PvmTransition;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;
import org.camunda.bpm.engine.impl.pvm.process.TransitionImpl;
import org.camunda.bpm.engine.impl.util.EnsureUtil;

/**
 * 向后动态获取流程的可退回节点
 */
public class GetBackActivityImplsCmd implements Command<List<ActNode>> {

    /** 任务ID */
    private String taskId;

    /**
     * taskId is checked for null only when execute runs.
     */
    public GetBackActivityImplsCmd(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<ActNode> execute(CommandContext commandContext) {

        // 任务ID检查
        EnsureUtil.ensureNotNull("taskId", taskId);

        // 非流程执行任务获取
        TaskManager taskManager = commandContext.getTaskManager();
        TaskEntity task = taskManager.findTaskById(taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + taskId, "task", task);

        // 存储退回节点
        List<ActNode> actNodes = Lists.newArrayList();

        // The cast to ProcessDefinitionEntity is needed for findActivity, which maps a task
        // definition key to its activity.
        RepositoryService repositoryService = commandContext.getProcessEngineConfiguration().getRepositoryService();
        ProcessDefinitionEntity processDefinitionEntity =
                (ProcessDefinitionEntity) repositoryService.getProcessDefinition(task.getProcessDefinitionId());

        // The task definition key doubles as the activity id in the model.
        ActivityImpl currentActivityImpl = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());

        // 根据当前节点，向前迭代整个流程图，找到所有的用户任务节点
        Set<String> activityIds = iteratorBackActivity(currentActivityImpl, Sets.newHashSet());

        // 到历史中查找已完成的任务，按结束时间倒序
        HistoryService historyService = commandContext.getProcessEngineConfiguration().getHistoryService();
        // Newest end time comes first, so the first record of each key is its most recent run.
        List<HistoricTaskInstance> historicTaskInstances = historyService.createHistoricTaskInstanceQuery()
                .processInstanceId(task.getProcessInstanceId()).finished()
                .orderByHistoricTaskInstanceEndTime().desc().list();

        // 如果 historicTaskInstances 为空，则直接返回
        if (historicTaskInstances == null) {
            // An empty result skips the loop and likewise yields an empty list.
            return actNodes;
        }

        for (HistoricTaskInstance hisTaskInst : historicTaskInstances) {

            // 过滤掉本节点
            if (hisTaskInst.getTaskDefinitionKey().equals(task.getTaskDefinitionKey())) {
                // The current node is dropped even if it ran earlier, for example in a loop.
                continue;
            }

            // 过滤掉并行任务、以及当前用户节点指向的下级用户节点
            if (!activityIds.contains(hisTaskInst.getTaskDefinitionKey())) {
                // Keys that are not reachable backwards in the model are dropped, such as parallel
                // branches or later steps.
                continue;
            }

            // 组合已经处理的节点列表数据
            ActNode node = findNodeInList(hisTaskInst.getTaskDefinitionKey(), actNodes);
            if (node == null) {

                node = new ActNode(hisTaskInst.getTaskDefinitionKey(), hisTaskInst.getName());

                // 判断是否由多实例处理
                ActivityImpl activityImpl = processDefinitionEntity.findActivity(hisTaskInst.getTaskDefinitionKey());
                if (isMultiInstance(activityImpl)) {
                    node.setType(ActNode.EnumTypes.MultiSelect);
                } else {
                    node.setType(ActNode.EnumTypes.SingleSelect);
                }
                // Nodes are appended in order of first appearance, newest first; for example,
                // finished keys C, B, C, A give [C, B, A], which is later reversed to [A, B, C].
                actNodes.add(node);
            }

            // 设置处理人
            TaskExtInfo extInfo = TaskExtInfo.parse(hisTaskInst.getDescription());
            String assingeeId = extInfo.getApproverId();
            // Records whose description holds no approver id add no user to the node.
            if (assingeeId != null) {

                // An approver is added to a node only once.
                ActUser actUser = findUserInList(assingeeId, node.getUsers());
                if (actUser == null) {

                    actUser = new ActUser(assingeeId, extInfo.getApproverName());
                    node.getUsers().add(actUser);
                }
            }
        }

        // 逆序，现在是倒叙的，变成顺序的
        Collections.reverse(actNodes);

        // 获取临近的互斥数据
        for (ActNode node : actNodes) {

            // 上级退回节点
            ActivityImpl nodeActivityImpl = processDefinitionEntity.findActivity(node.getId());

            // For an activity inside a multi-instance body, the flows of the surrounding body are
            // used, because the inner activity has none of its own.
            List<PvmTransition> outTransitions;

            // 判断是否是多实例任务
            if (isMultiInstance(nodeActivityImpl)) {
                outTransitions = nodeActivityImpl.getParentFlowScopeActivity().getOutgoingTransitions();
            } else {
                outTransitions = nodeActivityImpl.getOutgoingTransitions();
            }

            // 所有节点出口
            for (PvmTransition pvmTransition : outTransitions) {
                TransitionImpl transitionImpl = (TransitionImpl) pvmTransition;
                ActivityImpl nextActivityImpl = (ActivityImpl) transitionImpl.getDestination();
                // Each outgoing flow gets a fresh visited set, so activities shared between
                // branches can be added once for each branch, and the set removes the duplicates.
                Set<String> ids = getOutExclusion(node.getId(), nextActivityImpl, Sets.newHashSet());
                node.getExcNodes().addAll(ids);
            }

            List<PvmTransition> incomingTransitions;

            // 判断是否是多实例任务
            if (isMultiInstance(nodeActivityImpl)) {
                incomingTransitions = nodeActivityImpl.getParentFlowScopeActivity().getIncomingTransitions();
            } else {
                incomingTransitions = nodeActivityImpl.getIncomingTransitions();
            }

            // 所有节点入口
            for (PvmTransition pvmTransition : incomingTransitions) {
                TransitionImpl transitionImpl = (TransitionImpl) pvmTransition;
                ActivityImpl lastActivityImpl = transitionImpl.getSource();
                // Nodes found on both incoming and outgoing paths end up once in excNodes only if
                // that collection rejects duplicates.
                Set<String> ids = getInExclusion(node.getId(), lastActivityImpl, Sets.newHashSet());
                node.getExcNodes().addAll(ids);
            }
        }

        // The nodes are now in oldest-first order and hold their approvers and exclusion ids.
        return actNodes;
    }

    /**
     * 获取排除的出口节点
     *
     * @param currNodeId      当前节点ID
     * @param outActivityImpl 待迭代的节点
     * @param visited         本次迭代已进入的节点
     * @return 排除的节点
     */
    private Set<String> getOutExclusion(String currNodeId, ActivityImpl outActivityImpl, Set<ActivityImpl> visited) {

        // A null or already visited activity gives an empty set. Reaching currNodeId or a none end
        // event stops that path without adding it. User tasks are added, and the walk continues
        // past them.
        Set<String> exclustionIds = Sets.newHashSet();
        // The shared visited set stops loops in the model and visits each activity at most once
        // per walk.
        if (outActivityImpl == null || !visited.add(outActivityImpl)) {
            return exclustionIds;
        }

        // 迭代预定的当前节点
        if (outActivityImpl.getId().equals(currNodeId)) {
            // Reaching the node itself ends that path, so a loop back to it adds nothing beyond
            // that point.
            return exclustionIds;
        }

        // 结束节点
        if (outActivityImpl.getActivityBehavior() instanceof NoneEndEventActivityBehavior) {
            return exclustionIds;
        }

        // 用户任务
        if (outActivityImpl.getActivityBehavior() instanceof UserTaskActivityBehavior) {
            exclustionIds.add(outActivityImpl.getId());
        }
        // 多实例
        else if (outActivityImpl.getActivityBehavior() instanceof MultiInstanceActivityBehavior) {
            // For a multi-instance body, the id of its first inner activity is recorded, matching
            // the keys that history tasks carry.
            if (outActivityImpl.getActivities().size() > 0) {
                exclustionIds.add(outActivityImpl.getActivities().get(0).getId());
            }
        }

        List<PvmTransition> outTransitions;

        // 判断是否是多实例任务
        if (isMultiInstance(outActivityImpl)) {
            outTransitions = outActivityImpl.getParentFlowScopeActivity().getOutgoingTransitions();
        } else {
            outTransitions = outActivityImpl.getOutgoingTransitions();
        }

        for (PvmTransition pvmTransition : outTransitions) {

            TransitionImpl transitionImpl = (TransitionImpl) pvmTransition;
            ActivityImpl nextActivityImpl = (ActivityImpl) transitionImpl.getDestination();
            // The same visited set is passed on, so branches that meet again are not walked twice.
            Set<String> ids = getOutExclusion(currNodeId, nextActivityImpl, visited);
            exclustionIds.addAll(ids);
        }

        return exclustionIds;
    }

    /**
     * 获取排除的入口节点
     *
     * @param currNodeId      当前节点ID
     * @param inActivityImpl  待迭代的节点
     * @param visited         本次迭代已进入的节点
     * @return 排除的节点
     */
    private Set<String> getInExclusion(String currNodeId, ActivityImpl inActivityImpl, Set<ActivityImpl> visited) {

        Set<String> exclustionIds = Sets.newHashSet();
        // A null source or an activity already visited in this walk contributes nothing.
        if (inActivityImpl == null || !visited.add(inActivityImpl)) {
            return exclustionIds;
        }

        // 迭代预定的当前节点
        if (inActivityImpl.getId().equals(currNodeId)) {
            return exclustionIds;
        }

        // 开始节点
        if (inActivityImpl.getActivityBehavior() instanceof NoneStartEventActivityBehavior) {
            return exclustionIds;
        }

        // 并行网关开始节点
        String type = (String) inActivityImpl.getProperty("type");
        // The suffix after the last underscore decides the stop: "Gw_START" gives "START" and
        // stops, "Gw_1" gives "1" and continues, and an id with no underscore is compared whole,
        // so "start" also stops.
        if ("parallelGateway".equals(type)) {
            String gatewayId = inActivityImpl.getId();
            String gatewayType = gatewayId.substring(gatewayId.lastIndexOf("_") + 1);
            if ("START".equals(gatewayType.toUpperCase())) {
                return exclustionIds;
            }
        }

        // 用户任务
        if (inActivityImpl.getActivityBehavior() instanceof UserTaskActivityBehavior) {
            exclustionIds.add(inActivityImpl.getId());
        }
        // 多实例
        else if (inActivityImpl.getActivityBehavior() instanceof MultiInstanceActivityBehavior) {
            if (inActivityImpl.getActivities().size() > 0) {
                // Multi-instance bodies add their first inner activity's id, the same rule used by
                // the forward walk.
                exclustionIds.add(inActivityImpl.getActivities().get(0).getId());
            }
        }

        List<PvmTransition> incomingTransitions;

        // 判断是否是多实例任务
        if (isMultiInstance(inActivityImpl)) {
            // Inner activities of a multi-instance body step back through the body's incoming
            // flows.
            incomingTransitions = inActivityImpl.getParentFlowScopeActivity().getIncomingTransitions();
        } else {
            incomingTransitions = inActivityImpl.getIncomingTransitions();
        }

        for (PvmTransition pvmTransition : incomingTransitions) {

            TransitionImpl transitionImpl = (TransitionImpl) pvmTransition;
            ActivityImpl lastActivityImpl = transitionImpl.getSource();
            Set<String> ids = getInExclusion(currNodeId, lastActivityImpl, visited);
            exclustionIds.addAll(ids);
        }

        return exclustionIds;
    }

    /**
     * 迭代可退回节点
     *
     * @param activityImpl 待迭代的节点
     * @param visited      本次迭代已进入的节点
     * @return 可退回的用户任务节点ID
     */
    private Set<String> iteratorBackActivity(ActivityImpl activityImpl, Set<ActivityImpl> visited) {

        Set<String> activityIds = Sets.newHashSet();
        // The visited set stops the backward walk from cycling through loops in the model.
        if (activityImpl == null || !visited.add(activityImpl)) {
            return activityIds;
        }

        // 开始节点
        if (activityImpl.getActivityBehavior() instanceof NoneStartEventActivityBehavior) {
            // The none start event ends the backward walk on this path.
            return activityIds;
        }

        // 并行网关开始节点
        String type = (String) activityImpl.getProperty("type");
        if ("parallelGateway".equals(type)) {
            String gatewayId = activityImpl.getId();
            String gatewayType = gatewayId.substring(gatewayId.lastIndexOf("_") + 1);
            // Parallel gateways whose id ends in "_START", compared without regard to case, are
            // treated as a boundary that the send-back walk does not cross.
            if ("START".equals(gatewayType.toUpperCase())) {
                return activityIds;
            }
        }

        // 用户任务
        if (activityImpl.getActivityBehavior() instanceof UserTaskActivityBehavior) {
            // The starting activity is itself a user task and lands in this set; execute later
            // removes it through the key comparison.
            activityIds.add(activityImpl.getId());
        }
        // 多实例
        else if (activityImpl.getActivityBehavior() instanceof MultiInstanceActivityBehavior) {
            if (activityImpl.getActivities().size() > 0) {
                // Only the first inner activity of a multi-instance body is recorded.
                activityIds.add(activityImpl.getActivities().get(0).getId());
            }
        }

        List<PvmTransition> incomingTransitions;

        // 判断是否是多实例任务
        if (isMultiInstance(activityImpl)) {
            incomingTransitions = activityImpl.getParentFlowScopeActivity().getIncomingTransitions();
        } else {
            incomingTransitions = activityImpl.getIncomingTransitions();
        }

        for (PvmTransition pvmTransition : incomingTransitions) {

            TransitionImpl transitionImpl = (TransitionImpl) pvmTransition;
            ActivityImpl lastActivityImpl = transitionImpl.getSource();
            // The ids from every incoming path are merged, so one reachable path is enough to
            // include an activity.
            Set<String> ids = iteratorBackActivity(lastActivityImpl, visited);
            activityIds.addAll(ids);
        }

        return activityIds;
    }

    /**
     * 查找用户节点元素
     *
     * @param key      任务定义KEY
     * @param actNodes 任务列表
     * @return 任务节点元素
     */
    private ActNode findNodeInList(String key, List<ActNode> actNodes) {

        for (ActNode actNode : actNodes) {

            // This is a linear search; the list holds at most one node per task definition key.
            if (actNode.getId().equals(key)) {
                return actNode;
            }
        }

        return null;
    }

    /**
     * 查找用户元素
     *
     * @param id       用户ID
     * @param actUsers 用户池
     * @return 用户元素
     */
    private ActUser findUserInList(String id, List<ActUser> actUsers) {

        for (ActUser actUser : actUsers) {

            // The caller passes only non-null ids, so the comparison is made from the id side.
            if (id.equals(actUser.getId())) {
                return actUser;
            }
        }

        return null;
    }

    /**
     * 判断是否多任务实例
     */
    private boolean isMultiInstance(ActivityImpl activity) {

        // An activity counts as multi-instance when its parent flow scope is a multi-instance
        // body, which is true of the inner activity and not of the body itself.
        ActivityImpl parent = activity.getParentFlowScopeActivity();

        if (parent != null && (parent.getActivityBehavior() instanceof MultiInstanceActivityBehavior)) {
            return true;
        }

        return false;
    }
}
