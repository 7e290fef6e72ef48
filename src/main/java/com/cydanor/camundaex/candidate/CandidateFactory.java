/*
 * Builds an ICandidate by reflection from a fully qualified class name, through its public
 * no-argument constructor, turning each reflection failure into a ProcessEngineException with the
 * class name.
 */
package com.cydanor.camundaex.candidate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.camunda.bpm.engine.ProcessEngineException;

/**
 * 候选人处理实例工厂类
 */
public class CandidateFactory {

	/**
	 * 生成候选人处理实例
	 * 
	 * @param confTypeClass
	 * @return
	 */
	public static ICandidate createCandidate(String confTypeClass) {
		ICandidate candidate = null;
		try {
			// 通过反射实例化候选人处理类
			Class<?> cla = Class.forName(confTypeClass);
			// getConstructor finds only a public no-argument constructor; a class without one ends
			// in the no-constructor exception.
			Constructor<?> c = cla.getConstructor();
			candidate = (ICandidate) c.newInstance();
		} catch (ClassNotFoundException e) {
			// Class.forName also initializes the class, so its static initializers run on first
			// load.
			throw new ProcessEngineException("找不到【" + confTypeClass + "】。");
		} catch (NoSuchMethodException | SecurityException e) {
			throw new ProcessEngineException("【" + confTypeClass + "】没有构造函数。");
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new ProcessEngineException("【" + confTypeClass + "】构造失败。");
		}
		return candidate;
	}
}
