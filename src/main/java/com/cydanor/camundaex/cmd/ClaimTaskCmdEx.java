/*
 * Claims a task for a user and writes that user's display name into the task description. It loads
 * the task, runs the inherited claim check, and refuses the claim if a different user already
 * holds the task. It then records a "Claim" history detail, sets both assignee and owner to the
 * claimant, and rebuilds the description from TaskExtInfo.
 */
package com.cydanor.camundaex.cmd;

import com.cydanor.camundaex.task.TaskExtInfo;

import org.camunda.bpm.engine.TaskAlreadyClaimedException;
import org.camunda.bpm.engine.impl.cmd.ClaimTaskCmd;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;
import org.camunda.bpm.engine.impl.persistence.entity.TaskManager;
import org.camunda.bpm.engine.impl.util.EnsureUtil;

/**
 * 任务认领指令
 */
public class ClaimTaskCmdEx extends ClaimTaskCmd {

    /** 用户名称 */
    private String userName;

    /**
     * userName is used only for the description text; userId decides the assignee and owner.
     */
    public ClaimTaskCmdEx(String taskId, String userId, String userName) {
        super(taskId, userId);
        this.userName = userName;
    }

    public Void execute(CommandContext commandContext) {

        // 任务ID检查
        EnsureUtil.ensureNotNull("taskId", taskId);

        // 非流程执行任务获取
        TaskManager taskManager = commandContext.getTaskManager();
        TaskEntity task = taskManager.findTaskById(taskId);
        EnsureUtil.ensureNotNull("Cannot find task with id " + taskId, "task", task);

        // 任务是否可以认领检查
        checkClaimTask(task, commandContext);

        // 设置任务受让人
        if (userId != null) {
            // A user who already holds the task may claim it again without error, and the assignee
            // is left unchanged.
            if (task.getAssignee() != null) {
                if (!task.getAssignee().equals(userId)) {
                    // 任务已被其他用户认领
                    throw new TaskAlreadyClaimedException(task.getId(), task.getAssignee());
                }
            } else {
                // 任务转为我的任务
                task.setAssignee(userId);
            }

        } else {
            // 空值设置为受让人
            task.setAssignee(null);
        }

        // 创建任务执行明细
        task.createHistoricTaskDetails("Claim");

		// 设置受让人
        task.setAssignee(userId);
        // The owner follows the assignee, so a null userId clears both fields.
        task.setOwner(userId);

        // The description holds the serialized TaskExtInfo; GetBackActivityImplsCmd reads the
        // approver id and name back from it with TaskExtInfo.parse.
        TaskExtInfo extInfo = TaskExtInfo.updateInstance(task, userName, task.getExecution());
        task.setDescription(extInfo.toString());

        return null;
    }
}
