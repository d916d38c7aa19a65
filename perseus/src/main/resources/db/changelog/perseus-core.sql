--liquibase formatted sql

--changeset core:1
-- Metamodels registered on the server, their classifiers, structural features and enum literals.
CREATE SEQUENCE mm_seq;
CREATE SEQUENCE mc_seq;
CREATE SEQUENCE msf_seq;
CREATE SEQUENCE mel_seq;

CREATE TABLE metamodel (
    uid        BIGINT       PRIMARY KEY,
    name       VARCHAR(255),
    ns_uri     TEXT         NOT NULL,
    ns_prefix  VARCHAR(255),
    hash       VARCHAR(255) NOT NULL UNIQUE,
    created_on TIMESTAMPTZ  NOT NULL,
    mappings   JSONB
);

CREATE TABLE mclassifier (
    uid           BIGINT       PRIMARY KEY,
    discr         VARCHAR(16)  NOT NULL,
    name          VARCHAR(255) NOT NULL,
    description   TEXT,
    mm_uid        BIGINT       NOT NULL,
    serializable  BOOLEAN,
    abstract      BOOLEAN,
    interface     BOOLEAN,
    super_classes JSONB
);
CREATE INDEX mclassifier_mm ON mclassifier (mm_uid);

CREATE TABLE mstruct_feat (
    uid            BIGINT       PRIMARY KEY,
    discr          VARCHAR(16)  NOT NULL,
    name           VARCHAR(255) NOT NULL,
    description    TEXT,
    mc_uid         BIGINT       NOT NULL,
    is_derived     BOOLEAN      NOT NULL DEFAULT FALSE,
    is_ordered     BOOLEAN      NOT NULL DEFAULT FALSE,
    is_unique      BOOLEAN      NOT NULL DEFAULT FALSE,
    is_many        BOOLEAN      NOT NULL DEFAULT FALSE,
    is_required    BOOLEAN      NOT NULL DEFAULT FALSE,
    lower_bound    INTEGER      NOT NULL DEFAULT 0,
    upper_bound    INTEGER      NOT NULL DEFAULT 1,
    type           VARCHAR(512),
    id             BOOLEAN,
    is_containment BOOLEAN,
    is_container   BOOLEAN,
    opposite       VARCHAR(512)
);
CREATE INDEX mstruct_feat_mc ON mstruct_feat (mc_uid);

CREATE TABLE menum_literal (
    uid     BIGINT       PRIMARY KEY,
    me_uid  BIGINT       NOT NULL,
    value   INTEGER      NOT NULL,
    literal VARCHAR(255) NOT NULL
);
CREATE INDEX menum_literal_me ON menum_literal (me_uid);

--changeset core:2
-- Models of the projects, the metamodels each uses (by prefix), their objects, images and icons.
CREATE SEQUENCE model_seq;

CREATE TABLE model (
    uid         BIGINT       PRIMARY KEY,
    name        VARCHAR(255),
    description TEXT,
    project_id  VARCHAR(255) NOT NULL,
    icon_hash   VARCHAR(255)
);
CREATE INDEX model_project ON model (project_id);

CREATE TABLE mm_mapping (
    model_uid BIGINT       NOT NULL,
    prefix    VARCHAR(255) NOT NULL,
    mm_uid    BIGINT       NOT NULL,
    PRIMARY KEY (model_uid, prefix)
);

CREATE TABLE model_object (
    model_uid        BIGINT       NOT NULL,
    uid              VARCHAR(255) NOT NULL,
    name             TEXT,
    metaclass_uid    BIGINT       NOT NULL,
    parent_uid       VARCHAR(255),
    target_model_uri TEXT,
    icon_hash        VARCHAR(255),
    props            JSONB,
    incoming         JSONB,
    outgoing         JSONB,
    links            JSONB,
    PRIMARY KEY (model_uid, uid)
);
CREATE INDEX model_object_parent ON model_object (model_uid, parent_uid);
CREATE INDEX model_object_metaclass ON model_object (metaclass_uid);

CREATE TABLE icons (
    hash      VARCHAR(255) PRIMARY KEY,
    data      BYTEA        NOT NULL,
    mime_type VARCHAR(255),
    width     INTEGER,
    height    INTEGER
);

CREATE TABLE images (
    model_uid BIGINT       NOT NULL,
    hash      VARCHAR(255) NOT NULL,
    data      BYTEA        NOT NULL,
    mime_type VARCHAR(255),
    width     INTEGER,
    height    INTEGER,
    PRIMARY KEY (model_uid, hash)
);

--changeset core:3
-- Background jobs (model publications).
CREATE SEQUENCE job_seq;

CREATE TABLE job (
    uid          BIGINT       PRIMARY KEY,
    type         VARCHAR(64)  NOT NULL,
    label        TEXT,
    status       VARCHAR(32)  NOT NULL,
    created_by   UUID         NOT NULL,
    scheduled_at TIMESTAMPTZ  NOT NULL,
    started_at   TIMESTAMPTZ,
    finished_at  TIMESTAMPTZ,
    result       JSONB
);
CREATE INDEX job_created_by ON job (created_by);

--changeset core:4
-- External resources that model objects link to, and the links themselves.
CREATE TABLE ext_res (
    uid           UUID         PRIMARY KEY,
    project_id    VARCHAR(255) NOT NULL,
    uri           TEXT         NOT NULL,
    title         TEXT,
    props         JSONB,
    configuration UUID,
    missing       BOOLEAN      NOT NULL DEFAULT FALSE
);
CREATE INDEX ext_res_project_uri ON ext_res (project_id, uri);

