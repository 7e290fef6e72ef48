package com.cydanor.camundaex.entity;

import org.camunda.bpm.engine.impl.persistence.entity.ExecutionManager;

/**
 * 扩展执行实例管理
 */
public class ExecutionExManager extends ExecutionManager {
}
