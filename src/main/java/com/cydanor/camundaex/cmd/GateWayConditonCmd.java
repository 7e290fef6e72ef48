/*
 * Prepares a process instance for a jump. First it ends every execution that is waiting at a
 * parallel or inclusive gateway contained in the given activity set. Then, for each parallel
 * gateway in the set, it stores a count on the process instance execution. The count is a local
 * variable named by the gateway id, and it gives the number of the gateway's incoming branches
 * that still have a live execution somewhere upstream. The executions are read again between the
 * two passes because the first pass ends some of them. hasBeforeExecution performs the upstream
 * search by walking incoming transitions backwards.
 */
package com.cydanor.camundaex.cmd;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.camunda.bpm.engine.impl.bpmn.behavior.InclusiveGatewayActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.NoneStartEventActivityBehavior;
import org.camunda.bpm.engine.impl.bpmn.behavior.ParallelGatewayActivityBehavior;
import org.camunda.bpm.engine.impl.interceptor.Command;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionEntity;
import org.camunda.bpm.engine.impl.persistence.entity.ExecutionManager;
import org.camunda.bpm.engine.impl.pvm.PvmActivity;
import org.camunda.bpm.engine.impl.pvm.PvmTransition;
import org.camunda.bpm.engine.impl.pvm.process.ActivityImpl;

/**
 * 跳转命令(<br />
 * 跳转节点 至 跳转目标节点间是否存在并行分支或者包含分支网关，<br />
 * 如果存在并行分支或者包含分支网关，且网关未进入，则将网关下其他未完成的节点到跳转目标节点终止掉，<br />
 * 如果网关已经进入，不作操作)
 */
public class GateWayConditonCmd implements Command<Void> {

    /** 流程实例ID */
    private String procInstId;

    /** 跳转目标节点 及 目标节点到跳转节点间的节点（存在分支判断） */
    private Set<ActivityImpl> activitys;

    /**
     * activitys must not be null; executions are matched by whether their current activity is
     * contained in this set.
     */
    public GateWayConditonCmd(String procInstId, Set<ActivityImpl> activitys) {
        this.procInstId = procInstId;
        this.activitys = activitys;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // 获取执行流程实体管理
        ExecutionManager executionManager = commandContext.getExecutionManager();

        // 获取流程实体
        List<ExecutionEntity> executionEntitys = executionManager.findExecutionsByProcessInstanceId(procInstId);

        // 处理流程节点
        for (ExecutionEntity execution : executionEntitys) {

            // Only executions sitting on an activity of the set are considered; all others are
            // left running.
            if (activitys.contains(execution.getActivity())) {

                if (
                        execution.getActivity().getActivityBehavior() instanceof ParallelGatewayActivityBehavior
                        ||
                        execution.getActivity().getActivityBehavior() instanceof InclusiveGatewayActivityBehavior
                ) {

                    // The execution is ended so that the gateway can be entered again cleanly
                    // after the jump.
                    execution.end(true);
                }
            }

        }

        // 设置并行网关状态变量
        executionEntitys = executionManager.findExecutionsByProcessInstanceId(procInstId);

        // 所有临时目标节点
        for (ActivityImpl act : activitys) {

            // 如果临时目标节点为 parallelGateway
            if (act.getActivityBehavior() instanceof ParallelGatewayActivityBehavior) {

                // 并行网关分支数据
                int count = 0;

                // 找到目标节点的所有的 入口节点
                for (PvmTransition tran : act.getIncomingTransitions()) {

                    // 找到之前进入的节点信息统计，如果之前节点进入过，则认为该分支需要并行
                    if(hasBeforeExecution(executionEntitys, tran.getSource(), Sets.newHashSet())){
                        // Each incoming branch gets a fresh visited set, so branches are searched
                        // independently. For example, a gateway with three incoming flows, two of
                        // which have a live execution upstream, gets the value 2.
                        count++;
                    }
                }

                // 查找流程实例
                ExecutionEntity procExecution = executionManager.findExecutionById(this.procInstId);

                // The variable is keyed by the gateway's activity id and set locally on the
                // process instance execution.
                procExecution.setVariableLocal(act.getId(), count);
            }
        }

		return null;
	}

    /**
     * 查找网关节点相关执行节点【尽可能最优，如果递归时间复杂为指数时间复杂度，则可以考虑优化】
     * @param executionEntitys 执行节点list（从流程节点执行信息表：act_ru_execution 中获取）
     * @param act 流程节点对象
     * @param visited 本次查找已进入的节点
     * @return 是否存在该节点的执行信息
     */
    private boolean hasBeforeExecution(List<ExecutionEntity> executionEntitys, PvmActivity act, Set<PvmActivity> visited) {

        // 如果为 NoneStartEventActivityBehavior、则认为已经找到尽头，直接返回
        if (!visited.add(act) || act.getActivityBehavior() instanceof NoneStartEventActivityBehavior){
            // Reaching the none start event, or an activity this walk has already entered (a loop
            // in the model), means this path had no live execution.
            return false;
        }

        // 迭代当前节点的执行节点信息
        for (ExecutionEntity executionEntity : executionEntitys) {

            // Executions are matched to the activity by reference equality, not by id.
            if(executionEntity.getActivity() == act){

                // 如果当前节点的执行节点信息存在，表示该节点已经进入，应该给汇聚网关总数加1
                return true;
            }
        }

        // 看当前节点进入信息是否存在
        for (PvmTransition tran : act.getIncomingTransitions()) {

            // 如果进入信息存在，表示当前节点被进入没有完成，因为他没有结束节点信息
            if(hasBeforeExecution(executionEntitys, tran.getSource(), visited)){
                // One live execution on any upstream path is enough to count the branch.
                return true;
            }
        }

        // Every incoming path reached the start event, a loop or an activity with no incoming flow
        // without finding a live execution.
        return false;
    }
}
