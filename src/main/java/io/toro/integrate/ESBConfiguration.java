/*
 * Wires the server's root Spring context: the package manager and the listeners it notifies as
 * packages start and stop, the embedded JMS broker and Solr service, the JPA database, and the
 * helper objects that scripts call. The class is a full @Configuration, so Spring proxies it. A
 * bean method called from another bean method, such as serviceInvoker() inside packageManager,
 * therefore returns the one shared instance, not a new object. Shared this way are the Solr
 * service (package manager, tracker, monitor search and listener) and the JMS connection factory
 * (publishers and JMS endpoints). Every *Methods bean ends up in the list handed to GroovyMethods.
 */
package io.toro.integrate;

import io.toro.fluxengine.database.FluxContextRepository;
import io.toro.fluxengine.service.FluxProcessService;
import io.toro.fluxengine.service.manager.FluxManager;
import io.toro.integrate.cache.CacheManagerProvider;
import io.toro.integrate.coder.development.SchemaWriter;
import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.context.WebApplicationContextHolder;
import io.toro.integrate.core.classloader.ESBClassLoader;
import io.toro.integrate.core.email.EmailClient;
import io.toro.integrate.core.email.JavaMailEmailClient;
import io.toro.integrate.core.endpoint.manager.DefaultESBEndpointManager;
import io.toro.integrate.core.endpoint.manager.ESBEndpointManager;
import io.toro.integrate.core.endpoint.manager.JabberEndpointManager;
import io.toro.integrate.core.endpoint.manager.JmsListenerEndpointManager;
import io.toro.integrate.core.endpoint.manager.SchedulerEndpointManager;
import io.toro.integrate.core.esbpackage.manager.ESBPackageManager;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.flux.PackageFluxHost;
import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.invoker.ServiceInvoker;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.http.ESBHttpClient;
import io.toro.integrate.gloop.http.DefaultGloopHttpContextFactory;
import io.toro.integrate.gloop.http.DefaultGloopHttpRequestFactory;
import io.toro.integrate.gloop.http.DefaultGloopResponseHandlerFactory;
import io.toro.integrate.gloop.http.SigningHttpClientBuilderSupplier;
import io.toro.integrate.core.http.HttpClientProxyService;
import io.toro.integrate.core.jabber.JabberConnectionManager;
import io.toro.integrate.core.jackson.ESBJacksonProvider;
import io.toro.integrate.core.jms.JmsPublisher;
import io.toro.integrate.core.jms.TemplateJmsPublisher;
import io.toro.integrate.core.monitor.search.MonitorSearch;
import io.toro.integrate.core.monitor.search.SolrMonitorSearch;
import io.toro.integrate.core.monitoring.JpaMonitorRuleService;
import io.toro.integrate.core.monitoring.MonitorRuleService;
import io.toro.integrate.core.monitoring.ServiceInvokeEvaluator;
import io.toro.integrate.core.monitoring.SolrServiceInvokeEvaluator;
import io.toro.integrate.core.permissions.jms.MonitorJMSMessageListener;
import io.toro.integrate.core.permissions.service.JpaPermissionManager;
import io.toro.integrate.core.permissions.service.PermissionManager;
import io.toro.integrate.core.remote.manager.HttpRemoteDeploymentService;
import io.toro.integrate.core.remote.manager.RemoteDeploymentService;
import io.toro.integrate.core.remote.manager.RemoteServerRepository;
import io.toro.integrate.core.solr.service.EmbeddedSolrService;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.web.PackageWebDeployer;
import io.toro.integrate.core.service.BeanServiceGroup;
import io.toro.integrate.core.service.ClassServiceGroup;
import io.toro.integrate.core.service.GroovyServiceGroup;
import io.toro.integrate.core.service.ServiceGroupFactory;
import io.toro.integrate.core.xml.XMLObjectConverter;
import io.toro.integrate.database.BitronixDataSourceManager;
import io.toro.integrate.database.DataSourceManager;
import io.toro.integrate.core.xml.xstream.JaxbXstreamJacksonObjectConverter;
import io.toro.integrate.endpoint.EndpointServiceProvider;
import io.toro.integrate.tracker.jms.TrackerJmsMessageListener;
import io.toro.integrate.tracker.service.JmsTrackerPublisher;
import io.toro.integrate.tracker.service.JpaTrackerService;
import io.toro.integrate.tracker.service.TrackerJmsPublisher;
import io.toro.integrate.tracker.service.TrackerSearch;
import io.toro.integrate.endpoint.PackageEndpointServiceProvider;
import io.toro.integrate.vmstats.ResourceUsageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * The beans of the server's root application context.
 */
