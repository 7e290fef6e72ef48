/*
 * Builds a standalone Camunda engine whose parts are swapped for extended ones. Field initializers
 * of the base class run before this constructor body, so the constructor's assignments replace the
 * default task service and BPMN parse factory. The overridden init hooks then run while the engine
 * is being built. They install an extended command context factory and an extended deployment
 * cache, register three extended entity managers, and remap how historic activity instances are
 * inserted. The first two hooks leave alone a factory or cache that was supplied before the build.
 */
package com.cydanor.camundaex.cfg;

import com.cydanor.camundaex.cache.DeploymentExCache;
import com.cydanor.camundaex.entity.ExecutionExManager;
import com.cydanor.camundaex.entity.HistoricActivityInstanceExManager;
import com.cydanor.camundaex.entity.UserOperationLogExManager;
import com.cydanor.camundaex.interceptor.CommandContextExFactory;

import org.camunda.bpm.engine.impl.cfg.StandaloneProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.persistence.GenericManagerFactory;
import org.camunda.bpm.engine.impl.persistence.deploy.cache.DeploymentCache;
import org.camunda.bpm.engine.impl.persistence.entity.HistoricActivityInstanceEntity;

/**
 * 扩展的流程引擎配置：安装扩展的任务服务、BPMN Parse、命令上下文、部署缓冲及实体管理
 */
public class StandaloneProcessEngineConfigurationEx extends StandaloneProcessEngineConfiguration {

	public StandaloneProcessEngineConfigurationEx() {
		taskService = new TaskServiceExImpl();
		bpmnParseFactory = new DefaultBpmnParseExFactory();
	}

	/**
	 * 扩展命令上下文工厂
	 */
	@Override
	protected void initCommandContextFactory() {
		// The factory is created only when none was injected beforehand, and it is handed this
		// configuration as its owner.
		if (commandContextFactory == null) {
			commandContextFactory = new CommandContextExFactory();
			commandContextFactory.setProcessEngineConfiguration(this);
		}
	}

	/**
	 * 以扩展部署缓冲替换默认部署缓冲，部署器相同
	 */
	@Override
	protected void initDeployers() {
		// The cache is captured before super runs because super may fill deploymentCache. Only a
		// cache that was absent beforehand is replaced here, so a caller-supplied cache is kept as
		// it is.
		DeploymentCache cache = deploymentCache;
		super.initDeployers();
		if (cache == null) {
			deploymentCache = new DeploymentExCache(cacheFactory, cacheCapacity);
			// The extended cache is given the deployers list that super just built, so deployments
			// go through the same deployers as before.
			deploymentCache.setDeployers(deployers);
		}
	}

	/**
	 * 注册扩展的实体管理
	 */
	@Override
	protected void initSessionFactories() {
		// The base session factories must exist first: the three managers are added next to them,
		// and dbSqlSessionFactory, which super set up, is used just below.
		super.initSessionFactories();
		addSessionFactory(new GenericManagerFactory(ExecutionExManager.class));
		addSessionFactory(new GenericManagerFactory(UserOperationLogExManager.class));
		addSessionFactory(new GenericManagerFactory(HistoricActivityInstanceExManager.class));
		// 引擎只以事件语句插入历史节点实例
		dbSqlSessionFactory.getInsertStatements().put(HistoricActivityInstanceEntity.class, "insertHistoricActivityInstanceEvent");
	}
}
