--liquibase formatted sql
-- Stand-in for the modelling framework's tables: the project domain that the Perseus server builds on.

--changeset sirius-stub:1
CREATE TABLE project (
    id TEXT NOT NULL PRIMARY KEY,
    name TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE nature (
    project_id TEXT NOT NULL REFERENCES project (id) ON DELETE CASCADE,
    name TEXT NOT NULL
);
CREATE INDEX nature_project_index ON nature (project_id);

CREATE TABLE semantic_data (
    id UUID NOT NULL PRIMARY KEY,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE document (
    id UUID NOT NULL PRIMARY KEY,
    semantic_data_id UUID NOT NULL REFERENCES semantic_data (id) ON DELETE CASCADE,
    name TEXT NOT NULL,
    content TEXT NOT NULL,
    is_read_only BOOLEAN NOT NULL DEFAULT FALSE,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX document_semantic_data_index ON document (semantic_data_id);

CREATE TABLE semantic_data_domain (
    semantic_data_id UUID NOT NULL REFERENCES semantic_data (id) ON DELETE CASCADE,
    uri TEXT NOT NULL
);
CREATE INDEX semantic_data_domain_semantic_data_index ON semantic_data_domain (semantic_data_id);

CREATE TABLE semantic_data_dependency (
    semantic_data_id UUID NOT NULL REFERENCES semantic_data (id) ON DELETE CASCADE,
    dependency_semantic_data_id UUID NOT NULL,
    idx INTEGER NOT NULL
);
CREATE INDEX semantic_data_dependency_semantic_data_index ON semantic_data_dependency (semantic_data_id);

CREATE TABLE project_semantic_data (
    id UUID NOT NULL PRIMARY KEY,
    project_id TEXT NOT NULL REFERENCES project (id) ON DELETE CASCADE,
    semantic_data_id UUID NOT NULL REFERENCES semantic_data (id) ON DELETE CASCADE,
    name TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX project_semantic_data_project_index ON project_semantic_data (project_id);
CREATE UNIQUE INDEX project_semantic_data_semantic_data_index ON project_semantic_data (semantic_data_id);

CREATE TABLE representation_metadata (
    id TEXT NOT NULL PRIMARY KEY,
    version INTEGER NOT NULL,
    representation_metadata_id UUID NOT NULL,
    semantic_data_id UUID NOT NULL REFERENCES semantic_data (id) ON DELETE CASCADE,
    target_object_id TEXT NOT NULL,
    description_id TEXT NOT NULL,
    label TEXT NOT NULL,
    kind TEXT NOT NULL,
    documentation TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX representation_metadata_semantic_data_index ON representation_metadata (semantic_data_id);
CREATE INDEX representation_metadata_representation_index ON representation_metadata (representation_metadata_id);

CREATE TABLE representation_icon_url (
    representation_metadata_id TEXT NOT NULL REFERENCES representation_metadata (id) ON DELETE CASCADE,
    url TEXT NOT NULL,
    idx INTEGER NOT NULL
);
CREATE INDEX representation_icon_url_representation_metadata_index ON representation_icon_url (representation_metadata_id);

CREATE TABLE representation_content (
    id TEXT NOT NULL PRIMARY KEY,
    version INTEGER NOT NULL,
    representation_metadata_id UUID NOT NULL,
    semantic_data_id UUID NOT NULL REFERENCES semantic_data (id) ON DELETE CASCADE,
    content TEXT NOT NULL,
    last_migration_performed TEXT NOT NULL,
    migration_version TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX representation_content_semantic_data_index ON representation_content (semantic_data_id);

CREATE TABLE project_image (
    id UUID NOT NULL PRIMARY KEY,
    project_id TEXT NOT NULL REFERENCES project (id) ON DELETE CASCADE,
    label TEXT NOT NULL,
    content_type TEXT NOT NULL,
    content BYTEA NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX project_image_project_index ON project_image (project_id);
