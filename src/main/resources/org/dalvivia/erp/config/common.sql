-- Tables of the common schema (users and companies). Run with search_path set to that schema.
CREATE TABLE "USER_COMMON" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(128) NOT NULL DEFAULT '',
    "PRENOM" varchar(128) NOT NULL DEFAULT '',
    "LOGIN" varchar(128) NOT NULL UNIQUE,
    "PASSWORD" varchar(256) NOT NULL DEFAULT '',
    "DISABLED" boolean NOT NULL DEFAULT false
);
-- DATABASE_NAME: the schema holding the company's tables
CREATE TABLE "SOCIETE_COMMON" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(256) NOT NULL DEFAULT '',
    "DATABASE_NAME" varchar(64) NOT NULL
);
-- a user with no row here may open every company
CREATE TABLE "ACCES_SOCIETE" (
    "ID" serial PRIMARY KEY,
    "ID_USER_COMMON" integer NOT NULL REFERENCES "USER_COMMON",
    "ID_SOCIETE_COMMON" integer NOT NULL REFERENCES "SOCIETE_COMMON"
);
-- extranet categories of mission codes (linked by the change set AddCategorieCodeMissionFk)
CREATE TABLE "CATEGORIE_EXTRANET" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "CODE_MISSION" (
    "ID" serial PRIMARY KEY
);
