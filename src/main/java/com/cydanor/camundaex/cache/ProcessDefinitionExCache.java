/*
 * Process definition cache that adds no behavior of its own; it only passes factory, capacity and
 * deployer to the base cache, giving a subtype the deployment cache can install.
 */
package com.cydanor.camundaex.cache;

import org.camunda.bpm.engine.impl.persistence.deploy.cache.CacheDeployer;
import org.camunda.bpm.engine.impl.persistence.deploy.cache.CacheFactory;
import org.camunda.bpm.engine.impl.persistence.deploy.cache.ProcessDefinitionCache;

/**
 * 扩展ProcessDefinition缓冲类
 */
public class ProcessDefinitionExCache extends ProcessDefinitionCache {

	public ProcessDefinitionExCache(CacheFactory factory, int capacity, CacheDeployer deployer) {
		super(factory, capacity, deployer);
	}

}
