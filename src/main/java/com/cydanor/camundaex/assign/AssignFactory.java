/*
 * Builds an assignment strategy from a fully qualified class name by loading the class and calling
 * its public no-argument constructor, so each call returns a new BaseAssign instance.
 */
package com.cydanor.camundaex.assign;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.camunda.bpm.engine.ProcessEngineException;

public class AssignFactory {
    public static BaseAssign createAssign(String assignetTypeClass) {
        BaseAssign assign = null;
        try {
            // Each checked failure below becomes a ProcessEngineException naming the class, while
            // a loaded class that is not a BaseAssign fails the cast with a ClassCastException
            // that is not caught here.
            Class<?> clazz = Class.forName(assignetTypeClass);
            Constructor<?> constructor = clazz.getConstructor();
            assign = (BaseAssign)constructor.newInstance();
            return assign;
        } catch (ClassNotFoundException e) {
            throw new ProcessEngineException("类【" + assignetTypeClass + "】不存在。");
        } catch (NoSuchMethodException | SecurityException e) {
            throw new ProcessEngineException("【" + assignetTypeClass + "】没有构造函数。");
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new ProcessEngineException("【" + assignetTypeClass + "】构造失败。");
        }
    }
}
