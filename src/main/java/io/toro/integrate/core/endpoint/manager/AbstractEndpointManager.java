package io.toro.integrate.core.endpoint.manager;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.service.Service;
import io.toro.integrate.core.service.ServiceGroup;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.web.action.model.EndpointModel;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The parts that the managers of the endpoint types share: enabling starts an endpoint, disabling
 * and deleting stop it, endpoints are saved by the package's endpoint service, and any service may
 * be an endpoint's.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractEndpointManager implements EndpointManager {

    private static final ESBLogger logger = new ESBLogger(AbstractEndpointManager.class);

    /** Runs the endpoint's service with the parameters; a failure is logged. */
    protected static void invokeService(Endpoint endpoint, Map<String, Object> parameters) {
        try {
            endpoint.getESBService().invoke(parameters);
        } catch (Exception e) {
            logger.error("Service [{}] of endpoint [{}] failed: {}", endpoint.getService(), endpoint.getEndpointKey(), e.getMessage());
        }
    }

    @Override
    public Endpoint saveEndpoint(ESBPackage esbPackage, EndpointModel endpoint) throws ToroException {
        throw new ToroException("Endpoints are saved through the package's endpoint service");
    }

    @Override
    public void enableEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        startEndpoint(esbPackage, endpoint);
    }

    @Override
    public void disableEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        stopEndpoint(esbPackage, endpoint);
    }

    @Override
    public void deleteEndpoint(ESBPackage esbPackage, Endpoint endpoint) throws ToroException {
        stopEndpoint(esbPackage, endpoint);
    }

    @Override
    public boolean acceptsServiceGroup(ServiceGroup serviceGroup) {
        return true;
    }

    @Override
    public boolean acceptsService(ServiceGroup serviceGroup, Service service) {
        return true;
    }

    @Override
    public boolean acceptsService(ServiceGroup serviceGroup, Service service, HttpServletRequest request) {
        return true;
    }
}
