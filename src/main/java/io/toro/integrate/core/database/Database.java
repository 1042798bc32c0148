package io.toro.integrate.core.database;

/**
 * The configuration of a connection pool, and the value types of what its database holds.
 */
public class Database {

    public enum IsolationLevel { READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ, SERIALIZABLE }

    public enum Status { STARTED, STOPPED, ERROR }

    /** The keyword and function lists of {@link java.sql.DatabaseMetaData}. */
    public enum KeywordType { SQL_KEYWORDS, NUMERIC_FUNCTIONS, STRING_FUNCTIONS, SYSTEM_FUNCTIONS, TIME_DATE_FUNCTIONS }

    private String name;
    private String driverClassName;
    private String url;
    private String username;
    private String password;
    private boolean enabled = true;
    private boolean xa;
    private boolean allowLocalTransactions = true;
    private boolean enableJdbc4ConnectionTest;
    private int minPoolSize = 1;
    private int maxPoolSize = 5;
    private String testQuery;
    private IsolationLevel isolationLevel = IsolationLevel.READ_COMMITTED;

    public static Builder builder() {
        return new Builder();
    }

    public Database enable() {
        enabled = true;
        return this;
    }

    public Database disable() {
        enabled = false;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isXa() {
        return xa;
    }

    public void setXa(boolean xa) {
        this.xa = xa;
    }

    public boolean isAllowLocalTransactions() {
        return allowLocalTransactions;
    }

    public void setAllowLocalTransactions(boolean allowLocalTransactions) {
        this.allowLocalTransactions = allowLocalTransactions;
    }

    public boolean isEnableJdbc4ConnectionTest() {
        return enableJdbc4ConnectionTest;
    }

    public void setEnableJdbc4ConnectionTest(boolean enableJdbc4ConnectionTest) {
        this.enableJdbc4ConnectionTest = enableJdbc4ConnectionTest;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public String getTestQuery() {
        return testQuery;
    }

    public void setTestQuery(String testQuery) {
        this.testQuery = testQuery;
    }

    public IsolationLevel getIsolationLevel() {
        return isolationLevel;
    }

    public void setIsolationLevel(IsolationLevel isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    public static final class Builder {

        private final Database database = new Database();

        public Builder name(String name) {
            database.setName(name);
            return this;
        }

        public Builder driverClassName(String driverClassName) {
            database.setDriverClassName(driverClassName);
            return this;
        }

        public Builder url(String url) {
            database.setUrl(url);
            return this;
        }

        public Builder username(String username) {
            database.setUsername(username);
            return this;
        }

        public Builder password(String password) {
            database.setPassword(password);
            return this;
        }

        public Builder enabled(boolean enabled) {
            database.setEnabled(enabled);
            return this;
        }

        public Builder allowLocalTransactions(boolean allowLocalTransactions) {
            database.setAllowLocalTransactions(allowLocalTransactions);
            return this;
        }

        public Builder enableJdbc4ConnectionTest(boolean enableJdbc4ConnectionTest) {
            database.setEnableJdbc4ConnectionTest(enableJdbc4ConnectionTest);
            return this;
        }

        public Database build() {
            return database;
        }
    }

    /** A schema of the database. */
    public record Schema(String catalog, String name) {
    }

    /** A table or view of the database. */
    public record Table(String catalog, String schema, String name, String type) {

        /** Which tables to list: catalog, schema pattern and name pattern, null for any. */
        public record Filter(String catalog, String schemaPattern, String namePattern) {

            public static Filter empty() {
                return new Filter(null, null, null);
            }
        }

        /** A column of a table. */
        public record Column(String name, String typeName, int size, boolean nullable) {

            /** Which columns to list, null for any. */
            public record Filter(String catalog, String schemaPattern, String namePattern) {

                public static Filter empty() {
                    return new Filter(null, null, null);
                }
            }
        }
    }

    /** A function or procedure of the database. */
    public record Function(String catalog, String schema, String name) {

        /** Which functions to list, null for any. */
        public record Filter(String catalog, String schemaPattern, String namePattern) {

            public static Filter empty() {
                return new Filter(null, null, null);
            }
        }

        /** A parameter or result column of a function. */
        public record Column(String name, String typeName, int columnType) {

            /** Which columns to list, null for any. */
            public record Filter(String catalog, String schemaPattern, String namePattern) {

                public static Filter empty() {
                    return new Filter(null, null, null);
                }
            }
        }
    }
}
