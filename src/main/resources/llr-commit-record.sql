-- The commit records of LLR branches, written by MicroTxNonXADsConnection in the branch's own
-- local transaction. Create it in the database of the LLR data source before registering it.
CREATE TABLE IF NOT EXISTS LLR_COMMIT_RECORD (
    GTRID         VARCHAR(128) PRIMARY KEY,
    DATE_COMMITED TIMESTAMP NOT NULL,
    RECORDSTR     VARCHAR(4000)
);
