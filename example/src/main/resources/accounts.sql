CREATE TABLE IF NOT EXISTS accounts (
    account_id VARCHAR(64) PRIMARY KEY,
    balance    NUMERIC(12, 2) NOT NULL
);
INSERT INTO accounts (account_id, balance) VALUES ('A', 1000), ('B', 1000) ON CONFLICT (account_id) DO NOTHING;