@Configuration
public class ESBConfiguration {

    @Bean
    public ApplicationContextHolder applicationContextHolder() {
        return new ApplicationContextHolder();
    }

    @Bean
    public WebApplicationContextHolder webApplicationContextHolder() {
        return new WebApplicationContextHolder();
    }

    @Bean
    public MessageSource messageSource() {
        // Messages are looked up in the messages*.properties bundles on the classpath and read as
        // UTF-8, not the ISO-8859-1 that plain property files default to.
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("messages");
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }

    @Bean
    public ESBClassLoader esbClassLoader() {
        // The loader's parent is the loader of the server's own classes, so classes it loads can
        // still see the server's types.
        return new ESBClassLoader(ESBConfiguration.class.getClassLoader());
    }

    @Bean
    public Map<ServiceGroup.Type, ServiceGroupFactory> serviceGroupFactories() {
        // The EnumMap holds one constructor reference per group kind, three here. A
        // ServiceGroup.Type with no entry has no factory in this map.
        Map<ServiceGroup.Type, ServiceGroupFactory> factories = new EnumMap<>(ServiceGroup.Type.class);
        factories.put(ServiceGroup.Type.CLASS, ClassServiceGroup::new);
        factories.put(ServiceGroup.Type.BEAN, BeanServiceGroup::new);
        factories.put(ServiceGroup.Type.GROOVY, GroovyServiceGroup::new);
        return factories;
    }

    @Bean
    public ServiceInvoker serviceInvoker() {
        // Calling serviceGroupFactories() through the proxy hands the invoker the same map bean
        // that the context holds.
        return new ServiceInvoker(serviceGroupFactories());
    }

    @Bean(initMethod = "init", destroyMethod = "destroy")
    public ESBPackageManager packageManager(ApplicationContext context, PackageEndpointServiceProvider endpointServiceProvider,
            ServletContext servletContext, EmbeddedSolrService solrService) {
        // The two serviceInvoker() calls here and in the next line give the same singleton. The
        // invoker is both a dependency of the manager and one of its subscribers.
        ESBPackageManager packageManager = new ESBPackageManager(context, esbClassLoader(), serviceInvoker());
        // All subscribers are added inside the factory method. Spring calls init only after the
        // method returns, so every listener is in place before any package is started.
        packageManager.subscribe(serviceInvoker());
        packageManager.subscribe(new ESBJacksonProvider());
        packageManager.subscribe(endpointServiceProvider);
        packageManager.subscribe(new PackageWebDeployer(servletContext));
        packageManager.subscribe(solrService);
        return packageManager;
    }

    /** The packages' Solr cores, opened when their packages start. */
    @Bean(destroyMethod = "destroy")
    public EmbeddedSolrService solrService() {
        return new EmbeddedSolrService();
    }

    @Bean
    public SolrMethods solrMethods(PackageManager packageManager) {
        // The schema writer gets the same package manager, so it can find a package's code folder
        // when it writes a model.
        return new SolrMethods(solrService(), new SchemaWriter(packageManager), packageManager);
    }

    @Bean
    public Function<ESBPackage, Package> packageToPackage() {
        // Identity function: an ESBPackage is already a Package, so the lambda just widens the
        // type for consumers that take a Function.
        return esbPackage -> esbPackage;
    }

    @Bean(destroyMethod = "destroy")
    public SchedulerEndpointManager schedulerEndpointManager() {
        return new SchedulerEndpointManager();
    }

    @Bean
    public JabberConnectionManager jabberConnectionManager() {
        return new JabberConnectionManager();
    }

    /** The embedded JMS broker, reached in this JVM at {@code vm://embedded}. */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public BrokerService broker() {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("embedded");
        // With persistence off, queued messages live only in memory and are gone when the broker
        // stops.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // stopped with the context, after the packages, not by a shutdown hook of its own
        broker.setUseShutdownHook(false);
        return broker;
    }

