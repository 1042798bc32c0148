package io.toro.integrate.core.jdbc.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Strings;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.util.ESBUtils;

import java.io.Serializable;
import java.util.Objects;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * JDBC connection model.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("jdbc-connection-info")
@ApiModel(value = ("jdbc-connection-info"))
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JDBCConnectionInfo implements Serializable {

    @NotNull
    @Size(min = 1, max = 30)
    @ApiModelProperty(required = true, value = "Database name")
    @XStreamOmitField
    @Pattern(regexp = "^[A-Za-z0-9_-]*$", message = "Invalid name. Only allows Alphanumeric, Underscore or Hyphen.")
    @XmlElement(defaultValue = "")
    private String name = "";

    /**
     * Written as an XML attribute by XStream rather than as a child element.
     */
    @XStreamAsAttribute
    @ApiModelProperty(required = false, value = "Enabled")
    private boolean enabled = true;

    /**
     * Written by XStream as the "use-xa" attribute, not under the field name.
     */
    @XStreamAsAttribute
    @XStreamAlias("use-xa")
    @ApiModelProperty(required = false, value = "XA")
    @XmlElement(defaultValue = "false")
    private boolean xa = false;

    @NotNull
    @Size(min = 1, max = 80)
    @XStreamAlias("driver-class")
    @ApiModelProperty(required = true, value = "Driver class")
    @XmlElement(defaultValue = "")
    private String driverClass = "";

    /**
     * At most 255 characters. A longer URL fails validation rather than being cut.
     */
    @NotNull
    @Size(min = 1, max = 255)
    @XStreamAlias("url")
    @ApiModelProperty(required = true, value = "Driver Url")
    @XmlElement(defaultValue = "")
    private String url = "";

    /**
     * Limited to 1 to 20 characters. The empty default fails validation until a user name is set.
     */
    @NotNull
    @Size(min = 1, max = 20)
    @XStreamAlias("user-name")
    @ApiModelProperty(required = true, value = "username")
    @XmlElement(defaultValue = "")
    private String userName = "";

    @Size(max = 60)
    @XStreamAlias("password")
    @ApiModelProperty(required = true, value = "password")
    @XmlElement(defaultValue = "")
    private String password = "";

    /**
     * number of acquired connection at a time when current pool size
     * is less than maxPoolSize. Default is 1.
     */
    @Min(1)
    @XStreamAlias("acquire-increment")
    private int acquireIncrement = 1;

    /**
     * the interval in seconds to test idle connections. Default is 1 second.
     */
    @XStreamAlias("acquisition-interval")
    private long acquisitionInterval = 1;

    /**
     * number of seconds that Connection pool will wait before throwing exception, when
     * there are no connections available and cannot acquire more connections. Default is 30s.
     */
    @XStreamAlias("acquisition-timeout")
    private long acquisitionTimeout = 30;

    /**
     * should local transaction be allowed on a DataSource, Default is false.
     */
    @XStreamAlias("allow-local-transactions")
    private boolean allowLocalTransactions = false;

    /**
     * should transaction timeout be applied in the recovery connection. Default is false.
     */
    @XStreamAlias("apply-transaction-timeout")
    private boolean applyTransactionTimeout = false;

    /**
     * pool should automatically enlists global transactions.
     * Enabled by default.
     */
    @XStreamAlias("automatic-enlisting-enabled")
    private boolean automaticEnlistingEnabled = true;

    /**
     * connection pool should defer connection release till the end of the transaction. Default is false.
     */
    @XStreamAlias("defer-connection-release")
    private boolean deferConnectionRelease = false;

    /**
     * connection pool should execute isValid(), available from JDBC 4 (Java 6)
     * Default is true.
     */
    @XStreamAlias("enable-jdbc4connection-test")
    private boolean enableJdbc4ConnectionTest = true;

    /**
     * indicate the DataSource is ignored during recovery.
     */
    @XStreamAlias("ignore-recovery-failures")
    private boolean ignoreRecoveryFailures = false;

    /**
     * transaction isolation level of the connections. Default is READ_COMMITTED.
     */
    @XStreamAlias("isolation-level")
    private Database.IsolationLevel isolationLevel = Database.IsolationLevel.READ_COMMITTED;

    /**
     * timeout in seconds after which idle connections in the pool will be closed.
     */
    @XStreamAlias("max-idle-time-seconds")
    private long maxIdleTime = 600;

    /**
     * minimum number of connections in a pool at any given time. Default is 1.
     */
    @Min(0)
    @XStreamAlias("min-pool-size")
    private int minPoolSize = 1;

    /**
     * maximum number of connections in a pool at any given time. Default is 5.
     */
    @Min(1)
    @XStreamAlias("max-pool-size")
    private int maxPoolSize = 5;

    /**
     * set the maximum number of statements cached per single connection
     */
    @XStreamAlias("statements-cache-size")
    private int statementsCacheSize = 100;

    /**
     * pool should use same Connection for the duration of the transaction.
     * Enabled by default.
     */
    @XStreamAlias("share-transaction-connections")
    private boolean shareTransactionConnections = true;

    /**
     * set the query used to validate a connection before returning it.
     */
    @XStreamAlias("test-query")
    private String testQuery = null;

    /**
     * ordering position that is used to determine the order in which 2PC resources will be prepared. Default is 0
     */
    @XStreamAlias("two-phasecommit-ordering-position")
    private int twoPcOrderingPosition = 0;

    /**
     * The name to be used to store/retrieve the associated connection factory
     */
    @XStreamAlias("unique-name")
    private String uniqueName = null;

    /**
     * should transaction manager use Join transactions or separate transactions for different Datasources.
     *
     * Enabled by default.
     */
    @XStreamAlias("use-tm-join")
    private boolean useTmJoin = true;

    /**
     * Custom errors for notification/troubleshooting purposes.
     */
    @Size(max = 3000)
    @XStreamAlias("startup-error")
    @ApiModelProperty(readOnly = true)
    @XmlTransient
    private String startupError;

    /**
     * Password confirmation; not persisted.
     */
    @XStreamOmitField
    @ApiModelProperty(readOnly = true, hidden = true)
    @XmlTransient
    private String confirmPassword;

    /**
     * Name of the connection before an update; not persisted.
     */
    @XStreamOmitField
    @ApiModelProperty(readOnly = true, hidden = true)
    @XmlTransient
    private String originalName;

    /**
     * This is runtime state only. Being transient, it is skipped by Java serialization and by
     * XStream, and it carries no annotations for the other formats. A deserialized instance
     * therefore always starts with false.
     */
    private transient boolean started;

    /**
     * Gets name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Checks if is xa.
     */
    public boolean isXa() {
        return xa;
    }

    /**
     * Sets xa.
     */
    public void setXa(boolean xa) {
        this.xa = xa;
    }

    /**
     * Checks if is started.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Checks if is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Sets started.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Gets driver class.
     */
    public String getDriverClass() {
        return driverClass;
    }

    /**
     * Sets driver class.
     */
    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    /**
     * Gets url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Gets user name.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets user name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Gets password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets startup error.
     */
    public String getStartupError() {
        return startupError;
    }

    /**
     * Set startup error.
     */
    public void setStartupError(String startupError) {
        // Trimming happens only on the truncation path. A 3500-character message becomes the first
        // 3000 characters of its trimmed form. A shorter message keeps its surrounding whitespace
        // and is stored exactly as given. Null is stored as null.
        if (startupError != null && startupError.trim().length() > 3000) {
            this.startupError = startupError.trim().substring(0, 3000);
        } else {
            // Also the path for null and for any message of 3000 characters or fewer after
            // trimming.
            this.startupError = startupError;
        }
    }

    /**
     * Gets original name.
     */
    public String getOriginalName() {
        return originalName;
    }

    /**
     * Sets Original name.
     */
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    /**
     * Builds the pool file path from ESBUtils.getHome(), "conf/jdbc-pool", the name and ".xml". No
     * separator is inserted after ESBUtils.getHome(), so its value is joined directly to "conf".
     * For a name of "orders" the result ends in "conf/jdbc-pool/orders.xml". An empty name gives a
     * file named ".xml".
     */
    public String getHome() {
        return String.format(
                "%s%s/%s.xml",
                ESBUtils.getHome(),
                "conf/jdbc-pool",
                getName());
    }

    /**
     * Returns {@code true} if the JDBCConnectionInfo is being updated.
     */
    public boolean isUpdating() {
        // A null or empty originalName means the connection is being created rather than renamed
        // or edited.
        return !Strings.isNullOrEmpty(originalName);
    }

    /**
     * Gets acquire increment.
     */
    public int getAcquireIncrement() {
        return acquireIncrement;
    }

    /**
     * Sets acquire increment.
     */
    public void setAcquireIncrement(int acquireIncrement) {
        this.acquireIncrement = acquireIncrement;
    }

    /**
     * Gets acquisition interval.
     */
    public long getAcquisitionInterval() {
        return acquisitionInterval;
    }

    /**
     * Sets acquisition interval.
     */
    public void setAcquisitionInterval(long acquisitionInterval) {
        this.acquisitionInterval = acquisitionInterval;
    }

    /**
     * Gets acquisition timeout.
     */
    public long getAcquisitionTimeout() {
        return acquisitionTimeout;
    }

    /**
     * Sets acquisition timeout.
     */
    public void setAcquisitionTimeout(long acquisitionTimeout) {
        this.acquisitionTimeout = acquisitionTimeout;
    }

    /**
     * Checks if is allow local transactions.
     */
    public boolean isAllowLocalTransactions() {
        return allowLocalTransactions;
    }

    /**
     * Sets allow local transactions.
     */
    public void setAllowLocalTransactions(boolean allowLocalTransactions) {
        this.allowLocalTransactions = allowLocalTransactions;
    }

    /**
     * Checks if is apply transaction timeout.
     */
    public boolean isApplyTransactionTimeout() {
        return applyTransactionTimeout;
    }

    /**
     * Sets apply transaction timeout.
     */
    public void setApplyTransactionTimeout(boolean applyTransactionTimeout) {
        this.applyTransactionTimeout = applyTransactionTimeout;
    }

    /**
     * Checks if is automatic enlisting enabled.
     */
    public boolean isAutomaticEnlistingEnabled() {
        return automaticEnlistingEnabled;
    }

    /**
     * Sets automatic enlisting enabled.
     */
    public void setAutomaticEnlistingEnabled(boolean automaticEnlistingEnabled) {
        this.automaticEnlistingEnabled = automaticEnlistingEnabled;
    }

    /**
     * Checks if is defer connection release.
     */
    public boolean isDeferConnectionRelease() {
        return deferConnectionRelease;
    }

    /**
     * Sets defer connection release.
     */
    public void setDeferConnectionRelease(boolean deferConnectionRelease) {
        this.deferConnectionRelease = deferConnectionRelease;
    }

    /**
     * Checks if is enable jdbc 4 connection test.
     */
    public boolean isEnableJdbc4ConnectionTest() {
        return enableJdbc4ConnectionTest;
    }

    /**
     * Sets enable jdbc 4 connection test.
     */
    public void setEnableJdbc4ConnectionTest(boolean enableJdbc4ConnectionTest) {
        this.enableJdbc4ConnectionTest = enableJdbc4ConnectionTest;
    }

    /**
     * Checks if is ignore recovery failures.
     */
    public boolean isIgnoreRecoveryFailures() {
        return ignoreRecoveryFailures;
    }

    /**
     * Sets ignore recovery failures.
     */
    public void setIgnoreRecoveryFailures(boolean ignoreRecoveryFailures) {
        this.ignoreRecoveryFailures = ignoreRecoveryFailures;
    }

    /**
     * Gets isolation level.
     */
    public Database.IsolationLevel getIsolationLevel() {
        return isolationLevel;
    }

    /**
     * Sets isolation level.
     */
    public void setIsolationLevel(Database.IsolationLevel isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    /**
     * Gets max idle time.
     */
    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    /**
     * Sets max idle time.
     */
    public void setMaxIdleTime(long maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    /**
     * Gets min pool size.
     */
    public int getMinPoolSize() {
        return minPoolSize;
    }

    /**
     * Sets min pool size.
     */
    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    /**
     * Gets max pool size.
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Sets max pool size.
     */
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * Sets statements cache size.
     */
    public void setStatementsCacheSize(int statementsCacheSize) {
        this.statementsCacheSize = statementsCacheSize;
    }

    /**
     * Gets statements cache size.
     */
    public int getStatementsCacheSize() {
        return statementsCacheSize;
    }

    /**
     * Checks if is share transaction connections.
     */
    public boolean isShareTransactionConnections() {
        return shareTransactionConnections;
    }

    /**
     * Sets share transaction connections.
     */
    public void setShareTransactionConnections(boolean shareTransactionConnections) {
        this.shareTransactionConnections = shareTransactionConnections;
    }

    /**
     * Gets test query.
     */
    public String getTestQuery() {
        return testQuery;
    }

    /**
     * Sets test query.
     */
    public void setTestQuery(String testQuery) {
        this.testQuery = testQuery;
    }

    /**
     * Gets two pc ordering position.
     */
    public int getTwoPcOrderingPosition() {
        return twoPcOrderingPosition;
    }

    /**
     * Sets two pc ordering position.
     */
    public void setTwoPcOrderingPosition(int twoPcOrderingPosition) {
        this.twoPcOrderingPosition = twoPcOrderingPosition;
    }

    /**
     * Gets unique name.
     */
    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * Sets unique name.
     */
    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    /**
     * Checked if use tm join.
     */
    public boolean isUseTmJoin() {
        return useTmJoin;
    }

    /**
     * Sets use tm join.
     */
    public void setUseTmJoin(boolean useTmJoin) {
        this.useTmJoin = useTmJoin;
    }

    /**
     * Compares every configuration field plus startupError and originalName. confirmPassword and
     * the runtime started flag are left out, so two instances that differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses an exact class match instead of instanceof, so a subclass instance is never equal
        // to a plain JDBCConnectionInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JDBCConnectionInfo that = (JDBCConnectionInfo) o;
        // isolationLevel is an enum, so it is compared by identity rather than through
        // Objects.equals.
        return enabled == that.enabled &&
                xa == that.xa &&
                acquireIncrement == that.acquireIncrement &&
                acquisitionInterval == that.acquisitionInterval &&
                acquisitionTimeout == that.acquisitionTimeout &&
                allowLocalTransactions == that.allowLocalTransactions &&
                applyTransactionTimeout == that.applyTransactionTimeout &&
                automaticEnlistingEnabled == that.automaticEnlistingEnabled &&
                deferConnectionRelease == that.deferConnectionRelease &&
                enableJdbc4ConnectionTest == that.enableJdbc4ConnectionTest &&
                ignoreRecoveryFailures == that.ignoreRecoveryFailures &&
                maxIdleTime == that.maxIdleTime &&
                minPoolSize == that.minPoolSize &&
                maxPoolSize == that.maxPoolSize &&
                statementsCacheSize == that.statementsCacheSize &&
                shareTransactionConnections == that.shareTransactionConnections &&
                twoPcOrderingPosition == that.twoPcOrderingPosition &&
                useTmJoin == that.useTmJoin &&
                Objects.equals(name, that.name) &&
                Objects.equals(driverClass, that.driverClass) &&
                Objects.equals(url, that.url) &&
                Objects.equals(userName, that.userName) &&
                Objects.equals(password, that.password) &&
                isolationLevel == that.isolationLevel &&
                Objects.equals(testQuery, that.testQuery) &&
                Objects.equals(uniqueName, that.uniqueName) &&
                Objects.equals(startupError, that.startupError) &&
                Objects.equals(originalName, that.originalName);
    }

    /**
     * Hashes exactly the same fields that equals compares. A field added to one of the two methods
     * must be added to the other, or equal objects can hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, xa, driverClass, url, userName, password, acquireIncrement, acquisitionInterval,
                acquisitionTimeout, allowLocalTransactions, applyTransactionTimeout, automaticEnlistingEnabled,
                deferConnectionRelease, enableJdbc4ConnectionTest, ignoreRecoveryFailures, isolationLevel, maxIdleTime,
                minPoolSize, maxPoolSize, statementsCacheSize, shareTransactionConnections, testQuery, twoPcOrderingPosition,
                uniqueName, useTmJoin, startupError, originalName);
    }

    @Override
    public String toString() {
        // Includes confirmPassword and started, which equals and hashCode ignore. Two equal
        // instances can therefore print differently.
        return "JDBCConnectionInfo{" + "name='" + name + '\'' + ", enabled=" + enabled + ", xa=" + xa + ", driverClass='" + driverClass + '\'' + ", url='" + url + '\'' + ", userName='" + userName + '\'' + ", password='" + password + '\'' + ", acquireIncrement=" + acquireIncrement + ", acquisitionInterval=" + acquisitionInterval + ", acquisitionTimeout=" + acquisitionTimeout + ", allowLocalTransactions=" + allowLocalTransactions + ", applyTransactionTimeout=" + applyTransactionTimeout + ", automaticEnlistingEnabled=" + automaticEnlistingEnabled + ", deferConnectionRelease=" + deferConnectionRelease + ", enableJdbc4ConnectionTest=" + enableJdbc4ConnectionTest + ", ignoreRecoveryFailures=" + ignoreRecoveryFailures + ", isolationLevel=" + isolationLevel + ", maxIdleTime=" + maxIdleTime + ", minPoolSize=" + minPoolSize + ", maxPoolSize=" + maxPoolSize + ", statementsCacheSize=" + statementsCacheSize + ", shareTransactionConnections=" + shareTransactionConnections + ", testQuery='" + testQuery + '\'' + ", twoPcOrderingPosition=" + twoPcOrderingPosition + ", uniqueName='" + uniqueName + '\'' + ", useTmJoin=" + useTmJoin + ", startupError='" + startupError + '\'' + ", confirmPassword='" + confirmPassword + '\'' + ", originalName='" + originalName + '\'' + ", started=" + started + '}';
    }
}
