--liquibase formatted sql

--changeset friends:1
-- OAuth 1.0a: consumers that call Perseus, their tokens, friend servers Perseus calls, and the tokens it holds for them.
CREATE TABLE oauth_consumers (
    key         VARCHAR(255) PRIMARY KEY,
    name        VARCHAR(255) NOT NULL,
    provisional BOOLEAN      NOT NULL DEFAULT TRUE,
    trusted     BOOLEAN      NOT NULL DEFAULT FALSE,
    secret      TEXT         NOT NULL
);

CREATE TABLE oauth_consumer_tokens (
    id            UUID         PRIMARY KEY,
    token         VARCHAR(255) NOT NULL UNIQUE,
    secret        TEXT         NOT NULL,
    consumer_key  VARCHAR(255) NOT NULL,
    account_id    UUID         NOT NULL,
    creation_date TIMESTAMPTZ  NOT NULL
);
CREATE INDEX oauth_consumer_tokens_account ON oauth_consumer_tokens (account_id);

CREATE TABLE oauth_friends (
    key             VARCHAR(255) PRIMARY KEY,
    name            VARCHAR(255) NOT NULL,
    rootservicesuri TEXT         NOT NULL UNIQUE,
    secret          TEXT         NOT NULL,
    type            VARCHAR(32)  NOT NULL
);

CREATE TABLE oauth_access_tokens (
    id            UUID         PRIMARY KEY,
    token         VARCHAR(255) NOT NULL,
    secret        TEXT         NOT NULL,
    friend_key    VARCHAR(255) NOT NULL,
    account_id    UUID         NOT NULL,
    creation_date TIMESTAMPTZ  NOT NULL
);
CREATE INDEX oauth_access_tokens_friend_account ON oauth_access_tokens (friend_key, account_id);

--changeset friends:2
-- Jama: per-user API keys and item type mappings. Polarion: per-user personal access tokens.
CREATE TABLE user_friend_api_key (
    id               UUID         PRIMARY KEY,
    account_id       UUID         NOT NULL,
    host             VARCHAR(255) NOT NULL,
    key              TEXT         NOT NULL,
    secret           TEXT         NOT NULL,
    created_on       TIMESTAMPTZ  NOT NULL,
    last_modified_on TIMESTAMPTZ  NOT NULL,
    UNIQUE (account_id, host)
);

CREATE TABLE jama_type_mappings (
    id               UUID         PRIMARY KEY,
    friend_uri       TEXT         NOT NULL,
    jama_type_id     INTEGER      NOT NULL,
    jama_type_label  VARCHAR(255) NOT NULL,
    oslc_type_uri    TEXT         NOT NULL,
    created_on       TIMESTAMPTZ  NOT NULL,
    last_modified_on TIMESTAMPTZ  NOT NULL
);

CREATE TABLE user_friend_pat (
    id               UUID         PRIMARY KEY,
    account_id       UUID         NOT NULL,
    host             VARCHAR(255) NOT NULL,
    token            TEXT         NOT NULL,
    created_on       TIMESTAMPTZ  NOT NULL,
    last_modified_on TIMESTAMPTZ  NOT NULL,
    UNIQUE (account_id, host)
);

--changeset friends:3
-- OSLC: associations of projects with remote service providers, their messages, linking configurations.
CREATE TABLE oslc_associations (
    uid                    UUID         PRIMARY KEY,
    project_id             VARCHAR(255) NOT NULL,
    service_provider_uri   TEXT         NOT NULL,
    service_provider_title TEXT,
    oauth_friend_key       VARCHAR(255) NOT NULL,
    options                JSONB
);
CREATE INDEX oslc_associations_project ON oslc_associations (project_id);

CREATE TABLE oslc_association_message (
    id             UUID         PRIMARY KEY,
    association_id UUID         NOT NULL,
    key            VARCHAR(255) NOT NULL,
    level          VARCHAR(32)  NOT NULL,
    message        TEXT         NOT NULL,
    created_on     TIMESTAMPTZ  NOT NULL,
    UNIQUE (association_id, key)
);

CREATE TABLE oslc_linking_configurations (
    uid           UUID         PRIMARY KEY,
    project_id    VARCHAR(255) NOT NULL UNIQUE,
    configuration TEXT         NOT NULL,
    enabled       BOOLEAN      NOT NULL DEFAULT FALSE
);

--changeset friends:4
-- OSLC configuration management: remote configurations, projects using them, per-user and per-model choices.
CREATE TABLE ext_configuration (
    uid        UUID         PRIMARY KEY,
    project_id VARCHAR(255) NOT NULL,
    uri        TEXT         NOT NULL,
    title      TEXT,
    props      JSONB
);

CREATE TABLE project_global_conf (
    project_id VARCHAR(255) PRIMARY KEY
);

CREATE TABLE user_project_global_conf (
    account_id    UUID         NOT NULL,
    project_id    VARCHAR(255) NOT NULL,
    configuration UUID         NOT NULL,
    PRIMARY KEY (account_id, project_id)
);

CREATE TABLE model_global_conf (
    model_uid     BIGINT PRIMARY KEY,
    configuration UUID   NOT NULL
);
