/*
 * Lets another server push packages to this one through PackageManager. POST streams the request
 * body straight into importPackage and answers with the comma-joined names of what was imported.
 * DELETE takes the package name from the path after the servlet mapping. Both answer in the same
 * JSON APIResponse shape as InvokeServlet. The specific package exceptions map to 409 or 404, and
 * any other package failure maps to 400.
 */
package io.toro.integrate.core.web;

import io.toro.integrate.core.api.APIResponse;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageException;
import io.toro.integrate.core.exception.esbpackage.PackageAlreadyExistException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Receives the packages that another server deploys: {@code POST /packages?start=<flag>} imports
 * the package zip of the body, {@code DELETE /packages/<name>} deletes a package.
 */
public class PackageDeploymentServlet extends HttpServlet {

    private PackageManager packageManager;

    @Override
    public void init() {
        // Resolved once at init from the root Spring context, since the container builds servlets
        // itself.
        packageManager = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean(PackageManager.class);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
            // start value imports the packages stopped. The third argument is always false here. A
            // body holding two packages answers "Imported a,b".
            String names = packageManager.importPackage(request.getInputStream(), Boolean.parseBoolean(request.getParameter("start")), false)
                    .stream().map(ESBPackage::getName).collect(Collectors.joining(","));
            InvokeServlet.reply(response, HttpServletResponse.SC_OK, new APIResponse("SUCCESS", "Imported " + names));
        } catch (PackageAlreadyExistException e) {
            InvokeServlet.reply(response, HttpServletResponse.SC_CONFLICT, new APIResponse("ERROR", e.getMessage()));
        } catch (IntegratePackageException e) {
            InvokeServlet.reply(response, HttpServletResponse.SC_BAD_REQUEST, new APIResponse("ERROR", e.getMessage()));
        }
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Path info is "/name" for /packages/name, so the leading slash is cut. With no path info,
        // an empty name is passed to deletePackage.
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        try {
            packageManager.deletePackage(name);
            InvokeServlet.reply(response, HttpServletResponse.SC_OK, new APIResponse("SUCCESS", "Deleted " + name));
        } catch (PackageNotFoundException e) {
            InvokeServlet.reply(response, HttpServletResponse.SC_NOT_FOUND, new APIResponse("ERROR", e.getMessage()));
        } catch (IntegratePackageException e) {
            InvokeServlet.reply(response, HttpServletResponse.SC_BAD_REQUEST, new APIResponse("ERROR", e.getMessage()));
        }
    }
}
