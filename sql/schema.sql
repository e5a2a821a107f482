-- Tables of the data security module and the LP tables it reads and rewrites.
-- Column order matters: the code inserts by position.

CREATE TABLE lp_dsm_table (
    reference_no   VARCHAR(100) NOT NULL,
    effective_date TIMESTAMP    NOT NULL,
    ref_hash       VARCHAR(32)  NOT NULL
);

CREATE TABLE lp_dsm_alias (
    account_alias VARCHAR(20) NOT NULL,
    account_no    VARCHAR(50) NOT NULL,
    key_hash      VARCHAR(32) NOT NULL,
    sha_hash      VARCHAR(32) NOT NULL
);

CREATE TABLE tender_codes (
    tender_cd      VARCHAR(4)  NOT NULL,
    inc_type       INT,
    tender_desc    VARCHAR(40),
    tender_type    VARCHAR(4),
    tender_encrypt CHAR(1)
);

CREATE TABLE credit_detail (
    company_no  INT,
    store_no    INT          NOT NULL,
    sale_date   DATE         NOT NULL,
    register_no INT          NOT NULL,
    trans_no    INT          NOT NULL,
    seq_no      INT          NOT NULL,
    tender_cd   VARCHAR(4),
    account_no  VARCHAR(50),
    dsm_ind     CHAR(1)
);

CREATE TABLE tender_detail (
    company_no  INT,
    store_no    INT          NOT NULL,
    sale_date   DATE         NOT NULL,
    register_no INT          NOT NULL,
    trans_no    INT          NOT NULL,
    seq_no      INT          NOT NULL,
    tender_cd   VARCHAR(4),
    account_no  VARCHAR(50),
    dsm_ind     CHAR(1)
);

CREATE TABLE app_void_detail (
    company_no  INT,
    store_no    INT          NOT NULL,
    sale_date   DATE         NOT NULL,
    register_no INT          NOT NULL,
    trans_no    INT          NOT NULL,
    dept_no     INT          NOT NULL,
    account_no  VARCHAR(50),
    credit_ind  INT,
    dsm_ind     CHAR(1)
);
