/*
 * Read-only wrapper that passes every Comment getter through to the wrapped engine comment.
 * Nothing is copied, so returned values always reflect the wrapped object, and a null comment
 * makes every call throw a NullPointerException.
 */
package com.cydanor.camundaex.entity;

import java.util.Date;

import org.camunda.bpm.engine.task.Comment;

/**
 * 流程评论（包装引擎的评论）
 */
public class ActComment implements Comment {

	private Comment comment;

	public ActComment(Comment comment) {
		this.comment = comment;
	}

	public String getId() {
		return comment.getId();
	}

	public String getUserId() {
		return comment.getUserId();
	}

	public Date getTime() {
		return comment.getTime();
	}

	public String getTaskId() {
		return comment.getTaskId();
	}

	public String getRootProcessInstanceId() {
		return comment.getRootProcessInstanceId();
	}

	public String getProcessInstanceId() {
		return comment.getProcessInstanceId();
	}

	public String getFullMessage() {
		return comment.getFullMessage();
	}

	public Date getRemovalTime() {
		return comment.getRemovalTime();
	}
}
