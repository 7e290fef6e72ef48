package com.cydanor.camundaex.entity;

import org.camunda.bpm.engine.impl.persistence.entity.UserOperationLogManager;

/**
 * 扩展操作审计日志管理
 */
public class UserOperationLogExManager extends UserOperationLogManager {
}
