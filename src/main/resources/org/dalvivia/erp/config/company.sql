-- Tables of a company schema read by order picking. Run with search_path set to that schema.
CREATE TABLE "FOURNISSEUR" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(256) NOT NULL DEFAULT ''
);
-- customers and their sites
CREATE TABLE "CLIENT" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "CHANTIER_CLIENT" (
    "ID" serial PRIMARY KEY
);
-- chart of accounts and bank statement lines
CREATE TABLE "COMPTE_PCE" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "RELEVE_BANCAIRE_ELEMENT" (
    "ID" serial PRIMARY KEY,
    "NAME" varchar(64)
);
CREATE TABLE "UNITE_VENTE" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(64) NOT NULL DEFAULT '',
    "A_LA_PIECE" boolean NOT NULL DEFAULT true
);
CREATE TABLE "ARTICLE_DECLINAISON_COULEUR" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(128) NOT NULL DEFAULT ''
);
CREATE TABLE "ARTICLE_DECLINAISON_TAILLE" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(128) NOT NULL DEFAULT ''
);
CREATE TABLE "ARTICLE" (
    "ID" serial PRIMARY KEY,
    "CODE" varchar(256) NOT NULL DEFAULT '',
    "NOM" varchar(1024) NOT NULL DEFAULT '',
    "CODE_BARRE" varchar(256) NOT NULL DEFAULT '',
    "SKU" varchar(256) NOT NULL DEFAULT '',
    "OBSOLETE" boolean NOT NULL DEFAULT false,
    "GESTION_STOCK" boolean NOT NULL DEFAULT true,
    "DLC_REQUIS" boolean NOT NULL DEFAULT false,
    "DLUO_REQUIS" boolean NOT NULL DEFAULT false,
    "NUMERO_SERIE_REQUIS" boolean NOT NULL DEFAULT false,
    "NUMERO_LOT_REQUIS" boolean NOT NULL DEFAULT false,
    "QTE_ACHAT" integer DEFAULT 1,
    "ID_ARTICLE_DECLINAISON_COULEUR" integer REFERENCES "ARTICLE_DECLINAISON_COULEUR",
    "ID_ARTICLE_DECLINAISON_TAILLE" integer REFERENCES "ARTICLE_DECLINAISON_TAILLE"
);
-- bill of materials: QTE of ID_ARTICLE in ID_ARTICLE_PARENT
CREATE TABLE "ARTICLE_ELEMENT" (
    "ID" serial PRIMARY KEY,
    "ID_ARTICLE_PARENT" integer NOT NULL REFERENCES "ARTICLE",
    "ID_ARTICLE" integer NOT NULL REFERENCES "ARTICLE",
    "QTE" integer NOT NULL DEFAULT 1
);
-- supplier orders: T_HT in cents, ETAT_COMMANDE an EtatCommandeFournisseur id
CREATE TABLE "COMMANDE" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(256) NOT NULL DEFAULT '',
    "NUMERO" varchar(128) NOT NULL DEFAULT '',
    "DATE" date NOT NULL DEFAULT CURRENT_DATE,
    "T_HT" bigint NOT NULL DEFAULT 0,
    "ETAT_COMMANDE" integer NOT NULL DEFAULT 1,
    "ID_FOURNISSEUR" integer REFERENCES "FOURNISSEUR"
);
CREATE TABLE "COMMANDE_ELEMENT" (
    "ID" serial PRIMARY KEY,
    "ID_COMMANDE" integer NOT NULL REFERENCES "COMMANDE",
    "NOM" varchar(1024) NOT NULL DEFAULT '',
    "QTE" integer NOT NULL DEFAULT 1,
    "QTE_UNITAIRE" numeric(16,6) NOT NULL DEFAULT 1,
    "ID_ARTICLE" integer REFERENCES "ARTICLE",
    "ID_UNITE_VENTE" integer REFERENCES "UNITE_VENTE"
);
-- numbering of the documents, held in the row with ID 2: for each prefix (COMMANDE: supplier
-- orders) the format of the numbers, e.g. 'CF'yyyy0000, the start number and whether it restarts
-- each month; CODE_LETTRAGE: the lettering code
CREATE TABLE "NUMEROTATION_AUTO" (
    "ID" serial PRIMARY KEY,
    "COMMANDE_FORMAT" varchar(128) NOT NULL DEFAULT '',
    "COMMANDE_START" integer NOT NULL DEFAULT 1,
    "COMMANDE_AUTO_MONTH" boolean NOT NULL DEFAULT false,
    "CODE_LETTRAGE" varchar(128) NOT NULL DEFAULT ''
);
INSERT INTO "NUMEROTATION_AUTO" ("ID") VALUES (2);
-- supplier invoices and credit notes
CREATE TABLE "FACTURE_FOURNISSEUR" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "FACTURE_FOURNISSEUR_ELEMENT" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "AVOIR_FOURNISSEUR" (
    "ID" serial PRIMARY KEY
);
-- sales: quotes, customer orders, invoices, credit notes; NB_RAPPORT_RECU: reports received
CREATE TABLE "DEVIS" (
    "ID" serial PRIMARY KEY,
    "NB_RAPPORT_RECU" integer NOT NULL DEFAULT 0,
    "RAPPORT_RECU" boolean NOT NULL DEFAULT false
);
CREATE TABLE "DEVIS_ELEMENT" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "COMMANDE_CLIENT" (
    "ID" serial PRIMARY KEY,
    "NB_RAPPORT_RECU" integer NOT NULL DEFAULT 0,
    "RAPPORT_RECU" boolean NOT NULL DEFAULT false
);
CREATE TABLE "SAISIE_VENTE_FACTURE" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "AVOIR_CLIENT" (
    "ID" serial PRIMARY KEY
);
CREATE TABLE "DEPOT_STOCK" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(256) NOT NULL DEFAULT ''
);
-- QTE_REEL: in the warehouse, QTE_TH: once pending orders are received and shipped
CREATE TABLE "STOCK" (
    "ID" serial PRIMARY KEY,
    "ID_ARTICLE" integer NOT NULL REFERENCES "ARTICLE",
    "ID_DEPOT_STOCK" integer NOT NULL REFERENCES "DEPOT_STOCK",
    "QTE_REEL" real NOT NULL DEFAULT 0,
    "QTE_TH" real NOT NULL DEFAULT 0
);
-- goods of a supplier order received into a warehouse
CREATE TABLE "BON_RECEPTION" (
    "ID" serial PRIMARY KEY,
    "DATE" timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "ID_COMMANDE" integer NOT NULL REFERENCES "COMMANDE",
    "ID_DEPOT_STOCK" integer NOT NULL REFERENCES "DEPOT_STOCK"
);
-- DLC: use-by date, DLUO: best-before date
CREATE TABLE "BON_RECEPTION_ELEMENT" (
    "ID" serial PRIMARY KEY,
    "ID_BON_RECEPTION" integer NOT NULL REFERENCES "BON_RECEPTION",
    "ID_COMMANDE_ELEMENT" integer REFERENCES "COMMANDE_ELEMENT",
    "ID_ARTICLE" integer NOT NULL REFERENCES "ARTICLE",
    "QTE" integer NOT NULL DEFAULT 1,
    "NUMERO_SERIE" varchar(256) NOT NULL DEFAULT '',
    "NUMERO_LOT" varchar(256) NOT NULL DEFAULT '',
    "DLC" date,
    "DLUO" date
);
-- EDM workflows: ARCHIVE is 1 once the workflow ended at END_DATE
CREATE TABLE "GED_WORKFLOW" (
    "ID" serial PRIMARY KEY,
    "NOM" varchar(256) NOT NULL DEFAULT '',
    "START_DATE" timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
    "END_DATE" timestamp,
    "ARCHIVE" integer NOT NULL DEFAULT 0
);