CREATE TABLE mo_ext_res (
    uid               UUID         PRIMARY KEY,
    project_id        VARCHAR(255) NOT NULL,
    model_uid         BIGINT       NOT NULL,
    object_uid        VARCHAR(255) NOT NULL,
    ext_res_id        UUID         NOT NULL,
    status            VARCHAR(1)   NOT NULL,
    qname_ns_uri      TEXT,
    qname_local_part  VARCHAR(255),
    reverse_link_type TEXT,
    title             TEXT
);
CREATE INDEX mo_ext_res_object ON mo_ext_res (model_uid, object_uid);
CREATE INDEX mo_ext_res_ext_res ON mo_ext_res (ext_res_id);

-- Diagram images pushed as attachments to external artifacts.
CREATE TABLE ext_attachment (
    id                 UUID         PRIMARY KEY,
    project_id         VARCHAR(255) NOT NULL,
    association_uri    TEXT,
    model_id           BIGINT       NOT NULL,
    object_id          VARCHAR(255) NOT NULL,
    remote_id          VARCHAR(255),
    hash               VARCHAR(255),
    is_synced          BOOLEAN      NOT NULL DEFAULT FALSE,
    sync_error_message TEXT,
    created_on         TIMESTAMPTZ  NOT NULL,
    created_by         UUID,
    last_modified_on   TIMESTAMPTZ,
    last_modified_by   UUID
);
CREATE INDEX ext_attachment_object ON ext_attachment (model_id, object_id);

CREATE TABLE ext_attachment_artifact (
    id                 UUID        PRIMARY KEY,
    ext_attachment_id  UUID        NOT NULL REFERENCES ext_attachment (id) ON DELETE CASCADE,
    remote_url         TEXT        NOT NULL,
    sync_status        INTEGER     NOT NULL DEFAULT 0,
    sync_error_message TEXT,
    created_on         TIMESTAMPTZ NOT NULL,
    created_by         UUID,
    last_modified_on   TIMESTAMPTZ,
    last_modified_by   UUID
);
CREATE INDEX ext_attachment_artifact_attachment ON ext_attachment_artifact (ext_attachment_id);

--changeset core:5
-- Versioning: histories of projects (and legacy ones of models), branches, commits, the states of the resources
-- in each commit (content-addressed), and baselines.
CREATE TABLE history (
    id         UUID         PRIMARY KEY,
    project_id VARCHAR(255) NOT NULL,
    format     VARCHAR(32)
);
CREATE INDEX history_project ON history (project_id);

CREATE TABLE model_history (
    model_id   BIGINT NOT NULL,
    history_id UUID   NOT NULL,
    PRIMARY KEY (model_id, history_id)
);

CREATE TABLE branch (
    id                       UUID         PRIMARY KEY,
    history_id               UUID         NOT NULL,
    title                    VARCHAR(255) NOT NULL,
    archived                 BOOLEAN      NOT NULL DEFAULT FALSE,
    created_date             TIMESTAMPTZ  NOT NULL,
    created_by               UUID         NOT NULL,
    modified_date            TIMESTAMPTZ,
    modified_by              UUID,
    starting_point_branch_id UUID,
    starting_point_version   INTEGER
);
CREATE INDEX branch_history ON branch (history_id);

CREATE TABLE "commit" (
    branch_id    UUID        NOT NULL,
    version      INTEGER     NOT NULL,
    created_date TIMESTAMPTZ NOT NULL,
    message      TEXT,
    committer    UUID        NOT NULL,
    props        JSONB,
    PRIMARY KEY (branch_id, version)
);

CREATE TABLE state (
    hash VARCHAR(255) PRIMARY KEY,
    type VARCHAR(64),
    data BYTEA
);

CREATE TABLE resource_state (
    commit_branch_id UUID         NOT NULL,
    commit_version   INTEGER      NOT NULL,
    uri              VARCHAR(512) NOT NULL,
    state_hash       VARCHAR(255),
    PRIMARY KEY (commit_branch_id, commit_version, uri)
);
CREATE INDEX resource_state_uri ON resource_state (commit_branch_id, uri);

CREATE TABLE baseline (
    id               UUID         PRIMARY KEY,
    history_id       UUID         NOT NULL,
    title            VARCHAR(255) NOT NULL,
    archived         BOOLEAN      NOT NULL DEFAULT FALSE,
    created_date     TIMESTAMPTZ  NOT NULL,
    created_by       UUID         NOT NULL,
    modified_date    TIMESTAMPTZ,
    modified_by      UUID,
    commit_branch_id UUID         NOT NULL,
    commit_version   INTEGER      NOT NULL
);
CREATE INDEX baseline_history ON baseline (history_id);

--changeset core:6
-- Settings each account keeps (e.g. its metaclass filter).
CREATE TABLE user_settings (
    account_id UUID         NOT NULL,
    key        VARCHAR(255) NOT NULL,
    settings   JSONB,
    PRIMARY KEY (account_id, key)
);

--changeset attachments:1
-- Title an attachment carries on the friend (set by synchronizers that name it, e.g. Polarion work items).
ALTER TABLE ext_attachment ADD COLUMN title TEXT;
