/*
 * Deployment cache that swaps its process definition cache for a ProcessDefinitionExCache, built
 * with the same factory, capacity and deployer.
 */
package com.cydanor.camundaex.cache;

import org.camunda.bpm.engine.impl.persistence.deploy.cache.CacheFactory;
import org.camunda.bpm.engine.impl.persistence.deploy.cache.DeploymentCache;

/**
 * 扩展部署缓冲类，替换ProcessDefinition缓冲
 */
public class DeploymentExCache extends DeploymentCache {

	public DeploymentExCache(CacheFactory cacheFactory, int cacheCapacity) {
		super(cacheFactory, cacheCapacity);
		processDefinitionEntityCache = new ProcessDefinitionExCache(cacheFactory, cacheCapacity, cacheDeployer);
	}

}
