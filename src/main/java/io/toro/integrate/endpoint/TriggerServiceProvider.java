package io.toro.integrate.endpoint;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * The {@link TriggerServiceProvider} is responsible for the creation of trigger services.
 */
public interface TriggerServiceProvider
{

	/**
	 * Creates and returns a trigger service from the supplied ESBPackage.
	 *
	 * @param esbPackage the ESB package.
	 * @return the created trigger service.
	 */
	TriggerService getTriggerService(ESBPackage esbPackage);
}
