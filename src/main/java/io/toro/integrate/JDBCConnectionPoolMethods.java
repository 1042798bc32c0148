/*
 * Exposes JDBC connection pool management as static methods that read and change the data sources
 * held by a shared DataSourceManager. Lookups return a GloopModel built from a gloop doc string,
 * fill its single property with the pool's Database config, and return the whole model. The
 * enable, disable, save and delete calls persist a config through saveConfig or deleteConfig,
 * while start and stop act on the data source by name. getSystemConnectionPoolInfo looks up a pool
 * and creates and saves a default HSQLDB config when none exists under that name.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;
import io.toro.integrate.database.DataSource;
import io.toro.integrate.database.DataSourceManager;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gloop bindings for the Database Connections Pools.
 */
public final class JDBCConnectionPoolMethods {
    /**
     * Shared by every static method but only assigned in the autowired constructor, so the Spring
     * bean must be built before any method here is called; building another instance replaces the
     * manager for all callers.
     */
    private static DataSourceManager MANAGER;
    private static final String INFO = "connectionPoolInfo{\n" +
            "  connectionPoolInfo#io.toro.integrate.jdbc.JDBCConnectionPoolInfo{\n" +
            "  }\n" +
            "}";
    /**
     * Same as INFO but declares connectionPoolInfos as an array, so getConnectionPoolInfos can set
     * a whole list as its value.
     */
    private static final String INFOS = "connectionPoolInfos{\n" +
            "  connectionPoolInfos#io.toro.integrate.jdbc.JDBCConnectionPoolInfo[]{\n" +
            "  }\n" +
            "}";

    @Autowired
    /*default*/ JDBCConnectionPoolMethods(DataSourceManager dataSourceManager) {
        JDBCConnectionPoolMethods.MANAGER = dataSourceManager;
    }

    @GloopObjectParameter( INFOS )
    public static GloopModel getConnectionPoolInfos() {
        // Building the output from the same doc string as the annotation keeps the returned model
        // identical in shape to the declared output.
        GloopModel outputModel = ( GloopModel ) GloopObject.fromGloopDoc( INFOS );
        GloopModel infos = ( GloopModel ) outputModel.get( "connectionPoolInfos" );
        // Each data source contributes its Database config, in the order the manager returns them;
        // with no data sources the array is set to an empty list.
        List<Database> results =
                MANAGER.getDataSources()
                .stream()
                .map( DataSource::getConfig )
                .collect( Collectors.toList() );
        infos.setValue( results );
        return outputModel;
    }

    @GloopObjectParameter( INFO )
    public static GloopModel getConnectionPoolInfo( @GloopParameter( allowNull = false ) String name ) {
        GloopModel outputModel = ( GloopModel ) GloopObject.fromGloopDoc( INFO );
        GloopModel info = ( GloopModel ) outputModel.get( "connectionPoolInfo" );
        Database config = MANAGER.getDataSource( name ).getConfig();
        info.setValue( config );
        return outputModel;
    }

    public static boolean containsConnectionWithName( @GloopParameter( allowNull = false ) String name ) {
        return MANAGER.containsDataSource( name );
    }

    public static void enablePool( @GloopParameter( allowNull = false ) String name ) {
        // enable() produces the Database that is then persisted, so the change reaches the stored
        // config; whether the pool is running is left to startPool and stopPool.
        Database config = MANAGER.getDataSource( name ).getConfig().enable();
        MANAGER.saveConfig( config );
    }

    public static void startPool( @GloopParameter( allowNull = false ) String name ) {
        MANAGER.startDataSource( name );
    }

    public static void stopPool( @GloopParameter( allowNull = false ) String name ) {
        MANAGER.stopDataSource( name );
    }

    public static void disablePool( @GloopParameter( allowNull = false ) String name ) {
        Database config = MANAGER.getDataSource( name ).getConfig().disable();
        MANAGER.saveConfig( config );
    }

    public static void savePool( @GloopObjectParameter( "connectionPoolInfo#io.toro.integrate.jdbc.JDBCConnectionPoolInfo{\n" +
                                                        "}" ) GloopModel connectionPoolInfo ) {
        // The incoming model is converted to a Database and saved as is; testConnection uses the
        // same conversion but only passes the config to testConfig without storing it.
        Database config = connectionPoolInfo.getValue( Database.class );
        MANAGER.saveConfig( config );
    }

    public static void deletePool( @GloopParameter( allowNull = false ) String name ) {
        MANAGER.deleteConfig( name );
    }

    public static void testConnection( @GloopObjectParameter( "connectionPoolInfo#io.toro.integrate.jdbc.JDBCConnectionPoolInfo{\n" +
                                                              "}" ) GloopModel connectionPoolInfo ) throws Exception {
        Database config = connectionPoolInfo.getValue( Database.class );
        MANAGER.testConfig( config );
    }

    @GloopComment( "Determines whether the application supports the driver class" )
    public static boolean supportsDriver( @GloopParameter( allowNull = false ) Class driverClass ) {
        List<Driver> drivers = MANAGER.getDrivers();
        // Matches on the fully qualified class name, comparing each driver's className() with
        // Class.getName() exactly; an empty driver list gives false.
        return drivers.stream().anyMatch( d -> d.className().equals( driverClass.getName() ) );
    }

    @GloopObjectParameter( INFO )
    @GloopComment( "Gets the information for a system datasource, if none exists with the given name, one is created" )
    public static GloopModel getSystemConnectionPoolInfo( @GloopParameter( allowNull = false ) String name ) {
        GloopModel outputModel = ( GloopModel ) GloopObject.fromGloopDoc( INFO );
        GloopModel info = ( GloopModel ) outputModel.get( "connectionPoolInfo" );
        Database config;
        // Lookup-or-create: an existing pool's config is returned unchanged, otherwise a default
        // config is built, saved, and then returned, so later calls with the same name take the
        // first branch.
        if( MANAGER.containsDataSource( name ) ) {
            config = MANAGER.getDataSource( name ).getConfig();
        } else {
            config = createDefaultConfig( name );
            MANAGER.saveConfig( config );
        }
        info.setValue( config );
        return outputModel;
    }

    private static Database createDefaultConfig( String name ) {
        // For name "audit" the URL becomes
        // jdbc:hsqldb:file:${toroesb.home}data/hsql/audit.db;hsqldb.tx=MVCC; the ${toroesb.home}
        // placeholder stays literal in the string and is not expanded here.
        String url = String.format( "jdbc:hsqldb:file:${toroesb.home}data/hsql/%s.db;hsqldb.tx=MVCC", name );
        return Database
                       .builder()
                       .driverClassName( "org.hsqldb.jdbc.JDBCDriver" )
                       .name( name )
                       .username( "sa" )
                       .password( "" )
                       .url( url )
                       .enabled( true )
                       .allowLocalTransactions( true )
                       .enableJdbc4ConnectionTest( true )
                       .build();
    }
}