    /** Object messages carry the program's and the packages' classes. */
    @Bean
    public ActiveMQConnectionFactory connectionFactory() {
        // Called only so that the broker bean exists, and has been started by its initMethod,
        // before the factory is built. The URL's create=false tells the vm transport not to start
        // a broker of its own, so without a running broker connections would fail.
        broker();
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://embedded?create=false");
        connectionFactory.setTrustAllPackages(true);
        return connectionFactory;
    }

    @Bean
    public JmsPublisher.Factory jmsPublisherFactory() {
        // Every publisher made by this factory sends through the one connection factory of the
        // embedded broker.
        return new TemplateJmsPublisher.Factory(connectionFactory());
    }

    @Bean
    public JmsMethods jmsMethods() {
        return new JmsMethods(jmsPublisherFactory());
    }

    @Bean
    public ESBEndpointManager esbEndpointManager() {
        // Map.of gives an immutable map and throws at startup if two TYPE constants are equal.
        // Copying it into a HashMap gives the endpoint manager a map that can still be changed.
        return new DefaultESBEndpointManager(new HashMap<>(Map.of(SchedulerEndpointManager.TYPE, schedulerEndpointManager(),
                JabberEndpointManager.TYPE, new JabberEndpointManager(jabberConnectionManager()),
                JmsListenerEndpointManager.TYPE, new JmsListenerEndpointManager(connectionFactory()))));
    }

    /** It starts and stops the endpoints of the packages that the package manager starts and stops. */
    @Bean
    public PackageEndpointServiceProvider endpointServiceProvider(@Lazy PackageManager packageManager) {
        // The @Lazy parameter breaks the cycle in which the package manager needs this provider
        // and this provider needs the package manager. Spring injects a proxy that looks up the
        // real manager on its first use.
        return new PackageEndpointServiceProvider(packageManager, esbEndpointManager());
    }

    @Bean
    public ResourceUsageService resourceUsageService() {
        return new ResourceUsageService();
    }

    @Bean
    public XMLObjectConverter xmlObjectConverter() {
        return new JaxbXstreamJacksonObjectConverter();
    }

    @Bean
    public IntegrateMethods integrateMethods(PackageManager packageManager, EndpointServiceProvider endpointServiceProvider) {
        // The same messageSource and packageToPackage singletons are used here as elsewhere in the
        // context.
        return new IntegrateMethods(packageManager, endpointServiceProvider, messageSource(), packageToPackage());
    }

    @Bean
    public CoreMethods coreMethods(PackageManager packageManager) {
        return new CoreMethods(serviceInvoker(), packageManager);
    }

    @Bean
    public MarshallerMethods marshallerMethods() {
        return new MarshallerMethods(xmlObjectConverter());
    }

    @Bean
    public EmailClient emailClient() {
        return new JavaMailEmailClient();
    }

    @Bean
    public EmailMethods emailMethods() {
        return new EmailMethods(emailClient());
    }

    @Bean
    public RssMethods rssMethods() {
        return new RssMethods();
    }

    @Bean
    public RemoteServerRepository remoteServerRepository() {
        return new RemoteServerRepository();
    }

    @Bean
    public RemoteDeploymentService remoteDeploymentService() {
        return new HttpRemoteDeploymentService();
    }

    @Bean
    public RemoteDeploymentMethods remoteDeploymentMethods(PackageManager packageManager) {
        return new RemoteDeploymentMethods(remoteServerRepository(), remoteDeploymentService(), packageManager);
    }

    @Bean
    public JabberMethods jabberMethods() {
        return new JabberMethods(jabberConnectionManager());
    }

    @Bean
    public CacheMethods cacheMethods() {
        // Each call of the bean method would make a new provider, but the proxy runs it once, so
        // all scripts share one map of per-package caches.
        return new CacheMethods(new CacheManagerProvider());
    }

