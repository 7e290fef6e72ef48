/*
 * Adds a lookup of a single historic activity instance by id through the engine's entity manager.
 * The extended configuration registers this class as a session factory.
 */
package com.cydanor.camundaex.entity;

import org.camunda.bpm.engine.impl.persistence.entity.HistoricActivityInstanceEntity;
import org.camunda.bpm.engine.impl.persistence.entity.HistoricActivityInstanceManager;

/**
 * 扩展历史节点实例管理
 */
public class HistoricActivityInstanceExManager extends HistoricActivityInstanceManager {

	/**
	 * 按节点实例ID取得历史节点实例
	 * 
	 * @param activityInstanceId
	 * @return
	 */
	public HistoricActivityInstanceEntity findHistoricActivityInstance(String activityInstanceId) {
		return getDbEntityManager().selectById(HistoricActivityInstanceEntity.class, activityInstanceId);
	}
}
