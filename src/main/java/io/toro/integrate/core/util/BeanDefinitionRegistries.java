/*
 * Loads Spring bean definitions from XML files into a fresh DefaultListableBeanFactory and returns
 * it as a registry, without creating any beans. The reader resolves XML namespaces through
 * CustomNamespaceHandlerResolver, which replaces Spring's stock context-namespace handler with
 * CustomContextNamespaceHandler. That handler registers only the annotation-config and
 * component-scan parsers. component-scan uses ComponentScanParser, which reports the scanned beans
 * as one composite component but skips the base parser's registration of annotation-config
 * processors.
 */
package io.toro.integrate.core.util;

import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.parsing.CompositeComponentDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.context.annotation.AnnotationConfigBeanDefinitionParser;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.springframework.context.config.ContextNamespaceHandler;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.ResourceLoader;
import org.w3c.dom.Element;

public final class BeanDefinitionRegistries {

    /**
     * A null environment falls back to a StandardEnvironment; resourceLoader must not be null,
     * because its class loader is read at once.
     */
    public static BeanDefinitionRegistry fromXML(String[] xmlConfigs, ResourceLoader resourceLoader, Environment environment) {
        if (environment == null) {
            environment = new StandardEnvironment();
        }
        final BeanDefinitionRegistry beanDefRegistry = new DefaultListableBeanFactory();
        final XmlBeanDefinitionReader beanDefnReader = new XmlBeanDefinitionReader(beanDefRegistry);

        // The resolver must be set before loadBeanDefinitions; otherwise the reader creates
        // Spring's default resolver, and the stock context handler would parse the files.
        beanDefnReader.setNamespaceHandlerResolver(new CustomNamespaceHandlerResolver(resourceLoader.getClassLoader()));
        beanDefnReader.setResourceLoader(resourceLoader);
        beanDefnReader.setEnvironment(environment);
        // Each location is resolved through the resource loader set above, and all definitions
        // land in the single registry.
        beanDefnReader.loadBeanDefinitions(xmlConfigs);

        return beanDefRegistry;
    }

    private static class CustomNamespaceHandlerResolver extends DefaultNamespaceHandlerResolver {

        public CustomNamespaceHandlerResolver(final ClassLoader classLoader) {
            super(classLoader);
        }

        @Override
        public NamespaceHandler resolve(final String namespaceUri) {
            // Only an exact ContextNamespaceHandler is swapped; subclasses, every other handler
            // and a null result for an unknown URI pass through unchanged.
            final NamespaceHandler namespace = super.resolve(namespaceUri);
            if (namespace != null && ContextNamespaceHandler.class == namespace.getClass()) {
                // A new handler is built on each resolve of the context namespace, and init must
                // run before it is returned, because the parsers are registered there.
                CustomContextNamespaceHandler context = new CustomContextNamespaceHandler();
                context.init();
                return context;
            } else {
                return namespace;
            }
        }
    }

    private static class CustomContextNamespaceHandler extends ContextNamespaceHandler {

        @Override
        public void init() {
            registerBeanDefinitionParser("annotation-config", new AnnotationConfigBeanDefinitionParser());
            registerBeanDefinitionParser("component-scan", new ComponentScanParser());
        }
    }

    private static class ComponentScanParser extends ComponentScanBeanDefinitionParser {
        @Override
        protected void registerComponents(final XmlReaderContext readerContext, final Set<BeanDefinitionHolder> beanDefinitions, final Element element) {
            Object source = readerContext.extractSource(element);
            CompositeComponentDefinition compositeDef = new CompositeComponentDefinition(element.getTagName(), source);

            for (BeanDefinitionHolder beanDefHolder : beanDefinitions) {
                compositeDef.addNestedComponent(new BeanComponentDefinition(beanDefHolder));
            }
            readerContext.fireComponentRegistered(compositeDef);
        }
    }
}
