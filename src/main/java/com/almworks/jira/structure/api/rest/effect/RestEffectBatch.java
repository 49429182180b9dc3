package com.almworks.jira.structure.api.rest.effect;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * REST form of the effects applied together by one action.
 */
@XmlRootElement
public class RestEffectBatch {
}
