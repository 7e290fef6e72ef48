/*
 * Parse factory that hands the given BpmnParser to BpmnParseEx, so an engine using this factory
 * parses BPMN with the extended parser instead of the default one.
 */
package com.cydanor.camundaex.cfg;

import com.cydanor.camundaex.parser.BpmnParseEx;

import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParse;
import org.camunda.bpm.engine.impl.bpmn.parser.BpmnParser;
import org.camunda.bpm.engine.impl.cfg.DefaultBpmnParseFactory;

/**
 * 默认的BPMN Parse扩展工厂类
 */
public class DefaultBpmnParseExFactory extends DefaultBpmnParseFactory {

	/**
	 * 生成扩展的BPMN Parse
	 */
	public BpmnParse createBpmnParse(BpmnParser bpmnParser) {
		return new BpmnParseEx(bpmnParser);
	}
}
