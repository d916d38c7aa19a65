--liquibase formatted sql
-- Tables of the platform layer (fr.brarivan.ocp): accounts, roles, organizations, teams, ownerships,
-- visibility, licences and tokens, activity, project history and webhooks. Column names follow the
-- default naming of the Spring Data JDBC aggregates (snake case of the class and field names).

--changeset ocp:1
CREATE TABLE role (
    id UUID NOT NULL PRIMARY KEY,
    name TEXT NOT NULL UNIQUE,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE permission (
    id UUID NOT NULL PRIMARY KEY,
    role_id UUID NOT NULL REFERENCES role (id) ON DELETE CASCADE,
    index INTEGER NOT NULL,
    resource_type TEXT NOT NULL,
    action TEXT NOT NULL,
    resource_id TEXT
);
CREATE INDEX permission_role_index ON permission (role_id);

-- normalized_username is filled from username by the custom change NormalizeOwnerNameCustomTask.
CREATE TABLE account (
    id UUID NOT NULL PRIMARY KEY,
    name TEXT NOT NULL,
    username TEXT NOT NULL UNIQUE,
    normalized_username TEXT,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    role_id UUID,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);

CREATE TABLE oauth2_metadata (
    id UUID NOT NULL,
    account_id UUID NOT NULL REFERENCES account (id) ON DELETE CASCADE,
    registration_id TEXT NOT NULL,
    oauth2_id TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX oauth2_metadata_account_index ON oauth2_metadata (account_id);

CREATE TABLE password_credentials (
    id UUID NOT NULL,
    account_id UUID NOT NULL REFERENCES account (id) ON DELETE CASCADE,
    password TEXT NOT NULL,
    active BOOLEAN NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX password_credentials_account_index ON password_credentials (account_id);

CREATE TABLE account_role (
    id UUID NOT NULL PRIMARY KEY,
    account_id UUID NOT NULL REFERENCES account (id) ON DELETE CASCADE,
    role_id UUID NOT NULL REFERENCES role (id) ON DELETE CASCADE,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX account_role_account_index ON account_role (account_id);

CREATE TABLE project_role (
    id UUID NOT NULL PRIMARY KEY,
    name TEXT NOT NULL UNIQUE,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL
);

CREATE TABLE project_permission (
    project_role_id UUID NOT NULL REFERENCES project_role (id) ON DELETE CASCADE,
    index INTEGER NOT NULL,
    name TEXT NOT NULL
);
CREATE INDEX project_permission_project_role_index ON project_permission (project_role_id);

CREATE TABLE organization (
    id UUID NOT NULL PRIMARY KEY,
    name TEXT NOT NULL UNIQUE,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);

CREATE TABLE organization_membership (
    id UUID NOT NULL PRIMARY KEY,
    organization_id UUID NOT NULL REFERENCES organization (id) ON DELETE CASCADE,
    index INTEGER NOT NULL,
    member_id UUID NOT NULL,
    role TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX organization_membership_organization_index ON organization_membership (organization_id);
CREATE INDEX organization_membership_member_index ON organization_membership (member_id);

CREATE TABLE team (
    id UUID NOT NULL PRIMARY KEY,
    name TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);

CREATE TABLE membership (
    id UUID NOT NULL PRIMARY KEY,
    team_id UUID NOT NULL REFERENCES team (id) ON DELETE CASCADE,
    member_id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID
);
CREATE INDEX membership_team_index ON membership (team_id);
CREATE INDEX membership_member_index ON membership (member_id);

CREATE TABLE project_access_rule (
    id UUID NOT NULL PRIMARY KEY,
    team_id UUID NOT NULL REFERENCES team (id) ON DELETE CASCADE,
    project_id TEXT NOT NULL,
    project_role_id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID
);
CREATE INDEX project_access_rule_team_index ON project_access_rule (team_id);
CREATE INDEX project_access_rule_project_index ON project_access_rule (project_id);

CREATE TABLE account_team_ownership (
    id UUID NOT NULL PRIMARY KEY,
    team_id UUID NOT NULL,
    account_id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX account_team_ownership_team_index ON account_team_ownership (team_id);
CREATE INDEX account_team_ownership_account_index ON account_team_ownership (account_id);

CREATE TABLE organization_team_ownership (
    id UUID NOT NULL PRIMARY KEY,
    team_id UUID NOT NULL,
    organization_id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX organization_team_ownership_team_index ON organization_team_ownership (team_id);
CREATE INDEX organization_team_ownership_organization_index ON organization_team_ownership (organization_id);

CREATE TABLE project_ownership (
    id UUID NOT NULL PRIMARY KEY,
    project_id TEXT NOT NULL,
    owner_id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX project_ownership_project_index ON project_ownership (project_id);
CREATE INDEX project_ownership_owner_index ON project_ownership (owner_id);

CREATE TABLE organization_project_ownership (
    id UUID NOT NULL PRIMARY KEY,
    project_id TEXT NOT NULL,
    owner_id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX organization_project_ownership_project_index ON organization_project_ownership (project_id);
CREATE INDEX organization_project_ownership_owner_index ON organization_project_ownership (owner_id);

CREATE TABLE project_visibility (
    id UUID NOT NULL PRIMARY KEY,
    project_id TEXT NOT NULL UNIQUE,
    is_private BOOLEAN NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);

--changeset ocp:2
CREATE TABLE license (
    id UUID NOT NULL PRIMARY KEY,
    title TEXT NOT NULL,
    description TEXT NOT NULL,
    content TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);

CREATE TABLE privilege (
    id TEXT NOT NULL PRIMARY KEY,
    name TEXT NOT NULL,
    description TEXT,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);

CREATE TABLE token (
    id UUID NOT NULL PRIMARY KEY,
    license_id UUID NOT NULL REFERENCES license (id) ON DELETE CASCADE,
    role_id UUID,
    title TEXT NOT NULL,
    description TEXT NOT NULL,
    total_token_count INTEGER NOT NULL,
    start_date TIMESTAMP WITH TIME ZONE NOT NULL,
    end_date TIMESTAMP WITH TIME ZONE NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX token_license_index ON token (license_id);

CREATE TABLE token_privilege (
    id UUID NOT NULL PRIMARY KEY,
    token_id UUID NOT NULL REFERENCES token (id) ON DELETE CASCADE,
    privilege_id TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX token_privilege_token_index ON token_privilege (token_id);

CREATE TABLE token_assignment (
    id UUID NOT NULL PRIMARY KEY,
    token_id UUID NOT NULL REFERENCES token (id) ON DELETE CASCADE,
    account_id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX token_assignment_token_index ON token_assignment (token_id);
CREATE INDEX token_assignment_account_index ON token_assignment (account_id);

--changeset ocp:3
CREATE TABLE account_activity_entry (
    id UUID NOT NULL PRIMARY KEY,
    account_id UUID NOT NULL,
    kind TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID
);
CREATE INDEX account_activity_entry_account_index ON account_activity_entry (account_id);

CREATE TABLE account_creation_activity_entry (
    id UUID NOT NULL PRIMARY KEY,
    account_id UUID NOT NULL,
    account_activity_entry_id UUID NOT NULL REFERENCES account_activity_entry (id) ON DELETE CASCADE,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL
);
CREATE INDEX account_creation_activity_entry_entry_index ON account_creation_activity_entry (account_activity_entry_id);

CREATE TABLE account_enablement_activity_entry (
    id UUID NOT NULL PRIMARY KEY,
    account_id UUID NOT NULL,
    account_activity_entry_id UUID NOT NULL REFERENCES account_activity_entry (id) ON DELETE CASCADE,
    enabled BOOLEAN NOT NULL,
    modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    modified_by UUID
);
CREATE INDEX account_enablement_activity_entry_entry_index ON account_enablement_activity_entry (account_activity_entry_id);

CREATE TABLE account_password_reset_activity_entry (
    id UUID NOT NULL PRIMARY KEY,
    account_id UUID NOT NULL,
    account_activity_entry_id UUID NOT NULL REFERENCES account_activity_entry (id) ON DELETE CASCADE,
    modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    modified_by UUID
);
CREATE INDEX account_password_reset_activity_entry_entry_index ON account_password_reset_activity_entry (account_activity_entry_id);

CREATE TABLE project_webhook (
    id UUID NOT NULL PRIMARY KEY,
    project_id TEXT NOT NULL,
    name TEXT NOT NULL,
    url TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    created_by UUID,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_by UUID
);
CREATE INDEX project_webhook_project_index ON project_webhook (project_id);

--changeset ocp:4
CREATE TABLE project_revision (
    id UUID NOT NULL PRIMARY KEY,
    project_id TEXT NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    last_modified_on TIMESTAMP WITH TIME ZONE NOT NULL,
    saved BOOLEAN NOT NULL DEFAULT FALSE,
    name TEXT,
    caused_by UUID
);
CREATE INDEX project_revision_project_index ON project_revision (project_id);

CREATE TABLE project_revision_author (
    project_revision_id UUID NOT NULL REFERENCES project_revision (id) ON DELETE CASCADE,
    author_id UUID NOT NULL
);
CREATE INDEX project_revision_author_revision_index ON project_revision_author (project_revision_id);

CREATE TABLE project_metadata_snapshot (
    id UUID NOT NULL PRIMARY KEY,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    project_id TEXT NOT NULL,
    project_name TEXT NOT NULL,
    project_created_on TIMESTAMP WITH TIME ZONE
);
CREATE INDEX project_metadata_snapshot_project_index ON project_metadata_snapshot (project_id);

CREATE TABLE project_nature_snapshot (
    project_metadata_snapshot_id UUID NOT NULL REFERENCES project_metadata_snapshot (id) ON DELETE CASCADE,
    name TEXT NOT NULL
);
CREATE INDEX project_nature_snapshot_snapshot_index ON project_nature_snapshot (project_metadata_snapshot_id);

CREATE TABLE semantic_data_snapshot (
    id UUID NOT NULL PRIMARY KEY,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    project_id TEXT NOT NULL
);
CREATE INDEX semantic_data_snapshot_project_index ON semantic_data_snapshot (project_id);

CREATE TABLE document_snapshot (
    semantic_data_snapshot_id UUID NOT NULL REFERENCES semantic_data_snapshot (id) ON DELETE CASCADE,
    id UUID NOT NULL,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    document_id UUID NOT NULL,
    document_name TEXT NOT NULL,
    document_content TEXT NOT NULL,
    is_read_only BOOLEAN NOT NULL DEFAULT FALSE,
    document_created_on TIMESTAMP WITH TIME ZONE,
    document_last_modified_on TIMESTAMP WITH TIME ZONE
);
CREATE INDEX document_snapshot_snapshot_index ON document_snapshot (semantic_data_snapshot_id);

CREATE TABLE representation_metadata_snapshot (
    id UUID NOT NULL PRIMARY KEY,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    project_id TEXT NOT NULL,
    tombstone BOOLEAN NOT NULL DEFAULT FALSE,
    representation_metadata_id UUID NOT NULL,
    representation_metadata_semantic_data_id UUID,
    representation_metadata_target_object_id TEXT,
    representation_metadata_description_id TEXT,
    representation_metadata_label TEXT,
    representation_metadata_kind TEXT,
    representation_metadata_documentation TEXT,
    representation_metadata_created_on TIMESTAMP WITH TIME ZONE,
    representation_metadata_last_modified_on TIMESTAMP WITH TIME ZONE
);
CREATE INDEX representation_metadata_snapshot_project_index ON representation_metadata_snapshot (project_id);
CREATE INDEX representation_metadata_snapshot_representation_index ON representation_metadata_snapshot (representation_metadata_id);

CREATE TABLE representation_metadata_icon_url_snapshot (
    representation_metadata_snapshot_id UUID NOT NULL REFERENCES representation_metadata_snapshot (id) ON DELETE CASCADE,
    index INTEGER NOT NULL,
    url TEXT NOT NULL
);
CREATE INDEX representation_metadata_icon_url_snapshot_snapshot_index ON representation_metadata_icon_url_snapshot (representation_metadata_snapshot_id);

CREATE TABLE representation_content_snapshot (
    id UUID NOT NULL PRIMARY KEY,
    created_on TIMESTAMP WITH TIME ZONE NOT NULL,
    project_id TEXT NOT NULL,
    tombstone BOOLEAN NOT NULL DEFAULT FALSE,
    representation_content_id UUID NOT NULL,
    representation_content_content TEXT,
    representation_content_last_migration_performed TEXT,
    representation_content_migration_version TEXT,
    representation_content_created_on TIMESTAMP WITH TIME ZONE,
    representation_content_last_modified_on TIMESTAMP WITH TIME ZONE
);
CREATE INDEX representation_content_snapshot_project_index ON representation_content_snapshot (project_id);
CREATE INDEX representation_content_snapshot_representation_index ON representation_content_snapshot (representation_content_id);
