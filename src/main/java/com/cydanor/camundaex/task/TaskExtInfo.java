/*
 * Task metadata kept as JSON in a task's description: process name, applying activity, applicant,
 * approver and owner, plus the earlier description text. createInstance fills it from the task and
 * process variables, and toString serializes it with fastjson. parse turns a description back into
 * an instance, falling back to plain text. updateInstance reparses the current description and
 * swaps only the approver fields, keeping the rest.
 */
package com.cydanor.camundaex.task;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.camunda.bpm.engine.delegate.VariableScope;
import org.camunda.bpm.engine.impl.persistence.entity.TaskEntity;

/**
 * 扩展任务信息
 */
public class TaskExtInfo implements Serializable{

	private static final long serialVersionUID = -7301472312387718915L;

	/**
	 * The ordinal values fix the key order of the serialized JSON, from desc first to ownerName
	 * last.
	 */
	@JSONField(ordinal=1)
	private String desc;		//说明

	@JSONField(ordinal=2)
	private String proc;		//流程类型
	
	@JSONField(ordinal=3)
	private String appActId;	//申请时的节点

	@JSONField(ordinal=4)
	private String applicantId;
	
	@JSONField(ordinal=5)
	private String applicantName;
	
	@JSONField(ordinal=6)
	private String approverId;
	
	@JSONField(ordinal=7)
	private String approverName;

	@JSONField(ordinal=8)
	private String ownerId;
	
	@JSONField(ordinal=9)
	private String ownerName;

	/**
	 * 创建任务信息实例。
	 * @param task
	 * @param assingeeName
	 * @param variableScop
	 * @return
	 */
	public static TaskExtInfo createInstance(TaskEntity task, String assingeeName, VariableScope variableScop){
		
		TaskExtInfo extInfo = new TaskExtInfo();
		
		extInfo.setProc(task.getExecution().getProcessDefinition().getName());
		extInfo.setAppActId((String)variableScop.getVariable("start_activity_id"));

		// Captures the description present at this moment, so text set earlier survives as desc
		// inside the JSON.
		extInfo.setDesc(task.getDescription()); 

		extInfo.setApplicantId((String)variableScop.getVariable("start_user_id"));
		extInfo.setApplicantName((String)variableScop.getVariable("start_user_name"));
		
		extInfo.setApproverId(task.getAssignee());
		extInfo.setApproverName(assingeeName);
		
		extInfo.setOwnerId(task.getOwner());
		// Approver and owner share the supplied name, while their ids come separately from the
		// task.
		extInfo.setOwnerName(assingeeName);
		
		return extInfo;
	}
	
	/**
	 * 修改任务的信息
	 * @param task
	 * @param assingeeName
	 * @param variableScop
	 * @return
	 */
	public static TaskExtInfo updateInstance(TaskEntity task, String assingeeName, VariableScope variableScop){
		
		// A description that is not TaskExtInfo JSON becomes desc of a fresh instance, so its
		// applicant and process fields stay null.
		TaskExtInfo extInfo = parse(task.getDescription());
		extInfo.setApproverId(task.getAssignee());
		extInfo.setApproverName(assingeeName);		
		
		return extInfo;
	}

	/**
	 * 修改任务的信息
	 * @param task
	 * @param variableScop
	 * @return
	 */
	public static TaskExtInfo updateInstance(TaskEntity task, VariableScope variableScop){
		// Clears the approver name while still taking the approver id from the task.
		return updateInstance(task, null, variableScop);
	}
	
	/**
	 * 解析任务信息JSON，无法解析时将原文本作为说明
	 * @param strJson
	 * @return
	 */
	public static TaskExtInfo parse(String strJson){
		TaskExtInfo extInfo = null;
		
		try{
			// Parse errors are swallowed; a failed or null parse falls through to the fallback
			// below. Example: parse("Leave request") gives desc "Leave request" with all other
			// fields null.
			extInfo = JSONObject.parseObject(strJson , TaskExtInfo.class);
		} catch (Exception e) {
			//解析例外
		}
		
		if(extInfo == null){
			extInfo = new TaskExtInfo();
			extInfo.setDesc(strJson);
		}
		
		return extInfo;
	}

	public TaskExtInfo(){
	}

	@Override
	public String toString(){
		return JSONObject.toJSONString(this);
	}

	public String getProc() {
		return proc;
	}

	public void setProc(String proc) {
		this.proc = proc;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getApplicantId() {
		return applicantId;
	}

	public void setApplicantId(String applicantId) {
		this.applicantId = applicantId;
	}

	public String getApplicantName() {
		return applicantName;
	}

	public void setApplicantName(String applicantName) {
		this.applicantName = applicantName;
	}

	public String getApproverId() {
		return approverId;
	}

	public void setApproverId(String approverId) {
		this.approverId = approverId;
	}

	public String getApproverName() {
		return approverName;
	}

	public void setApproverName(String approverName) {
		this.approverName = approverName;
	}

	public String getAppActId() {
		return appActId;
	}

	public void setAppActId(String appActId) {
		this.appActId = appActId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
}