    /** The engine of the Map forms of {@code parse}; the Closure forms use the Velocity singleton, set up alike. */
    @Bean
    public VelocityEngine esbVelocityEngine() {
        Properties properties = new Properties();
        // NullLogChute discards Velocity's own log output.
        properties.put(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        // Velocity.init sets up the static singleton with the same properties before the separate
        // engine instance is built.
        Velocity.init(properties);
        return new VelocityEngine(properties);
    }

    @Bean
    public VelocityMethods velocityMethods() {
        return new VelocityMethods(esbVelocityEngine());
    }

    @Bean
    public LoggerMethods loggerMethods() {
        return new LoggerMethods();
    }

    @Bean
    public FluxContextRepository fluxContextRepository() {
        return new FluxContextRepository();
    }

    @Bean
    public FluxManager fluxManager(PackageManager packageManager) {
        // The flux host reaches packages through the package manager and runs their services with
        // the shared invoker.
        return new FluxManager(fluxContextRepository(), new PackageFluxHost(packageManager, serviceInvoker()));
    }

    /** The tick of the core package's {@code flux-scheduler} endpoint. */
    @Bean
    public FluxProcessService fluxProcessService(FluxManager fluxManager) {
        return new FluxProcessService(fluxManager);
    }

    @Bean
    public FluxMethods fluxMethods(FluxManager fluxManager) {
        // The repository passed here is the same one the FluxManager bean holds.
        return new FluxMethods(fluxManager, fluxContextRepository());
    }

    /** The connection pools; it also binds the JTA transaction manager in JNDI. */
    @Bean(destroyMethod = "close")
    public DataSourceManager dataSourceManager() throws ToroException {
        return new BitronixDataSourceManager();
    }

    @Bean
    public SqlMethods sqlMethods() throws ToroException {
        // SQL helpers and pool helpers share the one DataSourceManager, so a pool made through one
        // is visible to the other.
        return new SqlMethods(dataSourceManager());
    }

    @Bean
    public JDBCConnectionPoolMethods jdbcConnectionPoolMethods() throws ToroException {
        return new JDBCConnectionPoolMethods(dataSourceManager());
    }

    /**
     * The program's own database: one JPA unit over the system connection pool (its name the
     * {@code database.system.pool} setting, created with the HSQLDB defaults when missing), over
     * the program's entities, its schema updated at start.
     */
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(JDBCConnectionPoolMethods jdbcConnectionPoolMethods)
            throws ToroException {
        // When database.system.pool is unset, the pool is named integrate.
        String pool = PropertiesManager.getProperty("database.system.pool", "integrate");
        // The returned value is not kept. The call is made for its effect of ensuring the pool
        // exists, and it has to come before getDataSource looks the pool up.
        JDBCConnectionPoolMethods.getSystemConnectionPoolInfo(pool);
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSourceManager().getDataSource(pool));
        // Any @Entity class in io.toro.integrate or its subpackages becomes part of the unit.
        factory.setPackagesToScan("io.toro.integrate");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        // With update, Hibernate adds missing tables and columns at start but does not drop
        // existing ones.
        factory.setJpaPropertyMap(Map.of("hibernate.hbm2ddl.auto", "update"));
        return factory;
    }

    @Bean
    public WebSocketMethods webSocketMethods(SimpMessageSendingOperations brokerMessagingTemplate) {
        // The template comes from @EnableWebSocketMessageBroker in WebSocketConfiguration, which
        // ESBServer registers in this same context.
        return new WebSocketMethods(brokerMessagingTemplate);
    }

    @Bean
    public KafkaClientsMethods kafkaClientsMethods() {
        return new KafkaClientsMethods();
    }

    @Bean
    public PermissionManager permissionManager(EntityManagerFactory entityManagerFactory) {
        // The EntityManagerFactory injected here is the object produced by the
        // LocalContainerEntityManagerFactoryBean above, the standard Spring FactoryBean behaviour.
        return new JpaPermissionManager(entityManagerFactory);
    }

    @Bean
    public UserGroupMethods userGroupMethods(PermissionManager permissionManager) {
        return new UserGroupMethods(permissionManager);
    }

    @Bean
    public JpaTrackerService trackerService(EntityManagerFactory entityManagerFactory) {
        // The tracker keeps its records through JPA and uses the shared Solr service as well.
        return new JpaTrackerService(entityManagerFactory, solrService());
    }

    @Bean
    public TrackerSearch trackerSearch(JpaTrackerService trackerService) {
        // The search object is the tracker service's own, not a separately built instance.
        return trackerService.getTrackerSearch();
    }

