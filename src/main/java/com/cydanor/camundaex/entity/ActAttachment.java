/*
 * Passes every Attachment getter, and the two setters for name and description, through to the
 * wrapped engine attachment. The task service can therefore hand out its own type while all data
 * stays in the engine object. A setter call changes the wrapped instance itself. If the wrapper is
 * built with null, the first call on it fails with a NullPointerException.
 */
package com.cydanor.camundaex.entity;

import java.util.Date;

import org.camunda.bpm.engine.task.Attachment;

/**
 * 流程附件（包装引擎的附件）
 */
public class ActAttachment implements Attachment {

	private Attachment attachment;

	/**
	 * The wrapped object is kept by reference, not copied, so later changes to the engine
	 * attachment show through this wrapper.
	 */
	public ActAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public String getId() {
		return attachment.getId();
	}

	public String getName() {
		return attachment.getName();
	}

	public void setName(String name) {
		attachment.setName(name);
	}

	public String getDescription() {
		return attachment.getDescription();
	}

	public void setDescription(String description) {
		attachment.setDescription(description);
	}

	public String getType() {
		return attachment.getType();
	}

	public String getTaskId() {
		return attachment.getTaskId();
	}

	public String getProcessInstanceId() {
		return attachment.getProcessInstanceId();
	}

	public String getUrl() {
		return attachment.getUrl();
	}

	public Date getCreateTime() {
		return attachment.getCreateTime();
	}

	public String getRootProcessInstanceId() {
		return attachment.getRootProcessInstanceId();
	}

	public Date getRemovalTime() {
		return attachment.getRemovalTime();
	}
}
