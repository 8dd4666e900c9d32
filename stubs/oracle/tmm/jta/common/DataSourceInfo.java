/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

/**
 * What a resource manager is registered with: its id, its data source name (empty for the default
 * registration), its database type (TrmXAResourceType.Oracle unless set) and whether it is an LLR or LRC branch.
 */
public class DataSourceInfo {
    private final String resourceManagerId;
    private String dataSourceName = "";
    private TrmXAResourceType databaseType = TrmXAResourceType.Oracle;
    private boolean llrSupport;
    private boolean lrcSupport;

    public DataSourceInfo(String resourceManagerId) {
        this.resourceManagerId = resourceManagerId;
    }

    public String getResourceManagerId() {
        return resourceManagerId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public TrmXAResourceType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(TrmXAResourceType databaseType) {
        this.databaseType = databaseType;
    }

    public boolean isLLRSupport() {
        return llrSupport;
    }

    public void setLLRSupport() {
        this.llrSupport = true;
    }

    public boolean isLRCSupport() {
        return lrcSupport;
    }

    public void setLRCSupport() {
        this.lrcSupport = true;
    }
}