    /** Tracker calls from scripts go to the tracker's queue... */
    @Bean
    public TrackerJmsPublisher trackerClientService() {
        // One publisher is made at startup and shared by every tracker call from scripts.
        return new JmsTrackerPublisher(jmsPublisherFactory().create());
    }

    /** ...which the core package's {@code tracker-listener} endpoint hands to this listener. */
    @Bean
    public TrackerJmsMessageListener trackerJmsMessageListener(JpaTrackerService trackerService) {
        return new TrackerJmsMessageListener(trackerService);
    }

    @Bean
    public MonitorRuleService monitorRuleService(EntityManagerFactory entityManagerFactory) {
        return new JpaMonitorRuleService(entityManagerFactory);
    }

    @Bean
    public MonitorSearch monitorSearch() {
        // Monitor searches read the same embedded Solr service that the monitor listener writes
        // to.
        return new SolrMonitorSearch(solrService());
    }

    @Bean
    public ServiceInvokeEvaluator serviceInvokeEvaluator(MonitorRuleService monitorRuleService) {
        // The evaluator takes rules from the JPA rule service and checks them against the Solr
        // monitor search.
        return new SolrServiceInvokeEvaluator(monitorRuleService, monitorSearch());
    }

    /** The core package's {@code monitor-listener} endpoint indexes the invoke records with it. */
    @Bean
    public MonitorJMSMessageListener monitorJmsListener() {
        return new MonitorJMSMessageListener(solrService());
    }

    @Bean
    public HttpClientMethods httpClientMethods() {
        // Each helper gets its own client or factory objects, made inline and not shared as beans.
        return new HttpClientMethods(new ESBHttpClient());
    }

    @Bean
    public ProxyRequestMethods proxyRequestMethods() {
        return new ProxyRequestMethods(new HttpClientProxyService());
    }

    @Bean
    public HttpMethods httpMethods() {
        return new HttpMethods(new DefaultGloopHttpRequestFactory(), new DefaultGloopResponseHandlerFactory(),
                new DefaultGloopHttpContextFactory(), new SigningHttpClientBuilderSupplier());
    }

    /** The script proxy ({@code esb} in scripts): it answers the calls of all the one-liner classes. */
    @Bean
    public GroovyMethods groovyMethods(PackageManager packageManager, EndpointServiceProvider endpointServiceProvider,
            IntegrateMethods integrateMethods, CoreMethods coreMethods, MarshallerMethods marshallerMethods,
            EmailMethods emailMethods, RssMethods rssMethods, RemoteDeploymentMethods remoteDeploymentMethods,
            JabberMethods jabberMethods, FluxMethods fluxMethods, JmsMethods jmsMethods, SqlMethods sqlMethods,
            JDBCConnectionPoolMethods jdbcConnectionPoolMethods, WebSocketMethods webSocketMethods,
            KafkaClientsMethods kafkaClientsMethods, SolrMethods solrMethods, UserGroupMethods userGroupMethods,
            HttpClientMethods httpClientMethods, ProxyRequestMethods proxyRequestMethods, HttpMethods httpMethods,
            CacheMethods cacheMethods, VelocityMethods velocityMethods, LoggerMethods loggerMethods) {
        // The list is copied into an ArrayList, so it can be changed after construction. The last
        // nine helpers are made here, not as beans, so no other bean holds them.
        return new GroovyMethods(packageManager, endpointServiceProvider, packageToPackage(),
                new ArrayList<>(Arrays.asList(integrateMethods, coreMethods, marshallerMethods, emailMethods, rssMethods,
                        remoteDeploymentMethods, jabberMethods, fluxMethods, jmsMethods, sqlMethods,
                        jdbcConnectionPoolMethods, webSocketMethods, kafkaClientsMethods, solrMethods,
                        userGroupMethods, httpClientMethods, proxyRequestMethods,
                        httpMethods, cacheMethods, velocityMethods,
                        loggerMethods, new ArrayMethods(), new FlatFileMethods(), new TrackerMethods(), new GloopMethods(), new JsonMethods(),
                        new MonitorMethods(), new RestMethods(), new StreamMethods(), new UtilMethods())));
    }
}
