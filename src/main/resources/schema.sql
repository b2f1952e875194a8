CREATE TABLE IF NOT EXISTS feature_config (
    tenant_id text PRIMARY KEY,
    birthday_list boolean NOT NULL DEFAULT false,
    absence_status boolean NOT NULL DEFAULT false,
    absence_note boolean NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS external_link (
    id text PRIMARY KEY,
    tenant_id text NOT NULL,
    name text NOT NULL,
    url text NOT NULL
);

CREATE TABLE IF NOT EXISTS user_group (
    id text PRIMARY KEY,
    tenant_id text NOT NULL,
    name text NOT NULL,
    all_tenant_users boolean NOT NULL DEFAULT false
);

CREATE UNIQUE INDEX IF NOT EXISTS user_group_all_tenant_users ON user_group (tenant_id) WHERE all_tenant_users;

CREATE TABLE IF NOT EXISTS user_group_membership (
    group_id text NOT NULL,
    profile_id text NOT NULL,
    PRIMARY KEY (group_id, profile_id)
);

-- The search index, filled by other services.
CREATE TABLE IF NOT EXISTS indexed_profile (
    id text PRIMARY KEY,
    tenant_id text NOT NULL,
    first_name text NOT NULL,
    last_name text NOT NULL,
    title text,
    additional_title text,
    active boolean NOT NULL DEFAULT true,
    birthday date,
    attributes text NOT NULL DEFAULT '{}'
);

CREATE TABLE IF NOT EXISTS indexed_user_group (
    id text PRIMARY KEY,
    tenant_id text NOT NULL,
    name text NOT NULL
);

-- The configured profile attributes, the same for every tenant.
CREATE TABLE IF NOT EXISTS profile_attribute (
    name text PRIMARY KEY,
    position int NOT NULL,
    type text NOT NULL,
    visible_on_badge boolean,
    searchable boolean,
    facetable boolean,
    clickable boolean,
    phone_number boolean
);

CREATE TABLE IF NOT EXISTS profile_attribute_translation (
    name text NOT NULL,
    locale text NOT NULL,
    translation text NOT NULL,
    PRIMARY KEY (name, locale)
);

CREATE TABLE IF NOT EXISTS birthday_reminder (
    profile_id text NOT NULL,
    reminded_profile_id text NOT NULL,
    PRIMARY KEY (profile_id, reminded_profile_id)
);
