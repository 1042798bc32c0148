/*
 * Names three default value kinds: XML, JSON and RAW.
 */
package io.toro.integrate.core.service.annotation;

public enum ESBDefaultValueType {
	XML,
	JSON,
	RAW
}
